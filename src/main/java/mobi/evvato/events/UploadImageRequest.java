/*
 * Bus.Event holding an image path, an int quality and a paramName string, all fixed at
 * construction.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class UploadImageRequest implements Bus.Event {
    private String path;
    private String paramName;
    private int quality;

    /**
     * Takes quality before paramName, which differs from the order of the fields and getters.
     */
    public UploadImageRequest(String path, int quality, String paramName) {
        this.path = path;
        this.paramName = paramName;
        this.quality = quality;
    }

    public String getPath() {
        return path;
    }

    public int getQuality() {
        return quality;
    }

    public String getParamName() {
        return paramName;
    }
}
