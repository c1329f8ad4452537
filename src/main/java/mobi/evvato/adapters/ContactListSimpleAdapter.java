/*
 * Lists the device's chat users (companies excluded) in a simple name, phone and avatar row.
 * getData waits for contact sync on a background executor, reads users from the database, keeps
 * those that fit the flag, sorts them and publishes them on the UI thread, then calls
 * LoadListener.onLoad. filter narrows the published list by a case-insensitive name match.
 */
package mobi.evvato.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.evvato.App;
import mobi.evvato.Bus;
import mobi.evvato.R;
import mobi.evvato.connectors.DbHelper;
import mobi.evvato.events.SyncContactsRequest;
import mobi.evvato.model.ChatUser;
import mobi.evvato.tool.SyncHelper;
import mobi.evvato.tool.Tool;
import mobi.evvato.widgets.windows.UsersListWindow;

public class ContactListSimpleAdapter extends BaseAdapter {

    private List<ChatUser> chatUsers = new ArrayList<>();
    private List<ChatUser> oldContacts = new ArrayList<>();

    private Activity act;

    /**
     * Chooses the extra rule in getData: FLAG_REGISTERED needs a non-blank user id, FLAG_HAVE_BTC
     * needs a non-blank pay key, and any other value only drops companies.
     */
    private final int flag;

    private SharedPreferences pref;

    private final LoadListener ll;

    public ContactListSimpleAdapter(Activity act, int flag, LoadListener ll) {
        this.act = act;
        this.flag = flag;
        this.ll = ll;
    }

    @Override
    public int getCount() {
        return chatUsers != null ? chatUsers.size() : 0;
    }

    @Override
    public ChatUser getItem(int position) {
        // Positions past the end return null instead of throwing.
        return chatUsers != null && position >= chatUsers.size() ? null : chatUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void filter(final String part) {
        // An empty filter shows the full list again. Otherwise names are matched
        // case-insensitively, and users with a null name are always kept.
        if (part.isEmpty()) {
            chatUsers = oldContacts;
        } else {
            List<ChatUser> nContacts = new ArrayList<>();
            for (ChatUser c : oldContacts) {
                if (c.getName() == null || c.getName().toUpperCase().contains(part.toUpperCase())) {
                    nContacts.add(c);
                }
            }
            chatUsers = nContacts;
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        ChatUser cu = getItem(position);
        if (cu != null) {
            ViewHolder holder;
            // The ViewHolder constructor sets itself as the tag, so recycled views give back their
            // holder here.
            if (convertView == null) {
                convertView = LayoutInflater.from(act).inflate(R.layout.adapter_item_user_simple, null);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.setView(cu);
            v = convertView;
        }
        return v;
    }

    public void getData() {
        pref = PreferenceManager.getDefaultSharedPreferences(act);
        App.tm.exec(new Runnable() {
            @Override
            public void run() {
                // A sync is requested if contacts aren't synced yet. The loop then checks every
                // 500 ms until syncing stops, so the database read below sees synced data.
                if (!SyncHelper.isCtSynced()) {
                    Bus.getInstance().post(new SyncContactsRequest());
                }
                while (SyncHelper.isCtSyncing()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        App.track(e);
                    }
                }
                final List<ChatUser> cus = new ArrayList<>();
                for (ChatUser cu : DbHelper.getInstance().getChatUsers()) {
                    // A user is kept only if it is not a company and passes the flag rule. For
                    // example, with FLAG_REGISTERED a user whose user id is "  " is dropped
                    // because the trimmed id is empty.
                    if (!cu.isCompany() && (flag != UsersListWindow.FLAG_REGISTERED || (cu.getUserId() != null && cu.getUserId().trim().length() != 0)) && (flag != UsersListWindow.FLAG_HAVE_BTC || (cu.getPayKey() != null && cu.getPayKey().trim().length() != 0))) {
                        cus.add(cu);
                    }
                }
                ChatUser.sortChatUsers(cus);
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both lists get the same loaded list on the UI thread, so no filter is
                        // active after a load until filter is called again.
                        chatUsers = cus;
                        oldContacts = cus;
                        ll.onLoad();
                    }
                });
            }
        });
    }

    public interface LoadListener{
        void onLoad();
    }

    private class ViewHolder {
        TextView tvUserName;
        ImageView ivAvatar;
        TextView tvUserPhone;

        public ViewHolder(View convertView) {
            tvUserName = (TextView) convertView.findViewById(R.id.adapter_contact_simple_tv_name);
            ivAvatar = (ImageView) convertView.findViewById(R.id.adapter_contact_simple_iv_avatar);
            tvUserPhone = (TextView) convertView.findViewById(R.id.adapter_contact_simple_tv_phone);
            convertView.setTag(this);
        }

        public void setView(ChatUser cu) {
            tvUserName.setText(cu.getName());
            // The phone shown is the value of the first contact entry, so every user shown needs
            // at least one contact.
            tvUserPhone.setText(cu.getContacts().get(0).getValue());
            // Names starting with "+" are passed as null, so the avatar comes from the placeholder
            // drawable instead of being built from the name.
            Tool.loadImage(act, null, cu.getName().startsWith("+") ? null : cu.getName(), ivAvatar, 40, R.drawable.contact_placeholder);
        }
    }

}
