package mobi.evvato.connectors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.evvato.Bus;
import mobi.evvato.events.OtpReceiveEvent;

/** Reads the sign-in code from an incoming SMS and hands it to the sign-in screen. */
public class SmsReceiver extends BroadcastReceiver {
    private static final Pattern CODE = Pattern.compile("\\b(\\d{4})\\b");

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            Matcher m = CODE.matcher(String.valueOf(sms.getMessageBody()));
            if (m.find())
                Bus.getInstance().post(new OtpReceiveEvent(m.group(1)));
        }
    }
}
