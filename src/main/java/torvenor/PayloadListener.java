package torvenor;

/** Receives the payloads that a session delivers. */
public interface PayloadListener {

    void onPayload(byte[] payload, long packetIndex, long index);
}
