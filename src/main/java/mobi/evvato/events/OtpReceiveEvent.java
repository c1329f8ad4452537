/*
 * Bus event carrying one otp string, set at construction and read through getOtp.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class OtpReceiveEvent implements Bus.Event {
    private String otp;

    public OtpReceiveEvent(String otp) {
        this.otp = otp;
    }

    public String getOtp() {
        return otp;
    }
}
