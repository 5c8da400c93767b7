/*
 * Declares the calls an SRTP session gives its callers: sending data, reading the current and last
 * index, handling an event and checking a received buffer.
 */
package torvenor;

import java.io.IOException;
import java.net.SocketException;

/** What an SRTP session offers its callers. */
public interface SrtpApi {

    void send(byte[] data, long length, int offset) throws SocketException, IOException;

    long getIndex();

    long getLastIndex();

    void handleEvent(String event, long streamId, int flags, int xmitAddr) throws SocketException, IOException;

    boolean isValid(byte[] buf, long size, boolean securityKarma) throws SocketException, IOException;
}
