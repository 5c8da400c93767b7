package quarivia;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The phone's remote API over sockets: a TCP and a TLS listener and a UDP socket on the loopback
 * address, and an outgoing TCP connection. A request is one line, the function name and its
 * arguments separated by commas (API_Call,1,1234); its answer is one line on the same connection,
 * "OK,name" or "ERROR,reason,...". Every event of the phone goes to each connection as one line
 * that starts with wpNotificationPrefix. The loops end within a second once the engine exits.
 */
public class WpApi {

    /** The API functions of the phone that a request may name, and their argument counts. */
    static final String[] FUNCTIONS = { "API_Call", "API_Hangup", "API_Stop", "API_Exit", "API_ExitEx", "API_StartGUI", "API_SetAChange", "API_SetBChange" };
    static final int[] ARGS = { 2, 1, 1, 0, 0, 0, 0, 0 };

    final quarivia phone;
    /** The open listeners, the UDP socket and the client connections; close() closes them. */
    final List<Closeable> open = new CopyOnWriteArrayList<>();
    int clientCount = 0;

    public WpApi(quarivia phone) {
        this.phone = phone;
    }

    /**
     * Kind 2 listens over TCP on wpapilistenport, else the platform's API port, else its secondary
     * port when that one cannot be had. Kind 4 listens over TLS on wpapilistenporttls (the API port
     * when that is 0). Each accepted client is handled by its own MATASK_WPAPI_SRVTCPCLIENT task.
     */
    void startServer(int kind) {
        Settings s = phone.common;
        ServerSocketFactory factory = kind == 4 ? tlsFactory(s) : ServerSocketFactory.getDefault();
        if (factory == null) return;
        int port = s.wpapiListenPort > 0 ? s.wpapiListenPort : s.apiListenPort;
        int[] ports = kind == 4 && s.wpapiListenPortTls > 0 ? new int[] { s.wpapiListenPortTls }
                : s.apiSecondaryPort != port ? new int[] { port, s.apiSecondaryPort } : new int[] { port };
        ServerSocket server = null;
        for (int p : ports) {
            if (p <= 0 || server != null) continue;
            try {
                server = factory.createServerSocket(p, 50, InetAddress.getLoopbackAddress());
            } catch (Exception e) {
                s.logError(2, "API listen on port " + Settings.intToStr(p), e);
            }
        }
        if (server == null) return;
        open.add(server);
        String name = kind == 4 ? "TLS" : "TCP";
        s.log(3, "EVENT,API " + name + " server listening on " + server.getLocalSocketAddress());
        try {
            server.setSoTimeout(1000);
            while (!s.exiting && !s.exited) {
                Socket client;
                try {
                    client = server.accept();
                } catch (SocketTimeoutException e) {
                    continue;
                }
                startClientTask(s, client);
            }
        } catch (Exception e) {
            if (!s.exiting && !s.exited) s.logError(2, "API " + name + " server", e);
        }
        closeOne(server);
        s.log(3, "EVENT,API " + name + " server closed");
    }

