/*
 * Keeps a line-based TCP or TLS connection to the share server open. connect opens the socket,
 * then blocks on the calling thread, reading newline-terminated lines and passing each one to the
 * LineListener until running is cleared or the stream fails. send writes one ClientMessage as a
 * JSON line through the writer that connect created, so it only reaches the server while that loop
 * holds an open connection. disconnect, called from another thread, clears running and closes the
 * socket, which ends the blocked read. Connection state is reported through
 * app.state.navigationDrawer, and an unexpected drop outside the login screen restarts the share
 * server service.
 */
package com.dornetix.cda.callbacks;

import android.util.Log;

import com.dornetix.cda.Activity.LoginActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.Utils.Constants;
import com.dornetix.cda.Utils.ServiceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SocketClient {
    public BufferedReader reader;
    public PrintWriter writer;
    private String host;
    private String scheme;
    private int port;
    private App app;
    private LineListener listener;
    public interface LineListener {
        void onLine(String line);
    }

    Socket socket;
    /**
     * Marked volatile so the read loop sees the false written by disconnect from another thread.
     */
    private volatile boolean running = false;
    private String lastLine;

    public SocketClient(LineListener listener, String host, String scheme, int port, ClientMessage clientMessage) {
        this.listener = listener;
        this.host = host;
        this.scheme = scheme;
        this.port = port;

        app = App.getInstance();
    }

    /**
     * When the socket is still open this only sets running and returns. Otherwise it does not
     * return until the connection ends.
     */
    public void connect() {
        running = true;
        if (socket == null || socket.isClosed()) {
            try {
                InetAddress serverAddr = InetAddress.getByName(host);
                Log.d("CDALOG", "Connecting...");
                app.state.navigationDrawer.postConnectionState(Constants.ConnectionState.CONNECTING);

                // Only an exact "https" scheme uses TLS. After the handshake the host name is
                // checked with the default verifier, and a mismatch closes the socket and throws,
                // which the outer catch reports as NO_CONNECTION.
                if (scheme.equals("https")) {
                    SSLSocketFactory sslSocketFactory  = (SSLSocketFactory) SSLSocketFactory.getDefault();
                    SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(host, port);
                    sslSocket.startHandshake();
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
                        sslSocket.close();
                        throw new SSLPeerUnverifiedException("Server certificate does not match host " + host);
                    }
                    socket = sslSocket;
                } else {
                    socket = new Socket(serverAddr, port);
                }

                try {
                    //send the message to the server
                    writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                    //receive the message which the server sends back
                    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    Log.d("CDALOG", "In/Out created");

                    while (running) {
                        lastLine = reader.readLine();
                        // End of stream: the server closed the connection, handled as a drop below
                        if (lastLine == null) throw new java.io.EOFException("Share server closed the connection");
                        if (lastLine != null && listener != null && running) {
                            listener.onLine(lastLine);
                        }
                        lastLine = null;
                    }
                    Log.d("CDALOG", "Received Message: " + lastLine);
                } catch (Exception e) {
                    Log.d("CDALOG", "Error", e);
                    app.state.navigationDrawer.postConnectionState(Constants.ConnectionState.CONNECTING);

                    // running is false after a deliberate disconnect, so only unexpected drops
                    // restart the service, and never while the login screen is in front.
                    if (running && !(app.getCurrentActivity() instanceof LoginActivity)) {
                        ServiceManager instance = ServiceManager.getInstance();
                        instance.startService(app.getCurrentActivity(), ServiceManager.ServiceType.SHARE_SERVER_SERVICE);
                    }
                } finally {
                    // Runs on every exit from the read loop, closing both streams and the socket
                    // whether the end was deliberate or a failure.
                    if (writer != null) {
                        writer.flush();
                        writer.close();
                    }
                    if (reader != null) reader.close();
                    socket.close();
                    Log.d("CDALOG", "Socket Closed");
                }
            } catch (Exception e) {
                // Reached for failures before the streams exist, such as name lookup, connect or
                // TLS errors. These report NO_CONNECTION and trigger no restart.
                Log.d("CDALOG", "Error: " + e.getMessage(), e);
                app.state.navigationDrawer.postConnectionState(Constants.ConnectionState.NO_CONNECTION);
            }
        }
    }

    /**
     * Messages are dropped silently when connect has not yet created the writer, or when
     * checkError reports an earlier write error.
     */
    public void send(ClientMessage clientMessage) {
        if (writer != null) {
            if (!writer.checkError()) {
                writer.println(clientMessage.toJson());
                writer.flush();
                Log.d("CDALOG", "Sent Message: " + clientMessage);
            }
        }
    }

    /**
     * Closing the socket unblocks readLine in connect, and the cleared flag stops that loop from
     * triggering a restart.
     */
    public void disconnect() {
        Log.d("CDALOG", "Client stopped!");
        running = false;
        try {
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        } catch (Exception ex) {
            Log.d("CDALOG", "Socket Closed error");
        }
    }
}
