package mobi.evvato.model;

import java.util.ArrayList;
import java.util.List;

import mobi.evvato.App;
import mobi.evvato.R;

/**
 * Named group of user holders shown together in the contact list.
 */
public class ComboGroup {

    /**
     * Name of group
     */
    private String name;

    /**
     * Users in the group
     */
    private List<UserHolder> holder = new ArrayList<UserHolder>();

    /**
     * @param name group name
     * @param userholders list of user holders for this group
     */
    public ComboGroup(String name, List<UserHolder> userholders) {
        this.name = name;
        this.holder = userholders;
    }

    /**
     * @return user holders list
     */
    public List<UserHolder> getHolders() {
        return holder;
    }

    /**
     * @return count of users holders
     */
    public int getCount() {
        // A null holder list counts as an empty group.
        return holder!=null ? holder.size() : 0;
    }

    public boolean hasUnread() {
        return getUnreadCount() > 0;
    }

    /**
     * Counts holders that have unread messages, not the messages themselves. Favorites are counted
     * only in the group named after the favorite_group string, so each one is counted in the
     * favorites group alone.
     */
    public int getUnreadCount() {
        int unreadCount = 0;
        String favName = App.getInstance().getResources().getString(R.string.favorite_group);
        for (UserHolder h : holder) {
            if (h.getDialog() != null
                    && h.getDialog().getCountUnread() > 0
                    && (!h.isFavorite() || name.equals(favName))
                    )
                unreadCount++;
        }
        return unreadCount;
    }
}
