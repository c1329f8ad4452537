// Part of the stand-in for the Evvato server, which can't be had here (see Server.java): its robot "sender".
package evvato.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server stand-in's robot "sender" (a company user with the id "sender"). The app asks it for a form
 * in the robot chat ("user+sender"); it answers with the form (FML, see the app's FMLRenderer) and carries
 * out a filled one from the server's state: each user's account (START cents to begin with), money sent
 * between users, phones topped up, the shop's goods and orders. Its answers are messages from the robot in
 * the robot chat. Form classes: .sendMoney.sender {phone, amount}, .payMobile.sender {phone, amount},
 * .wallet.sender (the balance), .92535.sender (the user's operations), .shop.sender {item, count}.
 */
class Robot {
    static final String ID = "sender", SHOP = ".shop.sender";
    static final long START = 100000;

    final Server server;
    final Server.User user = new Server.User();
    /** Accounts in cents by user id; phones' top-ups in cents by phone; each user's operations. */
    final Map<String, Long> accounts = new ConcurrentHashMap<>(), phones = new ConcurrentHashMap<>();
    final Map<String, List<String>> operations = new ConcurrentHashMap<>();
    /** The shop's goods: name to price in cents. */
    final Map<String, Long> goods = new LinkedHashMap<>();
    final List<JSONObject> orders = new CopyOnWriteArrayList<>();

    Robot(Server server) {
        this.server = server;
        user.id = ID;
        user.phone = "";
        user.name = "Sender";
        user.isCompany = true;
        server.usersById.put(ID, user);
        goods.put("Coffee", 250L);
        goods.put("Book", 1200L);
        goods.put("Headphones", 4000L);
    }

    static String money(long cents) {
        return String.format(Locale.US, "%d.%02d", cents / 100, cents % 100);
    }

    long balance(Server.User u) {
        Long b = accounts.get(u.id);
        return b == null ? START : b;
    }

    /** A request for a form (model null) or a filled form from the user; the answer goes to the robot chat. */
    void form(Server.User me, String cls, JSONObject model) throws JSONException {
        if (model == null)
            server.post(server.chatFor(me, "user+" + ID), user, new JSONObject().put("class", cls)
                    .put("model", new JSONObject()).put("view", view(me, cls)));
        else
            say(me, fill(me, cls, model));
    }

    private void say(Server.User to, String text) throws JSONException {
        server.post(server.chatFor(to, "user+" + ID), user, new JSONObject().put("class", "text")
                .put("model", new JSONObject().put("text", text)));
    }

    private JSONObject view(Server.User me, String cls) throws JSONException {
        JSONArray items = new JSONArray();
        if (".sendMoney.sender".equals(cls)) {
            items.put(text("Send money. Your balance: " + money(balance(me))));
            items.put(input("phone", "phone", "Phone", "")).put(input("amount", "number", "Amount", ""));
            items.put(button("Send"));
        } else if (".payMobile.sender".equals(cls)) {
            items.put(text("Top up a phone. Your balance: " + money(balance(me))));
            items.put(input("phone", "phone", "Phone", me.phone)).put(input("amount", "number", "Amount", ""));
            items.put(button("Top up"));
        } else if (".wallet.sender".equals(cls)) {
            items.put(text("Your balance: " + money(balance(me))));
        } else if (".92535.sender".equals(cls)) {
            List<String> ops = operations.get(me.id);
            items.put(text(ops == null ? "No operations yet" : "Your operations:"));
            for (int i = 0; ops != null && i < ops.size(); i++)
                items.put(text(ops.get(i)));
        } else if (SHOP.equals(cls)) {
            items.put(text("Shop. Your balance: " + money(balance(me))));
            for (Map.Entry<String, Long> g : goods.entrySet())
                items.put(text(g.getKey() + ": " + money(g.getValue())));
            items.put(input("item", "text", "Item", "")).put(input("count", "number", "Count", "1"));
            items.put(button("Order"));
        } else {
            items.put(text("Unknown form " + cls));
        }
        return new JSONObject().put("type", "vertical").put("items", items);
    }

    /** Carries out a filled form; returns the robot's answer. */
    private String fill(Server.User me, String cls, JSONObject model) throws JSONException {
        boolean shop = SHOP.equals(cls);
        if (!shop && !".sendMoney.sender".equals(cls) && !".payMobile.sender".equals(cls))
            return "Unknown form " + cls;
        long n;
        try {
            n = shop ? Long.parseLong(model.optString("count").trim())
                    : Math.round(Double.parseDouble(model.optString("amount").trim()) * 100);
        } catch (NumberFormatException e) {
            n = 0;
        }
        if (n <= 0)
            return shop ? "Enter a count" : "Enter an amount";
        String item = null;
        for (String g : goods.keySet())
            if (g.equalsIgnoreCase(model.optString("item").trim()))
                item = g;
        if (shop && item == null)
            return "The shop has no " + model.optString("item");
        long cost = shop ? n * goods.get(item) : n;
        if (cost > balance(me))
            return "Not enough money: your balance is " + money(balance(me));
        if (shop) {
            int id = orders.size() + 1;
            orders.add(new JSONObject().put("id", id).put("userId", me.id).put("item", item).put("count", n)
                    .put("total", cost));
            move(me, -cost, "Order " + id + ": " + n + " x " + item + ", " + money(cost));
            return "Order " + id + " confirmed: " + n + " x " + item + ", " + money(cost) + ". Your balance: "
                    + money(balance(me));
        }
        String phone = Server.normalizePhone(model.optString("phone"));
        if (".payMobile.sender".equals(cls)) {
            if (phone.isEmpty())
                return "Enter a phone";
            phones.put(phone, (phones.containsKey(phone) ? phones.get(phone) : 0) + cost);
            move(me, -cost, "Topped up " + phone + " with " + money(cost));
            return "The phone " + phone + " is topped up with " + money(cost) + ". Your balance: " + money(balance(me));
        }
        Server.User to = server.usersByPhone.get(phone);
        if (to == null || to == me)
            return "No other user has the phone " + model.optString("phone");
        move(me, -cost, "Sent " + money(cost) + " to " + to.phone);
        move(to, cost, "Received " + money(cost) + " from " + me.phone);
        say(to, "You received " + money(cost) + " from " + server.userJson(to, me).optString("name")
                + ". Your balance: " + money(balance(to)));
        return "Sent " + money(cost) + " to " + server.userJson(me, to).optString("name") + ". Your balance: "
                + money(balance(me));
    }

    private void move(Server.User u, long cents, String what) {
        accounts.put(u.id, balance(u) + cents);
        List<String> ops = operations.get(u.id);
        if (ops == null)
            operations.put(u.id, ops = new CopyOnWriteArrayList<>());
        ops.add(what);
    }

    private static JSONObject text(String text) throws JSONException {
        return new JSONObject().put("type", "text").put("text", text);
    }

    private static JSONObject input(String name, String input, String hint, String value) throws JSONException {
        return new JSONObject().put("type", "input").put("name", name).put("input", input).put("hint", hint)
                .put("value", value);
    }

    private static JSONObject button(String title) throws JSONException {
        return new JSONObject().put("type", "button").put("title", title).put("submit", true);
    }
}
