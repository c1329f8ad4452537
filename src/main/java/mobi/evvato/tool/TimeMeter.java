package mobi.evvato.tool;

import mobi.evvato.App;

/** Measures how long a piece of work takes: new TimeMeter(name) ... end() logs the elapsed time. */
public class TimeMeter {
    private final String name;
    private final long start;

    public TimeMeter(String name) {
        this.name = name;
        start = System.currentTimeMillis();
    }

    public void end() {
        App.log("TimeMeter", name + ": " + (System.currentTimeMillis() - start) + " ms");
    }
}
