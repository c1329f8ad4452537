package mobi.evvato.widgets.windows;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mobi.evvato.App;
import mobi.evvato.Bus;
import mobi.evvato.R;
import mobi.evvato.adapters.AddContactAdapter;
import mobi.evvato.events.AddToContactsRequest;
import mobi.evvato.model.ChatUser;

/**
 * Lists the users found for a phone number; the ones checked are added to the contacts.
 */
public class AddUserWindow extends AlertDialog.Builder {

    public AddUserWindow(Activity act, List<ChatUser> users) {
        super(act);

        final AddContactAdapter adapter = new AddContactAdapter(users, act);
        ListView lvUsers = new ListView(act);
        lvUsers.setAdapter(adapter);

        this.setTitle(R.string.add_users_title);
        this.setView(lvUsers);
        this.setNegativeButton(R.string.cancel, null);
        this.setPositiveButton(R.string.add_user, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // AddContactAdapter keeps the check marks in ChatUser.isOwn
                List<ChatUser> chosen = new ArrayList<>();
                for (ChatUser cu : adapter.getChatUsers()) {
                    if (cu.isOwn()) {
                        chosen.add(cu);
                    }
                }
                if (chosen.size() > 0) {
                    Bus.getInstance().post(new AddToContactsRequest(chosen));
                    App.getInstance().showToast(R.string.user_added);
                }
            }
        });
    }
}
