/*
 * open connects and exposes the socket's streams. close clears the socket and both streams so that
 * a later open starts over. isConnected is false before open and after close.
 */
package Common100D;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A TCP connection to a local server.
 */
public class TCPIPclient {

	public InputStream in = null;
	public OutputStream out = null;
	private Socket socket = null;

	public void open(InetAddress address, int port) throws IOException {
		// The Socket constructor connects at once. A refused connection throws, and the earlier
		// fields stay as they were.
		socket = new Socket(address, port);
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	public void close() throws IOException {
		if (socket != null) {
			socket.close();
			socket = null;
		}
		in = null;
		out = null;
	}

	public boolean isConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}
}
