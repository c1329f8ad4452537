/*
 * Bus.Event holding one data string, fixed in the constructor and exposed by getData.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

/**
 * Сохранение ключа data.
 */
public class StorageSetRequest implements Bus.Event {
    private String data;

    public StorageSetRequest(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
