/*
 * Runs a CommandHandler through TestDaemon, with the test acting as its NCC over loopback UDP and
 * as its player over loopback TCP. NCC messages share a 14-byte header: a 4-byte type, a file ID
 * at bytes 4..9 where put sets one, and bytes 10..13 that, combined with the receiver's ID, key
 * the scrambling of everything from byte 14.
 */
package RalvoTec;

import static RalvoTec.TestDaemon.entry;
import static RalvoTec.TestDaemon.message;
import static RalvoTec.TestDaemon.number;
import static RalvoTec.TestDaemon.put;
import static RalvoTec.TestDaemon.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import Common100D.FileInfo;
import Common100D.Util;

import java.io.FileInputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** The NCC's jobs, through a CommandHandler as Main joins it. */
class NccJobsTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets a folder of its own.
	 */
	Path dir = TestDaemon.folder();

	@Test
	void pagesUntilAnNccAnswersThenSendsHeartbeatsAndADiskReport() throws Exception {
		// Without such an address the test is skipped, not failed.
		Assumptions.assumeTrue(NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
				.anyMatch(a -> a instanceof Inet4Address && !a.isLoopbackAddress()), "paging names a non-loopback IPv4 address of this machine");
		TestDaemon d = new TestDaemon(dir, false).start();

		// The first 0x0C is a 34-byte page: bytes 27..30 hold an IPv4 address of this machine,
		// 31..32 the port of the handler's GPSocket and 14..21 the daemon's ID.
		byte[] page = d.toNcc(0x0C);
		assertEquals(34, page.length);
		assertEquals(d.ch.GPSocket.getLocalPort(), number(page, 31, 2));
		InetAddress local = InetAddress.getByAddress(Arrays.copyOfRange(page, 27, 31));
		assertTrue(!local.isLoopbackAddress() && NetworkInterface.getByInetAddress(local) != null, "an IPv4 address of this machine: " + local);
		assertEquals(Util.ByteArray2HexStringMSBfirst(d.configuration.ID, 0, 8), Util.ByteArray2HexString(page, 14, 8));

		// Any message from the NCC ends the paging; 0x1A serves here only as such an answer.
		d.fromNcc(message(0x1A, 14)); // any answer
		byte[] report = d.toNcc(0x12);
		assertTrue(number(report, 30, 8) > 0, "available disk space");
		assertEquals(2, report[38]);
		assertEquals(27, d.toNcc(0x0C).length, "a heartbeat without the local address");
	}

	/** FILEID to STATUS of each entry of the 0x14 the daemon answers a 0x13 with */
	static Map<Long, String> listFromDaemon(TestDaemon d, int filter, long... idOrRange) throws Exception {
		// A 21-byte 0x13 carries the filter at byte 14, then one 6-byte file ID at 15..20 or a
		// pair of 3-byte values at 15..17 and 18..20. For (0x20, 0, 3), bytes 15..17 hold 0 and
		// 18..20 hold 3.
		byte[] request = message(0x13, 21);
		request[14] = (byte) filter;
		if (idOrRange.length == 1) {
			put(request, 15, 6, idOrRange[0]);
		} else if (idOrRange.length == 2) {
			put(request, 15, 3, idOrRange[0]);
			put(request, 18, 3, idOrRange[1]);
		}
		d.fromNcc(request);
		byte[] answer = d.toNcc(0x14);
		Map<Long, String> list = new TreeMap<>();
		// The XML starts at byte 22; only a FILEID followed, across whitespace, by a STATUS is
		// counted, and the TreeMap keeps one status per ID.
		Matcher m = Pattern.compile("<FILEID>(\\d+)</FILEID>\\s*<STATUS>(\\d)</STATUS>")
				.matcher(new String(answer, 22, answer.length - 22, StandardCharsets.UTF_8));
		while (m.find()) {
			list.put(Long.parseLong(m.group(1)), m.group(2));
		}
		return list;
	}

	@Test
	void fileListFiltersAndStatuses() throws Exception {
		// Entries go in before start so the survey sees them; waiting for survey to become null
		// waits for it to finish.
		TestDaemon d = new TestDaemon(dir, false);
		Path files = dir.resolve("Files");
		FileInfo requested = entry(files, 1, 5, false);
		requested.userRequest = true;
		d.ch.flm.fileList.add(requested);
		d.ch.flm.fileList.add(entry(files, 2, 5, false));
		d.ch.flm.fileList.add(entry(files, 3, 5, true));
		FileInfo expired = entry(files, 4, 5, true);
		expired.expire = 1000;
		d.ch.flm.fileList.add(expired);
		FileInfo deleted = new FileInfo();
		deleted.fileID = Util.convertFileIDtoByteArray(5);
		deleted.lastValidByteIndex_DataField = 10;
		d.ch.flm.fileList.add(deleted);
		d.start();
		waitFor("the survey", () -> d.ch.survey == null);

		// The 45-byte 0x10 names file 2 at 4..9, 1000 at 22..29, and the test's own NCC socket as
		// the peer at 30..35.
		byte[] download = message(0x10, 45); // entry 2 is being downloaded from a peer
		put(download, 4, 6, 2);
		put(download, 22, 8, 1000);
		System.arraycopy(TestDaemon.LOOPBACK.getAddress(), 0, download, 30, 4);
		put(download, 34, 2, d.ncc.getLocalPort());
		d.fromNcc(download);
		waitFor("the download", () -> !d.ch.downloadList.isEmpty());

		// Entry 2, being downloaded, is alone under 0x02; the incomplete user request 1 and the
		// fileless entry 5 fall under 0x03.
		assertEquals(Map.of(2L, "2"), listFromDaemon(d, 0x02));
		assertEquals(Map.of(1L, "3", 5L, "5"), listFromDaemon(d, 0x03));
		Map<Long, String> all = listFromDaemon(d, 0x20, 0, 3); // a whole list is more than a datagram holds
		all.putAll(listFromDaemon(d, 0x20, 3, 5));
		// Across the whole list, the complete entry 3 has status 4, while the expired entry 4 and
		// the fileless entry 5 have status 5.
		assertEquals(Map.of(1L, "3", 2L, "2", 3L, "4", 4L, "5", 5L, "5"), all);
		assertEquals(Map.of(1L, "3"), listFromDaemon(d, 0x01));
		assertEquals(Map.of(3L, "4"), listFromDaemon(d, 0x04));
		assertEquals(Map.of(4L, "5"), listFromDaemon(d, 0x05));
		assertEquals(Map.of(3L, "4"), listFromDaemon(d, 0x10, 3));
	}

	@Test
	void presentationChangesAndExpiryDeletesTheFolder() throws Exception {
		TestDaemon d = new TestDaemon(dir, false);
		FileInfo kept = entry(dir.resolve("Files/kept"), 1, 5, true);
		FileInfo expiring = entry(dir.resolve("Files/expiring"), 2, 5, true);
		expiring.originatorID = new byte[8];
		d.ch.flm.fileList.add(kept);
		d.ch.flm.fileList.add(expiring);
		d.start();

		// A 15-byte 0x11 names a file ID at 4..9 and a value at byte 14; here 2 becomes entry 1's
		// presentation.
		byte[] present = message(0x11, 15);
		put(present, 4, 6, 1);
		present[14] = 2;
		d.fromNcc(present);
		waitFor("the new presentation", () -> kept.presentation == 2);

		byte[] expire = message(0x11, 15);
		put(expire, 4, 6, 2);
		expire[14] = 7;
		// Value 7 removes the entry and its folder, and the 0x0A acknowledging it carries the ID;
		// waiting for it puts the checks after the handler's work.
		d.fromNcc(expire);
		assertEquals(2, number(d.toNcc(0x0A), 4, 6));
		assertFalse(dir.resolve("Files/expiring").toFile().exists());
		assertNull(d.ch.flm.fileList.searchByFileID(expiring.fileID));

		byte[] unknown = message(0x11, 15);
		put(unknown, 4, 6, 99);
		unknown[14] = 2;
		d.fromNcc(unknown);
		assertEquals(99, number(d.toNcc(0x0A), 4, 6));
	}

	@Test
	void providerStatusGoesToThePlayerOrIsSavedAndPingAndUrlReachThePlayer() throws Exception {
		TestDaemon d = new TestDaemon(dir, true).start();

		byte[] cp = message(0x18, 15);
		cp[14] = 0;
		d.fromNcc(cp);
		assertEquals(0, d.fromDaemon(0x18)[14]);
		// A 0x18 reaches the connected player with its byte 14, and byte 0 clears
		// trustedContentProvider.
		assertFalse(d.configuration.trustedContentProvider);

		d.toDaemon(0x07, 0, new byte[] { 0 }); // no player now: the status is saved
		d.player.setSoTimeout(5000);
		assertEquals(-1, d.player.getInputStream().read());
		cp = message(0x18, 15);
		cp[14] = 1;
		d.fromNcc(cp);
		Properties saved = new Properties();
		// Configuration.ini lies in the JVM's shared working folder, so the poll also matches this
		// daemon's ID before reading the flag.
		waitFor("the saved status", () -> {
			try (FileInputStream in = new FileInputStream("Configuration.ini")) {
				saved.load(in);
			} catch (Exception e) {
				return false;
			}
			return Util.ByteArray2HexStringMSBfirst(d.configuration.ID, 0, 8).equalsIgnoreCase(saved.getProperty("ID"))
					&& "true".equals(saved.getProperty("trustedContentProvider"));
		});

		// 0x1C on the backdoor port makes the handler connect to the player again, and
		// acceptPlayer takes that connection.
		d.toBackdoor(0x1C);
		d.acceptPlayer();
		byte[] ping = message(0x1A, 14);
		put(ping, 4, 6, 0x010203040506L);
		d.fromNcc(ping);
		d.fromDaemon(0x1A);
		// header2 belongs to the last frame read, the forwarded 0x1A, and its bytes 4..9 carry the
		// ping's ID.
		assertEquals(0x010203040506L, Util.convertFileIDtoLong(Arrays.copyOfRange(d.fromDaemon.header2, 4, 10)));
		byte[] url = message(0x1F, 14 + 18);
		System.arraycopy("http://example.org".getBytes(), 0, url, 14, 18);
		d.fromNcc(url);
		byte[] toPlayer = d.fromDaemon(0x1F);
		assertEquals("http://example.org", new String(toPlayer, 14, toPlayer.length - 14, StandardCharsets.UTF_8));
	}

	@Test
	void playerMessagesAreForwardedToTheNcc() throws Exception {
		TestDaemon d = new TestDaemon(dir, true).start();
		d.toDaemon(0x19, 0, "file please".getBytes());
		byte[] forwarded = d.toNcc(0x19);
		assertEquals("file please", new String(forwarded, 14, forwarded.length - 14, StandardCharsets.UTF_8));
		d.toDaemon(0x1E, 0, "register".getBytes());
		forwarded = d.toNcc(0x1E);
		assertEquals("register", new String(forwarded, 14, forwarded.length - 14, StandardCharsets.UTF_8));
	}

	@Test
	void playingAnIncompleteFileAsksTheNccForTheRest() throws Exception {
		TestDaemon d = new TestDaemon(dir, false);
		FileInfo fi = entry(dir.resolve("Files/part"), 9, 5, false);
		fi.lastValidByteIndex_DataField = 1234;
		d.ch.flm.fileList.add(fi);
		d.start();

		// Play of file 9 with four zero key bytes and a target path; since the file is incomplete,
		// the daemon asks the NCC with a 0x02 holding the ID at 4..9 and 1234 at 22..29.
		d.toDaemon(0x06, 9, FormatTest.concat(new byte[4], PlayerJobsTest.fields(dir + "/p.bin")));
		byte[] request = d.toNcc(0x02);
		assertEquals(9, number(request, 4, 6));
		assertEquals(1234, number(request, 22, 8));
	}
}
