package mobi.evvato.connectors;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mobi.evvato.App;

/** Reads the phone's contacts: the owner's name and the phone book for the contacts sync. */
public class CtConnector {

    /** The name of the phone owner's profile contact, or "". */
    public static String getMyName() {
        String name = "";
        Cursor cursor = null;
        try {
            cursor = App.getInstance().getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                    new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                name = cursor.getString(0);
        } catch (Exception e) {
            App.track(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return name;
    }

    /** Every phone number of the phone book as {"name", "phone", "clientRef" (the contact's id)}. */
    public static JSONArray getPhoneBook(Context ctx) {
        JSONArray rez = new JSONArray();
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String phone = cursor.getString(2);
                if (phone == null || phone.trim().isEmpty())
                    continue;
                JSONObject jo = new JSONObject();
                jo.put("name", cursor.getString(1) != null ? cursor.getString(1) : "");
                jo.put("phone", PhoneNumberUtils.stripSeparators(phone));
                jo.put("clientRef", String.valueOf(cursor.getLong(0)));
                rez.put(jo);
            }
        } catch (JSONException e) {
            App.track(e);
        } catch (RuntimeException e) {
            App.track(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return rez;
    }
}
