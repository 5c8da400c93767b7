package torvenor;

/** An SRTP error; SrtpSession extends it. */
public class SrtpException extends Exception {

    public SrtpException() {
        super();
    }
}
