/*
 * Pairs a contact with its dialog, either of which may be null, and answers list questions by
 * falling back from one to the other. switchFavorite and delete write through DbHelper and post
 * Bus events so other parts of the app can sync. sort builds the display order for a list of
 * holders.
 */
package mobi.evvato.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobi.evvato.Bus;
import mobi.evvato.connectors.DbHelper;
import mobi.evvato.events.ChatSetOptionsRequest;
import mobi.evvato.events.LeaveChatRequest;
import mobi.evvato.events.RemoveContactRequest;
import mobi.evvato.events.SyncContactsResponseEvent;
import mobi.evvato.tool.Tool;

/**
 *         Вспомогательный класс для хранения данных по контакту/диалогу
 */

public class UserHolder {

    private Dialog userDialog;
    private ChatUser user;
    private DbHelper base;

    public UserHolder(ChatUser user, Dialog userDialog) {
        this.user = user;
        this.userDialog = userDialog;
        base = DbHelper.getInstance();
    }

    /**
     * Returns a new list and leaves the input untouched. Holders whose dialog has a last message
     * time above 0 come first, newest first; the rest follow by name using case-sensitive
     * compareTo. E.g. times 50 and 200 plus one without a dialog give 200, 50, then the named
     * rest.
     */
    public static List<UserHolder> sort(List<UserHolder> holder) {
        List<UserHolder> holderlist = new ArrayList<>();
        List<UserHolder> userWithMessage = new ArrayList<>();
        List<UserHolder> userWithOutMess = new ArrayList<>();
        for (UserHolder userHolder : holder) {
            if (userHolder.getDialog() != null) {
                if (userHolder.getDialog().getLastMsgTime() > 0) {
                    userWithMessage.add(userHolder);
                } else
                    userWithOutMess.add(userHolder);
            } else
                userWithOutMess.add(userHolder);

        }
        Collections.sort(userWithMessage, new Comparator<UserHolder>() {

            @Override
            public int compare(UserHolder lhs, UserHolder rhs) {
                // rhs is compared to lhs, which reverses the order to put the latest time first.
                return Long.valueOf(rhs.getDialog().getLastMsgTime()).compareTo(Long.valueOf(lhs.getDialog().getLastMsgTime()));
            }
        });
        holderlist.addAll(userWithMessage);

        Collections.sort(userWithOutMess, new Comparator<UserHolder>() {

            @Override
            public int compare(UserHolder lhs, UserHolder rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        holderlist.addAll(userWithOutMess);

        return holderlist;
    }

    /**
     * Every holder built here has no dialog.
     */
    public static List<UserHolder> fromList(ArrayList<ChatUser> list) {
        ArrayList<UserHolder> uh = new ArrayList<>();
        for (ChatUser cu : list) {
            uh.add(new UserHolder(cu, null));
        }
        return uh;
    }

    public ChatUser getUser() {
        return user;
    }

    public int getUnreadCount() {
        return userDialog != null ? userDialog.getCountUnread() : 0;
    }

    /**
     * Requires the dialog's last message to be non-null, since isEmpty is called on it.
     */
    public boolean hasMessages() {
        return userDialog != null && !userDialog.getLastMessage().isEmpty();
    }

    public boolean isFavorite() {
        return (userDialog != null && userDialog.isFavorite());
    }

    /**
     * Flips the flag, stores it, and sends the server the full option set with the current block
     * and mute values. The sync event is posted even when there is no dialog.
     */
    public void switchFavorite() {
        if (userDialog != null) {
            userDialog.setFavorite(!userDialog.isFavorite());
            base.updateDialogFavorite(userDialog.getChatId(), userDialog.isFavorite());
            Bus.getInstance().post(new ChatSetOptionsRequest(userDialog.getChatId(), userDialog.isFavorite(), userDialog.isBlock(), userDialog.isMute()));
        }
        Bus.getInstance().post(new SyncContactsResponseEvent());

    }

    /**
     * With a contact, removes it locally and asks the server to drop it; without one, asks to
     * leave the chat instead. Either way the dialog row is then deleted and a sync event posted.
     */
    public void delete() {
        if (user != null) {
            base.removeChatUserByServerId(user);
            Bus.getInstance().post(new RemoveContactRequest(user));
        } else {
            Bus.getInstance().post(new LeaveChatRequest(getChatId(false)));
        }
        if (userDialog != null) DbHelper.getInstance().deleteDialog(userDialog.getChatId());
        Bus.getInstance().post(new SyncContactsResponseEvent());
    }


    public String getName() {
        return user != null ? user.getName() : userDialog != null ? userDialog.getName() : "";
    }


    public String getDescription() {
        return userDialog != null && !Tool.isEmptyString(userDialog.getLastMessage()) ? userDialog.getLastMessage()
                : user != null ? user.getDescription() : "";
    }

    /**
     * The dialog's id wins; otherwise the id is derived from the user, and "global" matters only
     * there. With neither, "user+sender" is returned.
     */
    public String getChatId(boolean global) {
        return userDialog != null ? userDialog.getChatId() : user != null ? Tool.getP2PchatId(user, global) : "user+sender";
    }

    public String getIconUrl() {
        return user != null ? user.getIconUrl() : userDialog != null ? userDialog.getIconUrl() : null;

    }

    /**
     * One-to-one dialogs and holders without a dialog report 0.
     */
    public int getMembersCount() {
        return userDialog != null && !userDialog.isP2p() ? userDialog.getMembers().size() : 0;
    }

    /**
     * Compares user ids only; false when either side has no user.
     */
    public boolean same(UserHolder uh) {
        return user != null && uh.getUser() != null && user.getUserId().equals(uh.getUser().getUserId());
    }

    public boolean isOperator() {
        return userDialog != null && userDialog.getType() != null && userDialog.getType().equals("oper");
    }

    public boolean isFavoriteGroup() {
        return isFavorite() && getMembersCount() > 0;
    }

    public boolean isFavoriteCompany() {
        return isFavorite() && user != null && user.isCompany();
    }

    public boolean isCompany() {
        return user != null && user.isCompany();
    }

    /**
     * Needs more than one member, while isFavoriteGroup only needs more than zero.
     */
    public boolean isGroupChat() {
        return getMembersCount() > 1;
    }

    /**
     * False only when the dialog's chat id is null, or, without a dialog, when the derived user
     * chat id is null.
     */
    public boolean isValid() {
        return getChatId(true) != null;
    }

    public Dialog getDialog() {
        return userDialog;
    }
}
