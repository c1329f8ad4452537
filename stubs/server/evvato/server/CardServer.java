/*
 * Stand-in for the card-processing server that ua.renlalix.decoder.xNode talks to: it holds each
 * secure ("gs") reader's base key, decrypts the card data the reader sent and answers with the
 * card it finds in it. Started in-process by the tests (new CardServer(0): a free port on loopback).
 *
 * Wire: one JSON object a line over TCP.
 *   decode  {"cmd":"decode","reader":"gs","ksn":base64,"data":base64}
 *           -> {"ok":true,"pan":"476173******0119","month":12,"year":25,"transactionId":..,
 *               "typeCard":"visa"|"master","emv":false}
 *           or {"ok":false,"error":..}
 *
 * Keys: the KSN is 10 bytes, the reader's id (bytes 0-5) and its transaction counter (6-9). The
 * reader encrypts with a transaction key made from its 16-byte base key (transactionKey): the
 * base key's 3DES encryption of the KSN's last 8 bytes, then of them XOR C0C0C0C000000000, as
 * DUKPT makes a reader's initial key, so that each count gives another key. The data is 3DES-ECB:
 * the card's tracks in ASCII, sentinels included, zero-padded to a multiple of 8 bytes.
 */
package evvato.server;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CardServer {
    private static final Pattern TRACK2 = Pattern.compile(";(\\d{12,19})=(\\d\\d)(\\d\\d)[^?]*\\?");
    private static final Pattern TRACK1 = Pattern.compile("%B(\\d{12,19})\\^[^^]*\\^(\\d\\d)(\\d\\d)[^?]*\\?");

    private final ServerSocket socket;
    private final Map<String, byte[]> baseKeys = new ConcurrentHashMap<>();

    public CardServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread("CardServer") {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        serve(socket.accept());
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Registers a reader: its id (the KSN's first 6 bytes) and its base key (16 bytes). */
    public void addReader(byte[] readerId, byte[] baseKey) {
        baseKeys.put(hex(readerId, 6), baseKey.clone());
    }

    public void close() throws IOException {
        socket.close();
    }

    public static byte[] transactionKey(byte[] baseKey, byte[] ksn) {
        byte[] right = new byte[8];
        System.arraycopy(ksn, ksn.length - 8, right, 0, 8);
        byte[] key = new byte[16];
        System.arraycopy(des3(baseKey, right, Cipher.ENCRYPT_MODE), 0, key, 0, 8);
        for (int i = 0; i < 4; i++) {
            right[i] ^= (byte) 0xC0;
        }
        System.arraycopy(des3(baseKey, right, Cipher.ENCRYPT_MODE), 0, key, 8, 8);
        return key;
    }

    /** 3DES-ECB with a double-length key (K1 K2 K1). */
    public static byte[] des3(byte[] key16, byte[] data, int mode) {
        try {
            byte[] key = new byte[24];
            System.arraycopy(key16, 0, key, 0, 16);
            System.arraycopy(key16, 0, key, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(final Socket client) {
        new Thread("CardServer client") {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                    Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
                    String line;
                    while ((line = in.readLine()) != null) {
                        out.write(answer(new JSONObject(line)).toString() + "\n");
                        out.flush();
                    }
                    client.close();
                } catch (Exception e) {
                    System.out.println("CardServer: " + e);
                }
            }
        }.start();
    }

    private JSONObject answer(JSONObject request) throws Exception {
        if (!"decode".equals(request.optString("cmd")) || !"gs".equals(request.optString("reader"))) {
            return fail("unknown command " + request.optString("cmd") + " for reader " + request.optString("reader"));
        }
        byte[] ksn = Base64.getDecoder().decode(request.getString("ksn"));
        byte[] data = Base64.getDecoder().decode(request.getString("data"));
        byte[] baseKey = ksn.length == 10 ? baseKeys.get(hex(ksn, 6)) : null;
        if (baseKey == null) {
            return fail("unknown reader " + hex(ksn, Math.min(6, ksn.length)));
        }
        if (data.length == 0 || data.length % 8 != 0) {
            return fail("data is not whole 3DES blocks");
        }
        String tracks = new String(des3(transactionKey(baseKey, ksn), data, Cipher.DECRYPT_MODE), StandardCharsets.ISO_8859_1);
        Matcher m = TRACK2.matcher(tracks);
        if (!m.find()) {
            m = TRACK1.matcher(tracks);
            if (!m.find()) {
                return fail("no track in the data");
            }
        }
        String pan = m.group(1);
        StringBuilder masked = new StringBuilder(pan.substring(0, 6));
        for (int i = 10; i < pan.length(); i++) {
            masked.append('*');
        }
        masked.append(pan.substring(pan.length() - 4));
        JSONObject card = new JSONObject();
        card.put("ok", true);
        card.put("pan", masked.toString());
        card.put("year", Integer.parseInt(m.group(2)));
        card.put("month", Integer.parseInt(m.group(3)));
        card.put("transactionId", UUID.randomUUID().toString());
        int prefix = Integer.parseInt(pan.substring(0, 4));
        if (pan.startsWith("4")) {
            card.put("typeCard", "visa");
        } else if ((prefix >= 5100 && prefix < 5600) || (prefix >= 2221 && prefix <= 2720)) {
            card.put("typeCard", "master");
        }
        card.put("emv", false);
        System.out.println("CardServer: card " + masked + " from reader " + hex(ksn, 6));
        return card;
    }

    private static JSONObject fail(String error) throws Exception {
        System.out.println("CardServer: " + error);
        JSONObject answer = new JSONObject();
        answer.put("ok", false);
        answer.put("error", error);
        return answer;
    }

    private static String hex(byte[] bytes, int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            s.append(String.format("%02x", bytes[i] & 0xff));
        }
        return s.toString();
    }
}
