/*
 * Mutable Bus.Event filled through setters: data stays null and respOk stays false until they are
 * set.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class StorageGetResponseEvent implements Bus.Event {
    private String data;
    private boolean respOk;

    public boolean isRespOk() {
        return respOk;
    }

    public void setRespOk(boolean respOk) {
        this.respOk = respOk;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
