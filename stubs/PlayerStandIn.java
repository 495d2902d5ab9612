/*
 * A plain stand-in for the media player and its control panel, not the real player. Run it from
 * the daemon's working folder before the daemon:
 *     java -cp <repo>/target/classes <repo>/stubs/PlayerStandIn.java
 * It reads Configuration.ini there, listens on TCP 127.0.0.1:IPportGUI for the daemon, prints every
 * frame the daemon sends and sends what standard input commands, one a line (see README.md).
 * It answers nothing by itself and exits at the end of its input.
 */

import Common100D.Configuration;
import Common100D.Configuration_management;
import Common100D.HdlcInputStream;
import Common100D.HdlcOutputStream;
import Common100D.Scramble;
import Common100D.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PlayerStandIn {

	static Configuration configuration;
	static volatile HdlcOutputStream toDaemon = null;

	public static void main(String[] args) throws Exception {
		Configuration_management cm = new Configuration_management();
		cm.loadConfiguration();
		configuration = cm.configuration;
		ServerSocket server = new ServerSocket(configuration.IPportGUI, 5, InetAddress.getLoopbackAddress());
		System.out.println("player stand-in listening on 127.0.0.1:" + configuration.IPportGUI);
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					System.out.println("daemon connected");
					toDaemon = new HdlcOutputStream(socket.getOutputStream(), configuration);
					new Thread(() -> printFrames(socket)).start();
				} catch (Exception e) {
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();

		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null) {
			try {
				command(line.trim());
			} catch (Exception e) {
				System.out.println("? " + e);
			}
		}
		System.exit(0);
	}

	static void printFrames(Socket socket) {
		try {
			HdlcInputStream in = new HdlcInputStream(socket.getInputStream(), configuration, true);
			byte[] buf = new byte[1 << 20]; // a file list can be long
			int n;
			while ((n = in.read(buf)) >= 0) {
				if (n == 0) {
					continue;
				}
				int type = in.header1[0] & 0xff;
				long fileID = Util.convertFileIDtoLong(Arrays.copyOfRange(in.header2, 4, 10));
				String payload;
				if (type == 0x04 || type == 0x1F) {
					payload = new String(buf, 14, n - 14, StandardCharsets.UTF_8);
				} else if ((type == 0x16 || type == 0x18) && n > 14) {
					payload = "" + buf[14];
				} else {
					payload = Util.ByteArray2HexString(buf, 14, n - 14);
				}
				System.out.println(String.format("from daemon: type 0x%02X fileID %d payload %s", type, fileID, payload));
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		System.out.println("daemon disconnected");
	}

	static void command(String line) throws Exception {
		String[] w = line.split(" ");
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		switch (w[0]) {
		case "list":
			send(0x03, 0, payload);
			break;
		case "rate":
			payload.write(Integer.parseInt(w[2]));
			send(0x01, Long.parseLong(w[1]), payload);
			break;
		case "volume":
			payload.write(Integer.parseInt(w[1]));
			send(0x05, 0, payload);
			break;
		case "play":
			long key = Long.parseLong(w[3], 16);
			for (int i = 3; i >= 0; i--) {
				payload.write((int) (key >> (8 * i)));
			}
			text(payload, w[2]);
			send(0x06, Long.parseLong(w[1]), payload);
			break;
		case "finished":
			send(0x0D, 0, payload);
			break;
		case "stop":
		case "quit":
			payload.write(w[0].equals("quit") ? 1 : 0);
			send(0x07, 0, payload);
			break;
		case "make":
			for (int i = 2; i < 6; i++) {
				text(payload, w[i]);
			}
			send(0x15, Long.parseLong(w[1]), payload);
			break;
		case "delete":
			send(0x1B, Long.parseLong(w[1]), payload);
			break;
		case "send19":
		case "send1E":
			payload.write(line.substring(7).getBytes(StandardCharsets.UTF_8));
			send(w[0].equals("send19") ? 0x19 : 0x1E, 0, payload);
			break;
		case "restart":
			backdoor(0x1C, payload);
			break;
		case "shutdown":
			payload.write(1);
			backdoor(0x23, payload);
			break;
		default:
			System.out.println("? list | rate ID N | volume N | play ID PATH KEYHEX | finished | stop | quit"
					+ " | make ID FOLDER THUMBNAIL XML MEDIA | delete ID | send19 TEXT | send1E TEXT | restart | shutdown");
		}
	}

	static void text(ByteArrayOutputStream payload, String s) throws Exception {
		payload.write(s.getBytes(StandardCharsets.UTF_8));
		payload.write(0);
	}

	static void send(int type, long fileID, ByteArrayOutputStream payload) throws Exception {
		if (toDaemon == null) {
			System.out.println("no daemon connected");
			return;
		}
		byte[] header2 = new byte[10];
		for (int i = 0; i < 4; i++) {
			header2[i] = (byte) (Math.random() * 256);
		}
		System.arraycopy(Util.convertFileIDtoByteArray(fileID), 0, header2, 4, 6);
		byte[] data = payload.toByteArray();
		toDaemon.write(new byte[] { (byte) type, 0, 0, 0 }, header2, configuration.ID, data, 0, data.length);
	}

	/** a control panel message on the daemon's UDP backdoor port */
	static void backdoor(int type, ByteArrayOutputStream payload) throws Exception {
		byte[] data = payload.toByteArray();
		byte[] message = new byte[14 + data.length];
		message[3] = (byte) type;
		for (int i = 4; i < 14; i++) {
			message[i] = (byte) (Math.random() * 256);
		}
		System.arraycopy(data, 0, message, 14, data.length);
		byte[] key = new byte[4];
		for (int i = 0; i < 4; i++) {
			key[i] = (byte) (message[13 - i] ^ configuration.ID[i]);
		}
		new Scramble().scramble(key, message, 14, data.length);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(message, message.length, InetAddress.getLoopbackAddress(), configuration.IPportGUI + 1));
		}
	}
}
