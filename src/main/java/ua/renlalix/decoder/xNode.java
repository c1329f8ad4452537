package ua.renlalix.decoder;

import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;

import ua.renlalix.decoder.reader.ReaderType;

/**
 * Client of the card-processing server: sends it the secure reader's KSN and
 * encrypted card data, and hands the card it answers with to a
 * DecodeResultListener, on a thread of its own. One JSON object a line over
 * TCP to the address given ("host:port"):
 * {"cmd":"decode","reader":"gs","ksn":base64,"data":base64} is answered by
 * {"ok":true,"pan":masked,"month":12,"year":25,"transactionId":..,"typeCard":"visa","emv":false}
 * or {"ok":false,"error":..}.
 */
public class xNode {

    private static final int TIMEOUT = 30000;

    private final String mHost;
    private final int mPort;

    public xNode(String address) {
        int colon = address.lastIndexOf(':');
        mHost = address.substring(0, colon);
        mPort = Integer.parseInt(address.substring(colon + 1));
    }

    public void decode(final String ksn, final String data, final ReaderType readerType, final Decoder decoder,
                       final DecodeResultListener listener) {
        new Thread("xNode") {
            @Override
            public void run() {
                SecuredCard card = null;
                try {
                    JSONObject request = new JSONObject();
                    request.put("cmd", "decode");
                    request.put("reader", readerType.name());
                    request.put("ksn", ksn);
                    request.put("data", data);
                    card = toCard(exchange(request));
                } catch (Exception e) {
                    Log.w("xNode", "decode failed", e);
                }
                if (card != null)
                    listener.onDecodeSuccess(card);
                else
                    listener.onDecodeFailed();
            }
        }.start();
    }

    private JSONObject exchange(JSONObject request) throws Exception {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(mHost, mPort), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            out.write(request.toString() + "\n");
            out.flush();
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
            if (line == null)
                throw new java.io.EOFException("no answer from " + mHost + ":" + mPort);
            return new JSONObject(line);
        } finally {
            socket.close();
        }
    }

    private static SecuredCard toCard(JSONObject answer) throws Exception {
        if (!answer.optBoolean("ok")) {
            Log.w("xNode", "server: " + answer.optString("error"));
            return null;
        }
        return new SecuredCard(answer.getString("pan"), answer.getString("transactionId"),
                (short) answer.getInt("year"), (short) answer.getInt("month"),
                TypeCard.fromString(answer.optString("typeCard")), answer.optBoolean("emv"));
    }

    public interface DecodeResultListener {
        void onDecodeSuccess(SecuredCard securedCard);

        void onDecodeFailed();
    }
}
