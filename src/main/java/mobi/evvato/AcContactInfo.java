/*
 * Shows the details of one chat user or company and lets the user act on that contact. onCreate
 * resolves the user from DbHelper by server id, then by local id. If both fail, it builds a
 * placeholder company and asks for its data over the Bus. Between onResume and onPause the screen
 * listens for contact updates and company form responses, and each refresh goes through
 * updateInfo. Favorite, block, remove, add and rename actions write through DbHelper where they
 * persist anything, then post a request on the Bus.
 */
package mobi.evvato;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.evvato.connectors.DbHelper;
import mobi.evvato.events.CallCompanyRequest;
import mobi.evvato.events.CallCompanyResponseEvent;
import mobi.evvato.events.ChangeContactRequest;
import mobi.evvato.events.ChatSetOptionsRequest;
import mobi.evvato.events.GetUserInfoRequest;
import mobi.evvato.events.RemoveContactRequest;
import mobi.evvato.events.SendFormRequest;
import mobi.evvato.events.SetContactEvent;
import mobi.evvato.model.ChatUser;
import mobi.evvato.model.Contact;
import mobi.evvato.model.Dialog;
import mobi.evvato.model.FMessage;
import mobi.evvato.model.SendBar;
import mobi.evvato.tool.ActionExecutor;
import mobi.evvato.tool.FMLRenderer;
import mobi.evvato.tool.SendBarRenderer;
import mobi.evvato.tool.Tool;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcContactInfo extends BaseActivity implements Bus.Subscriber {

	private SharedPreferences pref;
	private TextView tvUserName, tvPhoneNumber, tvInfo;
	/**
	 * The contact being shown. Every action reads it, and a matching SetContactEvent replaces it.
	 */
	private ChatUser cu;
	private EditText etUserName;

	private String mUserId;
	/**
	 * Holds the value of the last "phone" contact that updateInfo found. It stays null until then,
	 * and it controls dialing, the call icon and whether a rename can be saved.
	 */
	private String phone;

	private View.OnClickListener listener;
	private LinearLayout btnWrapper;

	private boolean isEditable;
	/**
	 * The first company view to arrive replaces the old child at once. Later ones wait 300 ms
	 * before the old child is removed.
	 */
	private boolean isFirstRun = true;
	private int mLocalId;
	private ImageView ivAvatar;

	private LinearLayout llPanelSendMsg;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_contact_info);

		pref = PreferenceManager.getDefaultSharedPreferences(this);

		// Defaults to -1 when the extra is absent. Only a positive value is used for the local-id
		// lookup below.
		mLocalId = getIntent().getIntExtra("local_id", -1);
		mUserId = getIntent().getStringExtra("user_id");
		DbHelper base = DbHelper.getInstance();

		// The server-id lookup runs only when a non-empty user id was passed.
		if (!Tool.isEmptyString(mUserId)) {

			cu = base.findChatUserById(mUserId, true, 103);
		}

		if (cu == null) {

			try {

				// This is the fallback lookup. It uses the local id when it is positive and
				// otherwise the user id with the other flag. An exception is tracked and leaves cu
				// null.
				cu = mLocalId > 0 ? base.findChatUserById(String.valueOf(mLocalId), false, 102) : base.findChatUserById(String.valueOf(mUserId), false, 103);

			} catch (Exception e) {
				App.track(e);

			}
		}

		if (cu == null) {
			// The placeholder is marked as a company, so the company header views are picked below
			// and recallCompany runs in onResume.
			cu = new ChatUser();
			cu.setUserId(mUserId);
			cu.setCompany(true);
			Bus.getInstance().register(this, SetContactEvent.class.getSimpleName()); // the answer may come before onResume
			Bus.getInstance().post(new GetUserInfoRequest(mUserId));
		}

		llPanelSendMsg = (LinearLayout) findViewById(R.id.llPanelSendMsg);

		// The name and avatar views are chosen once here, from the company flag at creation time.
		if (cu.isCompany()) {
			tvUserName = (TextView) findViewById(R.id.tv1);
			ivAvatar = (ImageView) findViewById(R.id.iv1);
		} else {
			tvUserName = (TextView) findViewById(R.id.tv6);
			ivAvatar = (ImageView) findViewById(R.id.iv2);
		}

		tvInfo = (TextView) findViewById(R.id.tv5);
		tvPhoneNumber = (TextView) findViewById(R.id.tvUserTel);
		etUserName = (EditText) findViewById(R.id.tvUserName);
		btnWrapper = (LinearLayout) findViewById(R.id.llButtonWrapper);

		isEditable = false;
		changeStatus(isEditable);

		listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// One listener serves every clickable view and dispatches on the view id.
				switch (v.getId()) {
					case R.id.ivCall:
					case R.id.btnCall:
						// Dialing needs a phone found by updateInfo. ACTION_DIAL only opens the
						// dialer with the number filled in.
						if (phone != null) {

							if (!App.SIP_SERVICE_SUPPORT) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
									}
								});
							}
							Intent intent = new Intent(Intent.ACTION_DIAL);
							intent.setData(Uri.parse("tel:" + phone));
							startActivity(intent);

						}
						break;
					case R.id.btnDoEdit:
						acceptChanges();
						break;
					case R.id.btnEdit:
						isEditable = !isEditable;
						changeStatus(isEditable);
						// The edit field is filled from the displayed name, so the edit starts
						// from what is on screen.
						etUserName.setText(tvUserName.getText());
						break;
					case R.id.btnAccept:
						isEditable = !isEditable;
						changeStatus(isEditable);
						break;
					case R.id.btnBack:
						onBackPressed();
						break;
					case R.id.btnAddContact:
						// The button is hidden before the request is posted, so a second tap
						// cannot send a duplicate.
						v.setVisibility(View.GONE);
						addContact();
						break;
					case R.id.btn_remove:
						removeUserDialog();
						break;
					case R.id.btn_block:
						blockUserDialog();
						break;
					case R.id.ivStar:
						updateFavorite();
						break;
					case R.id.ivMenu:
						openMenu();
						break;
				}

			}
		};

		findViewById(R.id.btnCall).setOnClickListener(listener);
		findViewById(R.id.btnBack).setOnClickListener(listener);
		findViewById(R.id.btnEdit).setOnClickListener(listener);
		findViewById(R.id.btnDoEdit).setOnClickListener(listener);
		findViewById(R.id.btnAccept).setOnClickListener(listener);
		findViewById(R.id.btnAddContact).setOnClickListener(listener);
		findViewById(R.id.btn_remove).setOnClickListener(listener);
		findViewById(R.id.btn_block).setOnClickListener(listener);
		findViewById(R.id.ivStar).setOnClickListener(listener);
		findViewById(R.id.ivCall).setOnClickListener(listener);
		findViewById(R.id.ivMenu).setOnClickListener(listener);

		llPanelSendMsg.setVisibility(View.VISIBLE);

	}

	/**
	 * Flips the favorite flag on the dialog for the user's peer-to-peer chat and saves it locally.
	 * It then posts the full favorite, block and mute set, so the request carries the dialog's
	 * current options, and finally updates the star icon.
	 */
	private void updateFavorite() {

		String p2PchatId = Tool.getP2PchatId(cu);
		Dialog dialog = DbHelper.getInstance().findDialog(p2PchatId, false, true);
		dialog.setFavorite(!dialog.isFavorite());
		DbHelper.getInstance().saveDialog(dialog);

		Bus.getInstance().post(new ChatSetOptionsRequest(dialog.getChatId(), dialog.isFavorite(), dialog.isBlock(), dialog.isMute()));
		((ImageView) findViewById(R.id.ivStar)).setImageDrawable(getResources().getDrawable(dialog.isFavorite() ? R.drawable._star2 : R.drawable._star));
	}

	/**
	 * Kept in a field so the list's item handler can dismiss the menu it belongs to.
	 */
	private AlertDialog dialog_;

	/**
	 * The menu order sets what each position means: 0 is favorite, 1 is block, and 2 is either
	 * delete or add. For example, an own contact gives [favorite, block, delete], and a contact
	 * that is not own gives [favorite, block, add]. An own contact whose id is "Sender" gets only
	 * two items, so position 2 never occurs for it.
	 */
	private void openMenu() {

		ListView listView = new ListView(this);
		List<String> ops = new ArrayList<String>();

		String p2PchatId = Tool.getP2PchatId(cu);
		Dialog dialog = DbHelper.getInstance().findDialog(p2PchatId, false, true);
		ops.add(getString(dialog.isFavorite() ? R.string.remove_from_favorite : R.string.add_to_favorite));
		ops.add(getString(dialog.isBlock() ? R.string.btn_action_unlock_user : R.string.btn_action_lock_user));
		if (!"Sender".equalsIgnoreCase(cu.getUserId())) {

			if (cu.isOwn()) {
				ops.add(getString(R.string.action_delete_contact));
			}
		}

		if (!cu.isOwn()) {
			ops.add(getString(R.string.add_to_contacts));
		}

		listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, ops));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				dialog_.dismiss();

				if (position == 0) {
					updateFavorite();
				} else if (position == 1) {
					blockUserDialog();
				} else if (position == 2) {
					// This re-checks the same ownership test that chose the third item's label.
					if (cu.isOwn()) {
						removeUserDialog();
					} else {
						addContact();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(AcContactInfo.this, R.string.msg_user_add, Toast.LENGTH_LONG).show();

							}
						});
					}
				}
			}
		});

		dialog_ = new AlertDialog.Builder(this).setView(listView).create();
		dialog_.show();
	}

	/**
	 * Builds a minimal ChatUser from the name, the phone and the user id. The local phone shadows
	 * the field and is read straight from cu.
	 */
	private void addContact() {
		ChatUser cua = new ChatUser();
		cua.setName(cu.getName());
		String phone = cu.getPhone();
		cua.addContact(phone, "phone");
		cua.setUserId(cu.getUserId());

		Bus.getInstance().post(new ChangeContactRequest(cua));

	}

	/**
	 * The container is emptied first, so repeated calls from updateInfo replace the send bar
	 * instead of stacking bars. A forwarded action opens AcChat for the same chat with the action
	 * id and its JSON arguments, then closes this screen.
	 */
	private void initializeUserSendBar() {

		LinearLayout llSendbarContainer = (LinearLayout) findViewById(R.id.llPanelSendMsg);
		llSendbarContainer.removeAllViews();

		SendBarRenderer sendBarRenderer = new SendBarRenderer(this, SendBar.toJson(cu), new SendBarRenderer.ForwardActionListener() {

			@Override
			public void onForward(String actId, JSONArray args) {
				Intent intent = new Intent(AcContactInfo.this, AcChat.class);
				intent.putExtra("extra_chat_id", Tool.getP2PchatId(cu));
				intent.putExtra("extra_action_id", actId);
				intent.putExtra("extra_action", args.toString());
				startActivity(intent);
				finish();
			}
		}, null);

		sendBarRenderer.setUserId(cu.getUserId());
		llSendbarContainer.addView(sendBarRenderer.init());

	}

	/**
	 * Redraws everything from cu. It runs from onResume and, on the UI thread, after each accepted
	 * SetContactEvent.
	 */
	private void updateInfo() {

		if (cu != null) {

			initializeUserSendBar();

			String p2PchatId = Tool.getP2PchatId(cu);
			Dialog dialog = DbHelper.getInstance().findDialog(p2PchatId, false, true);
			((ImageView) findViewById(R.id.ivStar)).setImageDrawable(getResources().getDrawable(dialog.isFavorite() ? R.drawable._star2 : R.drawable._star));
			((TextView) findViewById(R.id.tvLock)).setText(getString(dialog.isBlock() ? R.string.btn_action_unlock_user : R.string.btn_action_lock_user));

			tvUserName.setText(cu.getName());

			// A contact without a user id cannot be messaged or favorited, so the star, the
			// buttons and the send panel are hidden.
			if (Tool.isEmptyString(cu.getUserId())) {

				findViewById(R.id.ivStar).setVisibility(View.GONE);
				btnWrapper.setVisibility(View.GONE);
				llPanelSendMsg.setVisibility(View.GONE);

			} else {

				// Company contacts skip this branch, and switchUi arranges their header instead.
				if (!cu.isCompany()) {

					if (!cu.isOwn()) {
						btnWrapper.setVisibility(View.VISIBLE);
						findViewById(R.id.ivStar).setVisibility(View.GONE);
					} else {
						btnWrapper.setVisibility(View.GONE);
						findViewById(R.id.ivStar).setVisibility(View.VISIBLE);
					}

				}
				llPanelSendMsg.setVisibility(View.VISIBLE);

			}

			findViewById(R.id.llEditContact).setVisibility(cu.isOwn() ? View.VISIBLE : View.GONE);

			if (cu.getContacts() == null || cu.getContacts().size() == 0) {
				tvPhoneNumber.setVisibility(View.GONE);

			} else {
				// In edit mode the phone row keeps the visibility that changeStatus gave it.
				if (!isEditable) {
					tvPhoneNumber.setVisibility(View.VISIBLE);
				}

				// When there are several phone contacts, the last one wins. For example, with
				// contacts [phone A, email, phone B] the screen shows B, and B is used for
				// dialing.
				for (Contact contact : cu.getContacts()) {

					if ("phone".equalsIgnoreCase(contact.getType())) {
						tvPhoneNumber.setText(contact.getValue());
						phone = contact.getValue();
					}
				}

			}
			if (Tool.isEmptyString(cu.getDescription())) {

				// tvInfo is checked for null before use because findViewById returns null when the
				// layout lacks that view.
				if (tvInfo != null) {
					tvInfo.setVisibility(View.GONE);
				}

			} else {

				if (tvInfo != null) {
					tvInfo.setText(cu.getDescription());
				}

			}

			Tool.loadImage(this, cu.getIconUrl(), null, ivAvatar, getResources().getDimension(R.dimen.contact_manager_image_size), R.drawable.contact_info_add_photo);

		}

	}

	/**
	 * Swaps the edit panel for the top panel and the name EditText for the TextView. Leaving edit
	 * mode also hides the keyboard and shows the phone row again.
	 */
	private synchronized void changeStatus(boolean isEditable) {

		if (isEditable) {

			findViewById(R.id.llEditPanel).setVisibility(View.VISIBLE);
			findViewById(R.id.llTopPanel).setVisibility(View.GONE);

			tvUserName.setVisibility(View.GONE);
			etUserName.setVisibility(View.VISIBLE);
			etUserName.requestFocus();
			etUserName.setText(tvUserName.getText());

		} else {

			findViewById(R.id.llEditPanel).setVisibility(View.GONE);
			findViewById(R.id.llTopPanel).setVisibility(View.VISIBLE);

			Tool.hideSoftKeyboard(this);
			tvUserName.setVisibility(View.VISIBLE);
			etUserName.setVisibility(View.GONE);
			tvPhoneNumber.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The null check sends the user back with a message.
		if (cu == null) {
			App.getInstance().showToast(R.string.err_you_try_load_info_about_deleted_contact);
			finish();
		} else {
			// These registrations last until onPause unregisters this subscriber.
			Bus.getInstance().register(this, SetContactEvent.class.getSimpleName());
			Bus.getInstance().register(this, CallCompanyResponseEvent.class.getSimpleName());
			updateInfo();

			// recallCompany runs after updateInfo, so switchUi sees the phone value of the current
			// cu.
			recallCompany();
		}

	}

	/**
	 * Accepts only contacts with the same user id as the one shown, so a null user id on cu drops
	 * every update. An update without a send bar is ignored when the current contact has one, so a
	 * partial update does not remove a loaded bar.
	 */
	@Override
	public void onEvent(Bus.Event evt) {

		if (evt instanceof SetContactEvent) {

			if (cu.getUserId() != null && cu.getUserId().equals(((SetContactEvent) evt).getContact().getUserId())) {

				if (!((SetContactEvent) evt).getContact().containsBar()) {
					if (cu.containsBar()) {
						return;
					}
				}

				cu = ((SetContactEvent) evt).getContact();
				// The toast appears only for a contact that was newly added and is not own.
				if (!(((SetContactEvent) evt).getContact().isOwn()) && ((SetContactEvent) evt).isAdded()) {
					App.getInstance().showToast(getString(R.string.emg_contact_added, ((SetContactEvent) evt).getContact().getName()));
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						updateInfo();

					}
				});

			}

		} else if (evt instanceof CallCompanyResponseEvent) {
			onEvent((CallCompanyResponseEvent) evt);
		}

	}

	/**
	 * Ignores responses for other chats. For a match, the new view goes in at index 0 and index 1
	 * is removed afterwards. For example, [old] becomes [new, old] and then [new].
	 */
	public void onEvent(CallCompanyResponseEvent evt) {

		final FMessage fm = evt.getMsg();

		String chatId = fm.getChatId();

		if (!chatId.equals(Tool.getP2PchatId(cu))) {
			return;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final RelativeLayout view = (RelativeLayout) findViewById(R.id.rlChatWrapper);
				View rendered = getRenderedView(fm);
				// A failed render returns null, and the current view stays in place.
				if (rendered == null)
					return;
				view.addView(rendered, 0);

				// Drop the previously rendered view once the new one is in place
				new Thread(new Runnable() {

					@Override
					public void run() {

						try {

							// The delay runs on a background thread, so the UI thread does not
							// sleep.
							if (!isFirstRun) {
								Thread.sleep(300l);
							}
							isFirstRun = false;

						} catch (InterruptedException e) {

							e.printStackTrace();
						}

						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								view.removeViewAt(1);
							}
						});

					}
				}).start();

			}
		});

	}

	/**
	 * Renders the message's view description with FMLRenderer. A form submit posts a
	 * SendFormRequest carrying the form class, the chat id and the process id. Actions receive the
	 * message under the key "message" and are run by ActionExecutor. A render exception is tracked
	 * and makes the method return null.
	 */
	private View getRenderedView(final FMessage msg) {
		View v = null;

		try {
			v = new FMLRenderer(this).makeView(msg.getView(), new FMLRenderer.SendListener() {

				@Override
				public void doSend(JSONObject obj) {
					Bus.getInstance().post(new SendFormRequest(obj, msg.getFormClass(), Tool.getP2PchatId(cu), msg.getProcId()));
				}

				@Override
				public void doAction(String name, JSONObject jo, Map<String, Object> d, FMLRenderer.ActionProcessListener apl) {

					d.put("message", msg);
					Set<String> keySet = d.keySet();
					// A "class" value supplied by the caller is kept, and the message's form class
					// is only a default.
					if (!keySet.contains("class")) {
						d.put("class", msg.getFormClass());
					}
					new ActionExecutor(AcContactInfo.this, false).exec(jo, name, d);
				}
			});
		} catch (Exception e) {
			App.track(e);
		}

		return v;
	}

	/**
	 * The wording comes from the current block state. On OK the flag is flipped, saved and posted,
	 * and the tvLock label is updated. The label names the opposite action, so a blocked chat
	 * shows the unlock text.
	 */
	private void blockUserDialog() {
		String p2PchatId = Tool.getP2PchatId(cu);
		final Dialog d = DbHelper.getInstance().findDialog(p2PchatId, false, true);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setMessage(getString(R.string.msg_user_sure_block_chat, getString(d.isBlock() ? R.string.btn_action_unlock_user : R.string.btn_action_lock_user).toLowerCase()));
		alert.setTitle(getString(R.string.dialog_title_sure_block_chat, getString(!d.isBlock() ? R.string.btn_action_lock_user : R.string.btn_action_unlock_user), cu.getName()));
		alert.setNegativeButton(getString(R.string.action_cancel), null);
		alert.setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				d.setBlock(!d.isBlock());
				DbHelper.getInstance().saveDialog(d);

				Bus.getInstance().post(new ChatSetOptionsRequest(d.getChatId(), d.isFavorite(), d.isBlock(), d.isMute()));

				Tool.showToast(AcContactInfo.this, getString(d.isBlock() ? R.string.msg_block_chat_success : R.string.msg_unblock_chat_success, cu.getName()));
				((TextView) findViewById(R.id.tvLock)).setText(getString(d.isBlock() ? R.string.btn_action_unlock_user : R.string.btn_action_lock_user));

			}
		});

		AlertDialog dialog = alert.create();

		dialog.show();
	}

	/**
	 * On confirmation the user is removed locally by server id, the removal is posted, a toast is
	 * shown and the screen closes.
	 */
	private void removeUserDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setMessage(getString(R.string.msg_user_sure_delete_chat));
		alert.setTitle(getString(R.string.dialog_title_sure_delete_chat, cu.getName()));
		alert.setNegativeButton(getString(R.string.action_cancel), null);
		alert.setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				DbHelper.getInstance().removeChatUserByServerId(cu);

				Bus.getInstance().post(new RemoveContactRequest(cu));

				Tool.showToast(AcContactInfo.this, getString(R.string.msg_delete_chat_success, cu.getName()));

				onBackPressed();
			}
		});

		AlertDialog dialog = alert.create();

		dialog.show();
	}

	/**
	 * Edit mode is toggled off first, so a failed check still returns to view mode and the typed
	 * name is dropped. The phone checked here is the field that updateInfo set, not an edited
	 * value.
	 */
	private void acceptChanges() {
		isEditable = !isEditable;
		changeStatus(isEditable);
		String name = etUserName.getText().toString();

		if (Tool.isEmptyString(name) || Tool.isEmptyString(phone)) {
			Tool.showToast(this, getString(R.string.err_name_number_must_not_be_empty));
			return;
		}

		tvPhoneNumber.setText(phone);
		tvUserName.setText(name);

		cu.setName(name);
		// Every phone contact is rewritten with the same phone value, and only the name actually
		// changes.
		if (!(cu.getContacts() == null || cu.getContacts().size() == 0)) {

			for (Contact contact : cu.getContacts()) {
				if ("phone".equalsIgnoreCase(contact.getType())) {
					contact.setValue(phone);
				}
			}

		}

		DbHelper.getInstance().saveChatUser(cu);
		Bus.getInstance().post(new ChangeContactRequest(cu.getUserId()));

	}

	/**
	 * Unregisters every subscription, and onResume registers them again before refreshing.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Bus.getInstance().unregister(this);
	}

	/**
	 * Coordinates of the last touch-down, used by the swipe test on touch-up.
	 */
	private float lastX, lastY;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// A horizontal swipe to the right closes the screen
		switch (ev.getAction()) {

			case MotionEvent.ACTION_DOWN:
				lastX = ev.getX();
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_UP:
				float x = ev.getX();
				float y = ev.getY();

				// For example, a touch going down at (100, 500) and up at (350, 540) moves 250
				// across and 40 down, so it closes the screen. The same motion toward the left
				// does not close it.
				if (Math.abs(lastX - x) > 200 && Math.abs(lastY - y) < 100 && x > lastX) {
					onBackPressed();
				}

				break;
		}

		// Every event is still passed on, so child views get their touches as well.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onBackPressed() {

		this.finish();
		// Runs after finish, so the slide-out animation applies to this screen's exit.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

	}

	/**
	 * Applies only to companies. It switches to the company header and requests the company's view
	 * for the peer-to-peer chat, passing along the search string extra if one was given. The reply
	 * arrives as a CallCompanyResponseEvent.
	 */
	private void recallCompany() {
		if (cu.isCompany()) {

			switchUi();

			if (cu.getUserId() != null)
				Bus.getInstance().post(new CallCompanyRequest(Tool.getP2PchatId(cu), cu.getUserId(), getIntent().getStringExtra("GLOBAL_SEARCH_STRING")));
		}

	}

	private void switchUi() {

		findViewById(R.id.ivStar).setVisibility(View.GONE);
		findViewById(R.id.rlUserHeader).setVisibility(View.GONE);
		findViewById(R.id.llCompanyPanel).setVisibility(View.VISIBLE);

		// The call icon is shown only for a phone longer than 3 characters, so "123" hides it.
		// INVISIBLE keeps the icon's space in the layout.
		if (phone == null || phone.length() <= 3) {
			findViewById(R.id.ivCall).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.ivCall).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.ivMenu).setVisibility(View.VISIBLE);
		findViewById(R.id.rlCompanyHeader).setVisibility(View.VISIBLE);

	}

}
