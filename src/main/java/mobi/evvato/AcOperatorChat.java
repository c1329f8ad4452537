/*
 * Specialises the chat screen for operator chats. It shows the company icon and name views, titles
 * the chat with the first user member's name, and builds the chat bar from the buddy's operator
 * bar when one is set.
 */
package mobi.evvato;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.evvato.model.ChatMember;
import mobi.evvato.model.ChatUser;
import mobi.evvato.model.Dialog;
import mobi.evvato.model.SendBar;
import mobi.evvato.tool.Tool;

import org.json.JSONObject;

public class AcOperatorChat extends AcChat {
    private ImageView ivFlagIcon;
    private TextView tvChatDescription;
    private ChatUser user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ivFlagIcon = (ImageView) findViewById(R.id.company_icon);
        tvChatDescription = (TextView) findViewById(R.id.company_name);

        ivFlagIcon.setVisibility(View.VISIBLE);
        tvChatDescription.setVisibility(View.VISIBLE);
        Tool.loadImage(this, "https://static.messenger.example/lang/uk.png", null, ivFlagIcon, 0.0F, 0);
    }

    @Override
    protected boolean isOperatorChat() {
        return true;
    }

    /**
     * Sets the company-name view to the dialog's name. It returns the name of the first member
     * marked as a user, or "" when there is no such member or no stored user is found; the user is
     * looked up once and then cached in the user field.
     */
    @Override
    protected String getDialogName(Dialog dialog) {
        tvChatDescription.setText(dialog.getName());
        ChatMember member = getCurrentChatMember(dialog);
        if (member == null) {
            return "";
        }
        if (user == null) {
            user = getUserById(member.getUserId());
        }
        return user != null ? user.getName() : "";
    }

    /**
     * Tries the database lookup with the false flag first, then with true.
     */
    private ChatUser getUserById(String id) {
        ChatUser user = db.findChatUserById(id, false, 103);
        if (user == null) {
            user = db.findChatUserById(id, true, 103);
        }
        return user;
    }

    private ChatMember getCurrentChatMember(Dialog dialog) {
        ChatMember res = null;
        List<ChatMember> members = dialog.getMembers();
        for (ChatMember member : members) {
            if (member.isUser()) {
                res = member;
                break;
            }
        }
        return res;
    }

    @Override
    protected JSONObject getChatBar(ChatUser buddy) {
        // A non-empty operator bar overwrites the buddy's own bar, so the change stays on the
        // passed object after this call.
        String bar = buddy.getOperatorBar();
        if (bar != null && !bar.isEmpty()) {
            buddy.setBar(bar);
        }
        return SendBar.toJson(buddy);
    }
}
