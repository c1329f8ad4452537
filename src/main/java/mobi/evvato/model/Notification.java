/*
 * Pairs a text with its sender id and stamps the creation time.
 */
package mobi.evvato.model;

public class Notification {
    private String text;
    private String fromId;
    private long created;

    public Notification(String t, String from) {
        text = t;
        fromId = from;
        created = System.currentTimeMillis();
    }

    public boolean isExpired() {
        // 1000 * 60 * 60 * 10 is 36,000,000 ms, so a notification expires ten hours after it was
        // built.
        return System.currentTimeMillis() - created > 1000 * 60 * 60 * 10;
    }

    public String getFromId() {
        return fromId;
    }

    public String getText() {
        return text;
    }
}
