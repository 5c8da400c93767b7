package quarivia;

/** Counts failed network checks; the counter reset at start clears it. */
public class NetChecker {

    int failCount = 0;

    void reset() {
        failCount = 0;
    }
}
