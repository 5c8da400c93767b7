package quarivia;

/** Hands the SIP stop and exit tasks the phone whose API they call and its worker thread. */
public class SipStackHolder {

    quarivia api = null;
    Thread worker = null;

    public SipStackHolder(quarivia api, Thread worker) {
        this.api = api;
        this.worker = worker;
    }
}
