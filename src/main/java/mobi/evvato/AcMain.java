/*
 * Main screen activity that shows the user's profile header, a side menu of shortcut icons, and a
 * tabbed pager of contact groups with a search list that can replace it. onResume registers for
 * Bus events through initBus and calls refresh, which rebuilds the four ComboGroup entries from
 * DbHelper and then updates the search adapter, the tabs and the unread badges; onPause
 * unregisters every subscription at once. The tabs and the ViewPager follow each other through the
 * shared selectTabFromPager flag, so a change on one side is not echoed back. Shortcut and
 * floating-button clicks post form or shop requests for the "sender" robot chat and then open
 * AcChat. Bus responses for the own profile, phone lookup and global search update preferences,
 * views, toasts and dialogs.
 */
package mobi.evvato;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mobi.evvato.adapters.ComboGlobalSearchAdapter;
import mobi.evvato.adapters.ModComboPagerAdapter;
import mobi.evvato.connectors.DbHelper;
import mobi.evvato.events.ChangeContactRequest;
import mobi.evvato.events.ChatInfoResponseEvent;
import mobi.evvato.events.DialogsUpdateEvent;
import mobi.evvato.events.FindCtByPhoneRequest;
import mobi.evvato.events.FindCtByPhoneResponseEvent;
import mobi.evvato.events.FormReceiveEvent;
import mobi.evvato.events.GetMySelfRequest;
import mobi.evvato.events.GetMySelfResponse;
import mobi.evvato.events.GlobalSearchRequestEvent;
import mobi.evvato.events.GlobalSearchResponseEvent;
import mobi.evvato.events.MsgUpdatedEvent;
import mobi.evvato.events.RefreshPagerAdapterEvent;
import mobi.evvato.events.RemoveContactEvent;
import mobi.evvato.events.SendFormRequest;
import mobi.evvato.events.SetContactEvent;
import mobi.evvato.events.ShopRequest;
import mobi.evvato.events.ShowPreloaderEvent;
import mobi.evvato.events.ShowTipEvent;
import mobi.evvato.events.SyncContactsRequest;
import mobi.evvato.events.SyncContactsResponseEvent;
import mobi.evvato.model.ChatUser;
import mobi.evvato.model.ComboGroup;
import mobi.evvato.model.Contact;
import mobi.evvato.model.UserHolder;
import mobi.evvato.tool.Notificator;
import mobi.evvato.tool.SyncHelper;
import mobi.evvato.tool.Tool;
import mobi.evvato.widgets.ExtendedLayout;
import mobi.evvato.widgets.ListSearchHeader;
import mobi.evvato.widgets.ModComboViewPager;
import mobi.evvato.widgets.floatingactionbutton.FloatingActionButton;
import mobi.evvato.widgets.floatingactionbutton.FloatingActionsMenu;
import mobi.evvato.widgets.loadToast.LoadToast;
import mobi.evvato.widgets.windows.AddUserWindow;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds the main-activity slot in App from onCreate until onDestroy and receives, through onEvent,
 * the event types registered in initBus while resumed. onEvent wraps most of its view work in
 * runOnUiThread.
 */
public class AcMain extends BaseActivity implements View.OnClickListener, Bus.Subscriber {

    private ModComboPagerAdapter pagerAdapter;
    /**
     * Keys 0 to 3 hold the favorite, contacts, companies and groups ComboGroup. pagerAdapter is
     * constructed with this instance, refresh only puts into it, and mSearchAdapter is also given
     * it.
     */
    private SparseArray<ComboGroup> groups;
    private TabHost tabHost;
    /**
     * Index of the tab that was highlighted last; it starts at 0 and the tab listener dims that
     * tab before it highlights the new one.
     */
    private int previousTab;
    private ComboGlobalSearchAdapter mSearchAdapter;
    private FloatingActionsMenu fam;
    private LinearLayout headerHolder;
    private ListSearchHeader header;
    private SharedPreferences pref;
    private ImageView ivAvatar;
    /**
     * Profile contacts parsed in onResume from the "profile_contacts" preference; handleQR
     * searches it for a phone entry.
     */
    private List<Contact> contacts;
    private TextView tvName, tvInfo;
    private ImageView ivTransfer;
    private ImageView ivRefil;
    private ImageView ivWallet;
    private ImageView ivBitcoin;
    private ImageView ivCart;
    private ImageView ivBusiness;
    private ImageView ivCloseModMenu;
    private ImageView ivSettings;
    private ImageView ivOpenModMenu;
    private ImageView ivQr;
    private ExtendedLayout elRoot;
    private ListView lvSearch;
    private ModComboViewPager viewPager;
    private DbHelper base;
    /**
     * Created in onCreate, so the runnables posted to it with postDelayed run on the UI thread.
     */
    private Handler mHandler;
    private LinearLayout loader;
    /**
     * Non-null only while the no-connection toast is shown: displayNetwork creates it once and
     * hideNetwork clears it.
     */
    private LoadToast reconnect;

