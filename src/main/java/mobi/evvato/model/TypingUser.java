/*
 * A user shown as typing, identified only by user id. The timestamp is set on creation and on
 * refresh and counts as expired after 5000 ms. Because equals and hashCode ignore name and time,
 * TypingFactory's contains check finds a repeat announcement even if the name changed.
 */
package mobi.evvato.model;

public class TypingUser {
    private String userId;
    private String name;
    private long time;

    public TypingUser(String id, String _name) {
        userId = id;
        name = _name;
        time = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    public void refresh() {
        time = System.currentTimeMillis();
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - time > 5000;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TypingUser that = (TypingUser) o;

        if (userId != null ? !userId.equals(that.userId) : that.userId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return userId != null ? userId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "TypingUser{" +
                "userId='" + userId + '\'' +
                ", name='" + name + '\'' +
                ", time=" + time +
                '}';
    }
}
