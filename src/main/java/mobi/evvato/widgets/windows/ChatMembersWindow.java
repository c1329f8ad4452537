package mobi.evvato.widgets.windows;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mobi.evvato.AcChat;
import mobi.evvato.AcContactInfo;
import mobi.evvato.R;
import mobi.evvato.adapters.ChatMembersAdapter;
import mobi.evvato.connectors.DbHelper;
import mobi.evvato.model.ChatMember;
import mobi.evvato.model.ChatUser;

/**
 * A dialog listing the members of a chat: a member's delete button removes them from the chat
 * (AcChat.removeMember), the name or avatar opens their contact card.
 */
public class ChatMembersWindow extends AlertDialog.Builder {

    private AlertDialog dialog;

    public ChatMembersWindow(final AcChat act, List<ChatMember> members) {
        super(act);

        List<ChatUser> users = new ArrayList<>();
        for (ChatMember cm : members) {
            ChatUser cu = DbHelper.getInstance().findChatUserById(cm.getUserId(), false, 103);
            if (cu == null) {
                cu = new ChatUser();
                cu.setUserId(cm.getUserId());
                cu.setName(cm.getName() != null ? cm.getName() : "");
            }
            users.add(cu);
        }

        ListView listView = new ListView(act);
        listView.setAdapter(new ChatMembersAdapter(users, act, new ChatMembersAdapter.ItemOperListener() {
            @Override
            public void onRemove(String userId, String name) {
                if (dialog != null)
                    dialog.dismiss();
                act.removeMember(userId, name);
            }

            @Override
            public void onShow(String userId) {
                if (dialog != null)
                    dialog.dismiss();
                Intent intent = new Intent(act, AcContactInfo.class);
                intent.putExtra("user_id", userId);
                act.startActivity(intent);
            }
        }));

        setTitle(R.string.chat_members);
        setView(listView);
        setNegativeButton(R.string.cancel, null);
    }

    @Override
    public AlertDialog show() {
        dialog = super.show();
        return dialog;
    }
}
