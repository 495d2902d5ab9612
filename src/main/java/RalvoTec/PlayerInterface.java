/*
 * Holds a TCP connection to a player on the loopback address at IPportGUI, wrapped in HDLC input
 * and output streams. connect must succeed before sendMessage is used. disconnect flushes, closes
 * and clears the streams, and connect calls it on every failure it catches.
 */
package RalvoTec;

import Common100D.Configuration;
import Common100D.HdlcInputStream;
import Common100D.HdlcOutputStream;
import Common100D.TCPIPclient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class PlayerInterface {

	public HdlcInputStream hdlcInputStream = null;
	public HdlcOutputStream hdlcOutputStream = null;
	private Configuration configuration = null;
	private TCPIPclient client = null;
	
	public PlayerInterface(Configuration configuration) {
		this.configuration = configuration;
		client = new TCPIPclient();
	}

	public boolean connect()
	{
    	try {
			client.open (InetAddress.getByName("127.0.0.1"), configuration.IPportGUI);
		} catch (NullPointerException e1) {
			System.err.println(e1);
			disconnect();
			return false;
		} catch (UnknownHostException e1) {
			System.err.println(e1);
			disconnect();
			return false;
		} catch (IOException e1) {
			disconnect();
			return false;
		}

		try {
			hdlcOutputStream = new HdlcOutputStream (client.out, configuration);
			hdlcInputStream = new HdlcInputStream (client.in, configuration, false);
		}
		catch (Exception e1) {
			System.err.println(e1);
			disconnect();
			return false;
		}
		
		// The result is the client's own connection state once both streams are built.
		return client.isConnected();
	}

	public void disconnect() {
		try {
			if (hdlcOutputStream != null) {
				try {
					hdlcOutputStream.flush();
				} catch (IOException e) {
					System.err.println(e); // the player has dropped the connection: close all the same
				}
				hdlcOutputStream.close();
				hdlcOutputStream = null;
			}
			if (hdlcInputStream != null) {
				hdlcInputStream.close();
				hdlcInputStream = null;
			}
			client.close();
		}
		catch (Exception ex1) {System.err.println(ex1);}
	}

	
	/**
	 * Synchronized so concurrent callers do not interleave frames. A write error, or a write after
	 * disconnect on the null stream, is caught and reported as false.
	 */
	public synchronized boolean sendMessage(byte[] header1, byte[] header2, byte[] data, int off, int len) {
		try {hdlcOutputStream.write (header1, header2, configuration.ID, data, off, len); return true;}
		catch (Exception e) {System.err.println(e); return false;}
	}

}
