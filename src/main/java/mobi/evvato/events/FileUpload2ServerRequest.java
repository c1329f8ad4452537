/*
 * Bus event wrapping an FMessage together with a forceFile flag, read through getMgs and
 * isForceFile.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;
import mobi.evvato.model.FMessage;

public class FileUpload2ServerRequest implements Bus.Event {
    private FMessage message;
    private boolean forceFile = false;

    /**
     * The one-argument form leaves forceFile at its initial value of false.
     */
    public FileUpload2ServerRequest(FMessage message) {
        this.message = message;
    }

    public FileUpload2ServerRequest(FMessage message, boolean forceFile) {
        this.message = message;
        this.forceFile = forceFile;
    }

    public FMessage getMgs() {
        return message;
    }

    public boolean isForceFile() {
        return forceFile;
    }
}
