/*
 * Presents a searchable, multi-select contact list for two jobs: adding people to an existing
 * chat, or unblocking users in black-list mode. onCreate reads the launching intent and builds the
 * views. onResume fills the adapter once on a background task, either from the local database or,
 * for an operator chat, by posting GetCompanyOperatorsRequest and waiting for the reply event. The
 * tv_select button then posts Add2ChatRequest or unblocks the selection, and onEvent turns
 * Add2ChatResponseEvent into the activity result. The Bus subscription lasts only from onResume to
 * onPause.
 */
package mobi.evvato;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mobi.evvato.adapters.MultiContactsListAdapter;
import mobi.evvato.connectors.DbHelper;
import mobi.evvato.events.Add2ChatRequest;
import mobi.evvato.events.Add2ChatResponseEvent;
import mobi.evvato.events.ChatSetOptionsRequest;
import mobi.evvato.events.GetCompanyOperatorsRequest;
import mobi.evvato.events.GetCompanyOperatorsResponse;
import mobi.evvato.model.ChatUser;
import mobi.evvato.model.Dialog;
import mobi.evvato.tool.Tool;
import mobi.evvato.widgets.ListSearchHeader;

public class AcContactsMulti extends BaseActivity implements View.OnClickListener, Bus.Subscriber {
    public static String EXTRA_IS_OPERATOR_CHAT = "IS_OPERATOR_CHAT";
    public static String EXTRA_COMPANY_ID = "COMPANY_ID";

    private ListView mLvContacts;
    private TextView mTvSelect;
    private MultiContactsListAdapter mAdapterContacts;
    /**
     * Selected ids, handed to the adapter through setIdS. They are replaced by the intent's
     * "sel_ids" list except in operator chats, where they stay the initial empty list.
     */
    private ArrayList<String> mSelIds = new ArrayList<>();

