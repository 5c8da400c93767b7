package torvenor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

/**
 * One SRTP session: socket, remote party, rollover counters.
 *
 * Class doesn't claim to be thread safe.
 *
 */
public class SrtpSession extends SrtpException
  implements SrtpApi {

  static final int HEADER_LENGTH = 12;
  private static final int VERSION = 2;
  static final Random random = new SecureRandom();

  private PayloadListener listener = null;

  public long syncValue = -1; // setSyncIndex

  
  public long index; // sending index, seq

  private boolean enabled = true;
  /* rollover counter */
  public long rolloverCounter = 0;
  
  /** last sequence number, for computing the index
   */
  public char lastSequence = 0;
  /** UDP socket
   */
  DatagramSocket socket = null;

  SocketAddress remoteAddress = null;
  SocketAddress localAddress = null;

  /**
   * In shutdown, it is set to null to exit the loop.
   */
  Thread thread = null;
  String name = "";

  // outgoing and incoming crypto contexts
  public CryptoContext outContext = null;
  public CryptoContext inContext = null;

  protected boolean closed = false;

  int sessionId = 1;

  int profile = 0;
 /**
  * Last packet index for this session.
  */
  public long lastIndex = 0;
  // SSRC for this sender, random at start
  public long ssrc = 0;

  public int authFailures = 0;

  public int packetCount = 0;

  public int rtpPayloadType = 101;
  private Exception lastException = null;

  public SrtpSession(int sessionId, DatagramSocket socket, InetSocketAddress remote,
                     int profile)
  {
      this.socket = socket;
      this.remoteAddress = remote;
      this.sessionId = sessionId;
      this.profile = profile;

      name = "SRTPSession" + sessionId;

      lastIndex = 0;
      // nextInt() is signed, so the widened SSRC can be negative.
      ssrc = random.nextInt();
      enabled = true;
  }

  /**
   * Creates a session without socket and remote address; the host and port
   * arguments are not used.
   *
   * @param sessionId
   * @param remoteHost
   * @param remotePort
   * @param localHost
   * @param localPort
   * @param profile
   * @throws SocketException
   */
  public SrtpSession(int sessionId, String remoteHost, int remotePort,
                     String localHost, int localPort, int profile) throws SocketException
  {
      this(sessionId, null, null, profile);

  }

  private boolean authEnabled = false;

  public void setAuthEnabled(boolean authEnabled) {
    this.authEnabled = authEnabled;
  }

  protected void receiveLoop() {
    // Datagrams longer than 200 bytes are truncated by receive().
    byte[] receivedData = new byte[200];
    DatagramPacket inPacket = new DatagramPacket(receivedData,
    receivedData.length);

    // stop() only clears the flag. A blocked receive() must return or throw before the loop sees
    // it.
    while (thread != null) {
      try {
        socket.receive(inPacket);
        parsePacket(inPacket);
        // receive() shrinks the packet length to the datagram just read. A fresh packet restores
        // the full 200-byte capacity for the next one.
        inPacket = new DatagramPacket(receivedData,
          receivedData.length);
      } catch (IOException ex) {
        // The error is logged and kept, and the loop goes on receiving; a closed socket ends it.
        SrtpLog.error(ex.toString());
          lastException = ex;
        if (socket.isClosed()) {
          thread = null;
        }
      }
    }
  }
  
  /**
   * Set listener for payloads.
   *
   * @param listener
   */
  public void setListener(PayloadListener listener) {
    this.listener = listener;
  }
  
  /**
   * Start the receiving loop on its own thread.
   */
  public void start() {
    thread = new Thread(this::receiveLoop, name);
    thread.start();
  }

  /**
   * Stop the receiving loop; it exits on its next pass.
   */
  public void stop() {
    thread = null  ;
  }
 
  /**
   * Extract a big endian int value from bytes
   * starting at position p.
   */
  static long readBigEndianInt(byte[] b, int p) {
    // Every byte is masked and the first one widened to long, so 80 00 00 00 gives 2147483648.
    return (long) (b[p++] & 0xFF) << 24 |
      (b[p++] & 0xFF) << 16 |
      (b[p++] & 0xFF) << 8 |
      b[p++] & 0xFF;
  }

  @Override
  public void send(byte[] data, long length, int offset) throws SocketException, IOException {
      sendPacket(data, length, offset, false);
  }

  @Override
  public long getIndex() {
    return index;
  }

  @Override
  public long getLastIndex() {
    return lastIndex;
  }

  public Exception getLastException() {
        return lastException;
    }


  /**
   * Sends len bytes of content from offset, after a 12-byte RTP header, to the remote address;
   * index then moves on by one.
   *
   * @param content
   * @param len
   * @param offset
   * @throws IOException
   */
  protected void sendPacket(byte[] content, long len, int offset, boolean isRtcp) throws IOException {

    byte[] data = new byte[HEADER_LENGTH + (int) len];
    // bytes 4-7 (timestamp) stay 0: the session keeps no timestamp
    ByteBuffer.wrap(data).put((byte) (VERSION << 6)).put((byte) rtpPayloadType).putShort((short) index)
      .putInt(0).putInt((int) ssrc).put(content, offset, (int) len);
    try {
      socket.send(new DatagramPacket(data, data.length, remoteAddress));
      index++;
    } catch (IOException ex) {
        lastException = ex;
      SrtpLog.error("Not sending SRTP " + profile + " to " + remoteAddress.toString() + "ex = " + ex.getMessage());
      throw ex;

    }
  }

  /**
   * Handles a received packet: moves the counters by its sequence number and hands the payload
   * after the header to the listener. A datagram shorter than the header is dropped.
   *
   * @param inPacket
   * @throws IOException
   */
  protected void parsePacket(DatagramPacket inPacket) throws IOException {
    byte[] data = inPacket.getData();
    int off = inPacket.getOffset(), len = inPacket.getLength();
    if (len < HEADER_LENGTH) {
      SrtpLog.error("Dropping SRTP packet of " + len + " bytes, shorter than the header");
      return;
    }
    char seq = (char) ((data[off + 2] & 0xFF) << 8 | data[off + 3] & 0xFF);
    // Once the counters have moved, computeIndex gives this packet's index: last 65535, seq 0 -> 65536.
    updateCounters(seq);
    lastIndex = computeIndex(seq);
    deliverPayload(Arrays.copyOfRange(data, off + HEADER_LENGTH, off + len), lastIndex, (int) lastIndex, seq);
  }

  void checkAuth(byte[] data, int auth) throws SrtpSession.AuthException {
  }

  /**
   * Computes the RTP packet index based on received sequence number and saved
   * ROC. index = 2^16 * roc + seq
   */
  long computeIndex(int seq) {
    long roc = rolloverCounter;
    // A difference below -32768 is read as a forward wrap, so the ROC goes up by one. Above 32767
    // it is read as a late packet from before the wrap, so the ROC goes down by one. For example,
    // last 65530 and seq 5 gives -65525, so with ROC 0 the index is 65541.
    int diff = seq - lastSequence;
    if (diff < Short.MIN_VALUE) {
      roc = rolloverCounter + 1;
    }
    if (diff > Short.MAX_VALUE) {
      roc = rolloverCounter - 1;
    }
    // The ROC is clamped at 0 when a late packet arrives before any rollover.
    if (roc < 0) {
        roc = 0;
    }

    // seq must be within 0..65535, or it overwrites the ROC bits.
    return seq | (roc << 16);
  }

  /**
   * Notify listener with the payload and its computed index.
   *
   */
  protected void deliverPayload(byte[] buf, long packetIndex, int index, char seq) {

    if (listener != null) {
      // The third argument is recomputed from seq. packetIndex and index are not used for it.
      listener.onPayload(buf, packetIndex, computeIndex(seq));
    }
  }

  int appendAuth(byte[] data, int index) throws AuthException {
    return ( 0 );
  }

  public void updateCounters(char seq) {
    // Only a packet whose index is above the highest seen moves the ROC and lastSequence, so a
    // late packet leaves both as they are (RFC 3711 keeps the highest index).
    int diff = seq - lastSequence;

    if (seq == 0) {
      SrtpLog.debug("seqno = 0 _index =" + this.index + " _roc =" + this.rolloverCounter + " _s_l= " + (0 + lastSequence) + " diff = " + diff + " mins=" + Short.MIN_VALUE);
    }
    long packetIndex = computeIndex(seq);
    if (packetIndex > (rolloverCounter << 16 | lastSequence)) {
      rolloverCounter = packetIndex >> 16;
      lastSequence = seq;
    }
  }

  public void setSyncIndex(long index) throws AuthException {
    // -1 means unset. Any later call throws, even with the same value, unless -1 itself was
    // stored.
    if (this.syncValue == -1) {
      this.syncValue = index;
    } else {
      throw new AuthException("Sync changed: was " + this.syncValue + " now " + index);
    }
  }
  public void reset() {
  }

  /**
   * @return the session socket
   */ 
  public DatagramSocket getSocket() {
    return socket;
  }

  public boolean isStopped() {
    // Also true before any receive loop has been assigned.
    return thread == null;
  }

  // Default 101.
  public void setRtpPayloadType(int rtpPayloadType) {
      this.rtpPayloadType = rtpPayloadType;
  }

    @Override
    public void handleEvent(String event, long streamId, int flags, int xmitAddr) throws SocketException, IOException {
    }

    @Override
    public boolean isValid(byte[] buf, long size, boolean securityKarma) throws SocketException, IOException {
        return true;
    }

  protected static class AuthException extends IOException {

    AuthException(String msg) {
      super(msg);
    }
  }
}
