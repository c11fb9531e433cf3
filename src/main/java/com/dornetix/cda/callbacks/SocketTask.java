/*
 * Runs a SocketClient on an AsyncTask worker and relays each received text to a MessageListener.
 * doInBackground creates and connects the client with publishMessage as its callback.
 * publishProgress then hands each text to onProgressUpdate, which forwards it to the listener on
 * the UI thread. Until doInBackground has created the client, sendMessage returns false.
 */
package com.dornetix.cda.callbacks;

import android.os.AsyncTask;
import android.util.Log;

import java.net.Socket;

public class SocketTask extends AsyncTask<Object, String, String> {

    private int port;
	private String host;
	private ClientMessage helper;
    private MessageListener listener;
    private SocketClient client;
    private String token;

	public SocketTask(
		MessageListener listener,
		String host, int port, String token, ClientMessage helper
	) {
        this.listener = listener;
		this.host = host;
        this.token = token;
		this.port = port;
		this.helper = helper;
	}

    private void publishMessage(String text) {
		// publishProgress queues the text for onProgressUpdate on the UI thread.
		publishProgress(text);
        Log.i("Debug", "Input message: " + text);
	}

	// Sending messages to server
	public boolean sendMessage(
		ClientMessage msg
	) {
		if (client == null) return false;
		client.send(msg);
		return true;
	}

    public boolean isConnected() {
        if (client != null) {
            Socket socket = client.socket;
            // Counts as connected only while a socket exists and is not closed.
            if (socket != null && !socket.isClosed()) {
                return true;
            }
        }
        // Not connected: start the client again
        close();
        return false;
    }

	@Override
	protected String doInBackground(Object... params) {
		client = new SocketClient(
			this::publishMessage,
			host, token, port, helper
		);
		client.connect();
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
        // doInBackground always returns null, so onFailure always receives null here.
        listener.onFailure(result);
	}

	@Override
	public void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		listener.onMessages(values);
	}

	public void close() {
        if (client != null) {
			client.connect();
        }
	}

	public void cancelConnection() {
        if (client != null) {
			client.disconnect();
        }
	}

	@Override protected void onPreExecute() {
        listener.onTaskStart();
	}
}