    private ProgressDialog dialog;
    private String mChatId = null;
    private int mode = 0;  //0 - invite to chat 1 black list
    /**
     * Size of mSelIds when loading ran in invite mode; onClick compares against it to tell whether
     * anything was added.
     */
    private int enterCount;
    private LinearLayout headerHolder;
    private boolean isOperatorChat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_contacts_multi);

        // When loading, the operator-chat flag is checked before mode, so mode_black_list does not
        // change which list an operator chat loads.
        isOperatorChat = getIntent().getBooleanExtra(EXTRA_IS_OPERATOR_CHAT, false);
        if (!isOperatorChat)
            mSelIds = getIntent().getStringArrayListExtra("sel_ids");
        mChatId = getIntent().getStringExtra("chat_id");
        // Only the presence of the extra matters, not its value.
        if (getIntent().hasExtra("mode_black_list")) {
            mode = 1;
        }

        headerHolder = (LinearLayout) findViewById(R.id.llHeaderContainer);
        // Search text filters the adapter; cancelling passes an empty string to show the full list
        // again.
        headerHolder.addView(new ListSearchHeader(this, new ListSearchHeader.HListener() {
            @Override
            public void onSearch(String str) {
                mAdapterContacts.filter(str);
            }

            @Override
            public void onSearchCanceled() {
                mAdapterContacts.filter("");
            }

            @Override
            public void showKeyboard() {
            }

            @Override
            public void hideKeyboard() {
                Tool.hideSoftKeyboard(AcContactsMulti.this);
            }
        }, headerHolder, false, null, true));

        mLvContacts = (ListView) findViewById(R.id.lvContacts);

        mTvSelect = (TextView) findViewById(R.id.tv_select);
        mTvSelect.setOnClickListener(this);

        mAdapterContacts = new MultiContactsListAdapter(this);
        mLvContacts.setAdapter(mAdapterContacts);

        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.contacts_data_upload_wait));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscriptions are keyed by each event class's simple name and are removed together in
        // onPause.
        Bus.getInstance().register(this, Add2ChatResponseEvent.class.getSimpleName());
        Bus.getInstance().register(this, GetCompanyOperatorsResponse.class.getSimpleName());

        App.tm.exec(new Runnable() {
            @Override
            public void run() {
                // Runs only while the adapter is empty, so coming back after a pause does not
                // reload or reset a filled list.
                if (mAdapterContacts.getCount() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null) dialog.show();
                        }
                    });

                    List<ChatUser> chatUsers = null;

                    // Operator chats get their rows asynchronously: chatUsers stays null here, and
                    // the GetCompanyOperatorsResponse handler in onEvent fills the list.
                    if (isOperatorChat) {
                        // The company id is derived from the chat id, not read from
                        // EXTRA_COMPANY_ID.
                        String mCompanyId = Tool.getOperatorChatCompanyId(mChatId);
                        // In operator chats mSelIds is the empty list, so enterCount is 0 and any
                        // later addition passes the check in onClick.
                        enterCount = mSelIds.size();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTvSelect.setText(R.string.contacts_multi_invite);
                            }
                        });
                        mAdapterContacts.setIdS(mSelIds);
                        GetCompanyOperatorsRequest request = new GetCompanyOperatorsRequest(mCompanyId, mChatId);
                        Bus.getInstance().post(request);
                    } else if (mode == 0) {
                        chatUsers = DbHelper.getInstance().getChatUsers();
                        enterCount = mSelIds.size();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTvSelect.setText(R.string.contacts_multi_invite);
                            }
                        });
                        mAdapterContacts.setIdS(mSelIds);
                    }

                    // MODE black list
                    else if (mode == 1) {
                        // Black-list mode shows blocked users; this path sets neither enterCount
                        // nor the adapter's id list.
                        chatUsers = DbHelper.getInstance().getBlockedChatUsers();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTvSelect.setText(R.string.contacts_multi_unblock);
                            }
                        });
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For operator chats the progress dialog stays up until the operator
                            // response arrives.
                            if (dialog != null && !isOperatorChat) dialog.dismiss();
                        }
                    });
                    // Called from the background task, not the UI thread.
                    mAdapterContacts.setChatUsers(chatUsers);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bus.getInstance().unregister(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_select) {
            if (mode == 0) {
                // Example: 2 ids at load and 3 now goes ahead; 2 at load and 2 now shows the
                // nobody-to-add toast.
                if (enterCount < mSelIds.size()) {
                    // At most one company may be among the selected users.
                    if (isOneCompanyInList()) {
                        dialog.show();
                        // The progress dialog is dismissed when Add2ChatResponseEvent arrives in
                        // onEvent.
                        Add2ChatRequest request = new Add2ChatRequest(mChatId, mSelIds);
                        Bus.getInstance().post(request);
                    } else {
                        Toast.makeText(AcContactsMulti.this, R.string.multi_choose_only_one_company, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.nobody_to_input_to_chat), Toast.LENGTH_SHORT).show();
                }
            } else if (mode == 1) {
                // MODE black list
                if (mAdapterContacts.getSelectedUsersList().size() > 0) {
                    unblockUsers();
                } else {
                    Toast.makeText(this, getString(R.string.nobody_to_input_to_chat), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Counts companies in the adapter's selection and returns false as soon as a second one is
     * found. Zero or one company returns true, including for an empty selection.
     */
    private boolean isOneCompanyInList() {
        boolean res = true;
        int count = 0;
        for (ChatUser user : mAdapterContacts.getSelectedUsersList()) {
            if (user.isCompany()) {
                count++;
                if (count > 1) {
                    res = false;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * For each selected user, clears the blocked flag on that user's peer-to-peer dialog in the
     * database. It then posts ChatSetOptionsRequest with the dialog's current favorite and mute
     * values and removes the user from the list.
     */
    private void unblockUsers() {
        for (ChatUser cu : mAdapterContacts.getSelectedUsersList()) {
            String pchatId = Tool.getP2PchatId(cu);
            DbHelper.getInstance().updateDialogBlocked(pchatId, false);
            // The dialog is read after the update, so its favorite and mute values are sent back
            // unchanged.
            Dialog d = DbHelper.getInstance().findDialog(pchatId, false, false);
            Bus.getInstance().post(new ChatSetOptionsRequest(pchatId, d.isFavorite(), false, d.isMute()));
            mAdapterContacts.unblockChatUser(cu);
        }
        // Closes the screen once no blocked users remain; otherwise the selection is cleared for
        // the next round.
        if (mAdapterContacts.getCount() == 0) {
            finish();
        }
        mAdapterContacts.resetSelectedUsersList();
    }

    @Override
    public void onEvent(Bus.Event evt) {
        if (evt instanceof Add2ChatResponseEvent) {
            dialog.dismiss();

            String chatId = ((Add2ChatResponseEvent) evt).getChatId();
            // A null chat id signals failure: the user sees a toast and the caller gets
            // RESULT_CANCELED.
            if (chatId == null) {
                // Wrapped in runOnUiThread so the toast is shown from the UI thread, whichever
                // thread delivers the event.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AcContactsMulti.this, R.string.operation_is_failed, Toast.LENGTH_LONG).show();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            } else {
                final Intent intent = new Intent();
                // The caller receives the new chat id under "chat_id" with RESULT_OK.
                intent.putExtra("chat_id", chatId);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        else if (evt instanceof GetCompanyOperatorsResponse) {
            if (dialog != null) dialog.dismiss();
            List<ChatUser> opers = ((GetCompanyOperatorsResponse) evt).getOperatorsList();
            // A null or empty operator list shows a message row instead of an empty list.
            if (opers != null && opers.size() > 0) {
                mAdapterContacts.setChatUsers(opers);
            } else {
                mAdapterContacts.setMessage(getResources().getString(R.string.chat_no_messages));
            }
        }
    }
}
