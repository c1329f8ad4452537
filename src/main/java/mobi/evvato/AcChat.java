/*
 * Shows one chat conversation. The chat id comes from the launching intent. The dialog and its
 * members are loaded from the local database, stored messages fill a list, and a send bar takes
 * new input. Both stay in step with server traffic through a shared event bus. Outgoing work
 * (sending, editing, uploading files, sharing location, setting options, asking for history) is
 * posted as request events, and replies come back through onEvent, which dispatches on the event's
 * runtime type. onResume does its one-time setup behind the initialized flag and repeats the
 * per-visit steps on each resume, while onPause drops the bus registration and the active-chat
 * marker.
 */
package mobi.evvato;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import mobi.evvato.adapters.MsgListAdapter;
import mobi.evvato.connectors.DbHelper;
import mobi.evvato.connectors.media.SenderMediaController;
import mobi.evvato.events.ChangeChatEncryptionStatusEvent;
import mobi.evvato.events.ChangeChatInfoRequest;
import mobi.evvato.events.ChangeDialogStatusEvent;
import mobi.evvato.events.ChatCtRemoveRequest;
import mobi.evvato.events.ChatInfoRequest;
import mobi.evvato.events.ChatInfoResponseEvent;
import mobi.evvato.events.ChatSetOptionsRequest;
import mobi.evvato.events.CheckUserStatusInContactsResponseEvent;
import mobi.evvato.events.DelDialogEvent;
import mobi.evvato.events.ErrorEvent;
import mobi.evvato.events.FileUpload2ServerRequest;
import mobi.evvato.events.FormReceiveEvent;
import mobi.evvato.events.GetHistoryRequest;
import mobi.evvato.events.GetUserInfoRequest;
import mobi.evvato.events.MsgEditRequest;
import mobi.evvato.events.MsgEditResponse;
import mobi.evvato.events.MsgSendRequest;
import mobi.evvato.events.MsgUpdatedEvent;
import mobi.evvato.events.SendQRRequest;
import mobi.evvato.events.SetActiveChatRequest;
import mobi.evvato.events.SetChatProfileRequest;
import mobi.evvato.events.SetChatReadRequest;
import mobi.evvato.events.SetContactEvent;
import mobi.evvato.events.ShareLocationRequest;
import mobi.evvato.events.ShowPreloaderEvent;
import mobi.evvato.events.UserTypingMsgReceiveEvent;
import mobi.evvato.events.UserTypingMsgRequest;
import mobi.evvato.model.ChatMember;
import mobi.evvato.model.ChatUser;
import mobi.evvato.model.Contact;
import mobi.evvato.model.Dialog;
import mobi.evvato.model.FMessage;
import mobi.evvato.model.SendBar;
import mobi.evvato.model.TypingFactory;
import mobi.evvato.model.TypingUser;
import mobi.evvato.tool.ActionExecutor;
import mobi.evvato.tool.Notificator;
import mobi.evvato.tool.SendBarRenderer;
import mobi.evvato.tool.Tool;
import mobi.evvato.widgets.ExtendedLayout;
import mobi.evvato.widgets.windows.ChatMembersWindow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click, check and bus listener at once, so one onClick and one onCheckedChanged branch
 * on the view id, and one onEvent branches on the event type.
 */
