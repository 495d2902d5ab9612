package RalvoTec;

import Common100D.Configuration_management;
import Common100D.Log;
import Common100D.Scramble;
import Common100D.Util;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class Main {

	public Configuration_management cm = null;
	

	public Main(String[] args) {

		cm = new Configuration_management();
		cm.loadConfiguration();

		File rootdir = new File(cm.configuration.defaultFilePath);
		if (!rootdir.exists()) rootdir.mkdirs();

		DatagramSocket backdoorSocket = null;
		try {
			backdoorSocket = new DatagramSocket(cm.configuration.IPportGUI + 1);
			// A 1 ms timeout keeps receives on this socket from blocking for long.
			backdoorSocket.setSoTimeout(1);
		} catch (SocketException ex) {
			// port already taken: another instance of DM is running
			secondaryDMtask(args);
			System.exit(0);
		}

		Log log = new Log (cm.configuration.logFilename, true);
		Thread thread0 = new Thread(log);
		thread0.start();
		String ID = Util.ByteArray2HexStringMSBfirst (cm.configuration.ID, 0, cm.configuration.ID.length).toUpperCase();
		log.logEvent ("starting DM  ID = " + ID);
		log.logEvent (System.getProperty("os.name"));

		
		CommandHandler commandHandlerRunnable = new CommandHandler(cm, backdoorSocket, log);

		Thread thread1 = new Thread(commandHandlerRunnable);
		thread1.start();
		log.logEvent("started command handler thread");

		if (args.length == 2) {
			commandHandlerRunnable.URLrequestListManagement(args);
		}
	}

	
	public static void main(String[] args) {
		if (args.length == 0) {
			new Main(args);
		}
		else if (args.length == 2) {
			new Main(args);
		}
		else if (args.length == 1) {
			// split a single "watch://" argument into its two parts
			String s  = args[0];
			int index0a = s.indexOf("watch://", 0);
			int index0b = s.indexOf("watch:\\", 0);
			if (index0a >= 0 || index0b >= 0) {
				String[] newArgs = null;
				int index1 = s.indexOf(" ", Math.max(index0a, index0b)+1);
				if (index1 >= 0) {
					newArgs = new String[2];
					newArgs[0] = s.substring (index0a >= 0 ? index0a + 8 : index0b + 7, index1);
					newArgs[1] = s.substring (index1+1, s.length() - 1);
					new Main(newArgs);
				}
				else {
					new Main(new String[0]);
				}
			}
		}
	}

	private void secondaryDMtask(String[] args) {
		
		DatagramSocket secondarySocket = null;
		try {
			secondarySocket = new DatagramSocket();
			secondarySocket.setSoTimeout (1);
		} catch (SocketException ex) {
			return;
		}


		sendMessage0x1D (secondarySocket, args);

		try {
			Thread.sleep (500);
		}
		catch (InterruptedException e) {};
	}
	
	
	private void sendMessage0x1D (DatagramSocket secondarySocket, String[] args) {
		int maxsize = 0;
		
		// Only two arguments are sent, and only if each, with its zero terminator, fits after the
		// 14-byte header: for example 10- and 20-byte arguments need 14 + 11 + 21 = 46 bytes of
		// datagramMaxSize.
		if (args.length != 2) return;
		for (int i=0; i<args.length; i++) {
			maxsize += args[i].getBytes(StandardCharsets.UTF_8).length + 1;
			if (14 + maxsize > cm.configuration.datagramMaxSize) return;
		}

		byte[] txmessage = new byte[cm.configuration.datagramMaxSize];
		InetAddress destIP = null;
		int destIPport = cm.configuration.IPportGUI + 1;

		try { destIP = InetAddress.getByName("127.0.0.1"); } catch (UnknownHostException e) {};

		// Bytes 0 to 3 carry the version and message type, bytes 4 to 13 are random and feed the
		// key, and the arguments follow from byte 14.
		txmessage[0] = 0x00;		//version ID
		txmessage[1] = 0x00;		//version ID
		txmessage[2] = 0x00;		//version ID
		txmessage[3] = 0x1D;		//msgtype
		
		for (int i=4; i<14; i++) {
			txmessage[i] = (byte) (Math.random() * 256);
		}

		int wptr = 14;
		
		for (int i=0; i<args.length; i++) {
			wptr = Util.append (txmessage, wptr, args[i]);
			txmessage[wptr++] = 0;
		}

		// This is the same key derivation as for frame payloads in HdlcInOut.xfer: header bytes 13
		// down to 10 XORed with the local ID.
		byte[] key = new byte[4];
		Scramble scrambler;
		for (int i=0; i<4; i++) {
			key[i] = txmessage[13-i];
			key[i] ^= cm.configuration.ID[i];
		}
		scrambler = new Scramble();
		scrambler.scramble(key, txmessage, 14, wptr-14);

		
		try {
			DatagramPacket txDatagramPacket = new DatagramPacket(txmessage, wptr, destIP, destIPport);
			secondarySocket.send (txDatagramPacket);
			Thread.sleep (cm.configuration.txPacketSpacing);
		} catch (NoRouteToHostException e) {
			System.err.println(e);
			System.out.println ("No route to host: Datagram send failed");
		} catch (IOException ex) {System.err.println(ex);}
		catch (Exception e) {System.err.println(e);}
	}
		
		
}
