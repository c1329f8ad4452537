package mobi.evvato.widgets.windows;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import mobi.evvato.R;
import mobi.evvato.adapters.ContactListSimpleAdapter;
import mobi.evvato.model.ChatUser;
import mobi.evvato.widgets.ListSearchHeader;

/**
 * Picks one contact (not a company) from a searchable list. The flag narrows the list:
 * FLAG_REGISTERED to users of the app, FLAG_HAVE_BTC to users with a payment key, 0 to all.
 */
public class UsersListWindow extends AlertDialog.Builder {

    public static final int FLAG_REGISTERED = 1;
    public static final int FLAG_HAVE_BTC = 2;

    private AlertDialog dialog;
    private ContactListSimpleAdapter adapter;

    public UsersListWindow(final Activity act, int flag, final OnUserSelectListener listener) {
        super(act);

        View root = LayoutInflater.from(act).inflate(R.layout.window_users_list, null);
        final View pbLoading = root.findViewById(R.id.pbUsersLoading);
        ListView lvUsers = (ListView) root.findViewById(R.id.lvUsers);
        LinearLayout headerHolder = (LinearLayout) root.findViewById(R.id.llUsersHeader);

        adapter = new ContactListSimpleAdapter(act, flag, new ContactListSimpleAdapter.LoadListener() {
            @Override
            public void onLoad() {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pbLoading.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        lvUsers.setAdapter(adapter);
        lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatUser cu = adapter.getItem(position);
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (cu != null) {
                    listener.onUserSelected(cu);
                }
            }
        });

        headerHolder.addView(new ListSearchHeader(act, new ListSearchHeader.HListener() {
            @Override
            public void onSearch(String text) {
                adapter.filter(text);
            }

            @Override
            public void onSearchCanceled() {
                adapter.filter("");
            }

            @Override
            public void showKeyboard() {
            }

            @Override
            public void hideKeyboard() {
            }
        }, headerHolder, false, null, false));

        this.setTitle(R.string.users_list_title);
        this.setView(root);
        this.setNegativeButton(R.string.cancel, null);

        adapter.getData();
    }

    @Override
    public AlertDialog show() {
        dialog = super.show();
        return dialog;
    }

    public interface OnUserSelectListener {
        void onUserSelected(ChatUser cu);
    }
}
