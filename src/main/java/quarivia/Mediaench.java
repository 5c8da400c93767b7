package quarivia;

/**
 * STAND-IN, not the product's module. The product's mediaench is a native UPnP module, and the
 * router it talks to is a device; neither is rebuilt. This plain class only moves through the
 * states that NatChecker waits on, and sends nothing on a network: it finds a router only when
 * {@link #routerPresent} stands for one (false unless a test sets it), so a normal run ends in the
 * failed state and NatChecker counts the failure.
 *
 * <p>state: 0 created, 1 loading and looking for the router, then one final state: 2 loaded but
 * no router answered (failed), 5 router found and the port mapped. NatChecker waits while the
 * state is below 2 and counts 5 and above as success.
 *
 * <p>status (one for the module, static): 0 not loaded, 1 loaded and searching, -1 the last
 * search found no router, 2 the last search found one and mapped the port.
 */
public class Mediaench {
    static volatile int status = 0;
    volatile int state = 0;

    /** Stands for a UPnP router on the network. There is none unless a test sets this. */
    static volatile boolean routerPresent = false;
    /** How long the stand-in takes to load and to find that no router answers. */
    static final long SEARCH_MS = 300;

    final Settings engine;
    Thread worker = null;

    /** start: load and look for the router at once, on a thread of its own. */
    public Mediaench(Settings engine, int mode, boolean start) {
        this.engine = engine;
        if (start) start();
    }

    /** Starts the load and the router search once; later calls do nothing. */
    public synchronized void start() {
        if (worker != null) return;
        state = 1;
        worker = new Thread(this::search, "Mediaench");
        worker.setDaemon(true);
        worker.start();
    }

    void search() {
        status = 1;
        log(5, "EVENT,mediaench loaded, looking for the upnp router");
        Settings.sleep(SEARCH_MS);
        if (routerPresent) {
            status = 2;
            state = 5;
            log(4, "EVENT,mediaench upnp router found, port mapped");
        } else {
            status = -1;
            state = 2;
            log(4, "EVENT,mediaench no upnp router answered");
        }
    }

    void log(int level, String text) {
        if (engine != null) engine.log(level, text);
    }
}
