package mobi.evvato;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import evvato.server.Server;

/** A second user of the server: a plain socket speaking the app's JSON lines, signed in by phone and code. */
public class Peer {
    final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    final String userId, phone, name;
    private final Socket socket;
    private final Writer out;

    public Peer(Server server, String phone, String name) throws Exception {
        this.phone = phone;
        this.name = name;
        String[] a = server.getAddress().split(":");
        socket = new Socket(a[0], Integer.parseInt(a[1]));
        out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = in.readLine()) != null)
                        received.add(new JSONObject(line));
                } catch (Exception ignored) {
                }
            }
        }).start();
        send(new JSONObject().put("cmd", "AuthStepRequest").put("action", "phone").put("value", phone));
        String procId = next("AuthStepResponse").getString("procId");
        send(new JSONObject().put("cmd", "AuthStepRequest").put("action", "otp").put("procId", procId)
                .put("value", server.getCode(phone)));
        userId = next("AuthStepResponse").getString("userId");
        send(new JSONObject().put("cmd", "SetMySelfRequest").put("name", name));
        next("GetMySelfResponse");
    }

    public void send(JSONObject jo) throws Exception {
        out.write(jo.toString() + "\n");
        out.flush();
    }

    /** The next line with this cmd, skipping others; fails after 20 s. */
    public JSONObject next(String cmd) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        JSONObject jo;
        while ((jo = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null)
            if (cmd.equals(jo.optString("cmd")))
                return jo;
        throw new AssertionError("no " + cmd);
    }

    public void close() throws Exception {
        socket.close();
    }
}