    /** Connects to wpapiconnecttoaddress on wpapiconnectport (else the platform's connect port) and serves it as a client. */
    void startTcpClient() {
        Settings s = phone.common;
        int port = s.wpapiConnectPort > 0 ? s.wpapiConnectPort : s.apiConnectPort;
        String target = s.wpapiConnectToAddress + ":" + Settings.intToStr(port);
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(s.wpapiConnectToAddress, port), 10000);
        } catch (Exception e) {
            closeOne(socket);
            s.logError(2, "API connect to " + target, e);
            return;
        }
        s.log(3, "EVENT,API connected to " + target);
        startClientTask(s, socket);
    }

    synchronized void startClientTask(Settings s, Socket socket) {
        MAsyncTask task = new MAsyncTask(s);
        task.taskType = MAsyncTask.MATASK_WPAPI_SRVTCPCLIENT;
        task.intParam1 = ++clientCount;
        task.socket = socket;
        task.start();
    }

    /**
     * Listens for UDP requests on wpapiudplistenport and answers each to its sender; with
     * canuseudpnotifications above 0 the senders also get the events.
     */
    void startTcpUdp() {
        Settings s = phone.common;
        DatagramSocket udp;
        try {
            udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), s.wpapiUdpListenPort));
        } catch (Exception e) {
            s.logError(2, "API UDP listen on port " + Settings.intToStr(s.wpapiUdpListenPort), e);
            return;
        }
        open.add(udp);
        Set<SocketAddress> peers = ConcurrentHashMap.newKeySet();
        Consumer<String> events = event -> {
            for (SocketAddress peer : peers) sendUdp(udp, peer, s.wpNotificationPrefix + oneLine(event));
        };
        s.eventListeners.add(events);
        s.log(3, "EVENT,API UDP listening on " + udp.getLocalSocketAddress());
        try {
            udp.setSoTimeout(1000);
            byte[] buf = new byte[65536];
            while (!s.exiting && !s.exited) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    udp.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                SocketAddress from = packet.getSocketAddress();
                if (s.canUseUdpNotifications > 0) peers.add(from);
                for (String line : new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\n")) {
                    if (line.trim().length() > 0) runRequest(line.trim(), answer -> sendUdp(udp, from, answer));
                }
            }
        } catch (Exception e) {
            if (!s.exiting && !s.exited) s.logError(2, "API UDP", e);
        }
        s.eventListeners.remove(events);
        closeOne(udp);
    }

    void sendUdp(DatagramSocket udp, SocketAddress to, String line) {
        byte[] b = (line + "\r\n").getBytes(StandardCharsets.UTF_8);
        try {
            udp.send(new DatagramPacket(b, b.length, to));
        } catch (IOException e) {
            phone.common.logError(4, "API UDP send", e);
        }
    }

    /**
     * Serves one connection on the task's thread: runs each request line and answers on it, and
     * sends it every event while it is open. A line the client leaves unfinished is dropped.
     */
    void handleClient(MAsyncTask task, int n, Socket socket) {
        Settings s = phone.common;
        if (socket == null) return;
        open.add(socket);
        String who = "API client " + Settings.intToStr(n) + " " + socket.getRemoteSocketAddress();
        Consumer<String> events = null;
        try {
            if (socket instanceof SSLSocket) ((SSLSocket) socket).startHandshake();
            OutputStream out = socket.getOutputStream();
            Consumer<String> send = line -> {
                synchronized (out) {
                    try {
                        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    } catch (IOException e) {
                        s.logError(4, who + " write", e);
                        closeOne(socket);
                    }
                }
            };
            events = event -> send.accept(s.wpNotificationPrefix + oneLine(event));
            s.eventListeners.add(events);
            s.log(3, "EVENT," + who + " connected");
            socket.setSoTimeout(1000);
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!s.exiting && !s.exited && (task == null || !task.stopped)) {
                int count;
                try {
                    count = in.read(buf);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (count < 0) break;
                for (int i = 0; i < count; i++) {
                    if (buf[i] != '\n') {
                        line.write(buf[i]);
                        continue;
                    }
                    String request = new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
                    line.reset();
                    if (request.length() > 0) runRequest(request, send);
                }
            }
        } catch (Exception e) {
            if (!s.exiting && !s.exited) s.logError(4, who, e);
        }
        if (events != null) s.eventListeners.remove(events);
        closeOne(socket);
        s.log(3, "EVENT," + who + " disconnected");
    }

    /** Runs one request on the phone and answers through out: before the call for the exits, else after it. */
    void runRequest(String request, Consumer<String> out) {
        String[] part = request.split(",", -1);
        int f = FUNCTIONS.length - 1;
        while (f >= 0 && !FUNCTIONS[f].equalsIgnoreCase(part[0].trim())) f--;
        if (f < 0) {
            out.accept("ERROR,unknown function," + part[0].trim());
            return;
        }
        String name = FUNCTIONS[f];
        phone.PutToDebugLog(4, "EVENT,API request " + request);
        int number = 0;
        try {
            if (part.length - 1 != ARGS[f]) throw new NumberFormatException();
            if (ARGS[f] > 0) number = Integer.parseInt(part[1].trim());
        } catch (NumberFormatException e) {
            out.accept("ERROR,wrong arguments," + request);
            return;
        }
        try {
            switch (name) {
            case "API_Call": phone.API_Call(number, part[2].trim()); break;
            case "API_Hangup": phone.API_Hangup(number); break;
            case "API_Stop": phone.API_Stop(number); break;
            case "API_StartGUI": phone.API_StartGUI(); break;
            case "API_SetAChange": phone.API_SetAChange(); break;
            case "API_SetBChange": phone.API_SetBChange(); break;
            case "API_Exit":
                out.accept("OK," + name);
                phone.API_Exit();
                return;
            default:
                out.accept("OK," + name);
                phone.API_ExitEx();
                return;
            }
        } catch (Throwable t) {
            out.accept("ERROR,failed," + name + "," + oneLine(String.valueOf(t)));
            return;
        }
        out.accept("OK," + name);
    }

    /**
     * The TLS listener's factory, from the key store file named by wpapikeystore (else the
     * javax.net.ssl.keyStore property) with the password wpapikeystorepassword (else
     * javax.net.ssl.keyStorePassword); null when it cannot be read.
     */
    ServerSocketFactory tlsFactory(Settings s) {
        String file = s.resolvePath(s.getString("wpapikeystore", System.getProperty("javax.net.ssl.keyStore", "")));
        char[] password = s.getString("wpapikeystorepassword", System.getProperty("javax.net.ssl.keyStorePassword", "")).toCharArray();
        try {
            KeyStore keys = KeyStore.getInstance(new File(file), password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context.getServerSocketFactory();
        } catch (Exception e) {
            s.logError(2, "API TLS key store '" + file + "'", e);
            return null;
        }
    }

    static String oneLine(String text) {
        return text.replace('\r', ' ').replace('\n', ' ');
    }

    void closeOne(Closeable c) {
        open.remove(c);
        try {
            if (c != null) c.close();
        } catch (IOException e) {
        }
    }

    /** Closes the listeners and the client connections. */
    void close() {
        for (Closeable c : open) closeOne(c);
    }
}
