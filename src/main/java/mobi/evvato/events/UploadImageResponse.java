/*
 * Bus.Event pairing a url with a paramName string; both are set once in the constructor and read
 * back through getters.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class UploadImageResponse implements Bus.Event {
    private String url;
    private String paramName;

    public UploadImageResponse(String url, String paramName) {
        this.url = url;
        this.paramName = paramName;
    }

    public String getParamName() {
        return paramName;
    }

    public String getUrl() {
        return url;
    }
}
