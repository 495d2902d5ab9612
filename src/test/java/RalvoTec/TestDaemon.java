package RalvoTec;

import static org.junit.jupiter.api.Assertions.*;

import Common100D.Configuration;
import Common100D.Configuration_management;
import Common100D.FileInfo;
import Common100D.HdlcInputStream;
import Common100D.HdlcOutputStream;
import Common100D.Log;
import Common100D.NCC;
import Common100D.Scramble;
import Common100D.Util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * A CommandHandler started as Main starts it, in a folder of its own, with the test playing its
 * media player (a loopback TCP server) and its NCC (a loopback UDP socket).
 */
class TestDaemon {

	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	final Configuration_management cm = new Configuration_management();
	final Configuration configuration = cm.configuration;
	final byte[] nccID = { 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x08 };
	final DatagramSocket ncc = new DatagramSocket(0, LOOPBACK);
	final Path dir;
	ServerSocket playerServer;
	DatagramSocket backdoor;
	Socket player;
	HdlcOutputStream toDaemon;
	HdlcInputStream fromDaemon;
	CommandHandler ch;

	TestDaemon(Path dir, boolean trustedContentProvider) throws Exception {
		this.dir = dir;
		configuration.defaultFilePath = dir.resolve("Files").toString();
		configuration.workFilePath = dir.resolve("Work").toString();
		configuration.fileListFilename = dir.resolve("List.ini").toString();
		configuration.trustedContentProvider = trustedContentProvider;
		NCC entry = configuration.nccArray.get(0);
		entry.inetAddress = LOOPBACK;
		entry.IPport = ncc.getLocalPort();
		entry.ID = nccID;
		ncc.setSoTimeout(100);
		while (backdoor == null) { // the player's TCP port with a free UDP backdoor port above it
			playerServer = new ServerSocket(0, 5, LOOPBACK);
			try {
				backdoor = new DatagramSocket(playerServer.getLocalPort() + 1);
			} catch (Exception e) {
				playerServer.close();
			}
		}
		configuration.IPportGUI = playerServer.getLocalPort();
		backdoor.setSoTimeout(1);
		Files.createDirectories(dir.resolve("Files"));
		ch = new CommandHandler(cm, backdoor, new Log(dir.resolve("Log.txt").toString(), false));
	}

	/**
	 * starts the handler's loop and accepts its player connection: DataMover.status1 is shared, and a
	 * handler without a player would keep clearing its "player enabled" bit for all
	 */
	TestDaemon start() throws Exception {
		Thread thread = new Thread(ch);
		thread.setDaemon(true); // the loop never ends; the JVM may
		thread.start();
		acceptPlayer();
		return this;
	}

	void acceptPlayer() throws Exception {
		playerServer.setSoTimeout(5000);
		player = playerServer.accept();
		player.setSoTimeout(200);
		toDaemon = new HdlcOutputStream(player.getOutputStream(), configuration);
		fromDaemon = new HdlcInputStream(player.getInputStream(), configuration, true);
	}

	/** a new folder in the working folder (target/test-work): handlers go on writing after a test */
	static Path folder() {
		try {
			return Files.createTempDirectory(Path.of("").toAbsolutePath(), "daemon");
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	static FileInfo entry(Path folder, long fileID, int presentation, boolean downloadComplete) throws Exception {
		FileInfo fi = new FileInfo();
		fi.fileID = Util.convertFileIDtoByteArray(fileID);
		fi.presentation = presentation;
		fi.downloadComplete = downloadComplete;
		Files.createDirectories(folder);
		fi.file = Files.write(folder.resolve(fileID + ".hdlc"), new byte[100]).toFile();
		return fi;
	}

	/** a player message: header1 = type, header2[4..9] = fileID */
	void toDaemon(int type, long fileID, byte[] payload) throws Exception {
		byte[] header2 = new byte[10];
		System.arraycopy(Util.convertFileIDtoByteArray(fileID), 0, header2, 4, 6);
		toDaemon.write(new byte[] { (byte) type, 0, 0, 0 }, header2, configuration.ID, payload, 0, payload.length);
	}

	/** the next frame of that type the daemon sends to the player, in wire order */
	byte[] fromDaemon(int type) throws Exception {
		byte[] buf = new byte[1 << 16];
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			int n = fromDaemon.read(buf);
			if (n > 0 && fromDaemon.header1[0] == type) {
				return Arrays.copyOf(buf, n);
			}
		}
		return fail("no frame 0x" + Integer.toHexString(type) + " from the daemon");
	}

	static byte[] message(int type, int length) {
		byte[] b = new byte[length];
		put(b, 0, 4, type);
		for (int i = 4; i < 14; i++) {
			b[i] = (byte) (Math.random() * 256);
		}
		return b;
	}

	static void put(byte[] b, int off, int len, long value) {
		for (int i = off + len - 1; i >= off; i--, value >>= 8) {
			b[i] = (byte) value;
		}
	}

	static long number(byte[] b, int off, int len) {
		long v = 0;
		for (int i = off; i < off + len; i++) {
			v = (v << 8) | (b[i] & 0xff);
		}
		return v;
	}

	static void scramble(byte[] b, int length, byte[] ID) {
		byte[] key = new byte[4];
		for (int i = 0; i < 4; i++) {
			key[i] = (byte) (b[13 - i] ^ ID[i]);
		}
		new Scramble().scramble(key, b, 14, length - 14);
	}

	/** a message from the NCC, scrambled for the daemon */
	void fromNcc(byte[] message) throws Exception {
		scramble(message, message.length, configuration.ID);
		ncc.send(new DatagramPacket(message, message.length, LOOPBACK, ch.GPSocket.getLocalPort()));
	}

	/** the next message of that type the NCC gets from the daemon, unscrambled */
	byte[] toNcc(int type) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			try {
				ncc.receive(p);
			} catch (java.net.SocketTimeoutException e) {
				continue;
			}
			byte[] b = Arrays.copyOf(p.getData(), p.getLength());
			scramble(b, b.length, nccID);
			if (number(b, 0, 4) == type) {
				return b;
			}
		}
		return fail("no message 0x" + Integer.toHexString(type) + " at the NCC");
	}

	/** a control panel message on the backdoor port */
	void toBackdoor(int type, byte... payload) throws Exception {
		byte[] b = message(type, 14 + payload.length);
		System.arraycopy(payload, 0, b, 14, payload.length);
		scramble(b, b.length, configuration.ID);
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(b, b.length, LOOPBACK, configuration.IPportGUI + 1));
		}
	}
}
