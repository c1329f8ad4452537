package ua.renlalix.decoder;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.norlalin.mobilereader.MobileReader;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import ua.renlalix.decoder.configs.SecureReaderConfig;
import ua.renlalix.decoder.reader.ReaderType;

class DecoderGS extends Decoder<SecureReaderConfig> implements MobileReader.CallInterface {
    private static final String ALGORITHM = "DESede/ECB/NOPADDING";

    private boolean mIsOpen = false;

    private MobileReader mMobileReader;
    private final SecureReaderConfig mConfig = new SecureReaderConfig();

    protected DecoderGS(Context context, EventListener eventListener) {

        super(eventListener);

        mMobileReader = new MobileReader(context);
        mMobileReader.setOnDataListener(this);
    }

    @Override
    public void switchOn() {
        if (mIsOpen)
            throw new RuntimeException("DecoderGS already opened");
        mIsOpen = true;
        mMobileReader.open(true);
    }

    @Override
    public void switchOff() {
        if (!mIsOpen)
            throw new RuntimeException("DecoderGS is not opened for close");
        mIsOpen = false;

        mMobileReader.close();

        destroyInstance();
    }

    @Override
    public boolean isSwitchedOn() {
        return mIsOpen;
    }

    @Override
    public SecureReaderConfig getConfig() {
        return mConfig;
    }

    @Override
    public void call(MobileReader.ReaderStatus result) {

        if (MobileReader.ReaderStatus.BEGIN_RECEIVE == result) { //Данные получаются
            performDecodeStart();

        } else if (MobileReader.ReaderStatus.DECODE_ERROR == result
                || MobileReader.ReaderStatus.RECEIVE_ERROR == result
                || MobileReader.ReaderStatus.TIMER_OUT == result) {
            mMobileReader.close();
            mMobileReader.open(true);

            performDecodeFail();

        } else if (MobileReader.ReaderStatus.DEVICE_PLUGIN == result) { //Вставили разъем в телефон
            mMobileReader.close();
            mMobileReader.open(true);

            performDecodeEnable();
            performDecodeWait();
        } else if (MobileReader.ReaderStatus.DEVICE_PLUGOUT == result) { //Выдернули разъем из телефона
            performDecodeDisable();
        } else if (MobileReader.ReaderStatus.END_RECEIVE == result) { //Данные получены

            performDecodeWait();
        } else if (MobileReader.ReaderStatus.DECODE_OK == result) {

            byte[] row_data = new byte[131];

            int iCnt = mMobileReader.read(row_data);

            if (iCnt < 1) {
                performDecodeFail();
            } else {
                onReceiveRaw(row_data);
            }

            mMobileReader.close();
            mMobileReader.open(true);

        } else {
            throw new RuntimeException("wtf? " + result.name());
        }
    }

    protected void onReceiveRaw(final byte[] row_data) {
        if (row_data[0] != (byte) 0x60) {
            performDecodeFail();
            return;
        }

        /*
         * извлекаем версию
         */

        int offset = 0;

        offset += 1;
        String version = new String();
        version += (char) (row_data[offset] + 48);
        version += ".";
        offset += 1;
        version += (char) (row_data[offset] + 48);

        /*
         * дескриптор случая
         */

        offset += 1;
        int decType = row_data[offset];

        /*
         * извлекаем разные поля ( не все )
         */

        offset += 1;
        int panLen = row_data[offset] - 10;
        String strPAN = new String();

        offset += 1;
        {
            int i;
            for (i = 0; i < 6; i++) {
                strPAN += hexDigit(row_data, offset, i);
            }
        }

        offset += 3;
        int i;
        for (i = 0; i < panLen; i++) {
            strPAN += "*";
        }

        for (i = 0; i < 4; i++) {
            strPAN += hexDigit(row_data, offset, i);
        }

        offset += 2;
        String strExpDate = new String();
        for (i = 0; i < 4; i++) {
            strExpDate += hexDigit(row_data, offset, i);
        }

        offset += 2;
        String strName = new String();
        for (i = 0; i < 26; i++) {
            strName += ((char) row_data[i + 12]);
        }

        offset += 26;
        char[] KSN = new char[20];

        for (i = 0; i < KSN.length; i++) {
            KSN[i] = hexDigit(row_data, offset, i);
        }

        offset += 10;

        String strData = new String();
        char[] encData = new char[160];
        for (i = 0; i < encData.length; i++) {
            encData[i] = hexDigit(row_data, offset, i);
            strData += encData[i];
        }

        offset += 80;

        Log.i("DecoderGS", "encrypted: " + strData );

        try {
            //Raw KSN
            byte [] rawKsn = new byte[KSN.length/2];

            int j;
            for ( i=0, j = 0; i < rawKsn.length; i++, j+=2){
                rawKsn[i] = (byte) (hex2dec(KSN[j])*16 + hex2dec(KSN[j+1]));
            }

            byte [] rawEnc = new byte[encData.length/2];

            for ( i=0, j = 0; i < rawEnc.length; i++, j+=2){
                rawEnc[i] = (byte) (hex2dec(encData[j])*16 + hex2dec(encData[j+1]));
            }

            Cipher cipher = Cipher.getInstance(ALGORITHM);

            // key bytes are a placeholder
            SecretKey sk = new SecretKeySpec( new byte[16], ALGORITHM );

            // DecodeData
            cipher.init(Cipher.DECRYPT_MODE, sk);

            byte[] bDecryptedData = cipher.doFinal(rawEnc);

            strData = new String();

            for( i = 0; i < encData.length; i++){
                strData += hexDigit( bDecryptedData, 0, i );
            }

            Log.i("DecoderGS", "RawEncLen: " + rawEnc.length );

            mConfig.getXNode().decode( Base64.encodeToString(rawKsn,Base64.NO_WRAP), Base64.encodeToString(rawEnc,Base64.NO_WRAP), ReaderType.gs, DecoderGS.this,
                    new xNode.DecodeResultListener() {
                        @Override public void onDecodeSuccess(SecuredCard securedCard) {
                            performDecodeSuccess(securedCard);
                        }

                        @Override public void onDecodeFailed() {
                            performDecodeFail();
                        }
                    });

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected char hexDigit(byte[] data, int row_offset, int i) {

        int k = (data[row_offset + (i >> 1)] & 0x000000FF);

        if (i % 2 == 0)
            k = k >> 4;
        else
            k &= 15;

        if (k > 9) {
            k -= 10;
            k += 65;
        } else {
            k += 48;
        }

        return (char) k;
    }

    private static int hex2dec(char hex) {
        if ('a' <= hex && hex <= 'f') {
            return hex - 'a' + 10;
        } else if ('A' <= hex && hex <= 'F') {
            return hex - 'A' + 10;
        } else {
            return hex-'0';
        }
    }

}
