package quarivia;

import java.net.Socket;

/** The phone's remote API over sockets. */
public class WpApi {

    final quarivia phone;

    public WpApi(quarivia phone) {
        this.phone = phone;
    }

    void startServer(int kind) {
    }

    void startTcpClient() {
    }

    void startTcpUdp() {
    }

    void handleClient(MAsyncTask task, int n, Socket socket) {
    }

    /** Closes the listeners and the client connections. */
    void close() {
    }
}