    /**
     * The STATE values are passed to openChat to choose which request is posted before the chat
     * opens; with STATE_CHAT openChat posts nothing and adds no preloader extra.
     */
    private final int STATE_CHAT = 0;
    private final int STATE_TRANSFER = 1;
    private final int STATE_REFIL = 2;
    private final int STATE_WALLET = 3;
    private final int STATE_CART = 4;
    private final int STATE_BUSINESS = 5;


    /**
     * Starts this activity with a plain explicit intent that carries no extras.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, AcMain.class);
        context.startActivity(intent);
    }

    /**
     * Builds the views and wires their listeners and adapters, but loads no data; the first
     * refresh happens in onResume, and the pager gets its adapter only when refresh creates the
     * tabs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_main);
        // Paired with setMainActivity(null) in onDestroy, so App holds this activity only while it
        // exists.
        App.getInstance().setMainActivity(this);

        loader = (LinearLayout) findViewById(R.id.li_loader);
        // The loader overlay stays visible until the sync wait in refresh finishes.
        loader.setVisibility(View.VISIBLE);

        // Returning true consumes every touch on the overlay, so the content underneath cannot be
        // used while it is shown.
        loader.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvInfo = (TextView) findViewById(R.id.tv_info);

        ivTransfer = (ImageView) findViewById(R.id.iv_transfer);
        ivRefil = (ImageView) findViewById(R.id.iv_refil);
        ivWallet = (ImageView) findViewById(R.id.iv_wallet);
        ivBitcoin = (ImageView) findViewById(R.id.iv_bitcoin);

        ivQr = (ImageView) findViewById(R.id.iv_qr);

        ivCart = (ImageView) findViewById(R.id.iv_cart);
        ivBusiness = (ImageView) findViewById(R.id.iv_business);
        ivCloseModMenu = (ImageView) findViewById(R.id.iv_close_mod_menu);
        elRoot = (ExtendedLayout) findViewById(R.id.elRoot);
        // Starts from the values that the last GetMySelfResponse saved into preferences; on a
        // first run these are empty strings until the profile response arrives.
        ivAvatar.setTag(pref.getString("url_photo", ""));
        tvName.setText(pref.getString("my_name", ""));
        tvInfo.setText(pref.getString("my_description", ""));
        ivTransfer.setOnClickListener(this);
        ivRefil.setOnClickListener(this);
        ivWallet.setOnClickListener(this);
        ivBitcoin.setOnClickListener(this);
        ivQr.setOnClickListener(this);
        ivCart.setOnClickListener(this);
        ivBusiness.setOnClickListener(this);
        ivCloseModMenu.setOnClickListener(this);

        ivSettings = (ImageView) findViewById(R.id.iv_settings);
        ivSettings.setOnClickListener(this);
        ivOpenModMenu = (ImageView) findViewById(R.id.iv_open_mod_menu);
        ivOpenModMenu.setOnClickListener(this);
        base = DbHelper.getInstance();
        mHandler = new Handler();

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        mSearchAdapter = new ComboGlobalSearchAdapter(this, -1);
        groups = new SparseArray<>();

        lvSearch = (ListView) findViewById(R.id.lvSearch);
        fam = (FloatingActionsMenu) findViewById(R.id.fabMain);
        // The floating menu is tied to the search list's scrolling and starts hidden without
        // animation; refresh shows it once data is loaded.
        fam.attachToListView(lvSearch);
        fam.hide(false);

        FloatingActionButton fabA = (FloatingActionButton) findViewById(R.id.fabanim_action_a);
        fabA.setIcon(R.drawable._send_b);

        FloatingActionButton fabB = (FloatingActionButton) findViewById(R.id.fabanim_action_b);
        fabB.setIcon(R.drawable._top_up_b);

        // Button A opens the send-money form and button B the mobile top-up form, both through
        // openChatFab.
        fabA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChatFab(false);
            }
        });

        fabB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChatFab(true);
            }
        });

        lvSearch.setAdapter(mSearchAdapter);
        lvSearch.setDivider(null);
        lvSearch.setDividerHeight(0);

        viewPager = (ModComboViewPager) findViewById(R.id.contacts_viewpager);
        // The adapter reports the scroll direction of the contact lists: scrolling up hides the
        // floating menu and any other scroll shows it again.
        pagerAdapter = new ModComboPagerAdapter(groups, this, new ModComboPagerAdapter.ContactsScrollListener() {
            @Override
            public void onScroll(boolean scrollToUp) {
                if (scrollToUp) {
                    fam.hide();
                } else {
                    fam.show();
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The flag is set before setCurrentTab so the tab listener knows the change came
                // from a swipe and skips setCurrentItem. For example, a swipe to page 2 sets the
                // flag, selects tab 2, and the listener clears the flag without moving the pager
                // again.
                selectTabFromPager = true;
                tabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setAlwaysDrawnWithCacheEnabled(true);
        // setup() must be called before tabs are added to a TabHost that was found by id;
        // createTab relies on it.
        tabHost.setup();
        pagerAdapter.notifyDataSetChanged();

        tabHost.setOnTabChangedListener(getDefaultTabListener());
        pagerAdapter.notifyDataSetChanged();
        ivOpenModMenu = (ImageView) findViewById(R.id.iv_open_mod_menu);
        headerHolder = (LinearLayout) findViewById(R.id.header_holder);
        // The search header takes over the area above the pager. Its callbacks switch between the
        // search list and the tab host and hide the menu button while typing or while the keyboard
        // is up.
        headerHolder.addView(header = new ListSearchHeader(AcMain.this, new ListSearchHeader.HListener() {
                    @Override
                    public void onSearch(String text) {
                        ivOpenModMenu.setVisibility(View.GONE);
                        // Empty text shows the tabs again and any other text shows the search
                        // list. Local filtering runs on every change, but the server is only asked
                        // from two characters on: "a" filters locally, while "ab" also posts a
                        // GlobalSearchRequestEvent.
                        if (text.equals("")) {
                            lvSearch.setVisibility(View.GONE);
                            tabHost.setVisibility(View.VISIBLE);
                        } else {
                            lvSearch.setVisibility(View.VISIBLE);
                            tabHost.setVisibility(View.GONE);
                        }
                        if (text.length() >= 2) {
                            Bus.getInstance().post(new GlobalSearchRequestEvent(text));
                        }
                        mSearchAdapter.filterChatUserList(text);
                        pagerAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onSearchCanceled() {
                        ivOpenModMenu.setVisibility(View.VISIBLE);
                        mSearchAdapter.filterChatUserList("");
                        lvSearch.setVisibility(View.GONE);
                        tabHost.setVisibility(View.VISIBLE);
                        pagerAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void showKeyboard() {
                        ivOpenModMenu.setVisibility(View.GONE);
                    }

                    @Override
                    public void hideKeyboard() {
                        ivOpenModMenu.setVisibility(View.VISIBLE);
                    }
                }, headerHolder, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddUserDialog();
                    }
                }, false)
        );
    }

    /**
     * Restyles the tabs on each change, dimming the previously selected one to alpha 0.5 and
     * lighting the current one to alpha 1, then records the new index. It also maps the tab id to
     * a pager page, unless the change came from the pager itself.
     */
    private TabHost.OnTabChangeListener getDefaultTabListener() {
        return new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (tabHost.getTabWidget().getChildTabViewAt(previousTab) != null) {
                    tabHost.getTabWidget().getChildTabViewAt(previousTab).findViewById(R.id.ivTab).setAlpha(0.5f);
                    tabHost.getTabWidget().getChildTabViewAt(previousTab).setBackgroundResource(R.drawable.spesial);
                }
                if (tabHost.getTabWidget().getChildTabViewAt(tabHost.getCurrentTab()) != null) {
                    tabHost.getTabWidget().getChildTabViewAt(tabHost.getCurrentTab()).findViewById(R.id.ivTab).setAlpha(1f);
                    tabHost.getTabWidget().getChildTabViewAt(tabHost.getCurrentTab()).setBackgroundResource(R.drawable.spesial_p);
                }

                previousTab = tabHost.getCurrentTab();

                // favorite_b falls through to the default 0, and p2p_b, company_b and chat_b map
                // to 1, 2 and 3. This matches the order in which refresh calls createTab and the
                // keys used in groups.
                int comboIndex;

                // tab ids are the icon drawable ids set in createTab
                switch (Integer.parseInt(tabId)) {
                    case R.drawable.company_b:
                        comboIndex = 2;
                        break;
                    case R.drawable.p2p_b:
                        comboIndex = 1;
                        break;
                    case R.drawable.chat_b:
                        comboIndex = 3;
                        break;
                    default:
                        comboIndex = 0;
                }
                // Moves the pager only when the user tapped a tab. The flag is cleared either way,
                // so the next tap moves the pager again.
                if (!selectTabFromPager) {
                    viewPager.setCurrentItem(comboIndex);
                }
                selectTabFromPager = false;
            }
        };
    }

    /**
     * The positive button's builder listener is empty because onShow replaces the button's click
     * listener. Installing a View listener that way keeps the dialog open when the input is
     * rejected, because the dialog then closes only through the explicit dismiss call.
     */
    private void showAddUserDialog() {
        final View dialogView = getLayoutInflater().inflate(getResources().getLayout(R.layout.add_user_dialog), null);
        final AlertDialog mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.add_contact_hint)
                .setView(dialogView)
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .setPositiveButton(getResources().getString(R.string.add_user), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();

        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // On dismissal, by either button or by cancelling, waits 100 ms on mHandler and
                // then hides the soft keyboard.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Tool.hideSoftKeyboard(AcMain.this);
                    }
                }, 100);
            }
        });

        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText phoneEdit = (EditText) dialogView.findViewById(R.id.etPhone);
                        String phone = phoneEdit.getText().toString();
                        // The number must start with "+": "+12345" posts a FindCtByPhoneRequest
                        // and closes the dialog, while "12345" or an empty field shows the
                        // wrong-number toast and leaves the dialog open. The lookup result arrives
                        // later in onEvent as a FindCtByPhoneResponseEvent.
                        if (phone.length() > 0 && phone.startsWith("+")) {
                            Bus.getInstance().post(new FindCtByPhoneRequest(phone));
                            Tool.hideSoftKeyboard(AcMain.this, phoneEdit);
                            mDialog.dismiss();
                        } else {
                            Toast.makeText(AcMain.this, getString(R.string.wrong_number_c), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        mDialog.show();
    }

    /**
     * Called on every onResume and balanced by the single unregister call in onPause. It first
     * clears pending notifications, then subscribes under each event class's simple name, one
     * registration for each type that onEvent handles.
     */
    private void initBus() {
        Notificator.getInstance(this).removeNotifications();
        Bus.getInstance().register(this, ShowTipEvent.class.getSimpleName());
        Bus.getInstance().register(this, MsgUpdatedEvent.class.getSimpleName());
        Bus.getInstance().register(this, DialogsUpdateEvent.class.getSimpleName());
        Bus.getInstance().register(this, FormReceiveEvent.class.getSimpleName());
        Bus.getInstance().register(this, ChatInfoResponseEvent.class.getSimpleName());
        Bus.getInstance().register(this, SyncContactsResponseEvent.class.getSimpleName());
        Bus.getInstance().register(this, ShowPreloaderEvent.class.getSimpleName());
        Bus.getInstance().register(this, SetContactEvent.class.getSimpleName());
        Bus.getInstance().register(this, RefreshPagerAdapterEvent.class.getSimpleName());
        Bus.getInstance().register(this, RemoveContactEvent.class.getSimpleName());
        Bus.getInstance().register(this, GlobalSearchResponseEvent.class.getSimpleName());
        Bus.getInstance().register(this, FindCtByPhoneResponseEvent.class.getSimpleName());
        Bus.getInstance().register(this, GetMySelfResponse.class.getSimpleName());
    }

    /**
     * The open and close menu buttons share one toggle. Opening the side menu first posts a
     * GetMySelfRequest, and its response refreshes the avatar, name and description shown in the
     * menu.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_refil:
                openChat(STATE_REFIL);
                break;
            case R.id.iv_transfer:
                openChat(STATE_TRANSFER);
                break;
            case R.id.iv_qr:
                handleQR();
                break;
            case R.id.iv_wallet:
                openChat(STATE_WALLET);
                break;
            case R.id.iv_business:
                openChat(STATE_BUSINESS);
                break;
            case R.id.iv_settings:
                startActivity(new Intent(this, AcSettings.class));
                break;
            case R.id.iv_cart:
                openChat(STATE_CART);
                break;
            case R.id.iv_bitcoin:
                startActivity(new Intent(this, AcBtc.class));
                break;
            case R.id.iv_close_mod_menu:
            case R.id.iv_open_mod_menu:
                if (elRoot.isOpenLeftMenu()) {
                    elRoot.closeleft();
                } else {
                    Bus.getInstance().post(new GetMySelfRequest());
                    elRoot.openLeft();
                }
                break;
        }
    }

    /**
     * Always targets the P2P chat id of the "sender" robot. Every state except STATE_CHAT adds the
     * preloader extra, and the matching shop or form request is posted before AcChat is started.
     * For example, STATE_WALLET posts a SendFormRequest with ".wallet.sender" for that chat id.
     */
    private void openChat(int state) {
        Intent intent = new Intent(this, AcChat.class);
        String senderChatId = Tool.getP2PchatId(ChatUser.getRobot("sender"));
        intent.putExtra("extra_chat_id", senderChatId);
        if (state != STATE_CHAT) {
            intent.putExtra("extra_action", "extra_action_preloader");
        }
        if (state == STATE_CART) {
            Bus.getInstance().post(new ShopRequest(senderChatId));
        } else if (state == STATE_TRANSFER) {
            Bus.getInstance().post(new SendFormRequest(null, ".sendMoney.sender", senderChatId));
        } else if (state == STATE_REFIL) {
            Bus.getInstance().post(new SendFormRequest(null, ".payMobile.sender", senderChatId));
        } else if (state == STATE_WALLET) {
            Bus.getInstance().post(new SendFormRequest(null, ".wallet.sender", senderChatId));
        } else if (state == STATE_BUSINESS) {
            Bus.getInstance().post(new SendFormRequest(null, ".92535.sender", senderChatId));
            intent.putExtra("extra_action", "extra_action_preloader");
        }
        startActivity(intent);
    }

    /**
     * Collapses the floating menu immediately, then opens the sender robot chat with the preloader
     * extra. refil true posts the ".payMobile.sender" form and false posts the ".sendMoney.sender"
     * form.
     */
    private void openChatFab(boolean refil) {
        fam.collapseImmediately();
        Intent intent = new Intent(this, AcChat.class);
        String senderChatId = Tool.getP2PchatId(ChatUser.getRobot("sender"));
        intent.putExtra("extra_chat_id", senderChatId);
        intent.putExtra("extra_action", "extra_action_preloader");

        if (!refil) {
            Bus.getInstance().post(new SendFormRequest(null, ".sendMoney.sender", senderChatId));
        } else {
            Bus.getInstance().post(new SendFormRequest(null, ".payMobile.sender", senderChatId));
        }
        startActivity(intent);
    }

    /**
     * Opens the QR screen with the value of the first contact whose type equals "phone" and stops
     * there. When no such contact exists, including when contacts is null or empty, it dims the QR
     * icon to 0.5 instead.
     */
    private void handleQR() {
        if (contacts != null && contacts.size() > 0) {
            for (Contact contact : contacts) {
                if ("phone".equals(contact.getType())) {
                    Intent intent = new Intent(this, AcQrCode.class);
                    intent.putExtra("phone_number", contact.getValue());
                    startActivity(intent);
                    return;
                }
            }
        }
        ivQr.setAlpha(0.5f);
    }

    /**
     * Dispatches on the concrete event type. Profile and pager events update views on the UI
     * thread, the listed data events trigger refresh, search responses go to the search adapter,
     * and phone lookups end in a toast, a direct add or a selection window.
     */
    @Override
    public void onEvent(Bus.Event evt) {
        if (evt instanceof GetMySelfResponse) {
            final GetMySelfResponse event = (GetMySelfResponse) evt;
            // The profile is saved to preferences before the views change, so onCreate of a later
            // instance starts from the same values.
            pref.edit()
                    .putString("url_photo", event.getPhoto())
                    .putString("my_name", event.getName())
                    .putString("my_description", event.getDescription())
                    .apply();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only a photo value starting with "http" is loaded with Tool.loadImage; any
                    // other value shows the add-photo placeholder.
                    if (event.getPhoto().startsWith("http")) {
                        Tool.loadImage(AcMain.this, event.getPhoto(), event.getName(), ivAvatar, -1f, R.drawable.contact_info_add_photo);
                    } else {
                        ivAvatar.setImageResource(R.drawable.contact_info_add_photo);
                    }
                    tvName.setText(event.getName());
                    tvInfo.setText(event.getDescription());
                }
            });
        } else if (evt instanceof RefreshPagerAdapterEvent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The pager has no adapter until the first refresh has created the tabs, so
                    // the null check covers events that arrive before then.
                    if (viewPager.getAdapter() != null) {
                        viewPager.getAdapter().notifyDataSetChanged();
                    }
                }
            });
        } else if (evt instanceof SyncContactsResponseEvent ||
                evt instanceof DialogsUpdateEvent ||
                evt instanceof FormReceiveEvent ||
                evt instanceof ChatInfoResponseEvent ||
                evt instanceof MsgUpdatedEvent ||
                evt instanceof SetContactEvent ||
                evt instanceof RemoveContactEvent) {

            // Each of these events rebuilds everything through refresh. In addition, a
            // SetContactEvent whose contact has an empty user id opens the invite dialog for that
            // contact.
            refresh();
            if (evt instanceof SetContactEvent && ((SetContactEvent) evt).getContact().getUserId().isEmpty()) {
                showInviteDialog(((SetContactEvent) evt).getContact());
            }
        } else if (evt instanceof GlobalSearchResponseEvent) {
            updateGlobalSearchResponseList((GlobalSearchResponseEvent) evt);
        } else if (evt instanceof FindCtByPhoneResponseEvent) {
            FindCtByPhoneResponseEvent findResponse = (FindCtByPhoneResponseEvent) evt;
            List<ChatUser> users = findResponse.getUsers();
            // An empty result shows the not-registered toast. Otherwise users already marked own
            // are dropped: if none remain, a toast says the user is already in the list; if
            // exactly one remains, it is marked own and sent as a ChangeContactRequest; if several
            // remain, AddUserWindow lets the user choose. For example, three results of which two
            // are own leave one user, who is added directly.
            if (users.size() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AcMain.this, getString(R.string.number_not_registered), Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                final List<ChatUser> newUsers = new ArrayList<>();
                for (ChatUser user : users) {
                    if (!user.isOwn()) {
                        newUsers.add(user);
                    }
                }
                if (newUsers.size() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AcMain.this, getString(R.string.user_in_contacts_list), Toast.LENGTH_LONG).show();
                        }
                    });
                } else if (newUsers.size() == 1) {
                    ChatUser cu = newUsers.get(0);
                    cu.setOwn(true);
                    Bus.getInstance().post(new ChangeContactRequest(cu));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AcMain.this, getString(R.string.user_added), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AddUserWindow addUserWindow = new AddUserWindow(AcMain.this, newUsers);
                            addUserWindow.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * The dialog is built on the calling thread and shown through runOnUiThread. Yes opens the SMS
     * composer addressed to the contact's phone with the invite text, or shows a toast when no app
     * resolves the intent.
     */
    private void showInviteDialog(final ChatUser cu) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.invite_message, cu.getName()));
        builder.setTitle(getString(R.string.invite_title));
        builder.setNegativeButton(getString(R.string.no), null);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setDataAndType(Uri.parse("smsto:"), "vnd.android-dir/mms-sms");
                smsIntent.putExtra("address", cu.getPhone());
                smsIntent.putExtra("sms_body", getResources().getString(R.string.invite_txt));
                if (smsIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(smsIntent);
                } else {
                    App.getInstance().showToast(R.string.noSMSApp);
                }
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    /**
     * Hands the server's result list to the search adapter on the calling thread.
     */
    private void updateGlobalSearchResponseList(GlobalSearchResponseEvent responseEvent) {
        mSearchAdapter.updateGlobalSearchContacts(responseEvent.getServerResponseList());
    }

    /**
     * Runs two jobs through App.tm.exec. The first keeps the loader visible until both contacts
     * and dialogs report synced. The second rebuilds the four groups and the search list from
     * DbHelper and then updates the tabs, badges and adapters on the UI thread.
     */
    private void refresh() {
        App.log("AcMain refresh");
        App.tm.exec(new Runnable() {
            @Override
            public void run() {
                if (!SyncHelper.isCtSynced() || !SyncHelper.isDlgSynced()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loader != null) {
                                loader.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                // Polls once per second, reposting a GetMySelfRequest on each pass while no
                // contact sync is running. An interrupt is only printed, so the loop ends only
                // when both sync flags are true.
                while (!SyncHelper.isCtSynced() || !SyncHelper.isDlgSynced()) {
                    try {
                        Thread.sleep(1000);
                        if (!SyncHelper.isCtSyncing()) {
                            Bus.getInstance().post(new GetMySelfRequest());
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loader != null) {
                            loader.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        App.tm.exec(new Runnable() {
            @Override
            public void run() {
                // Each group is rebuilt from a fresh DbHelper query and put under a fixed key,
                // replacing the previous entry under that key.
                ComboGroup favorite = new ComboGroup(getResources().getString(R.string.favorite_tab_title), base.getFavoriteHolders());
                groups.put(0, favorite);
                ComboGroup sender = new ComboGroup(getResources().getString(R.string.contacts_tab_title), base.getSenderHolders());
                groups.put(1, sender);
                ComboGroup business = new ComboGroup(getResources().getString(R.string.companies_tab_title), base.getCompanyHolders());
                groups.put(2, business);
                ComboGroup group = new ComboGroup(getResources().getString(R.string.groups_tab_title), base.getGroupHolders());
                groups.put(3, group);

                // The search list takes the holders of keys 1 to 3 plus the no-sender holders;
                // starting at 1 leaves out the favorite group at key 0.
                CopyOnWriteArrayList<UserHolder> list = new CopyOnWriteArrayList<>();
                for (int i = 1; i < groups.size(); i++) {
                    list.addAll(groups.get(i).getHolders());
                }
                list.addAll(base.getNoSenderHolders());

                mSearchAdapter.setChatUsers(list);
                mSearchAdapter.setGroups(groups);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSearchAdapter.notifyDataSetChanged();
                        mSearchAdapter.refresh();

                        headerHolder.setVisibility(View.VISIBLE);
                        if (header != null && !header.isSearching()) {
                            tabHost.setVisibility(View.VISIBLE);
                        }
                        if (tabHost != null) {
                            // Tabs are created only while there are fewer tab views than groups,
                            // so the first refresh adds all four tabs and attaches the pager
                            // adapter, and later refreshes skip this block.
                            if (tabHost.getTabWidget().getChildCount() < groups.size()) {
                                createTab(R.drawable.favorite_b);
                                createTab(R.drawable.p2p_b);
                                createTab(R.drawable.company_b);
                                createTab(R.drawable.chat_b);
                                viewPager.setAdapter(pagerAdapter);
                                resetCurrentTab();
                                // The layout transition is installed 500 ms later, after the four
                                // tabs have been added, so only later tab visibility changes are
                                // animated.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LayoutTransition layoutTransition = new LayoutTransition();
                                        tabHost.getTabWidget().setLayoutTransition(layoutTransition);
                                    }
                                }, 500);
                            }
                            pagerAdapter.notifyDataSetChanged();
                        }
                        if (!fam.isVisible()) fam.show();
                        // Only the favorite tab, index 0, is hidden or shown according to whether
                        // its group is empty.
                        updateTabVisibility(0);
                        // Tab view i is paired with groups key i: its badge is shown only when
                        // that group has unread items, and its text is the group's unread count.
                        if (tabHost.getTabWidget().getVisibility() != View.GONE) {
                            for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                                View tab = tabHost.getTabWidget().getChildTabViewAt(i);
                                if (tab != null) {
                                    tab.findViewById(R.id.unread_count).setVisibility
                                            (groups.get(i).hasUnread() ? View.VISIBLE : View.GONE);
                                    ((TextView) tab.findViewById(R.id.unread_count)).setText(String.valueOf(groups.get(i).getUnreadCount()));
                                }
                            }
                            pagerAdapter.notifyDataSetChanged();
                        }
                    }
                });
                if (groups.size() < 1) Bus.getInstance().post(new SyncContactsRequest());
            }
        });
    }

    /**
     * Set by the pager's page listener and read, then cleared, by the tab listener.
     */
    private boolean selectTabFromPager = false;

    /**
     * Every tab gets an empty placeholder View, because the visible content lives in the
     * ViewPager.
     */
    private TabHost.TabContentFactory TabFactory = new TabHost.TabContentFactory() {
        @Override
        public View createTabContent(String tag) {
            return (new View(AcMain.this));
        }
    };

    /**
     * The tab tag is the drawable id as a string, which the tab listener parses back to choose the
     * pager page.
     */
    private void createTab(int image) {
        tabHost.addTab(tabHost.newTabSpec(String.valueOf(image)).setIndicator(getTabIndicator(image)).setContent(TabFactory));
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Icons start at alpha 0.5, the unselected look; the tab listener raises the selected tab's
     * icon to 1.
     */
    private View getTabIndicator(int resId) {
        FrameLayout rootView = (FrameLayout) (LayoutInflater.from(this).inflate(R.layout.custom_tabs_item_view, null));
        ImageView icon = (ImageView) rootView.findViewById(R.id.ivTab);
        icon.setImageDrawable(getResources().getDrawable(resId));
        icon.setAlpha(0.5f);
        return rootView;
    }

    /**
     * Acts only when tab 0 is current. It picks favorites if that group is non-empty, else
     * contacts if non-empty, else companies. For example, with 0 favorites and 5 contacts it
     * selects tab 1, and with both empty it selects tab 2 whatever the company count.
     */
    private void resetCurrentTab() {
        pagerAdapter.notifyDataSetChanged();
        if (tabHost.getCurrentTab() == 0) {
            tabHost.setCurrentTab(groups.get(0).getCount() != 0 ? 0 : groups.get(1).getCount() != 0 ? 1 : 2);
        }
    }

    /**
     * Shows a single no-connection toast; repeated calls while it is shown do nothing because the
     * field is already set.
     */
    @Override
    public void displayNetwork() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (reconnect == null) {
                    reconnect = new LoadToast(AcMain.this);
                    reconnect.setText(getString(R.string.no_connection));
                    reconnect.setBackgroundColor(getResources().getColor(R.color.sender_blue));
                    reconnect.show();
                }
            }
        });
    }

    /**
     * Finishes the toast with its success state and clears the field, so the next displayNetwork
     * creates a new one.
     */
    @Override
    public void hideNetwork() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (reconnect != null) {
                    reconnect.success();
                }
                reconnect = null;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the main-activity slot in App before the activity is torn down.
        App.getInstance().setMainActivity(null);
        super.onDestroy();
    }

    /**
     * Hides the tab when its group is empty and shows it otherwise. When a visible tab is hidden,
     * resetCurrentTab picks another tab; for example, emptying favorites while tab 0 is current
     * moves the selection to contacts, or to companies if contacts are empty too.
     */
    private void updateTabVisibility(final int tabIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tabHost != null && tabHost.getTabWidget().getChildTabViewAt(tabIndex) != null) {
                    if (groups.get(tabIndex).getCount() == 0) {
                        if (tabHost.getTabWidget().getChildTabViewAt(tabIndex).getVisibility() == View.VISIBLE) {
                            tabHost.getTabWidget().getChildTabViewAt(tabIndex).setVisibility(View.GONE);
                            resetCurrentTab();
                        }
                    } else {
                        tabHost.getTabWidget().getChildTabViewAt(tabIndex).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Registers for events, then starts refresh. Contacts are parsed only when the list is empty.
     * The parse loop adds contacts up to and including the first one whose type is "phone" in any
     * case and stops there, restoring full QR icon alpha for it; on a JSON error the list keeps
     * whatever was parsed before the failure.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initBus();
        refresh();
        if (contacts == null || contacts.size() == 0) {
            String contactsJson = pref.getString("profile_contacts", "[]");
            contacts = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(contactsJson);

                for (int i = 0; i < jsonArray.length(); i++) {
                    Contact contact = new Contact(jsonArray.optJSONObject(i));
                    contacts.add(contact);
                    if ("phone".equalsIgnoreCase(contact.getType())) {
                        findViewById(R.id.iv_qr).setAlpha(1f);
                        break;
                    }
                }
            } catch (JSONException e) {
                App.track(e);
            }
        }
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Removes every Bus subscription that initBus made, so no events reach this activity while it
     * is paused.
     */
    @Override
    protected void onPause() {
        Bus.getInstance().unregister(this);
        super.onPause();
    }

    /**
     * Back first closes an open side menu and finishes the activity only when the menu is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        if (elRoot.isOpenLeftMenu()) {
            elRoot.closeleft();
        } else {
            this.finish();
        }
    }
}