public class AcChat extends BaseActivity implements View.OnClickListener,
        View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener, Bus.Subscriber {
    private RecyclerView rvChat;
    private TextView mTvTyping;
    private ImageView ivArrow, ivBackground;
    /**
     * Touch start coordinates shared by the list's touch listener and its item touch listener. On
     * finger up they are reused to hold the swipe distance, then reset to zero.
     */
    private float dx, dy;
    private SharedPreferences pref;

    private ExtendedLayout mElLRoot;


    /**
     * Auto-hide timer for the preloader. It is replaced on each showPreloader, because a cancelled
     * java.util.Timer cannot schedule new tasks.
     */
    private Timer timer;
    private ImageView ivChatLogo;
    private Switch favSw;
    private Switch sndSw;
    private Switch blkSw;

    private TextView statusTv;

    private LinearLayout llNewMsgs;
    private ActionExecutor actionExecutor;

    private SendBarRenderer bar;
    private Dialog chatDialog;

    private ChatUser mP2pChatUser;
    /**
     * Chat members already found in the database, keyed by the hashCode of their user id string.
     * The typing handler reads it with the same key before falling back to a database lookup.
     */
    private SparseArray<ChatUser> mHmChatUsers = new SparseArray<>();
    protected DbHelper db;
    private MsgListAdapter msgListAdapter;
    private LinearLayoutManager llmRecyclerManager;
    /**
     * Set from the intent extra only while null, so a chat id replaced after the add-user result
     * is not overwritten on the next resume.
     */
    private String mChatId = null;
    /**
     * Text from the "message" intent extra, sent automatically once on resume and then cleared.
     */
    private String mInitMessage = null;
    /**
     * Value of the collocutor's last contact whose type is "phone". When it is set, the dial
     * button is enabled.
     */
    private String phone = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_chat);

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        db = DbHelper.getInstance();
        // isOperatorChat is called here during construction, so an override in a subclass decides
        // the executor's mode before any chat data exists.
        actionExecutor = new ActionExecutor(this, isOperatorChat());

        ivBackground = (ImageView) findViewById(R.id.ivBackground);

        llNewMsgs = (LinearLayout) findViewById(R.id.llNewMsgs);
        llNewMsgs.setOnClickListener(this);

        findViewById(R.id.imBack).setOnClickListener(this);
        findViewById(R.id.ivSettings).setOnClickListener(this);
        findViewById(R.id.imClose).setOnClickListener(this);

        ivArrow  = (ImageView) findViewById(R.id.ivArrow);
        rvChat = (RecyclerView) findViewById(R.id.listChat);

        mElLRoot = (ExtendedLayout) findViewById(R.id.elLRoot);
        mTvTyping = (TextView) findViewById(R.id.tvTyping);
        ivChatLogo = (ImageView) findViewById(R.id.ivChatLogo);
        ivChatLogo.setOnClickListener(this);
        findViewById(R.id.ivContactInfo).setOnClickListener(this);
        findViewById(R.id.ivDeleteDialog).setOnClickListener(this);
        findViewById(R.id.llOpenMembers).setOnClickListener(this);
        findViewById(R.id.llAddUserToChat).setOnClickListener(this);
        favSw = (Switch) findViewById(R.id.swFavorite);
        favSw.setOnCheckedChangeListener(this);
        sndSw = (Switch) findViewById(R.id.swMute);
        sndSw.setOnCheckedChangeListener(this);
        blkSw = (Switch) findViewById(R.id.swBlock);
        blkSw.setOnCheckedChangeListener(this);

        statusTv = (TextView) findViewById(R.id.tvChatStatus);
    }


    /**
     * Becomes true only at the end of the first full setup in onResume. The add-user result resets
     * it when the chat id changes, which makes the next resume rebuild everything.
     */
    private boolean initialized = false;

    /**
     * Time of the last history request in milliseconds. It starts at 0, so the first request
     * always passes closeHole's 10 second throttle.
     */
    private long historyRequested = 0;

    @Override
    protected void onResume() {
        super.onResume();

        // Registered before the early returns, so a ChatInfoResponseEvent can still arrive when
        // the dialog has to be fetched first.
        registerEvents();

        if (mChatId == null)
            mChatId = getIntent().getStringExtra("extra_chat_id");

        // Without a chat id there is nothing to show, so the screen closes before anything is
        // posted or loaded.
        if (mChatId == null) {
            finish();
            return;
        }

        //set active chat
        Bus.getInstance().post(new SetActiveChatRequest(mChatId));

        // Looked up again on every resume, so later steps use the stored dialog even when setup
        // already ran.
        chatDialog = db.findDialog(mChatId, false, true);

        if (!initialized) {
            // The dialog is not stored yet: the method asks the server for it and stops. The
            // ChatInfoResponseEvent handler then calls onResume again to finish setup.
            if (chatDialog == null) {
                showPreloader();
                Bus.getInstance().post(new ChatInfoRequest(mChatId));
                return;
            }

            // Members missing from the database are skipped. The typing handler later retries
            // those through the database.
            for (ChatMember cm : chatDialog.getMembers()) {
                ChatUser chatUser = db.findChatUserById(cm.getUserId(), false, 103);
                if (chatUser != null)
                    mHmChatUsers.append(cm.getUserId().hashCode(), chatUser);
            }


            // Chats between two people get a dial button when the other user has a usable phone
            // number. Group chats may instead get a blurred icon background.
            if (chatDialog.isP2p()) {
                mP2pChatUser = db.getCollocutor(chatDialog);
                // An unknown collocutor is requested from the server, and the dial button stays
                // hidden during this pass because phone is still null.
                if (mP2pChatUser == null)
                    Bus.getInstance().post(new GetUserInfoRequest(chatDialog.getP2pUserId()));
                else {
                    // The loop does not stop at the first match, so with contacts [phone A, email,
                    // phone B] the number used is B.
                    for (Contact contact : mP2pChatUser.getContacts()) {
                        if ("phone".equalsIgnoreCase(contact.getType()))
                            phone = contact.getValue();
                    }
                }

                // Numbers shorter than 3 characters are treated as unusable, and operator chats
                // never show the button.
                if (phone != null && phone.length() >= 3 && !isOperatorChat()) {
                    findViewById(R.id.imCallPhoneToContact).setVisibility(View.VISIBLE);
                    findViewById(R.id.imCallPhoneToContact).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + phone));
                            startActivity(intent);
                        }
                    });
                } else
                    findViewById(R.id.imCallPhoneToContact).setVisibility(View.GONE);
            } else {
                findViewById(R.id.imCallPhoneToContact).setVisibility(View.GONE);
                // The "background" preference defaults to on, so the blurred icon is used unless
                // the user turned it off and the dialog has an icon url.
                if (pref.getBoolean("background", true)
                        && !Tool.isEmptyString(chatDialog.getIconUrl()))
                    Tool.loadImageBlurred(chatDialog.getIconUrl(), ivBackground);
            }


            // The adapter is built once per setup with the dialog and the action executor, and is
            // reused on later resumes.
            msgListAdapter = new MsgListAdapter(this, chatDialog, actionExecutor, isOperatorChat());
            showPreloader();

            mInitMessage = getIntent().getStringExtra("message");

            ivArrow.setVisibility(View.INVISIBLE);
            rvChat.setHasFixedSize(false);
            rvChat.setItemViewCacheSize(40);
            // Consumes every touch while the preloader is shown, so the list underneath cannot be
            // scrolled or tapped.
            findViewById(R.id.llPreloader).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            ((TextView) findViewById(R.id.tvChatTitle)).setText(getDialogName(chatDialog));


            llmRecyclerManager = new LinearLayoutManager(this);
            llmRecyclerManager.setOrientation(LinearLayoutManager.VERTICAL);
            // Stacking from the end keeps a short conversation at the bottom of the screen, next
            // to the send bar.
            llmRecyclerManager.setStackFromEnd(true);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rvChat.setLayoutManager(llmRecyclerManager);
                    rvChat.setAdapter(msgListAdapter);
                }
            });


            rvChat.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Checks "near the bottom" as the last visible position being at least
                    // itemCount - 2. With 50 items, position 48 hides the new-messages banner and
                    // the arrow, while position 47 shows the arrow.
                    if (llNewMsgs.getVisibility() == View.VISIBLE &&
                            llmRecyclerManager.findLastVisibleItemPosition() >= msgListAdapter.getItemCount() - 2) {

                        llNewMsgs.setVisibility(View.GONE);
                    }
                    if (llmRecyclerManager.findLastVisibleItemPosition() < msgListAdapter.getItemCount() - 2) {


                        ivArrow.setVisibility(View.VISIBLE);
                    } else {
                        ivArrow.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // Reaching the top of the list loads older messages on the background executor. The
            // first shown message's time is the cursor, so each pull adds the page before it.
            rvChat.addOnScrollListener(msgListAdapter.getOnPullScrollListener(llmRecyclerManager, new MsgListAdapter.OnPullScrollListener() {
                @Override
                public void onPullScroll() {
                    App.tm.exec(new Runnable() {
                        public void run() {
                            putMessages(msgListAdapter.getFirstMessageTime());
                        }
                    });
                }

            }));


            mElLRoot.setGlobalGesture(true);

            // A horizontal swipe is a finger move of more than 120 px across and less than 80 px
            // vertically. For example, down at x=300 and up at x=100 gives dx=200 > 0, which opens
            // the menu through moveLeft. A move to the right gives a negative dx and calls
            // moveRight.
            rvChat.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Any touch on the list collapses the send bar's expanded input.
                        if (bar != null) bar.minimize();
                        dx = event.getX();
                        dy = event.getY();
                    }
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        dx = dx - event.getX();
                        dy = dy - event.getY();
                        if (Math.abs(dx) > 120 && Math.abs(dy) < 80)
                            if (dx < 0) {
                                moveRight();
                            } else {
                                moveLeft();
                            }
                        dx = dy = 0;
                    }
                    // Returning false leaves normal scrolling and item clicks to the RecyclerView.
                    return false;
                }
            });
            rvChat.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                    // Records the swipe start here as well, because once the list handles a
                    // gesture it may not pass the down event to the plain touch listener.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        dx = motionEvent.getX();
                        dy = motionEvent.getY();
                    }
                    return false;
                }

                @Override
                public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                }
            });

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Users who are not authenticated get no send bar at all.
                    if (!pref.getBoolean("is_auth", false))
                        findViewById(R.id.llChatBar).setVisibility(View.GONE);
                    initialized = true;
                }
            });
        }

        // Sent through the normal sendMsg path, which overwrites the creation time set here with
        // its own timestamp.
        if (mInitMessage != null) {
            try {
                FMessage msg = new FMessage();
                msg.setChatId(mChatId);
                msg.setModel(new JSONObject().put("text", mInitMessage));
                msg.setCreated(System.currentTimeMillis());

                sendMsg(msg);
            } catch (JSONException e) {
                App.track(e);
            }
            mInitMessage = null;
        }

        // Notifications for this chat are cleared. A failure is only tracked, so the rest of
        // resume still runs.
        try {
            Notificator.getInstance(this).removeNotifications(mChatId);
        } catch (Exception e) {
            App.track(e);
        }
        // These steps run on every resume that gets past the early returns: a full message reload
        // from the database, a rebuilt send bar and a refreshed right panel.
        putMessages(0);
        initializeSendBar();
        setRightPanel();

        // The launcher badge is refreshed with the total unread count from all dialogs after this
        // chat's messages were loaded.
        final int count = db.getCountUnreadMessages();
        Tool.updateIconDialogUnreadCount(count, getApplicationContext());

        hidePreloader();
    }

    /**
     * Fills the slide-out menu from chatDialog and mP2pChatUser, so it must run after both are
     * set.
     */
    private void setRightPanel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url;

                // The collocutor's own icon is preferred. Group chats, and chats whose collocutor
                // is not known yet, use the dialog icon.
                if (mP2pChatUser == null)
                    url = chatDialog.getIconUrl();
                else
                    url = mP2pChatUser.getIconUrl();

                // The name is passed only for chats between two people, and the placeholder image
                // depends on the chat kind.
                Tool.loadImage(AcChat.this, url,
                        (chatDialog.isP2p() ? getDialogName(chatDialog) : ""), ivChatLogo,
                        160f,
                        chatDialog.isP2p() ? R.drawable.contact_info_add_photo : R.drawable._group_placeholder);

                ((TextView) findViewById(R.id.tvRMenuTitle)).setText(getDialogName(chatDialog));

                // setChecked fires onCheckedChanged when a switch's state changes, which writes
                // that value back to the database and posts ChatSetOptionsRequest.
                favSw.setChecked(chatDialog.isFavorite());
                sndSw.setChecked(chatDialog.isMute());
                blkSw.setChecked(chatDialog.isBlock());
                statusTv.setVisibility(chatDialog.isP2p() ? View.VISIBLE : View.GONE);

                // Deleting the dialog, editing chat info and the member list are offered only for
                // group chats.
                findViewById(R.id.ivDeleteDialog).setVisibility(chatDialog.isP2p() ? View.GONE : View.VISIBLE);
                findViewById(R.id.ivContactInfo).setVisibility(chatDialog.isP2p() ? View.GONE : View.VISIBLE);
                findViewById(R.id.llMembers).setVisibility(chatDialog.isP2p() ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Returns false here. A subclass that returns true changes the action executor, the adapter,
     * the send bar user choice, the dial button and member removal.
     */
    protected boolean isOperatorChat() {
        return false;
    }

    /**
     * For company dialogs the name comes from the company member's user record. If that member has
     * no stored user, or no member has the role, the dialog's own name is used.
     */
    protected String getDialogName(Dialog dialog) {
        if (dialog.isCompany()) {
            // only the first member with the company role is looked up
            for (ChatMember member : dialog.getMembers()) {
                if ("company".equals(member.getRole())) {
                    ChatUser chatUser = db.findChatUserById(member.getUserId(),
                            true, 103);
                    if (chatUser != null)
                        return chatUser.getName();
                    break;
                }
            }
        }
        return dialog.getName();
    }

    /**
     * Chooses the user whose bar configuration is rendered. In operator chats this is the first
     * company member. Otherwise it is the collocutor, or failing that the first member in the
     * list. When no user is found, bar stays null, and a later SetContactEvent tries again.
     */
    private void initializeSendBar() {
        ChatUser cu = null;
        if (isOperatorChat()) {
            for (ChatMember member : chatDialog.getMembers())
                if (member.isCompany()) {
                    cu = db.findChatUserById(member.getUserId(), false, 103);
                    break;
                }
        }

        if (cu == null) {//p2p chat and group chat

            if (mP2pChatUser != null) {
                cu = mP2pChatUser;
            } else {
                // Assumes the member list is not empty; get(0) fails on an empty list.
                cu = db.findChatUserById(chatDialog.getMembers().get(0).getUserId(),
                        false, 103);
            }
        }

        if (cu != null) {
            bar = new SendBarRenderer(this, getChatBar(cu),
                    new SendBarRenderer.BarListener() {

                        @Override
                        public void doAction(String oper, Map<String, Object> params) {
                            actionExecutor.exec(oper, params, null);
                        }

                        @Override
                        public void doSend(String msg) {
                            // Input that is only whitespace is dropped. Smiley codes are converted
                            // by Tool.parseSmiles before the text is stored under "text".
                            if (!msg.trim().isEmpty()) {
                                FMessage mesg = new FMessage();

                                JSONObject model = new JSONObject();
                                try {
                                    model.put("text", Tool.parseSmiles(msg));
                                } catch (JSONException e) {
                                    App.track(e);
                                }
                                mesg.setModel(model);
                                mesg.setChatId(mChatId);
                                sendMsg(mesg);
                                rvChat.smoothScrollToPosition(msgListAdapter.getItemCount() - 1);
                            }
                        }

                        @Override
                        public void doTyping(String msg) {
                            // Typing notices carry the text being typed only when the collocutor
                            // is a company. Otherwise only the fact of typing is sent.
                            if(mP2pChatUser != null && mP2pChatUser.isCompany())
                                Bus.getInstance().post(new UserTypingMsgRequest(mChatId, msg));
                            else
                                Bus.getInstance().post(new UserTypingMsgRequest(mChatId));
                        }
                    },
                    mChatId);
            bar.setUserId(cu.getUserId());
            actionExecutor.setChatMembers(chatDialog.getMembers());
            actionExecutor.setChatId(mChatId);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The "encrypted_chats" preference is a set of chat ids. Membership of this
                    // chat id turns on the bar's crypto mode.
                    Set<String> encryptChats = pref.getStringSet("encrypted_chats",
                            new HashSet<String>());
                    ((LinearLayout) findViewById(R.id.llChatBar)).removeAllViews();
                    ((LinearLayout) findViewById(R.id.llChatBar)).addView(bar
                            .setCryptoEnabled(encryptChats.contains(mChatId))
                            .init());

                    // A launch action either shows the preloader or runs a JSON array of actions
                    // for the given action id. The preloader extra is removed at once, and onPause
                    // removes both extras, so an action runs at most once per launch.
                    if (getIntent().hasExtra("extra_action")) {
                        if ("extra_action_preloader".equals(getIntent().getStringExtra("extra_action"))) {
                            showPreloader();
                            getIntent().removeExtra("extra_action");
                        } else if (getIntent().hasExtra("extra_action_id")) {
                            try {
                                bar.execActions(getIntent().getStringExtra("extra_action_id"),
                                        new JSONArray(getIntent().getStringExtra("extra_action")));
                            } catch (Exception e) {
                                App.track(e);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Needs the send bar to exist, which initializeSendBar provides after the first resume.
     */
    public void setText(String s) {
        bar.setText(s);
    }

    /**
     * After the edit, the message is marked as not sent in memory and in the database and redrawn
     * in the list. MsgEditRequest is then posted, and a successful MsgEditResponse replaces the
     * message by its server id.
     */
    public void editMsg(final FMessage msg) {
        bar.beginMsgEdit(msg, new SendBarRenderer.MsgEditListener() {
            @Override
            public void onEdited(String newMessage) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("text", Tool.parseSmiles(newMessage));
                    msg.setModel(json);
                    msg.setSent(false);
                    DbHelper.getInstance().setFMessageNotSend(msg.getId());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            msgListAdapter.addMessage(msg);
                        }
                    });
                    Bus.getInstance().post(new MsgEditRequest(msg));
                } catch (JSONException e) {
                    App.track(e);
                }
            }
        });
    }

    /**
     * Shows the blocking preloader and schedules it to hide itself after 10 seconds, so a reply
     * that never arrives cannot leave the screen locked.
     */
    private void showPreloader() {
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                AcChat.this.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                hidePreloader();
                            }
                        }
                );
            }
        };

        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.schedule(timerTask, 10000);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (findViewById(R.id.llPreloader) != null)
                    findViewById(R.id.llPreloader).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Registration is by the event class's simple name, and every type listed here has a branch in
     * onEvent. It runs on each resume and after each activity result, because onPause unregisters
     * the whole listener.
     */
    private void registerEvents() {
        Bus.getInstance().register(this, ChangeDialogStatusEvent.class.getSimpleName());
        Bus.getInstance().register(this, UserTypingMsgReceiveEvent.class.getSimpleName());
        Bus.getInstance().register(this, MsgUpdatedEvent.class.getSimpleName());
        Bus.getInstance().register(this, ChatInfoResponseEvent.class.getSimpleName());
        Bus.getInstance().register(this, FormReceiveEvent.class.getSimpleName());
        Bus.getInstance().register(this, DelDialogEvent.class.getSimpleName());
        Bus.getInstance().register(this, ShowPreloaderEvent.class.getSimpleName());
        Bus.getInstance().register(this, CheckUserStatusInContactsResponseEvent.class.getSimpleName());
        Bus.getInstance().register(this, ErrorEvent.class.getSimpleName());
        Bus.getInstance().register(this, SetContactEvent.class.getSimpleName());
        Bus.getInstance().register(this, MsgEditResponse.class.getSimpleName());
        Bus.getInstance().register(this, ChangeChatEncryptionStatusEvent.class.getSimpleName());

    }

    @Override
    protected void onPause() {
        super.onPause();

        // An empty chat id clears the active-chat marker set in onResume.
        Bus.getInstance().post(new SetActiveChatRequest(""));

        Bus.getInstance().unregister(this);

        if (msgListAdapter != null)
            msgListAdapter.releaseHolder();

        if (bar != null)
            bar.minimize();

        if (Tool.isOpenKeyboard(this))
            Tool.hideSoftKeyboard(this);

        // openMenu is called only while the right menu is open, the same call the back handler
        // uses to close it, so the screen comes back with the menu closed.
        if (mElLRoot != null && mElLRoot.isOpenRightMenu())
            mElLRoot.openMenu(R.id.llRMenuRoot);
        hidePreloader();
        // Clearing the action extras stops a later resume from running the launch action again.
        getIntent().removeExtra("extra_action");
        getIntent().removeExtra("extra_action_id");

    }

    /**
     * Fills the fields that every outgoing text message needs. The id is the current time in
     * milliseconds as a string, so the message can be shown in the list at once. A later
     * MsgUpdatedEvent carrying this id as the old id replaces it in place.
     */
    private void sendMsg(final FMessage m) {
        m.setId("" + System.currentTimeMillis());
        m.setCreated(System.currentTimeMillis());
        m.setFormClass("text");
        m.setFrom(App.getInstance().getMyUserId());
        m.setLinkId("");
        // Requires the send bar, because the operators-only choice is read from it.
        m.setToOperators(bar.isOnlyForOperators());
        runOnUiThread(new Runnable() {
            public void run() {
                msgListAdapter.addMessage(m);
            }
        });
        Bus.getInstance().post(new MsgSendRequest(m));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.imBack:
                onBackPressed();
                break;
            case R.id.imClose:
            case R.id.ivSettings:
                if (bar != null) bar.minimize();
                mElLRoot.openMenu(R.id.llRMenuRoot);
                break;
            case R.id.ivChatLogo:
                // In group chats the logo opens the camera screen to pick a new chat picture, with
                // result 1006. In chats between two people it opens that user's contact info and
                // closes this screen.
                if (!chatDialog.isP2p()) {
                    Intent intent = new Intent(AcChat.this, AcCamera.class);
                    startActivityForResult(intent, 1006);
                } else {
                    Intent intent = new Intent(AcChat.this, AcContactInfo.class);
                    intent.putExtra("user_id", mP2pChatUser != null ? mP2pChatUser.getUserId() : chatDialog.getP2pUserId());
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.ivContactInfo:
                if (!chatDialog.isP2p()) {
                    Bus.getInstance().post(new ChangeChatInfoRequest(mChatId));
                    mElLRoot.openMenu(R.id.llRMenuRoot);
                }
                break;
            case R.id.ivDeleteDialog:
                // Only group chats can be deleted from here, and only locally in the database
                // before the screen closes.
                if (chatDialog.isP2p()) break;
                AlertDialog.Builder adb = new AlertDialog.Builder(AcChat.this);
                adb.setMessage(R.string.ac_chat_delete_dialog_alert)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                db.deleteDialog(mChatId);
                                finish();
                            }
                        })
                        .create()
                        .show();
                break;
            case R.id.llNewMsgs:
                // Jumps to the last item, so the banner then hides through the scroll listener's
                // "near the bottom" check.
                rvChat.smoothScrollToPosition(msgListAdapter.getItemCount() - 1);
                break;
            case R.id.llOpenMembers:
                ChatMembersWindow window = new ChatMembersWindow(this, chatDialog.getMembers());
                window.show();
                break;
            case R.id.llAddUserToChat:
                addUserToChat();
                break;
            case R.id.llPreloader:
                hidePreloader();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
        // Only the flag of the switched control is changed, but all three current flags are posted
        // together, so the server always gets the complete option set.
        int id = compoundButton.getId();
        if (id == R.id.swFavorite) {
            db.updateDialogFavorite(mChatId, value);
            chatDialog.setFavorite(value);
        }
        if (id == R.id.swMute) {
            chatDialog.setMute(value);
            db.updateDialogMute(mChatId, value);
        }
        if (id == R.id.swBlock) {
            chatDialog.setBlock(value);
            db.updateDialogBlocked(mChatId, value);
        }
        Bus.getInstance().post(new ChatSetOptionsRequest(chatDialog.getChatId(),
                chatDialog.isFavorite(), chatDialog.isBlock(), chatDialog.isMute()));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results are delivered before onResume, so events posted while handling them reach this
        // screen.
        registerEvents();
        String filePath;
        if (resultCode == RESULT_OK)
            switch (requestCode) {
                // Result of addUserToChat. A different chat id forces a full rebuild on the next
                // resume. The cached members and the collocutor are dropped in either case.
                case 1001:
                    if (intent != null && intent.hasExtra("chat_id")) {
                        String newChatId = intent.getStringExtra("chat_id");
                        if (newChatId != null) {
                            mP2pChatUser = null;
                            if (!mChatId.equalsIgnoreCase(newChatId)) {
                                mChatId = newChatId;
                                initialized = false;
                            }
                            mHmChatUsers.clear();
                        }
                    }
                    break;
                case 1003:
                    if (intent != null) {
                        try {
                            filePath = intent.getStringExtra("path_to_media");
                            App.log("load file = " + filePath);
                            // Image results are sent as "image" messages through the confirmation
                            // dialog, without forcing plain file mode.
                            sendFile(filePath, "image", false);
                        } catch (Exception e) {
                            App.track(e);
                        }
                    }
                    break;

                case 1008:
                    // Without a path extra the file cannot be sent, and the user is told it was
                    // not found.
                    if (intent != null && intent.hasExtra("path")) {
                        String path = intent.getStringExtra("path");
                        App.log("File Path: " + path);
                        sendFile(path, "file", true);
                    } else {
                        Toast.makeText(this, R.string.file_not_found, Toast.LENGTH_LONG).show();
                    }

                    break;
                case 1005:
                    if (intent != null) {
                        try {
                            filePath = intent.getStringExtra("path");
                            App.log("load file = " + filePath);
                            sendFile(filePath, "video", false);
                        } catch (Exception e) {
                            App.track(e);
                        }
                    }
                    break;
                // Result of the camera screen started from the chat logo. The picture is handed to
                // the system crop action, asking for a square 400 by 400 JPEG, with result 1007. A
                // path extra is turned into a content uri. Without one the returned data string is
                // used.
                case 1006:
                    App.log("load file = " + intent.getStringExtra("path_to_media"));
                    Intent cropIntent = new Intent("com.android.camera.action.CROP");
                    String picturePath;
                    if (intent.getStringExtra("path_to_media") != null) {
                        picturePath = intent.getStringExtra("path_to_media");
                        cropIntent.setDataAndType(Tool.getImageContentUri(this,
                                new File(picturePath)), "image/*");
                    } else {
                        if (intent.getDataString() != null) {
                            picturePath = intent.getDataString();
                        } else {
                            Tool.showToast(this, getString(R.string.error_chat_question_again));
                            return;
                        }
                        cropIntent.setDataAndType(Uri.parse(picturePath), "image/*");
                    }
                    cropIntent.putExtra("crop", true);
                    cropIntent.putExtra("aspectX", 1);
                    cropIntent.putExtra("aspectY", 1);
                    cropIntent.putExtra("outputX", 400);
                    cropIntent.putExtra("outputY", 400);
                    cropIntent.putExtra("scale", "true");
                    cropIntent.putExtra("return-data", "true");

                    cropIntent.putExtra("outputFormat",
                            Bitmap.CompressFormat.JPEG.toString());

                    // When no app handles the crop action, the uncropped picture is only shown as
                    // the logo locally, and no profile change is posted.
                    if (cropIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(cropIntent, 1007);
                    } else {
                        try {
                            InputStream imageStream = getContentResolver()
                                    .openInputStream(Uri.parse(picturePath));
                            byte[] image = Tool.getBytes(imageStream);
                            imageStream.close();

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // ARGB_4444 uses two bytes per pixel instead of four, which halves the
                            // memory of the decoded logo.
                            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                            ((ImageView) findViewById(R.id.ivChatLogo))
                                    .setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length, options));
                        } catch (Exception e) {
                            App.track(e);
                        }
                    }
                    break;
                // The cropped bytes are sent as the new chat picture along with the dialog's
                // current name and description, and are also shown at once.
                case 1007:
                    try {
                        if (intent != null && intent.getData() != null) {
                            InputStream imageStream = getContentResolver()
                                    .openInputStream(intent.getData());
                            byte[] image = Tool.getBytes(imageStream);
                            imageStream.close();
                            Bus.getInstance().post(new SetChatProfileRequest(chatDialog.getName(), image,
                                    chatDialog.getDesc(), "jpg", chatDialog.getChatId()));

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                            ((ImageView) findViewById(R.id.ivChatLogo))
                                    .setImageBitmap(BitmapFactory
                                            .decodeByteArray(image, 0, image.length, options));
                        } else {
                            Tool.showToast(this, getString(R.string.error_chat_question_again));
                        }
                    } catch (Exception e) {
                        App.track(e);
                    }
                    break;
                // Location results become a "location" message with longitude and latitude stored
                // as strings, both 0 when the extra is absent. Its creation time is set 10 seconds
                // ahead of now. It is posted and saved to the database, but not added to the
                // adapter here.
                case 1004:
                    try {
                        if (intent != null) {
                            String msgId = String.valueOf(System.currentTimeMillis());
                            FMessage fm = new FMessage();
                            fm.setId(msgId);
                            fm.setChatId(mChatId);
                            fm.setFormClass("location");
                            fm.setFrom(App.getInstance().getMyUserId());
                            fm.setCreated(System.currentTimeMillis() + 10000);

                            JSONObject model = new JSONObject();
                            model.put("lon", String.valueOf(intent.getDoubleExtra("longitude", 0)));
                            model.put("lat", String.valueOf(intent.getDoubleExtra("latitude", 0)));
                            model.put("textMsg", intent.getStringExtra("description"));
                            fm.setModel(model);

                            Bus.getInstance().post(new ShareLocationRequest(fm));
                            db.setFMessage(fm);
                            rvChat.scrollToPosition(msgListAdapter.getItemCount() - 1);

                        }
                    } catch (Exception e) {
                        App.track(e);
                    }

                    break;
                // The scan result text is forwarded unchanged as a QR request.
                case 1009:
                    String scan = intent.getStringExtra("SCAN_RESULT");
                    App.log("scan result: " + scan);
                    Bus.getInstance().post(new SendQRRequest(scan));
                    break;

                default:
                    break;
            }
    }

    /**
     * Ignored while the menu animates. A right swipe closes an open menu, and otherwise acts like
     * the back button.
     */
    private void moveRight() {
        if (!mElLRoot.isAnimating()) {
            if (mElLRoot.isOpenRightMenu())
                mElLRoot.openMenu(R.id.llRMenuRoot);
            else
                onBackPressed();
        }
    }

    /**
     * A left swipe only opens the menu. It does nothing when the menu is already open or moving.
     */
    private void moveLeft() {
        if (!mElLRoot.isOpenRightMenu() && !mElLRoot.isAnimating())
            mElLRoot.openMenu(R.id.llRMenuRoot);
    }

    @Override
    public void onEvent(final Bus.Event evt) {
        if (evt instanceof ChangeDialogStatusEvent)
            onEvent((ChangeDialogStatusEvent) evt);
        else if (evt instanceof UserTypingMsgReceiveEvent)
            onEvent((UserTypingMsgReceiveEvent) evt);
        else if (evt instanceof MsgUpdatedEvent)
            onEvent((MsgUpdatedEvent) evt);
        else if (evt instanceof ChatInfoResponseEvent)
            onEvent((ChatInfoResponseEvent) evt);
        else if (evt instanceof FormReceiveEvent)
            onEvent((FormReceiveEvent) evt);
        else if (evt instanceof DelDialogEvent)
            onEvent((DelDialogEvent) evt);
        else if (evt instanceof ShowPreloaderEvent)
            showPreloader();
        else if (evt instanceof ErrorEvent)
            onEvent((ErrorEvent) evt);
        else if (evt instanceof CheckUserStatusInContactsResponseEvent)
            onEvent((CheckUserStatusInContactsResponseEvent) evt);
        else if (evt instanceof SetContactEvent) {
            // A contact change reloads the full message list and builds the send bar if no user
            // was found for it earlier.
            putMessages(0);
            if (bar == null && chatDialog != null)
                initializeSendBar();
        }
        else if (evt instanceof MsgEditResponse) {
            // Failed edits are ignored here; the edited message stays marked as not sent.
            if (((MsgEditResponse) evt).isSuccess()) {
                FMessage msg = ((MsgEditResponse) evt).getMessage();
                msgListAdapter.updateMessageByServerId(msg.getServerId(), msg);
            }
        } else if (evt instanceof ChangeChatEncryptionStatusEvent) {
            changeEncryptionStatus((ChangeChatEncryptionStatusEvent) evt);
        }
    }

    private void changeEncryptionStatus(ChangeChatEncryptionStatusEvent evt) {
        // Encryption changes for other chats, or arriving before the send bar exists, are ignored.
        if (mChatId != null && mChatId.equals(evt.getChatId()) && bar != null)
            bar.setCryptoEnabled(evt.isEnabled());
    }

    public void onEvent(ChangeDialogStatusEvent evt) {
        // The chat ids are compared without regard to case.
        if (evt.getChatId().equalsIgnoreCase(mChatId)) {
            msgListAdapter.setDialogStatus(evt.getStatus());
        }
    }


    public void onEvent(CheckUserStatusInContactsResponseEvent evt) {
        // Only this chat's collocutor counts. Its id comes from the stored user, or from the
        // dialog's own id for that user when the user is not loaded.
        if (chatDialog.isP2p() && evt.getUid() != null
                && evt.getUid().equals(mP2pChatUser != null ? mP2pChatUser.getUserId() : chatDialog.getP2pUserId()))
            statusTv.setText((evt.getStatus()) ? "Online" : "Offline");
    }

    public void onEvent(ErrorEvent evt) {
        if ("upload_failed".equals(evt.getType()))
            Toast.makeText(this, R.string.upload_failed_server_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * A server-side deletion of this chat removes it locally and closes the screen. Deletions of
     * other chats are ignored.
     */
    public void onEvent(DelDialogEvent event) {
        if (event.getChatId().equals(mChatId)) {
            db.deleteDialog(mChatId);
            finish();
        }
    }

    /**
     * Cancels the auto-hide timer too, so a pending task cannot fire after the preloader was
     * already hidden.
     */
    private void hidePreloader() {
        if (timer != null)
            timer.cancel();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (findViewById(R.id.llPreloader) != null)
                    findViewById(R.id.llPreloader).setVisibility(View.GONE);
            }
        });
    }


    /**
     * Handles a form message received from the server. For this chat it is added to the list. For
     * other chats it either opens that chat or shows a notification.
     */
    public void onEvent(final FormReceiveEvent evt) {
        App.log("form receiver = " + evt.getFm());
        hidePreloader();
        // The preloader is hidden for any incoming form, even one for another chat.
        if (evt.getFm().getChatId().equals(mChatId)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // A newly added message scrolls the list when the user is within three items
                    // of the end. With 50 items after adding, position 47 scrolls and 46 shows the
                    // new-messages banner instead. A message that was not added still scrolls when
                    // its form class is "kickass.alert.sender".
                    if (msgListAdapter.addMessage(evt.getFm())) {
                        if (llmRecyclerManager.findLastVisibleItemPosition() >= msgListAdapter.getItemCount() - 3)
                            rvChat.smoothScrollToPosition(msgListAdapter.getItemCount() - 1);
                        else
                            llNewMsgs.setVisibility(View.VISIBLE);
                    } else if (evt.getFm().getFormClass().equals("kickass.alert.sender"))
                        rvChat.smoothScrollToPosition(msgListAdapter.getItemCount() - 1);
                }
            });
            // Messages from other users mark the chat read, because it is on screen.
            if (evt.getFm().getFrom() != null && !evt.getFm().getFrom().equals(
                    App.getInstance().getMyUserId())) {
                Bus.getInstance().post(new SetChatReadRequest(mChatId));
            }
        } else {
            // A "forceOpen" flag in the model switches to that chat's screen, keeping the current
            // intent's extras but replacing the chat id.
            if (evt.getFm().getModel().has("forceOpen") &&
                    evt.getFm().getModel().optBoolean("forceOpen")) {
                Intent intent = new Intent(this, Tool.chatScreen(evt.getFm().getChatId()));
                intent.putExtras(getIntent());
                intent.putExtra("extra_chat_id", evt.getFm().getChatId());
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.open_window_in_activity,
                        R.anim.open_window_out_activity);
            } else {
                App.postNotification(evt.getFm());
            }
        }
    }

    // requests the history missing above the first gap, at most once per 10 seconds
    private void closeHole(List<FMessage> list, boolean waitFirst) {
        // Looks for the first message marked as having a gap above it. Its server id and the
        // previous message's server id bound the range to fetch, and the previous id is null when
        // the gap is at index 0. For [a, b(gap), c], the request carries b's id and a's id.
        if (list.size() > 1) {
            String uuid = null;
            String peerUuid = null;

            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).isUpHole()) {
                    uuid = list.get(i).getServerId();
                    if (i > 0)
                        peerUuid = list.get(i - 1).getServerId();
                    break;
                }
            }

            if (uuid != null && (System.currentTimeMillis() - historyRequested) > 10000) {
                historyRequested = System.currentTimeMillis();
                Bus.getInstance().post(new GetHistoryRequest(uuid, peerUuid, mChatId));
            }
        } else if (waitFirst && (System.currentTimeMillis() - historyRequested) > 10000) {
            historyRequested = System.currentTimeMillis();
            Bus.getInstance().post(new GetHistoryRequest(mChatId));
        }
    }


    /**
     * A time of 0 loads the newest page and replaces the list. Any other time is a cursor for an
     * older page, whose messages are added to the list. The database read and the history check
     * run on the caller's thread, and only the adapter change runs on the UI thread.
     */
    private void putMessages(final long lastMessageTime) {
        final List<FMessage> list = db.getMessages(mChatId, lastMessageTime);
        closeHole(list, lastMessageTime == 0);
        runOnUiThread(new Runnable() {
            public void run() {
                if (lastMessageTime == 0)
                    msgListAdapter.setMessages(chatDialog, list, rvChat);
                else {
                    msgListAdapter.addMessages(list);
                }
            }
        });
        // Marking the chat read runs on the background executor. It loads the dialog itself if it
        // is still missing, and posts only when something was loaded and the dialog has unread
        // messages.
        App.tm.exec(new Runnable() {
            public void run() {
                if (list.size() > 0) {
                    if (chatDialog == null)
                        chatDialog = db.findDialog(mChatId, false, true);
                    if (chatDialog.getCountUnread() > 0) {
                        Bus.getInstance().post(new SetChatReadRequest(mChatId));
                    }
                }
            }
        });
    }


    /**
     * Typing notices from users who are not found in the cache or the database are dropped. The
     * rest are passed to the shared TypingFactory, whose listener sets the typing text and hides
     * the label when that text is empty.
     */
    public void onEvent(UserTypingMsgReceiveEvent event) {
        if (event.getChatId().equals(mChatId)) {
            String typingId = event.getUserId();
            ChatUser typingUser = mHmChatUsers.get(typingId.hashCode());
            if (typingUser == null)
                typingUser = db.findChatUserById(typingId, false, 103);
            if (typingUser == null)
                return;
            TypingFactory.getInstance(this, new TypingFactory.onTypingListener() {
                @Override
                public void onTyping(final String typingText) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTvTyping.setText(typingText);
                            mTvTyping.setVisibility(!typingText.equals("") ? View.VISIBLE : View.GONE);
                        }
                    });
                }
            }).add(new TypingUser(typingId, typingUser.getName()));
        }
    }

    /**
     * Handles a message stored or changed by the background code. Both values null means reload
     * everything. Otherwise the message is routed by its chat id: it may force this screen to
     * another chat, raise a notification, replace a message sent locally, or be added as a new
     * one.
     */
    public void onEvent(final MsgUpdatedEvent event) {

        App.log("MsgUpdatedEvent msg: " + event.getMsg() + " curr chat Id: " + mChatId + " oldId: " + event.getOldMsgId());
        hidePreloader();
        // Checked first, because every later branch reads the message.
        if (event.getMsg() == null && event.getOldMsgId() == null) {
            putMessages(0);
        } else if (event.getMsg().getModel().has("forceOpen") &&
                event.getMsg().getModel().optBoolean("forceOpen")) {
            // Unlike the FormReceiveEvent path, the new screen gets only the chat id, not the
            // current intent's extras.
            Intent intent = new Intent(this, Tool.chatScreen(event.getMsg().getChatId()));
            intent.putExtra("extra_chat_id", event.getMsg().getChatId());
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.open_window_in_activity,
                    R.anim.open_window_out_activity);
        } else if (!mChatId.equalsIgnoreCase(event.getMsg().getChatId())) {
            App.postNotification(event.getMsg());
        } else if (event.getOldMsgId() != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    msgListAdapter.updateMessage(event.getOldMsgId(), event.getMsg());
                    msgListAdapter.notifyDataSetChanged();

                    if (!App.getInstance().getMyUserId().equalsIgnoreCase(event.getMsg().getFrom())) {
                        if (llmRecyclerManager.findLastVisibleItemPosition() == msgListAdapter.getItemCount() - 2)
                            rvChat.smoothScrollToPosition(msgListAdapter.getItemCount() - 1);
                    } else
                        rvChat.smoothScrollToPosition(msgListAdapter.getItemCount() - 1);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The crypto flag is refreshed from preferences on each new message, because
                    // the stored set can change without a ChangeChatEncryptionStatusEvent.
                    Set<String> encryptChats = pref.getStringSet("encrypted_chats",
                            new HashSet<String>());
                    if (bar != null)
                        bar.setCryptoEnabled(encryptChats.contains(mChatId));
                    if (msgListAdapter.addMessage(event.getMsg())) {
                        // History pages never scroll the list or show the banner. For a live
                        // message the list scrolls to the end, and the banner shows only when the
                        // last visible position is more than three items from the end.
                        if (!event.isFromHistory()) {
                            rvChat.smoothScrollToPosition(msgListAdapter.getItemCount() - 1);
                            if (llmRecyclerManager.findLastVisibleItemPosition() >=
                                    msgListAdapter.getItemCount() - 3)
                                rvChat.smoothScrollToPosition(msgListAdapter.getItemCount() - 1);
                            else
                                llNewMsgs.setVisibility(View.VISIBLE);
                        }
                    } else if (!event.isFromHistory() && App.getInstance().getMyUserId()
                            .equalsIgnoreCase((event.getMsg().getFrom())))
                        rvChat.smoothScrollToPosition(msgListAdapter.getItemCount() - 1);
                }
            });
            // Like FormReceiveEvent, only messages from other users mark the chat read.
            if (event.getMsg().getFrom() != null && !event.getMsg().getFrom().equals(App.getInstance().getMyUserId())) {
                Bus.getInstance().post(new SetChatReadRequest(mChatId));
            }
        }
    }

    /**
     * Stores the received dialog and refreshes the chat title and right panel.
     *
     * @param event response carrying the dialog, if it was parsed
     */
    public void onEvent(final ChatInfoResponseEvent event) {
        // When setup stopped early for lack of this dialog, onResume is run again to finish it,
        // and it reads the dialog from the database.
        if (!initialized && event.getDialog() != null && event.getDialog().getChatId().equals(mChatId)) {
            onResume();
            return;
        }
        hidePreloader();
        if (event.getDialog() != null) {
            chatDialog = event.getDialog();
            if (chatDialog.isP2p()) {
                // Only chats between two people refresh the collocutor. A group chat keeps
                // whatever mP2pChatUser already held.
                mP2pChatUser = db.getCollocutor(event.getDialog());
            }
            setRightPanel();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.tvChatTitle))
                            .setText(getDialogName(chatDialog));
                }
            });
        }
    }

    /**
     * Asks before sending. The prompt names the kind of file as image, video, or document for any
     * other class name. The message is stored in the database with the local path under "url"
     * before the upload request is posted. forceFile is passed through to the upload unchanged.
     */
    private void sendFile(final String filePath, final String className,
                          final boolean forceFile) {
        if (filePath != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(AcChat.this);
            dialog.setMessage(getString(R.string.confirm_send_file,
                    getString(className.equals("image") ?
                            R.string.confirm_send_file_type_img :
                            className.equals("video") ?
                                    R.string.confirm_send_file_type_vdo :
                                    R.string.confirm_send_file_type_doc)));
            dialog.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String msgId = String.valueOf(System
                                    .currentTimeMillis());
                            FMessage fm = new FMessage();
                            fm.setId(msgId);
                            fm.setChatId(mChatId);
                            fm.setFormClass(className);
                            fm.setFrom(App.getInstance().getMyUserId());
                            fm.setCreated(System.currentTimeMillis());
                            try {
                                JSONObject model = new JSONObject();
                                model.put("url", filePath);
                                fm.setModel(model);
                                db.setFMessage(fm);
                            } catch (JSONException e) {
                                App.track(e);
                            }
                            Bus.getInstance().post(new FileUpload2ServerRequest(fm, forceFile));
                        }
                    });
            dialog.setNegativeButton(getString(R.string.cancel), null);
            dialog.create().show();
        } else {
            Tool.showToast(this, getString(R.string.file_not_found));
        }
    }


    /**
     * ************************ ADD USER TO CHAT ************************
     */
    public void addUserToChat() {
        // Current member ids go to the picker as "sel_ids" so they appear as already chosen. The
        // result comes back as 1001 in onActivityResult.
        Intent intentAddUser = new Intent(this, AcContactsMulti.class);
        intentAddUser.putExtra("chat_id", mChatId);
        ArrayList<String> stringArrayListIds = new ArrayList<>();
        for (ChatMember cm : chatDialog.getMembers()) {
            stringArrayListIds.add(cm.getUserId());
        }
        // Operator chats also pass the flag and, when the stored dialog has one, its company id.
        if (chatDialog.isOperator()) {
            intentAddUser.putExtra(AcContactsMulti.EXTRA_IS_OPERATOR_CHAT, chatDialog.isOperator());
            Dialog operDialog = DbHelper.getInstance().findDialog(mChatId, false, false);
            if (operDialog != null)
                intentAddUser.putExtra(AcContactsMulti.EXTRA_COMPANY_ID, operDialog.getCompanyId());
        }
        intentAddUser.putStringArrayListExtra("sel_ids", stringArrayListIds);
        startActivityForResult(intentAddUser, 1001);
    }

    @Override
    public void onBackPressed() {
        if (mElLRoot.isOpenRightMenu()) {
            mElLRoot.openMenu(R.id.llRMenuRoot);
        } else if (bar != null && bar.isOpenTextInput()) {
            bar.minimize();
        } else {
            if (App.getInstance().getMainActivity() == null)
                AcMain.launch(this);

            // Media state of the sender is cleaned up only when the chat is really left, not when
            // the menu or input is closed.
            SenderMediaController.cleanup();
            overridePendingTransition(R.anim.close_window_in_activity, R.anim.close_window_out_activity);
            finish();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter exists only after the first full setup, so a screen closed early skips this.
        if (msgListAdapter != null) {
            msgListAdapter.clearCachedForms();
            msgListAdapter.clearRenderer();
        }
    }


    /**
     * Removing yourself means leaving the chat: after confirmation the request is posted and the
     * screen goes back. In a chat between two people that is not an operator chat, other users
     * cannot be removed and only a toast is shown. Otherwise removal is posted after confirmation,
     * and the screen stays open.
     */
    public void removeMember(final String userId, String name) {
        if (mElLRoot.isOpenRightMenu())
            mElLRoot.openMenu(R.id.llRMenuRoot);
        if (App.getInstance().getMyUserId().equalsIgnoreCase(userId)) {
            AlertDialog.Builder adb = new AlertDialog.Builder(AcChat.this);
            adb.setMessage(getString(R.string.leave_chat_confirmation));
            adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    List<String> listUserId = new ArrayList<>();
                    listUserId.add(userId);
                    Bus.getInstance().post(new ChatCtRemoveRequest(mChatId, listUserId));
                    onBackPressed();
                }
            });
            adb.setNegativeButton(R.string.cancel, null);
            adb.setTitle(getString(R.string.leave_chat));
            adb.show();
        } else {
            if (chatDialog.isP2p() && !isOperatorChat())
                Toast.makeText(this, getString(R.string.dialog_exists), Toast.LENGTH_LONG).show();
            else {
                AlertDialog.Builder adb = new AlertDialog.Builder(AcChat.this);
                adb.setMessage(getString(R.string.ct_remove_user_message, name));
                adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        List<String> listUserId = new ArrayList<>();
                        listUserId.add(userId);
                        Bus.getInstance().post(new ChatCtRemoveRequest(mChatId, listUserId));
                    }
                });
                adb.setNegativeButton(R.string.cancel, null);
                adb.setTitle(getString(R.string.ct_remove_user_title, name));
                adb.show();
            }
        }
    }

    /**
     * Builds the send bar configuration for the chosen user. The flag is true for group chats. A
     * subclass may supply a different bar.
     */
    protected JSONObject getChatBar(ChatUser cu) {
        return SendBar.toJson(cu, !chatDialog.isP2p());
    }
}
