/*
 * Drives whole transfers of a container file between two test daemons, and also drives the sender
 * and receiver objects directly, to check the states that end a transfer. The test code plays the
 * NCC: `transfer` builds the paired start messages, 0x0F for the daemon that holds the file and
 * 0x10 for the one that receives it. Both messages carry the same transaction number and each
 * names the other daemon's port and ID. After the pair is sent, the receiver's 0x0E report or the
 * download's state gives the outcome. `tamperChecksum` rewrites a held container so that its table
 * of contents no longer matches its data.
 */
package RalvoTec;

import static RalvoTec.TestDaemon.LOOPBACK;
import static RalvoTec.TestDaemon.message;
import static RalvoTec.TestDaemon.put;
import static RalvoTec.TestDaemon.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import Common100D.Configuration;
import Common100D.FileInfo;
import Common100D.HdlcInputStream;
import Common100D.HdlcOutputStream;
import Common100D.Log;
import Common100D.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** NCC-led transfers between two daemons (ZDP), and the checks that end them. */
class TransferTest {

	/**
	 * JUnit Jupiter creates one instance of the class per test method by default, so this
	 * initializer runs once for each test, and every daemon or list file of that test lives under
	 * it.
	 */
	Path dir = TestDaemon.folder();

	/** 0x0F (to the holder) or 0x10 (to the receiver) naming the peer daemon */
	static byte[] transfer(int type, long fileID, long startByte, long stopByte, Configuration peer, int peerPort) {
		// Layout of the 45-byte message: type in bytes 0-3, a 6-byte file ID at 4, the transaction
		// number at 10, the first and last byte of the range at 14 and 22, the peer's IPv4 address
		// at 30, its port at 34 and its ID at 36.
		byte[] b = message(type, 45);
		put(b, 4, 6, fileID);
		put(b, 10, 4, 0x01020304);
		put(b, 14, 8, startByte);
		put(b, 22, 8, stopByte);
		System.arraycopy(LOOPBACK.getAddress(), 0, b, 30, 4);
		put(b, 34, 2, peerPort);
		for (int i = 0; i < 8; i++) {
			// The ID is copied in reverse byte order, so peer.ID[7] lands at offset 36 and
			// peer.ID[0] at offset 43.
			b[36 + i] = peer.ID[7 - i];
		}
		// The presentation number; the first test reads it back as received.presentation == 5.
		b[44] = 5;
		return b;
	}

