/*
 * A plain stand-in for a network control centre (NCC), not the real one. Run it beside the
 * daemon with the port and ID of the daemon's nccArray entry:
 *     java -cp target/classes stubs/NccStandIn.java PORT IDHEX
 * It prints every datagram it gets, unscrambled with its own ID, learns each daemon from the ID in
 * its messages and the address they came from (numbered 0, 1, ... in the order first heard), and
 * sends what standard input commands, one a line (see README.md). It answers nothing by itself,
 * sends only to addresses it heard from and exits at the end of its input.
 */

import Common100D.Scramble;
import Common100D.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NccStandIn {

	static byte[] ownID = new byte[8]; // least significant byte first
	static DatagramSocket socket;
	static final List<byte[]> dmIDs = new ArrayList<>(); // least significant byte first
	static final List<InetSocketAddress> dmAddresses = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		for (int i = 0; i < 8; i++) {
			ownID[7 - i] = (byte) Integer.parseInt(args[1].substring(2 * i, 2 * i + 2), 16);
		}
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])));
		System.out.println("NCC stand-in listening on 127.0.0.1:" + args[0]);
		Thread receiver = new Thread(NccStandIn::receive);
		receiver.setDaemon(true);
		receiver.start();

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

	static void receive() {
		byte[] b = new byte[2048];
		while (true) {
			DatagramPacket p = new DatagramPacket(b, b.length);
			try {
				socket.receive(p);
			} catch (Exception e) {
				return;
			}
			int n = p.getLength();
			if (n < 14) {
				continue;
			}
			scramble(b, ownID, n);
			int type = (int) number(b, 0, 4);
			StringBuilder s = new StringBuilder(String.format("from %s: type 0x%02X", p.getSocketAddress(), type));
			if (type == 0x19 || type == 0x1E) {
				System.out.println(s + " payload " + new String(b, 14, n - 14, StandardCharsets.UTF_8));
				continue;
			}
			if (n < 22) {
				System.out.println(s);
				continue;
			}
			s.append(" DM ").append(learn(b, (InetSocketAddress) p.getSocketAddress()));
			s.append(" ID ").append(Util.ByteArray2HexString(b, 14, 8).toUpperCase());
			if (type == 0x0C) {
				s.append(" status ").append(Util.ByteArray2HexString(b, 22, Math.min(5, n - 22)));
				if (n >= 34) {
					s.append(" local ").append(String.format("%d.%d.%d.%d", b[27] & 0xff, b[28] & 0xff, b[29] & 0xff, b[30] & 0xff)).append(" port ").append(number(b, 31, 2));
				}
			} else if (type == 0x12 && n >= 39) {
				s.append(" occupied ").append(number(b, 22, 8)).append(" available ").append(number(b, 30, 8)).append(" flag ").append(b[38]);
			} else if (type == 0x14) {
				s.append(" list\n").append(new String(b, 22, n - 22, StandardCharsets.UTF_8));
			} else if (type == 0x0E && n >= 39) {
				s.append(" fileID ").append(number(b, 4, 6)).append(" start ").append(number(b, 22, 8)).append(" stop ").append(number(b, 30, 8)).append(" result ").append(b[38]);
			} else if (type == 0x02 && n >= 30) {
				s.append(" fileID ").append(number(b, 4, 6)).append(" start byte ").append(number(b, 22, 8));
			} else if (type == 0x0A) {
				s.append(" fileID ").append(number(b, 4, 6));
			}
			System.out.println(s);
		}
	}

	/** the number of the daemon that sent this message, learnt on its first message */
	static synchronized int learn(byte[] b, InetSocketAddress from) {
		byte[] ID = new byte[8];
		for (int i = 0; i < 8; i++) {
			ID[i] = b[21 - i];
		}
		for (int k = 0; k < dmIDs.size(); k++) {
			if (Arrays.equals(dmIDs.get(k), ID)) {
				dmAddresses.set(k, from);
				return k;
			}
		}
		dmIDs.add(ID);
		dmAddresses.add(from);
		return dmIDs.size() - 1;
	}

	static long number(byte[] b, int off, int len) {
		long v = 0;
		for (int i = off; i < off + len; i++) {
			v = (v << 8) | (b[i] & 0xff);
		}
		return v;
	}

	static void put(byte[] b, int off, int len, long v) {
		for (int i = off + len - 1; i >= off; i--, v >>= 8) {
			b[i] = (byte) v;
		}
	}

	/** scrambles (or unscrambles) the payload of a message with an 8-byte ID, least significant byte first */
	static void scramble(byte[] b, byte[] ID, int n) {
		byte[] key = new byte[4];
		for (int i = 0; i < 4; i++) {
			key[i] = (byte) (b[13 - i] ^ ID[i]);
		}
		new Scramble().scramble(key, b, 14, n - 14);
	}

	static byte[] message(int type, int length) {
		byte[] b = new byte[length];
		put(b, 0, 4, type);
		for (int i = 4; i < 14; i++) {
			b[i] = (byte) (Math.random() * 256);
		}
		return b;
	}

	static synchronized void send(int dm, byte[] b, int n) throws Exception {
		scramble(b, dmIDs.get(dm), n);
		socket.send(new DatagramPacket(b, n, dmAddresses.get(dm)));
	}

	static void command(String line) throws Exception {
		String[] w = line.split(" ");
		byte[] b;
		switch (w[0]) {
		case "dms":
			for (int k = 0; k < dmIDs.size(); k++) {
				System.out.println(k + " " + Util.ByteArray2HexStringMSBfirst(dmIDs.get(k), 0, 8).toUpperCase() + " " + dmAddresses.get(k));
			}
			break;
		case "list":
			b = message(0x13, 21);
			b[14] = (byte) Integer.parseInt(w[2], 16);
			if (w.length == 4) {
				put(b, 15, 6, Long.parseLong(w[3]));
			} else if (w.length == 5) {
				put(b, 15, 3, Long.parseLong(w[3]));
				put(b, 18, 3, Long.parseLong(w[4]));
			}
			send(Integer.parseInt(w[1]), b, b.length);
			break;
		case "present":
			b = message(0x11, 15);
			put(b, 4, 6, Long.parseLong(w[2]));
			b[14] = (byte) Integer.parseInt(w[3]);
			send(Integer.parseInt(w[1]), b, b.length);
			break;
		case "cp":
			b = message(0x18, 15);
			b[14] = (byte) Integer.parseInt(w[2]);
			send(Integer.parseInt(w[1]), b, b.length);
			break;
		case "ping":
			b = message(0x1A, 14);
			send(Integer.parseInt(w[1]), b, b.length);
			break;
		case "url":
			byte[] text = line.split(" ", 3)[2].getBytes(StandardCharsets.UTF_8);
			b = message(0x1F, 14 + text.length);
			System.arraycopy(text, 0, b, 14, text.length);
			send(Integer.parseInt(w[1]), b, b.length);
			break;
		case "transfer":
			long transactionNo = (long) (Math.random() * 0x7fffffff);
			int from = Integer.parseInt(w[2]);
			int to = Integer.parseInt(w[3]);
			send(from, transferMessage(0x0F, w, transactionNo, to), 44);
			send(to, transferMessage(0x10, w, transactionNo, from), 45);
			break;
		default:
			System.out.println("? dms | list DM FILTERHEX [ID | START STOP] | present DM ID N | cp DM 0|1 | ping DM | url DM TEXT"
					+ " | transfer ID FROMDM TODM START STOP PRESENTATION");
		}
	}

	/** 0x0F (to the holder) or 0x10 (to the receiver), naming the other daemon's address and ID */
	static byte[] transferMessage(int type, String[] w, long transactionNo, int peer) {
		byte[] b = message(type, 45);
		put(b, 4, 6, Long.parseLong(w[1]));
		put(b, 10, 4, transactionNo);
		put(b, 14, 8, Long.parseLong(w[4]));
		put(b, 22, 8, Long.parseLong(w[5]));
		InetSocketAddress address = dmAddresses.get(peer);
		System.arraycopy(address.getAddress().getAddress(), 0, b, 30, 4);
		put(b, 34, 2, address.getPort());
		for (int i = 0; i < 8; i++) {
			b[36 + i] = dmIDs.get(peer)[7 - i];
		}
		b[44] = (byte) Integer.parseInt(w[6]);
		return b;
	}
}
