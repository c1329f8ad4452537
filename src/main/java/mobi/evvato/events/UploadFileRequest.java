/*
 * SyncEvent subclass carrying a file path; the SRespListener goes to the SyncEvent constructor,
 * and the path is kept here.
 */
package mobi.evvato.events;

public class UploadFileRequest extends SyncEvent {
    private String path;
    public UploadFileRequest(String path, SRespListener listener) {
        super(listener);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