	/** A container of A's with a table of contents whose first checksum is off */
	static void tamperChecksum(Configuration configuration, File container) throws Exception {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		HdlcOutputStream out = new HdlcOutputStream(frames, configuration);
		try (FileInputStream file = new FileInputStream(container)) {
			HdlcInputStream in = new HdlcInputStream(file, configuration, true);
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) >= 0) {
				// A frame whose header1 type is 4 carries the table of contents; `n` counts the 14
				// header bytes in buf, so the text starts at offset 14.
				if (n > 0 && in.header1[0] == 4) {
					String toc = new String(buf, 14, n - 14, StandardCharsets.UTF_8);
					// The first digit sits 10 characters after the start of "<CHECKSUM>", one
					// further when a minus sign follows. For "<CHECKSUM>-37" this points at '3',
					// which the next line turns into '4'.
					int digit = toc.indexOf("<CHECKSUM>") + 10 + (toc.contains("<CHECKSUM>-") ? 1 : 0);
					// A '9' becomes '1' instead of overflowing past the digits, so the value stays
					// a number but no longer matches.
					buf[14 + digit] = (byte) (buf[14 + digit] == '9' ? '1' : buf[14 + digit] + 1);
				}
				if (n > 0) {
					// Every non-empty frame is written again with its original headers; only the
					// table of contents frame has been changed.
					out.write(in.header1, in.header2, configuration.ID, buf, 14, n - 14);
				}
			}
		}
		// The whole container is replaced by the re-framed bytes only after the input stream is
		// closed.
		Files.write(container.toPath(), frames.toByteArray());
	}

	@Test
	void containerMovesToTheReceiverWithItsEmbeddedFilesAndATamperedOneIsRefused() throws Exception {
		TestDaemon a = new TestDaemon(Files.createDirectories(dir.resolve("A")), true);
		TestDaemon b = new TestDaemon(Files.createDirectories(dir.resolve("B")), false);
		byte[] media = FormatTest.randomBytes(9000, 8);
		FileInfo held = FormatTest.container(a.configuration, a.dir, Util.convertFileIDtoByteArray(4242), media);
		held.fileID = Util.convertFileIDtoByteArray(4242);
		held.downloadComplete = true;
		held.originatorID = a.configuration.ID;
		a.ch.flm.fileList.add(held);
		Path tamperedFolder = Files.createDirectories(a.dir.resolve("tampered"));
		FileInfo tampered = FormatTest.container(a.configuration, tamperedFolder, Util.convertFileIDtoByteArray(4243), media);
		tampered.fileID = Util.convertFileIDtoByteArray(4243);
		tampered.downloadComplete = true;
		tamperChecksum(a.configuration, tampered.file);
		a.ch.flm.fileList.add(tampered);
		a.start();
		b.start();
		int portA = a.ch.GPSocket.getLocalPort();
		int portB = b.ch.GPSocket.getLocalPort();
		long stop = held.lastValidByteIndex_DataField;

		// The holder is told first, then the receiver; `toNcc(0x0E)` waits for the receiver's
		// report, in which byte 38 is the result and bytes 30-37 the last byte held.
		a.fromNcc(transfer(0x0F, 4242, 0, stop, b.configuration, portB));
		b.fromNcc(transfer(0x10, 4242, 0, stop, a.configuration, portA));
		byte[] report = b.toNcc(0x0E);
		assertEquals(3, report[38], "result: complete");
		assertEquals(stop, TestDaemon.number(report, 30, 8));

		FileInfo received = b.ch.flm.fileList.searchByFileID(held.fileID);
		assertTrue(received.downloadComplete);
		assertEquals(stop, received.lastValidByteIndex_DataField);
		assertEquals(5, received.presentation);
		assertEquals("t", received.title);
		File folder = received.file.getParentFile();
		// The received container is stored one folder below B's Files folder, and the embedded
		// thumbnail and description are unpacked beside it.
		assertEquals(b.dir.resolve("Files").toFile(), folder.getParentFile());
		assertArrayEquals(Files.readAllBytes(a.dir.resolve("thumb.jpg")), Files.readAllBytes(folder.toPath().resolve("thumb.jpg")));
		assertArrayEquals(Files.readAllBytes(a.dir.resolve("desc.xml")), Files.readAllBytes(folder.toPath().resolve("desc.xml")));
		assertEquals(folder + File.separator + "thumb.jpg", new File(received.picture).getPath());
		assertArrayEquals(a.configuration.ID, received.originatorID);

		File played = b.dir.resolve("played.bin").toFile();
		// Playing back the received container checks that its media survived the transfer; the
		// output is compared with FormatTest.keyStream of the original media.
		DeformatThread deformat = new DeformatThread(b.configuration, received.fileID, received.file.getPath(), played.getPath(),
				new byte[4], new Log(b.dir.resolve("log").toString(), false));
		new Thread(deformat).start();
		waitFor("the received media", () -> played.length() == media.length);
		Thread.sleep(100);
		assertArrayEquals(FormatTest.keyStream(media, (byte) 0), Files.readAllBytes(played.toPath()));
		// Stops the playback thread so that it does not outlive the test.
		deformat.interruptFileTransferFlag = true;

		long tamperedStop = tampered.lastValidByteIndex_DataField;
		a.fromNcc(transfer(0x0F, 4243, 0, tamperedStop, b.configuration, portB));
		b.fromNcc(transfer(0x10, 4243, 0, tamperedStop, a.configuration, portA));
		waitFor("the second download", () -> !b.ch.downloadList.isEmpty());
		// Index 0 is taken as the second download, so by this point the first download must no
		// longer be in downloadList.
		RxFile rxFile = b.ch.downloadList.get(0);
		// A negative state or a state of 5 or more counts as finished; -10 is the bad-checksum
		// end.
		waitFor("the end of the second download", () -> rxFile.state < 0 || rxFile.state >= 5);
		assertEquals(-10, rxFile.state, "bad checksum");
		// The receiver keeps a list entry for the refused file, but it is not marked complete.
		assertFalse(b.ch.flm.fileList.searchByFileID(tampered.fileID).downloadComplete);
	}

	@Test
	void unknownFileAtTheSenderAndAMisalignedResumeEndTheTransfer() throws Exception {
		Configuration configuration = new Configuration();
		configuration.fileListFilename = dir.resolve("List.ini").toString();
		Log log = new Log(dir.resolve("log").toString(), false);
		FileListManagement flm = new FileListManagement(configuration, true);
		FileInfo part = TestDaemon.entry(dir.resolve("part"), 7, 5, false);
		part.lastValidByteIndex_DataField = 500;
		flm.fileList.add(part);
		Configuration peer = new Configuration();
		try (DatagramSocket socket = new DatagramSocket(0, LOOPBACK); DatagramSocket peerSocket = new DatagramSocket(0, LOOPBACK)) {
			// No daemon runs in this test: TxFile and RxFile are built directly on one socket, and
			// peerSocket stands in for the other daemon.
			TxFile txFile = new TxFile(transfer(0x0F, 99, 0, 1000, peer, peerSocket.getLocalPort()), socket, configuration, flm, log);
			assertEquals(-2, txFile.state, "no such file");
			DatagramPacket p = new DatagramPacket(new byte[64], 64);
			peerSocket.setSoTimeout(5000);
			peerSocket.receive(p);
			byte[] refusal = Arrays.copyOf(p.getData(), p.getLength());
			// The refusal is unscrambled with the receiving peer's ID, and its byte 14 repeats the
			// sender's state.
			TestDaemon.scramble(refusal, refusal.length, peer.ID);
			assertEquals(0x111, TestDaemon.number(refusal, 0, 4));
			assertEquals(-2, refusal[14], "the receiver is told");
			// Entry 7 holds bytes up to 500, so a range that starts at 500 has nothing to send.
			txFile = new TxFile(transfer(0x0F, 7, 500, 1000, peer, peerSocket.getLocalPort()), socket, configuration, flm, log);
			assertEquals(-5, txFile.state, "nothing held from the start byte on");

			// The receiver holds entry 7 up to byte 500 but is asked to resume at 1000; its state
			// stays 1 until the sender's offer arrives.
			RxFile rxFile = new RxFile(transfer(0x10, 7, 1000, 2000, peer, peerSocket.getLocalPort()), socket, configuration, flm, log);
			assertEquals(1, rxFile.state);
			byte[] offer = message(0x111, 15);
			// The offer carries the same transaction number as the transfer message, so it is
			// matched to this RxFile.
			put(offer, 10, 4, 0x01020304);
			offer[14] = 1;
			rxFile.receivedMessage0x111(offer, new DatagramPacket(offer, 15, peerSocket.getLocalSocketAddress()));
			assertEquals(-13, rxFile.state, "the start byte is not where the held part ends");

			FileInfo torn = TestDaemon.entry(dir.resolve("torn"), 8, 5, false); // one frame, then a frame cut short
			try (FileOutputStream out = new FileOutputStream(torn.file)) {
				// One complete frame with a 100-byte payload, then an opening flag and two bytes
				// of a frame that never ends.
				new HdlcOutputStream(out, configuration).write(new byte[] { 8, 0, 0, 0 }, new byte[] { 0, 0, 0, 0, 8, 0, 0, 0, 0, 0 },
						configuration.ID, new byte[100], 0, 100);
				out.write(new byte[] { 0x7E, 0x41, 0x42 });
			}
			torn.lastValidByteIndex_DataField = 150;
			flm.fileList.add(torn);
			RxFile resume = new RxFile(transfer(0x10, 8, 150, 2000, peer, peerSocket.getLocalPort()), socket, configuration, flm, log);
			assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> resume.receivedMessage0x111(offer, new DatagramPacket(offer, 15, peerSocket.getLocalSocketAddress())));
			assertEquals(-13, resume.state, "no frame ends at the start byte");
		}
	}

	@Test
	void transferResumedAfterTheTableOfContentsEndsComplete() throws Exception {
		TestDaemon a = new TestDaemon(Files.createDirectories(dir.resolve("A")), true);
		TestDaemon b = new TestDaemon(Files.createDirectories(dir.resolve("B")), false);
		FileInfo held = FormatTest.container(a.configuration, a.dir, Util.convertFileIDtoByteArray(4242), FormatTest.randomBytes(3000, 9));
		held.fileID = Util.convertFileIDtoByteArray(4242);
		held.downloadComplete = true;
		a.ch.flm.fileList.add(held);
		a.start();
		b.start();
		int portA = a.ch.GPSocket.getLocalPort();
		int portB = b.ch.GPSocket.getLocalPort();
		long stop = held.lastValidByteIndex_DataField;
		long toc;
		try (FileInputStream file = new FileInputStream(held.file)) {
			// The first frame read is the table of contents; its length minus the 14 header bytes
			// is its payload size, used as the end of the first range.
			toc = new HdlcInputStream(file, a.configuration, true).read(new byte[4096]) - 14;
		}

		a.fromNcc(transfer(0x0F, 4242, 0, toc, b.configuration, portB));
		b.fromNcc(transfer(0x10, 4242, 0, toc, a.configuration, portA));
		// The first run stops exactly at the end of the table of contents, so the report gives
		// `toc` as the last byte held.
		assertEquals(toc, TestDaemon.number(b.toNcc(0x0E), 30, 8), "the table of contents is held");
		// The second pair resumes at that byte and runs to the end of the data.
		a.fromNcc(transfer(0x0F, 4242, toc, stop, b.configuration, portB));
		b.fromNcc(transfer(0x10, 4242, toc, stop, a.configuration, portA));
		assertEquals(3, b.toNcc(0x0E)[38], "result: complete");

		FileInfo received = b.ch.flm.fileList.searchByFileID(held.fileID);
		assertTrue(received.downloadComplete);
		// After the resumed run the file on disk is as long as its last valid file index says.
		assertEquals(received.file.length(), received.lastValidByteIndex_File);
		File folder = received.file.getParentFile();
		assertArrayEquals(Files.readAllBytes(a.dir.resolve("thumb.jpg")), Files.readAllBytes(folder.toPath().resolve("thumb.jpg")));
		assertEquals("t", received.title);
	}
}
