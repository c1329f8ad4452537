/*
 * Bus.Event describing a profile update for the local user: name, description, photo bytes and
 * type, an Android View, and whether the photo was removed. The full constructor sets these once,
 * and they never change. msgKey and payKey are instead filled in later through setters, so they
 * stay null until a caller sets them. Both constructors write a log line through App.log.
 */
package mobi.evvato.events;

import android.view.View;

import mobi.evvato.App;
import mobi.evvato.Bus;

public class SetMySelfRequest implements Bus.Event {
    private String name;
    private byte[] photo;
    private String description;
    private String photoType;
    private String msgKey;
    private View view;
    /**
     * Defaults to false, which the no-argument constructor keeps.
     */
    private boolean isPhotoRemoved = false;
    private String payKey;

    /**
     * Leaves every other field null, so only msgKey and payKey can be given values afterwards.
     */
    public SetMySelfRequest() {
        App.log("selfinfo_set 2");
    }

    public SetMySelfRequest(String name, byte[] photo, String description, String photoType, View view,boolean isPhotoRemoved) {
        this.name = name;
        this.photo = photo;
        this.description = description;
        this.photoType = photoType;
        this.view = view;
        this.isPhotoRemoved = isPhotoRemoved;
        App.log("selfinfo_set 1");
    }

    public String getMsgKey() {
        return msgKey;
    }

    public void setMsgKey(String msgKey) {
        App.log("BTCW = try send msgKey " + msgKey + " to server");
        this.msgKey = msgKey;
    }

    public String getPayKey() {
        return payKey;
    }

    public void setPayKey(String payKey) {
        this.payKey = payKey;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the array passed in, not a copy.
     */
    public byte[] getPhoto() {
        return photo;
    }

    public String getDescription() {
        return description;
    }

    public String getPhotoType() {
        return photoType;
    }

    public View getView() {
        return view;
    }
    public boolean isPhotoRemoved(){
        return isPhotoRemoved;
    }
}
