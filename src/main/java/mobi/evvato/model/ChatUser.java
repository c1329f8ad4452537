/*
 * Models a chat participant and converts it between JSON, Android parcels and saved preferences.
 * The JSON constructors either parse a full user object through init or a wrapper holding a nested
 * "user" object through initSimple. The merging constructor lays a freshly parsed object over an
 * older instance, so keys missing from the new JSON keep their old values. Static factories build
 * the local user from preferences, a placeholder from a response carrying a "code", and a fixed
 * set of company robots. Equality and hashing use only the user id, ignoring case, so the same
 * user read from different sources matches.
 */
package mobi.evvato.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import mobi.evvato.App;
import mobi.evvato.connectors.CtConnector;
import mobi.evvato.tool.Tool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatUser implements Parcelable {
	private String name = "";
	private String iconUrl = "";
	private String category = "";
	private String description = "";
	private String address = "";

	private String bar = "";

	private String userId = "";
	private boolean isOnline = false;
	private String payKey = "";
	private String msgKey = "";
	private String sipLogin = "";

	/**
	 * Filled from the "clientRef" key and written back under that key by toJson; stays zero when
	 * the key is absent or empty.
	 */
	private int localId;
    /**
     * Defaults to true; initSimple clears it and init overwrites it only when "isOwn" is present.
     */
    private boolean isOwn = true;
	private boolean isCompany;


	private Bitmap icon;
	/**
	 * Starts as a copy-on-write list, but getMyChatUser and readFromParcel replace it with a plain
	 * ArrayList, and the merging constructor may take the old instance's list object itself.
	 */
	private List<Contact> contacts = new CopyOnWriteArrayList<Contact>();
	private JSONArray actions = null;


	public ChatUser() { }

	/**
	 * Fields are read back in exactly the order writeToParcel wrote them.
	 */
	public ChatUser(Parcel parcel) {
		this.readFromParcel(parcel);
	}

	/**
	 * isSimple selects the wrapper layout with a nested "user" object; otherwise the object itself
	 * is the user.
	 */
	public ChatUser(JSONObject jo, boolean isSimple) {
		if (isSimple)
			initSimple(jo);
		else
			init(jo);
	}

	public ChatUser(JSONObject jo) {
		this(jo, false);
	}

	/**
	 * Parses jo in full first, then copies from old every field whose key jo lacks; for example,
	 * JSON with only "name" keeps old's id, photo and contacts. The online flag always comes from
	 * old, since JSON never carries it.
	 */
	public ChatUser(JSONObject jo, ChatUser old) {
		this(jo);
		if (old == null)
			return;

		isOnline = old.isOnline();
		if (!jo.has("userId"))
			userId = old.getUserId();
		// Keeps the old bar when jo has no "bar" or the parsed value fails containsElement, for
		// example when it is "{}".
		if (!jo.has("bar") || !containsBar())
			bar = old.getBar();
		if (!jo.has("barO") || !containsOperatorBar())
			operatorBar = old.getOperatorBar();
		if (!jo.has("clientRef"))
			localId = old.getLocalId();
		if (!jo.has("photo"))
			iconUrl = old.getIconUrl();
		if (!jo.has("name"))
			name = old.getName();
		if (!jo.has("contactItemList"))
			contacts = old.getContacts();
		if (!jo.has("isOwn"))
			isOwn = old.isOwn();
		if (!jo.has("msgKey"))
			msgKey = old.getMsgKey();
		if (!jo.has("btcAddr"))
			payKey = old.getPayKey();
		if (!jo.has("isCompany"))
			isCompany = old.isCompany();
		if (!jo.has("description"))
			description = old.getDescription();
		if (!jo.has("category"))
			category = old.getCategory();
		if (!jo.has("address"))
			address = old.getAddress();
	}

	/**
	 * Reads name, photo, id and contacts from the nested "ct" object only when "code" is present.
	 * A missing "ct" throws and is logged, leaving a blank user; isOwn ends up true either way
	 * because that is also the field's default.
	 */
	public static ChatUser getUnknownChatUser(JSONObject jo) {
		ChatUser result = new ChatUser();
		try {
			if (jo.has("code")) {
				int code = jo.optInt("code");
				App.log("ChatUser parsing joObject", "code " + code);
				JSONObject user = jo.getJSONObject("ct");
				if (user != null) {
					result.setName(user.optString("name"));
					result.setIconUrl(user.optString("photo"));
					result.setUserId(user.optString("userId"));
					JSONArray arr = user.optJSONArray("contacts");
					List<Contact> contacts = new CopyOnWriteArrayList<Contact>();
					if (arr != null && arr.length() != 0) {
						for (int i = 0; i < arr.length(); i++) {
							contacts.add(new Contact(arr.optJSONObject(i)));
						}
					}
					result.setContacts(contacts);
				}
			}
			result.setOwn(true);
		} catch (JSONException exc) {
			App.log(ChatUser.class.getSimpleName(), exc.getMessage());
		}
		return result;
	}

	/**
	 * Builds the local user: id from the App instance, name from the "my_name" preference falling
	 * back to CtConnector.getMyName(), photo from "url_photo", and the online flag from
	 * Tool.isOnline; contacts start empty.
	 */
	public static ChatUser getMyChatUser(Context ctx) {
		ChatUser cu = new ChatUser();
		cu.userId = App.getInstance().getMyUserId();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		cu.name = preferences.getString("my_name", CtConnector.getMyName());
		cu.setIconUrl(preferences.getString("url_photo", null));
		cu.contacts = new ArrayList<>();
		cu.setOnline(Tool.isOnline(ctx));
		return cu;
	}

	/**
	 * Sorts in place by display name, ignoring case. A null element compares equal to anything, so
	 * it is left wherever the sort happens to place it.
	 */
	public static void sortChatUsers(List<ChatUser> cus) {
		Collections.sort(cus, new Comparator<ChatUser>() {
			@Override public int compare(ChatUser lhs, ChatUser rhs) {
				return lhs != null && rhs != null ? lhs.getName().compareToIgnoreCase(rhs.getName()) : 0;
			}
		});
	}

	/**
	 * Only five known ids are recognised; each gets its fixed display name and is marked online
	 * and a company. Any other id returns null, so callers must check the result.
	 */
	public static ChatUser getRobot(String robotUserId) {
		ChatUser cu = new ChatUser();
		if ("privatbank".equals(robotUserId)) {
			cu.setUserId(robotUserId);
			cu.setName("PrivatBank");
			cu.setOnline(true);
			cu.setCompany(true);
		} else if ("liqpay".equals(robotUserId)) {
			cu.setUserId(robotUserId);
			cu.setName("LiqPay");
			cu.setOnline(true);
			cu.setCompany(true);
		} else if ("sender".equals(robotUserId)) {
			cu.setUserId(robotUserId);
			cu.setName("Sender");
			cu.setOnline(true);
			cu.setCompany(true);
		} else if ("finovate".equals(robotUserId)) {
			cu.setUserId(robotUserId);
			cu.setName("Finovate");
			cu.setOnline(true);
			cu.setCompany(true);
		} else if ("moneysendgift".equals(robotUserId)) {
			cu.setUserId(robotUserId);
			cu.setName("MoneySendGift");
			cu.setOnline(true);
			cu.setCompany(true);
		} else {
			cu = null;
		}
		return cu;
	}

	/**
	 * Fields come from the nested "user" object; a present but nameless user becomes "Anonymous".
	 * The instance is always marked as not own.
	 */
	private void initSimple(JSONObject jo) {
		try {
			if (jo.has("user")) {
				name = jo.getJSONObject("user").optString("name");
				if (name == null || name.length() == 0)
					name = "Anonymous";
			}
			if (jo.optJSONObject("user") != null && jo.getJSONObject("user").has("userId"))
				userId = jo.getJSONObject("user").optString("userId");
			if (jo.optJSONObject("user") != null && jo.getJSONObject("user").optJSONArray("contacts") != null)
				addContactsFromJSON(jo.getJSONObject("user"));
			isOwn = false;
		} catch (JSONException exc) {
			App.log(ChatUser.class.getSimpleName(), exc.getMessage());
		}
	}

	/**
	 * Expects "contacts" to be an array. An empty array still yields one contact whose value and
	 * type are both null.
	 */
	private void addContactsFromJSON(JSONObject jo) throws JSONException {
		JSONArray arr = jo.optJSONArray("contacts");
		if (arr.length() == 0)
			addContact(null, null);
		for (int i = 0; i < arr.length(); i++) {
			contacts.add(new Contact(arr.optJSONObject(i)));
		}
	}

	/**
	 * Order matters: contacts from "contacts" and "contactItemList" are added first, and a "phone"
	 * key then appends one more contact. The id, photo, name and text fields are read with
	 * optString, so missing keys become empty strings.
	 */
	private void init(JSONObject jo) {
		try {
			if (jo.has("contacts")) {
				addContactsFromJSON(jo);
			}

			if(jo.has("contactItemList")){
				addContactListFromJson(jo);
			}

			userId = jo.optString("userId");
			if (jo.has("bar"))
				bar = jo.optString("bar");
			// A non-empty "clientRef" is parsed as a decimal int into localId.
			if (jo.has("clientRef") && !jo.optString("clientRef").isEmpty()) {
				localId = Integer.parseInt(jo.optString("clientRef"));
			}
			iconUrl = jo.optString("photo");
			name = jo.optString("name");
			if (name == null || name.length() == 0)
				name = "Anonymous";
			if (jo.has("phone")) {
				Contact c = new Contact();
				c.setType("phone");
				String userPhone = jo.optString("phone");
				// Normalises the phone to start with "+", e.g. "12345" becomes "+12345".
				if (userPhone != null && !userPhone.startsWith("+")) {
					userPhone = "+".concat(userPhone);
				}
				c.setValue(userPhone);
				contacts.add(c);
			}

			if (jo.has("isOwn")) {
				isOwn = jo.optBoolean("isOwn");
			}


			if (jo.has("btcAddr")) {
				payKey = jo.optString("btcAddr");
			}
			if (jo.has("msgKey")) {
				msgKey = jo.optString("msgKey");
			}

            if (jo.has("barO")) {
                operatorBar = jo.optString("barO");
            }

			// True only when the key exists and holds true.
			isCompany = jo.has("isCompany") && jo.optBoolean("isCompany");

			description = jo.optString("description");
			category = jo.optString("category");
			address = jo.optString("address");

			if (jo.has("actions")) {
				actions = jo.optJSONArray("actions");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any failure while reading entries is tracked, and contacts added before the failing entry
	 * stay in the list.
	 */
	private void addContactListFromJson(JSONObject jo) {
		try{

			JSONArray arr = jo.optJSONArray("contactItemList");
			for(int i = 0; i < arr.length(); i++){
				contacts.add(new Contact(arr.getJSONObject(i)));
			}

		}catch (Exception e){
            App.track(e);
        }
	}

	private boolean containsOperatorBar() {
		return containsElement(getOperatorBar());
	}

	/**
	 * Writes the photo under "photoUrl" and contacts under "contactItemList". The online flag,
	 * operator bar, actions, sipLogin and server user name are not included. A failed put is
	 * tracked and the partly filled object is still returned.
	 */
	public JSONObject toJson() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("userId", userId);
			jo.put("photoUrl", iconUrl);
			jo.put("name", name);
            jo.put("isCompany", isCompany);
            jo.put("clientRef", localId);
			jo.put("address", address);
			jo.put("description", description);
			jo.put("category", category);
			jo.put("isOwn", isOwn);
            jo.put("btcAddr", payKey);
            jo.put("msgKey", msgKey);
            jo.put("bar", bar);
            JSONArray arr = new JSONArray();
            for (Contact c : contacts) {
                arr.put(c.toJson());
            }


            jo.put("contactItemList", arr);
		} catch (Exception e) {
            App.track(e);
		}
		return jo;
	}

	public void addContact(String value, String type) {
		Contact c = new Contact();
		c.setValue(value);
		c.setType(type);
		contacts.add(c);
	}

	public boolean isOwn() {
		return isOwn;
	}

	public void setOwn(boolean isOwn) {
		this.isOwn = isOwn;
	}

	/**
	 * Never returns null or empty; both fall back to "Anonymous".
	 */
	public String getName() {
		return name == null || name.length() == 0 ? "Anonymous" : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getLocalId() {
		return localId;
	}

	public void setLocalId(int localId) {
		this.localId = localId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isCompany() {
		return isCompany;
	}

	public void setCompany(boolean company) {
		this.isCompany = company;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean online) {
		this.isOnline = online;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}

	public String getPayKey() {
		return payKey;
	}

	public void setPayKey(String payKey) {
		this.payKey = payKey;
	}

	public String getMsgKey() {
		return msgKey;
	}

	public void setMsgKey(String msgKey) {
		this.msgKey = msgKey;
	}

	/**
	 * Maps a null bar to "" so containsBar and callers never see null.
	 */
	public String getBar() {
		return bar == null ? "" : bar;
	}

	public void setBar(String bar) {
		this.bar = bar;
	}

	public boolean containsBar() {
		return containsElement(getBar());
	}

	/**
	 * Accepts only strings starting with "{" and longer than two characters: "{}" fails, while
	 * "{\"a\":1}" passes.
	 */
	private boolean containsElement(String element) {
		return element != null && element.startsWith("{") && element.length() > 2;
	}

	@Override public String toString() {
		return "ChatUser{" +
				"name='" + name + '\'' +
				", iconUrl='" + iconUrl + '\'' +
				", category='" + category + '\'' +
				", description='" + description + '\'' +
				", address='" + address + '\'' +
				", localId=" + localId +
				", userId='" + userId + '\'' +
				", isCompany=" + isCompany +
				", isOnline=" + isOnline +
				", isOwn=" + isOwn +
				", icon=" + icon +
				", payKey=" + payKey +
				", msgKey=" + msgKey +
                ", operBar=" + operatorBar +
				", bar=" + bar +
				", contacts=" + Arrays.toString(contacts.toArray(new Contact[contacts.size()])) +
				'}';
	}

	@Override public int describeContents() {
		return 0;
	}

	/**
	 * readFromParcel reads fields in this exact order; adding, removing or reordering a write here
	 * must be mirrored there. Actions travel as their JSON text, or null when absent.
	 */
	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(iconUrl);
		dest.writeString(category);
		dest.writeString(description);
		dest.writeString(address);
		dest.writeInt(localId);
		dest.writeString(userId);
		dest.writeByte((byte)(isCompany ? 1 : 0));
		dest.writeByte((byte)(isOnline() ? 1 : 0));
		dest.writeList(contacts);
		dest.writeParcelable(icon, 0);
		dest.writeString(payKey);
		dest.writeString(msgKey);
		dest.writeString(bar);
		dest.writeString(sipLogin);
		dest.writeByte((byte)(isOwn ? 1 : 0));
		dest.writeString(operatorBar);
		dest.writeString(actions == null ? null : actions.toString());
		dest.writeString(serverUserName);
	}

	private void readFromParcel(Parcel in) {
		name = in.readString();
		iconUrl = in.readString();
		category = in.readString();
		description = in.readString();
		address = in.readString();
		localId = in.readInt();
		userId = in.readString();
		isCompany = (in.readByte() == 1);
		isOnline = (in.readByte() == 1);
		// A fresh list is needed because readList appends to the list it is given.
		contacts = new ArrayList<Contact>();
		in.readList(contacts, null);
		icon = in.readParcelable(Bitmap.class.getClassLoader());
		payKey = in.readString();
		msgKey = in.readString();
		bar = in.readString();
		sipLogin = in.readString();
		isOwn = (in.readByte() == 1);
		operatorBar = in.readString();
		String actionsJson = in.readString();
		try {
			// Text that no longer parses is tracked and leaves actions at its previous value, null
			// on a new instance.
			actions = actionsJson == null ? null : new JSONArray(actionsJson);
		} catch (JSONException e) {
			App.track(e);
		}
		serverUserName = in.readString();
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override public ChatUser createFromParcel(Parcel in) {
			return new ChatUser(in);
		}

		@Override public ChatUser[] newArray(int size) {
			return new ChatUser[size];
		}
	};

	/**
	 * Two users are equal when their ids match ignoring case, or when both ids are null.
	 */
	@Override public boolean equals(Object o) {
		return o instanceof ChatUser
				&& (userId == null ? ((ChatUser) o).getUserId() == null : userId.equalsIgnoreCase(((ChatUser) o).getUserId()));
	}

	/**
	 * Lower-casing with Locale.ROOT keeps the hash consistent with equals: "ABC" and "abc" hash
	 * the same.
	 */
	@Override public int hashCode() {
		return userId != null ? userId.toLowerCase(Locale.ROOT).hashCode() : 0;
	}

	public String getSipLogin() {
		return sipLogin;
	}

	public void setSipLogin(String sipLogin) {
		this.sipLogin = sipLogin;
	}

	/**
	 * Takes the first contact whose type is "phone" in any case, and prefixes "+" when the value
	 * lacks it; returns "" when no such contact exists.
	 */
	public String getPhone() {
		String phone = "";
		for (Contact contact : contacts) {
			if ("phone".equalsIgnoreCase(contact.getType())) {
				phone = contact.getValue();
				break;
			}
		}
		if (!phone.isEmpty() && !phone.startsWith("+")) {
			phone = "+" + phone;
		}
		return phone;
	}

	public JSONArray getActions() {
		return actions;
	}

    /**
     * Declared here, but field initializers still run before any constructor body, so init and
     * readFromParcel see "" rather than null.
     */
    private String operatorBar = "";
	private String serverUserName = "";

    public String getOperatorBar() {
        return operatorBar;
    }

    public void setOperatorBar(String operatorBar) {
        this.operatorBar = operatorBar;
    }

	public String getServerUserName() {
		return serverUserName;
	}

	public void setServerUserName(String serverName) {
		this.serverUserName = serverName;
	}

	/**
	 * With a company chat and serverUserName "Support", returns "Support"; otherwise, or when that
	 * name is null or empty, returns the raw name field, which may be empty.
	 */
	public String getServerUserNameLabel(boolean isChatWithCompany) {
		return isChatWithCompany && serverUserName != null && !serverUserName.isEmpty() ? serverUserName : name;
	}
}
