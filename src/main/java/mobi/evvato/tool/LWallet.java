package mobi.evvato.tool;

import android.content.Context;
import android.util.Base64;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.MnemonicException;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.store.UnreadableWalletException;
import org.bitcoinj.wallet.DeterministicKeyChain;
import org.bitcoinj.wallet.DeterministicSeed;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.PBEParametersGenerator;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.KeyParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import mobi.evvato.App;

/**
 * The user's bitcoin keys: a BIP32 key chain (bitcoinj) on MainNetParams made from a BIP39 mnemonic.
 * The mnemonic is kept in the app's files dir; the wallet never joins the bitcoin network.
 * Also the AES helpers that back up the mnemonic with a password and read group chat keys.
 */
public class LWallet {
    private static final String SEED_FILE = "wallet.seed";
    // m/0'/0/0: the first receive key of the account
    private static final List<ChildNumber> RECEIVE_PATH = Arrays.asList(ChildNumber.ZERO_HARDENED, ChildNumber.ZERO, ChildNumber.ZERO);
    private static final int PBKDF2_ITERATIONS = 10000;

    private static LWallet instance;

    private final NetworkParameters params = MainNetParams.get();
    private final File seedFile;
    private DeterministicSeed seed;
    private DeterministicKeyChain chain;

    private LWallet(Context ctx) {
        seedFile = new File(ctx.getFilesDir(), SEED_FILE);
    }

    /** The wallet kept on this device; one with a new mnemonic is made the first time. */
    public static LWallet getInstance(Context ctx) {
        return getInstance(ctx, false);
    }

    /** With create, a new wallet with a fresh mnemonic replaces the kept one. */
    public static synchronized LWallet getInstance(Context ctx, boolean create) {
        if (instance == null || create) {
            LWallet wallet = new LWallet(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx);
            try {
                if (create || !wallet.load()) {
                    wallet.setSeed(new DeterministicSeed(new SecureRandom(), DeterministicSeed.DEFAULT_SEED_ENTROPY_BITS, "",
                            System.currentTimeMillis() / 1000));
                    wallet.save();
                    App.log("LWallet", "new wallet created");
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            instance = wallet;
        }
        return instance;
    }

    /** Deletes the kept wallet (log out); the next getInstance makes a new one. */
    public static synchronized void wipe(Context ctx) {
        new File(ctx.getFilesDir(), SEED_FILE).delete();
        instance = null;
    }

    private boolean load() throws IOException {
        if (!seedFile.exists())
            return false;
        FileInputStream in = new FileInputStream(seedFile);
        String words;
        try {
            words = new String(Tool.getBytes(in), "UTF-8").trim();
        } finally {
            in.close();
        }
        try {
            setSeed(new DeterministicSeed(words, null, "", 0));
            return true;
        } catch (UnreadableWalletException e) {
            App.track(e);
            return false;
        }
    }

    private void save() throws IOException {
        File tmp = new File(seedFile.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(exportSeed().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!tmp.renameTo(seedFile))
            throw new IOException("can't write " + seedFile);
    }

    private void setSeed(DeterministicSeed s) {
        seed = s;
        chain = DeterministicKeyChain.builder().seed(s).build();
    }

    private DeterministicKey receiveKey() {
        return chain.getKeyByPath(RECEIVE_PATH, true);
    }

    /** The account key (m/0') as an xpub. */
    public synchronized String getMyRootPubKey() {
        return chain.getWatchingKey().serializePubB58(params);
    }

    public synchronized Address currentReceiveAddress() {
        return receiveKey().toAddress(params);
    }

    /** The mnemonic words joined by spaces. */
    public synchronized String exportSeed() {
        return Utils.join(seed.getMnemonicCode());
    }

    /** Rebuilds the wallet from the mnemonic words and saves it. */
    public synchronized void regenerate(String mnemonic) throws UnreadableWalletException, MnemonicException, IOException {
        DeterministicSeed s = new DeterministicSeed(mnemonic.trim().replaceAll("\\s+", " "), null, "", 0);
        s.check();
        setSeed(s);
        save();
    }

    /** A bitcoin message signature (base64) by the receive address's key. */
    public synchronized String sign(String message) {
        return receiveKey().signMessage(message);
    }

    /** An xpub, or a public key in hex. */
    public static ECKey pubKeyFromString(String key) {
        key = key.trim();
        if (key.startsWith("xpub") || key.startsWith("tpub"))
            return ECKey.fromPublicOnly(DeterministicKey.deserializeB58(key, MainNetParams.get()).getPubKey());
        return ECKey.fromPublicOnly(Utils.HEX.decode(key));
    }

    /** Reads data encrypted for me by the owner of pub: ECDH of my account key with pub, then AES. */
    public synchronized String decrypt(ECKey pub, String data) throws InvalidCipherTextException, IOException {
        byte[] secret = pub.getPubKeyPoint().multiply(chain.getWatchingKey().getPrivKey()).normalize().getXCoord().getEncoded();
        byte[] raw = Base64.decode(data, Base64.NO_WRAP);
        return new String(aes(false, Sha256Hash.hash(secret), raw, 0), "UTF-8");
    }

    /** data encrypted with a key made from pass (PBKDF2), as base64 of salt, iv and AES-GCM ciphertext. */
    public static String encryptPass(String data, String pass) throws InvalidCipherTextException, IOException {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] enc = aes(true, passKey(pass, salt), data.getBytes("UTF-8"), 0);
        byte[] out = new byte[salt.length + enc.length];
        System.arraycopy(salt, 0, out, 0, salt.length);
        System.arraycopy(enc, 0, out, salt.length, enc.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** The reverse of encryptPass; a wrong password throws InvalidCipherTextException. */
    public static String decryptPass(String data, String pass) throws InvalidCipherTextException, IOException {
        byte[] raw = Base64.decode(data.trim(), Base64.NO_WRAP);
        byte[] salt = Arrays.copyOfRange(raw, 0, 16);
        return new String(aes(false, passKey(pass, salt), raw, 16), "UTF-8");
    }

    private static byte[] passKey(String pass, byte[] salt) {
        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA256Digest());
        gen.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(pass.toCharArray()), salt, PBKDF2_ITERATIONS);
        return ((KeyParameter) gen.generateDerivedParameters(256)).getKey();
    }

    /** AES-256-GCM. Encrypting gives iv (12 bytes) and ciphertext; decrypting reads them from in at offset. */
    private static byte[] aes(boolean encrypt, byte[] key, byte[] in, int offset) throws InvalidCipherTextException {
        byte[] iv = new byte[12];
        if (encrypt)
            new SecureRandom().nextBytes(iv);
        else {
            System.arraycopy(in, offset, iv, 0, iv.length);
            offset += iv.length;
        }
        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        cipher.init(encrypt, new AEADParameters(new KeyParameter(key), 128, iv));
        int len = encrypt ? in.length : in.length - offset;
        byte[] out = new byte[cipher.getOutputSize(len)];
        int n = cipher.processBytes(in, encrypt ? 0 : offset, len, out, 0);
        n += cipher.doFinal(out, n);
        if (!encrypt)
            return Arrays.copyOf(out, n);
        byte[] res = new byte[iv.length + n];
        System.arraycopy(iv, 0, res, 0, iv.length);
        System.arraycopy(out, 0, res, iv.length, n);
        return res;
    }

    /** The private key of address when it is the wallet's receive address, else null (AcBtc signs with it). */
    public synchronized ECKey getKey(Address address) {
        DeterministicKey key = receiveKey();
        return key.toAddress(params).equals(address) ? key : null;
    }
}
