/*
 * FMessage subclass that holds a header string, given directly or built from a Time.
 */
package mobi.evvato.model;

import android.text.format.Time;

public class ChatHeader extends FMessage {
    private String header;

    public ChatHeader(String header) {
        this.header = header;
    }

    public ChatHeader(Time currentTime) {
        // Time.month is zero-based, hence the +1; the result is day.month.year, with day and month
        // padded to two digits.
        this.header = String.format("%02d.%02d.%d", currentTime.monthDay, currentTime.month + 1, currentTime.year);
    }

    public String getHeader() {
        return header;
    }
}
