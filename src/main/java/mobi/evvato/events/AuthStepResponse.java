/*
 * Bus event reporting a step name, an error string, a process id and a long wait value, with an
 * optional device name. The two constructors differ in whether devName is supplied.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class AuthStepResponse implements Bus.Event {
    private String step, error, procId, devName;
    private boolean firstReg;
    private long wait=0;

    public AuthStepResponse(String step, String error, String procId, long wait) {
        this.step = step;
        this.error = error;
        this.procId = procId;
        this.firstReg = false;
        this.wait=wait;
    }

    /**
     * Unlike the four-argument constructor, this one also sets devName; with the other, getDevName
     * returns null.
     */
    public AuthStepResponse(String step, String error, String procId, String devName, long wait) {
        this.step = step;
        this.error = error;
        this.procId = procId;
        this.devName = devName;
        this.wait=wait;
    }

    public String getStep() {
        return step;
    }

    public long getWait() {
        return wait;
    }

    public String getError() {
        return error;
    }

    public String getProcId() {
        return procId;
    }

    public String getDevName() {
        return devName;
    }
}
