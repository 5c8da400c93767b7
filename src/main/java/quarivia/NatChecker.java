/*
 * Runs a one-shot UDP NAT check on its own thread. It binds an even-numbered local port, may wait
 * for the Mediaench UPnP helper, then sends a short probe to one or two servers and parses the
 * public address they report back. Results go into the shared Settings object (public and detected
 * address, natMatch, natLocalPort, boundPort and the stun fields) and into a few static Settings
 * fields. Progress shows through natCheckState, natBindPort and natCheckStartTime, and
 * natCheckFailed is set when no answer comes from a queried server. terminate is meant to be
 * called from another thread; it closes the socket so a blocked receive returns and the loop stops
 * at its next terminated check.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class NatChecker extends Thread {
    InetAddress address = null;
    /**
     * Shared settings object that holds most results and status fields; log does nothing while it
     * is null.
     */
    Settings engine = null;
    /**
     * Set by terminate; checked after failed binds, after host lookups, and before and after each
     * receive, so the probe loop stops soon after.
     */
    boolean terminated = false;
    /**
     * Bound UDP socket, shared with terminate, which closes and clears it.
     */
    DatagramSocket socket = null;
    /**
     * When true, detectNat skips the wait for Mediaench to reach state 2 before probing.
     */
    boolean skipWait = false;

    public NatChecker(Settings owner) {
        this.setName("Natcheck");
        this.engine = owner;
    }

    @Override
    public void run() {
        // Marks the check as running with the start time, runs detectNat on this thread, then sets
        // natCheckStartTime to 1 and clears natCheckThread. Any Throwable is swallowed, and one
        // thrown before the reset leaves those fields unchanged.
        try {
            this.engine.onThreadStart("natcheck");
            if (this.engine != null) {
                this.engine.natCheckStartTime = Settings.currentTime();
            }
            this.detectNat();
            if (this.engine != null) {
                this.engine.natCheckStartTime = 1L;
                this.engine.natCheckThread = null;
            }
            return;
        } catch (Throwable e) {
        }
    }

    public void terminate() {
        try {
            // The flag is set before the close so that the receive loop, once woken by the closed
            // socket, breaks instead of sending another probe.
            this.terminated = true;
            if (this.socket != null) {
                this.log(5, "EVENT,udp nat terminated");
                try {
                    this.socket.close();
                } catch (Throwable ignore) {
                }
                this.socket = null;
            }
        } catch (Throwable e) {
        }
    }

    void log(int loglevel, String msg) {
        // Levels 0 and 1 are always passed on; higher levels only when not above maxLogLevel. Each
        // message gets a suffix so its source can be told apart in the log.
        if (this.engine == null || (loglevel > 1 && loglevel > this.engine.maxLogLevel)) {
            return;
        }
        this.engine.logMessage(loglevel, msg + " [stun natcheck]");
    }

    public void detectNat() {
        // stage records the last step reached and is printed in the exception logs below.
        int stage = 0;
        // replyReceived starts true so that an early return or an exception before probing does
        // not set natCheckFailed; it is set false just before probing and true again only when a
        // packet from a queried server arrives.
        boolean replyReceived = true;
        try {
            this.socket = null;
            try {
                stage = 1;
                // 1 means the check is in progress; it ends as 3 after a bind failure or as 2
                // after the probe loop.
                this.engine.natCheckState = 1;
                int portSource = 0;
                int port = 0;
                // The port sources are tried in this order, and portSource records which one was used
                // for the logs. sipPort and localPort are first accepted only above 70, and
                // lastBoundPort only above 1024. Smaller positive values of sipPort and localPort
                // are used only as later fallbacks.
                if (this.engine.useRandomPort) {
                    port = this.engine.randomInt(10000, 20000);
                    portSource = 1;
                } else if (this.engine.sipPort > 70 && this.engine.sipPort != 16100) {
                    port = this.engine.sipPort;
                    portSource = 2;
                } else if (this.engine.localPort > 70) {
                    port = this.engine.localPort;
                    portSource = 3;
                } else if (this.engine.lastBoundPort > 1024) {
                    port = this.engine.lastBoundPort;
                    portSource = 4;
                } else if (this.engine.sipPort > 0 && this.engine.sipPort != 16100) {
                    port = this.engine.sipPort;
                    portSource = 5;
                } else if (this.engine.localPort > 0) {
                    port = this.engine.localPort;
                    portSource = 6;
                } else if (this.engine.natLocalPort > 0) {
                    port = this.engine.natLocalPort;
                    portSource = 7;
                } else if (this.engine.publicPort > 0) {
                    port = this.engine.publicPort;
                    portSource = 8;
                } else if (this.engine.allowHighPorts || Settings.allowHighPortsGlobal) {
                    port = this.engine.randomInt(10000, 63000);
                    portSource = 9;
                } else {
                    port = this.engine.randomInt(10000, 20000);
                    portSource = 10;
                }
                // Odd ports are rounded up to even, e.g. 10001 becomes 10002; the bind loop then
                // steps by 2, so every port it tries is even.
                if (port % 2 != 0) {
                    ++port;
                }
                stage = 2;
                if (port % 2 != 0) {
                    ++port;
                }
                // -12 marks that no bind is in progress; it is restored after the probe loop, on
                // bind failure, and when no reply arrived.
                this.engine.natBindPort = -12;
                boolean bindSuccess = false;
                boolean bindError = false;
                // Tries up to 15 even ports from port to port + 28, e.g. 10002, 10004, ... 10030,
                // and natBindPort shows the port being tried. A terminate stops further tries
                // after the next failed bind.
                for (int bindPort = port; bindPort < port + 30; bindPort += 2) {
                    try {
                        this.engine.natBindPort = bindPort;
                        this.socket = new DatagramSocket(bindPort);
                        if (bindPort == port) {
                            // Address reuse is requested only when the first candidate port binds.
                            this.socket.setReuseAddress(true);
                        }
                        if (this.engine.logLevel >= 3) {
                            log(3, "EVENT,udp nat bind to port " + Settings.toStr(bindPort) + " (byf: " + Settings.toStr(portSource) + ")");
                        }
                        bindSuccess = true;
                        port = bindPort;
                        break;
                    } catch (Throwable e) {
                        if (this.engine.logLevel >= 3) {
                            this.engine.logException(3, "udp nat bind (" + Settings.toStr(bindPort) + "/" + Settings.toStr(portSource) + ")", e);
                        }
                        bindError = true;
                        if (this.terminated) {
                            break;
                        }
                    }
                }
                // Logged only when at least one port failed before another succeeded, so the log
                // shows which fallback port was used.
                if (bindError && bindSuccess && this.engine.logLevel >= 3) {
                    log(3, "EVENT,udp nat bind succ to port " + Settings.toStr(port) + " (byf: " + Settings.toStr(portSource) + ")");
                }
                // Bind failure returns with natCheckState 3 and replyReceived still true, so
                // natCheckFailed is not set for it.
                if (!bindSuccess) {
                    this.socket = null;
                    this.engine.natCheckState = 3;
                    this.engine.natBindPort = -12;
                    return;
                }
                // The port that bound is recorded in shared state; lastBoundPort also feeds the
                // port choice above on a later check.
                if (port > 0) {
                    this.engine.boundPort = port;
                    this.engine.lastBoundPort = port;
                }
                stage = 3;
                // --- UPnP init ---
                try {
                    stage = 4;
                    // Runs only when UPnP mode is on and the engine allows Mediaench; a missing
                    // instance is created and kept on the engine, so a later check finds it there.
                    if (Settings.upnpMode > 0 && this.engine.canUseMediaench()) {
                        stage = 5;
                        long waitStart = Settings.currentTime();
                        if (this.engine.mediaench == null) {
                            this.engine.mediaench = new Mediaench(this.engine, 0, true);
                        }
                        // The stored fail count controls the wait: at 4 or more the wait is
                        // skipped, and at 17 or more the wait time itself is cleared to 0.
                        int mediaenchFailCount = this.engine.getStatInt("stat_mediaenchfailcount", 0);
                        if (mediaenchFailCount >= 17) {
                            this.engine.mediaenchWaitTime = 0;
                        }
                        boolean wait = true;
                        if (this.engine.mediaenchWaitTime > 0 && !this.skipWait && mediaenchFailCount < 4) {
                            stage = 6;
                            // Polls in sleeps of 100 until Mediaench reaches state 2, the wait
                            // time has elapsed, or sleep returns false; e.g. a wait time of 3000
                            // allows at most 30 steps. Only the first step logs that it is
                            // waiting.
                            int waitSteps = this.engine.mediaenchWaitTime / 100;
                            for (int i = 0; i < waitSteps && Settings.currentTime() - waitStart <= this.engine.mediaenchWaitTime && this.engine.mediaench.state < 2; ++i) {
                                if (wait) {
                                    wait = false;
                                    if (this.engine.logLevel >= 4) {
                                        this.log(4, "EVENT,waiting for mediaench to load and init");
                                    }
                                }
                                if (!Settings.sleep(100L)) {
                                    break;
                                }
                            }
                        }
                        stage = 7;
                        // State 5 or above counts as UPnP success and resets the fail count;
                        // anything lower adds one, but only while the count is below 7, so this
                        // path never raises it past 7.
                        if (this.engine.mediaench.state >= 5) {
                            if (this.engine.logLevel >= 4) {
                                this.log(4, "EVENT,mediaench upnp ok " + Settings.toStr(this.engine.mediaench.state) + " " + Settings.toStr(Mediaench.status));
                            }
                            if (mediaenchFailCount > 0) {
                                this.engine.setStatInt("stat_mediaenchfailcount", 0);
                            }
                        } else {
                            if (this.engine.logLevel >= 4) {
                                this.log(4, "EVENT,mediaench upnp fail " + Settings.toStr(this.engine.mediaench.state) + " " + Settings.toStr(Mediaench.status));
                            }
                            if (mediaenchFailCount < 7) {
                                this.engine.setStatInt("stat_mediaenchfailcount", mediaenchFailCount + 1);
                            }
                        }
                    }
                } catch (Throwable me) {
                    // A UPnP error is only logged; probing then goes on with the socket already
                    // bound.
                    this.engine.logException(2, "upnp nat inin (" + Settings.toStr(stage) + ")", me);
                }
                // --- end UPnP init ---
                stage = 8;
                // The same fixed payload is sent to every server, and replies are read into a
                // 1600-byte buffer.
                byte[] bytes = Settings.toBytes("GG2");
                byte[] receiveBuffer = new byte[1600];
                long startTime = Settings.currentTime();
                int acceptedAnswers = 0;
                // Each receive waits at most 1200 ms, so an attempt without an answer does not
                // block the loop; the loop as a whole is also cut off 10000 after startTime.
                this.socket.setSoTimeout(1200);
                int retryNumInUdp = 0;
                replyReceived = false;
                String lastReplyServer = "";
                String lastSuccessAddr = "";
                int consErrDnsCount = 0;
                String lastMatchAddr = "";
                // Every address a probe was sent to; replies from any other source are ignored.
                List<InetAddress> queriedServers = new ArrayList<InetAddress>();

                // An empty stunServer is filled once from a lookup of the mnt. host under
                // serverDomain, and a fixed address is used when that lookup does not give an IP.
                if (this.engine.stunServer.length() < 1) {
                    this.engine.stunServer = this.engine.resolveHost("mnt." + this.engine.serverDomain);
                    if (!this.engine.isIp(this.engine.stunServer)) {
                        this.engine.stunServer = "203.0.113.1";
                    }
                }
                stage = 9;
                // At most 5 attempts, each sending probes and then reading a single reply, so a
                // reply that arrives late may be read during a later attempt.
                for (int attempt = 0; attempt < 5; ++attempt) {
                    stage = 10;
                    if (this.terminated) break;
                    // A configured static stunServer1 replaces the engine servers. A host:port
                    // value is split, moving the port into stunPort1 and keeping only the host.
                    // Both static servers are probed on every attempt.
                    if (Settings.stunServer1.length() > 1) {
                        stage = 11;
                        if (this.engine.hasPort(Settings.stunServer1)) {
                            Settings.stunPort1 = this.engine.extractPort(Settings.stunServer1, Settings.stunPort1);
                            Settings.stunServer1 = this.engine.stripPort(Settings.stunServer1);
                        }
                        InetAddress stunAddress1 = InetAddress.getByName(Settings.stunServer1);
                        queriedServers.add(stunAddress1);
                        DatagramPacket probePacket = new DatagramPacket(bytes, bytes.length, stunAddress1, Settings.stunPort1);
                        this.socket.send(probePacket);
                        stage = 12;
                        // stunServer2 is optional and is handled the same way, with stunPort2.
                        if (Settings.stunServer2.length() > 1) {
                            if (this.engine.hasPort(Settings.stunServer2)) {
                                Settings.stunPort2 = this.engine.extractPort(Settings.stunServer2, Settings.stunPort2);
                                Settings.stunServer2 = this.engine.stripPort(Settings.stunServer2);
                            }
                            InetAddress stunAddress2 = InetAddress.getByName(Settings.stunServer2);
                            queriedServers.add(stunAddress2);
                            probePacket = new DatagramPacket(bytes, bytes.length, stunAddress2, Settings.stunPort2);
                            this.socket.send(probePacket);
                            stage = 13;
                        }
                    } else {
                        stage = 14;
                        // probeSent stays false only when neither server was eligible this
                        // attempt, and the loop then ends at stage 15.
                        boolean probeSent = false;
                        String server1Ip = this.engine.resolveHost(this.engine.stunServer);
                        if (this.terminated) break;
                        stage = 1401;
                        // A lookup result that is not an IP falls back to a fixed address, so a
                        // probe can still be sent.
                        if (!this.engine.isIp(server1Ip)) {
                            server1Ip = "203.0.113.1";
                        }
                        stage = 1402;
                        // lastReplyServer holds the source of the last accepted reply. A server is
                        // not probed again while it was the last to answer, so the next reply must
                        // come from a different server before a mapping can be confirmed below.
                        // On the first attempt lastReplyServer is empty, so both servers
                        // are probed.
                        if (!lastReplyServer.equals(this.engine.stunServer)) {
                            stage = 1408;
                            probeSent = true;
                            InetAddress serverAddress = InetAddress.getByName(server1Ip);
                            stage = 1409;
                            if (serverAddress == null) {
                                stage = 1423;
                            }
                            queriedServers.add(serverAddress);
                            DatagramPacket probePacket = new DatagramPacket(bytes, bytes.length, serverAddress, Settings.stunPort1);
                            this.socket.send(probePacket);
                        }
                        stage = 1403;
                        // The second server is a fixed host name, looked up on each attempt, with
                        // its own fixed fallback address and stunPort2.
                        String server2Ip = this.engine.resolveHost("voipserver.example");
                        if (this.terminated) break;
                        stage = 1404;
                        if (!this.engine.isIp(server2Ip)) {
                            server2Ip = "203.0.113.2";
                        }
                        stage = 1405;
                        // The second server is skipped when the last reply came from its fallback
                        // address; in that case, from the third attempt on, the first server is
                        // probed again unless the last reply came from the first fallback address.
                        if (!lastReplyServer.equals("203.0.113.2")) {
                            probeSent = true;
                            stage = 1406;
                            InetAddress serverAddress = InetAddress.getByName(server2Ip);
                            stage = 1410;
                            if (serverAddress == null) {
                                stage = 1421;
                            }
                            queriedServers.add(serverAddress);
                            DatagramPacket probePacket = new DatagramPacket(bytes, bytes.length, serverAddress, Settings.stunPort2);
                            this.socket.send(probePacket);
                        } else if (attempt > 1 && !lastReplyServer.equals("203.0.113.1")) {
                            probeSent = true;
                            stage = 1407;
                            InetAddress serverAddress = InetAddress.getByName(server1Ip);
                            stage = 1411;
                            if (serverAddress == null) {
                                stage = 1422;
                            }
                            queriedServers.add(serverAddress);
                            DatagramPacket probePacket = new DatagramPacket(bytes, bytes.length, serverAddress, Settings.stunPort1);
                            this.socket.send(probePacket);
                        }
                        stage = 15;
                        if (!probeSent) break;
                    }
                    if (this.terminated) break;
                    stage = 16;
                    DatagramPacket reply = null;
                    try {
                        // A timeout, or a socket closed by terminate, throws here. The exception
                        // is dropped and the packet keeps its full 1600 length.
                        reply = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                        this.socket.receive(reply);
                    } catch (Throwable ignore) {}
                    // Stops on terminate, engine shutdown, or once 10000 have passed since probing
                    // began, even if a valid reply was just read.
                    if (this.terminated || this.engine.shuttingDown || Settings.currentTime() - startTime > 10000L)
                        break;
                    if (reply == null) continue;
                    stage = 17;
                    // Any non-empty packet refreshes lastPacketReceived and clears missedPackets,
                    // before its source is checked.
                    if (reply.getLength() > 0) {
                        this.engine.lastPacketReceived = Settings.currentTime();
                        this.engine.missedPackets = 0;
                    }
                    // Anything longer than 1550 is skipped, including a packet left unfilled by a
                    // timed-out receive.
                    if (reply.getLength() > 1550) continue;
                    // An empty datagram moves on to the next attempt after a short sleep, and the
                    // loop gives up once 5000 have passed.
                    if (reply.getLength() < 1) {
                        if (Settings.currentTime() - startTime > 5000L)
                            break;
                        Settings.sleep(1L);
                        continue;
                    }
                    stage = 18;
                    // Only probed sources count. replyReceived becomes true before the content is
                    // checked, so even an unparsable answer from a queried server keeps
                    // natCheckFailed unset.
                    if (reply.getAddress() == null || !queriedServers.contains(reply.getAddress())) continue;
                    replyReceived = true;
                    String addr = this.engine.addressToString(reply.getAddress());
                    int serverPort = reply.getPort();
                    String data = Settings.bytesToString(reply.getData(), 0, reply.getLength());
                    stage = 19;
                    // The text must contain " is " after its first character, followed by ip:port
                    // and a semicolon; e.g. text ending in " is a.b.c.d:40002;" gives stunAddr
                    // a.b.c.d and stunPort 40002.
                    int si = data.indexOf(" is ");
                    if (si <= 0) continue;
                    // stun data parsing
                    stage = 20;
                    data = data.substring(si + 4);
                    // a reply without "<ip>:<port>;" after " is " is skipped like one without " is "
                    if (data.indexOf(':') < 0 || data.indexOf(';') < data.indexOf(':')) continue;
                    String stunAddr = data.substring(0, data.indexOf(':'));
                    String stunPort = data.substring(data.indexOf(':') + 1, data.indexOf(';'));
                    stage = 21;
                    // An optional k1 value, up to the following ;k2=, is decoded and split at the
                    // first character with code 45 into two numbers. They are stored only when the
                    // first lies in 2021 to 2069 and the second in 0 to 13, with a deadline 5000
                    // to 186000 ahead; any parse error is ignored.
                    if (data.indexOf(";k1= ") > 0) {
                        try {
                            String mStunLoop = data.substring(data.indexOf(";k1= ") + 5, data.indexOf(";k2="));
                            mStunLoop = this.engine.decodeValue(mStunLoop);
                            int mStunMNo = Settings.parseInt(mStunLoop.substring(0, mStunLoop.indexOf(45)), 0);
                            int mStunTwo = Settings.parseInt(mStunLoop.substring(mStunLoop.indexOf(45) + 1), 99);
                            if (mStunMNo > 2020 && mStunMNo < 2070 && mStunTwo >= 0 && mStunTwo < 14) {
                                this.engine.serverYear = mStunMNo;
                                this.engine.serverMonth = mStunTwo;
                                this.engine.serverDateValidUntil = Settings.currentTime() + 1000 * this.engine.randomBetween(5, 186);
                            }
                        } catch (Throwable ignore) {}
                    }
                    stage = 22;
                    String mappedIp = this.engine.normalizeAddress(stunAddr, 10, false);
                    int mappedPort = Settings.parseInt(stunPort, 0);
                    stage = 23;
                    // A mapping is accepted only with a positive port, a valid IP longer than 3
                    // characters, and an address that is neither local nor private; otherwise the
                    // loop goes on to the next attempt.
                    if (mappedPort <= 0 || mappedIp.length() <= 3 || !this.engine.isIp(mappedIp)) continue;
                    if (this.engine.isLocalAddress(mappedIp) || this.engine.isPrivateAddress(mappedIp)) continue;
                    stage = 24;
                    // Each accepted mapping overwrites the stun fields, even one that is later
                    // rejected below as unstable.
                    ++acceptedAnswers;
                    this.engine.stunExternalIp = mappedIp;
                    this.engine.stunExternalPort = mappedPort;
                    this.engine.addKnownAddress(mappedIp);
                    if (this.engine.logLevel >= 6) {
                        this.log(6, "EVENT,stun answer received for local: " + this.engine.formatAddress(this.engine.localIp(), port) + " as extern: " + this.engine.formatAddress(mappedIp, mappedPort) + " from server: " + this.engine.formatAddress(addr, serverPort));
                    } else if (this.engine.logLevel >= 5) {
                        this.log(5, "EVENT,stun answer received for local: " + this.engine.formatAddress(this.engine.localIp(), port) + " as extern: " + this.engine.formatAddress(mappedIp, mappedPort) + " from server port: " + Settings.toStr(serverPort));
                    }
                    stage = 25;
                    // With natDetectMode 0 or below, the first accepted answer ends the loop. With
                    // mode 1 or 3, it ends the loop only when the public port differs from the
                    // local one, e.g. local 10002 and mapped 40002 give natMatch 0. Modes 2 and 4
                    // or above always go on to compare the mapping.
                    if (Settings.natDetectMode <= 0 || Settings.natDetectMode != 2 && Settings.natDetectMode < 4 && mappedPort != port) {
                        if (mappedPort != port) {
                            if (this.engine.logLevel >= 3) {
                                this.log(3, "EVENT,udp nat not simmetric. local: " + this.engine.formatAddress(this.engine.localIp(), port) + " public: " + this.engine.formatAddress(mappedIp, mappedPort) + " oldchanged: " + this.engine.formatAddress(this.engine.publicIp, this.engine.publicPort));
                            }
                            this.engine.natMatch = 0;
                            if (Settings.natTraversalFlag == 1) {
                                Settings.natTraversalFlag = 0;
                            }
                            break;
                        }
                        if (this.engine.logLevel >= 3) {
                            this.log(3, "EVENT,udp nat skip stun detect");
                        }
                        break;
                    }
                    stage = 26;
                    // A mapping equal to the known public address sets natMatch but does not end
                    // the loop. It becomes 2 when a different server confirms the previous mapping
                    // and either the port is unchanged or the mode is 2, or in mode 3 when the
                    // port is unchanged. Failing those, mode 4 or above gives 1, and other modes
                    // leave natMatch as it was.
                    if (mappedPort == this.engine.publicPort && mappedIp.equalsIgnoreCase(this.engine.publicIp)) {
                        if (mappedPort == port && lastReplyServer.length() > 0 && !lastReplyServer.equals(addr) && lastMatchAddr.equals(this.engine.formatAddress(mappedIp, mappedPort))) {
                            this.engine.natMatch = 2;
                        } else if (Settings.natDetectMode == 2 && lastReplyServer.length() > 0 && !lastReplyServer.equals(addr) && lastMatchAddr.equals(this.engine.formatAddress(mappedIp, mappedPort))) {
                            this.engine.natMatch = 2;
                        } else if (Settings.natDetectMode == 3 && mappedPort == port) {
                            this.engine.natMatch = 2;
                        } else if (Settings.natDetectMode >= 4) {
                            this.engine.natMatch = 1;
                        }
                        if (this.engine.logLevel >= 3) {
                            this.log(3, "EVENT,stun addr is same as already changed addr: " + this.engine.formatAddress(this.engine.publicIp, this.engine.publicPort) + " match: " + Settings.toStr(this.engine.natMatch));
                        }
                    } else {
                        // The mapping is adopted in mode 3 or above, or when a different server
                        // confirms the previous mapping. E.g. in mode 2, a first reply from server
                        // A with X:10002 is only recorded, then a reply from server B with X:10002
                        // is adopted with natMatch 2.
                        if (Settings.natDetectMode >= 3 || lastReplyServer.length() > 0 && !lastReplyServer.equals(addr) && lastMatchAddr.equals(this.engine.formatAddress(mappedIp, mappedPort))) {
                            stage = 27;
                            // The public IP and port are filled only while unset, and the port
                            // only in mode 2, in mode 4 or above, or when the bound port is
                            // sipPort.
                            if (this.engine.publicIp.length() < 3) {
                                this.engine.detectedPublicIp = mappedIp;
                                this.engine.publicIp = mappedIp;
                            }
                            if (this.engine.publicPort < 3 && (Settings.natDetectMode == 2 || Settings.natDetectMode >= 4 || port == this.engine.sipPort)) {
                                this.engine.detectedPublicPort = mappedPort;
                                this.engine.publicPort = mappedPort;
                            }
                            if (mappedIp.equalsIgnoreCase(this.engine.publicIp)) {
                                this.engine.natMatch = 1;
                                if ((mappedPort == port || this.engine.publicPort == mappedPort) && lastReplyServer.length() > 0 && !lastReplyServer.equals(addr) && lastMatchAddr.equals(this.engine.formatAddress(mappedIp, mappedPort))) {
                                    this.engine.natMatch = 2;
                                }
                            }
                            // natLocalPort keeps the bound port only when it was not random, so a
                            // later check can use it as a fallback port source.
                            if (!this.engine.useRandomPort) {
                                this.engine.natLocalPort = port;
                            }
                            stage = 28;
                            this.engine.addKnownAddress(mappedIp);
                            this.engine.addKnownAddress(this.engine.formatAddress(mappedIp, mappedPort));
                            if (this.engine.logLevel >= 3) {
                                this.log(3, "EVENT,udp nat detected public: " + this.engine.formatAddress(mappedIp, mappedPort) + " match: " + Settings.toStr(this.engine.natMatch) + " private: " + this.engine.formatAddress(this.engine.localIp(), port) + " public: " + this.engine.formatAddress(this.engine.publicIp, this.engine.publicPort));
                            }
                            break;
                        }
                        if (Settings.natDetectMode >= 4) {
                            stage = 29;
                            if (this.engine.publicIp.length() < 4) {
                                this.engine.detectedPublicIp = mappedIp;
                                this.engine.publicIp = mappedIp;
                                this.engine.addKnownAddress(mappedIp);
                            }
                            if (Settings.natDetectMode >= 5 && this.engine.publicPort < 4) {
                                this.engine.detectedPublicPort = mappedPort;
                                this.engine.publicPort = mappedPort;
                            }
                            if (mappedIp.equalsIgnoreCase(this.engine.publicIp)) {
                                this.engine.natMatch = 1;
                            }
                        } else if (lastMatchAddr.length() > 0 && !lastMatchAddr.equals(this.engine.formatAddress(mappedIp, mappedPort))) {
                            stage = 30;
                            if (this.engine.logLevel >= 3) {
                                this.log(3, "EVENT,udp nat not stable. local: " + this.engine.formatAddress(this.engine.localIp(), port) + " public: " + this.engine.formatAddress(mappedIp, mappedPort) + " oldchanged: " + this.engine.formatAddress(this.engine.publicIp, this.engine.publicPort));
                            }
                            this.engine.natMatch = 0;
                            if (Settings.natTraversalFlag == 1) {
                                Settings.natTraversalFlag = 0;
                            }
                            break;
                        }
                    }
                    stage = 31;
                    // Kept so the next accepted reply can be compared with this one, either to
                    // confirm it from another server or to find it unstable.
                    lastReplyServer = addr;
                    lastMatchAddr = this.engine.formatAddress(mappedIp, mappedPort);
                    if (this.engine.logLevel < 3) continue;
                    this.log(3, "EVENT,udp nat from first server " + lastMatchAddr);
                } // end for loop
                // Reached when the loop ends by break or after 5 attempts, whether or not a
                // mapping was adopted.
                this.engine.natCheckState = 2;
                this.engine.natBindPort = -12;
            } catch (Throwable nae) {
                if (this.engine != null) {
                    this.engine.logException(2, "udp nat in (" + Settings.toStr(stage) + ") ", nae);
                }
                // An exception whose message holds the access-denied fragment after its first
                // character sets accessDenied, unless the check was terminated.
                if (!this.terminated && this.engine != null && nae != null && nae.getMessage() != null && nae.getMessage().indexOf("cess deni") > 0) {
                    this.engine.accessDenied = true;
                }
            }
            // Closes the socket after the loop or after an exception inside it; the bind-failure
            // path has already returned with the socket cleared.
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }
        } catch (Throwable e) {
            if (this.engine != null) {
                this.engine.logException(2, "udp nat ex ", e);
            }
        }
        // Set when probing began but no packet came from any queried server, including when an
        // exception cut the loop short.
        if (!replyReceived && this.engine != null) {
            try {
                this.engine.natCheckFailed = true;
                this.engine.natBindPort = -12;
            } catch (Throwable ignore) {
            }
        }
    }
}
