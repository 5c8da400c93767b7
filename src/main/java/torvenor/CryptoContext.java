package torvenor;

/** The crypto state of one direction of a session (its keys are not handled by this library). */
public class CryptoContext {
}
