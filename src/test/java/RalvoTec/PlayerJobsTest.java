/*
 * Runs a CommandHandler through TestDaemon and plays its media player, sending typed frames with a
 * file ID in header2 and reading the daemon's frames back. The tests cover which entries the list
 * shows, playing a keyed container and moving an .mp4, rating and volume, deletion by originator
 * and over quota, building a container, and reconnecting.
 */
package RalvoTec;

import static RalvoTec.TestDaemon.entry;
import static RalvoTec.TestDaemon.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import Common100D.Configuration;
import Common100D.FileInfo;
import Common100D.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The player's jobs, through a CommandHandler as Main joins it. */
class PlayerJobsTest {

	Path dir = TestDaemon.folder();

	/**
	 * Each field is its UTF-8 bytes followed by a 0 byte; fields("a", "bc") gives 61 00 62 63 00.
	 */
	static byte[] fields(String... fields) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String field : fields) {
			out.writeBytes(field.getBytes(StandardCharsets.UTF_8));
			out.write(0);
		}
		return out.toByteArray();
	}

	@Test
	void fileListLeavesOutWhatThePlayerCannotShow() throws Exception {
		TestDaemon d = new TestDaemon(dir, false);
		// Entries 5 and 6 hold exactly previewDataFieldSize valid bytes, the limit for showing an
		// incomplete file.
		long preview = d.configuration.previewDataFieldSize;
		Path files = dir.resolve("Files");
		d.ch.flm.fileList.add(entry(files, 1, 5, true));
		FileInfo expired = entry(files, 2, 5, true);
		expired.expire = System.currentTimeMillis() - 1000;
		d.ch.flm.fileList.add(expired);
		d.ch.flm.fileList.add(entry(files, 3, 0, true)); // hidden
		d.ch.flm.fileList.add(entry(files, 4, 1, false)); // less than a preview
		FileInfo preview1 = entry(files, 5, 1, false);
		preview1.lastValidByteIndex_DataField = preview;
		d.ch.flm.fileList.add(preview1);
		FileInfo preview2 = entry(files, 6, 2, false);
		preview2.lastValidByteIndex_DataField = preview;
		d.ch.flm.fileList.add(preview2);
		d.ch.flm.fileList.add(entry(files, 7, 8, true));
		d.ch.flm.fileList.add(entry(files, 8, 62, false)); // an installer before it is complete
		d.ch.flm.fileList.add(entry(files, 9, 6, true));
		d.ch.flm.fileList.add(entry(files, 10, 61, true));
		d.ch.flm.fileList.add(entry(files, 11, 62, true));
		d.start();

		d.toDaemon(0x03, 0, new byte[0]);
		byte[] frame = d.fromDaemon(0x04);

		Map<Long, String> shown = new HashMap<>();
		// The lazy match stops at the first PRESENTATION after each FILEID, so each pair stays
		// within one entry.
		Matcher m = Pattern.compile("<FILEID>(\\d+)</FILEID>[\\s\\S]*?<PRESENTATION>(\\d+)</PRESENTATION>")
				.matcher(new String(frame, 14, frame.length - 14, StandardCharsets.UTF_8));
		while (m.find()) {
			shown.put(Long.parseLong(m.group(1)), m.group(2));
		}
		// Left out are the expired 2, hidden 3, short 4 and incomplete installer 8; entry 6 shows
		// presentation 1 though it holds 2, and entry 7 shows 2 though it holds 8.
		Map<Long, String> expected = new HashMap<>(Map.of(1L, "5", 5L, "1", 6L, "1", 7L, "2"));
		// Only the entry for the running system is shown: 9 on Windows, 10 on Mac, 11 on Linux,
		// none elsewhere.
		if (Configuration.isWindows()) {
			expected.put(9L, "6");
		} else if (Configuration.isMac()) {
			expected.put(10L, "61");
		} else if (Configuration.isLinux()) {
			expected.put(11L, "62");
		}
		assertEquals(expected, shown);
	}

	@Test
	void playWritesTheKeyedMediaUntilFinishedAndAnMp4IsRenamed() throws Exception {
		TestDaemon d = new TestDaemon(dir, false);
		byte[] fileID = Util.convertFileIDtoByteArray(77);
		byte[] media = FormatTest.randomBytes(6000, 4);
		FileInfo fi = FormatTest.container(d.configuration, dir, fileID, media);
		fi.fileID = fileID;
		fi.presentation = 5;
		fi.downloadComplete = true;
		d.ch.flm.fileList.add(fi);
		FileInfo mp4 = new FileInfo();
		mp4.fileID = Util.convertFileIDtoByteArray(78);
		mp4.downloadComplete = true;
		mp4.file = Files.write(dir.resolve("clip.mp4"), media).toFile();
		d.ch.flm.fileList.add(mp4);
		d.start();

		File target = dir.resolve("playing.bin").toFile();
		ByteArrayOutputStream play = new ByteArrayOutputStream();
		play.writeBytes(new byte[] { 3, 2, 1, 0x33 }); // key, most significant byte first
		play.writeBytes(fields(target.getPath()));
		d.toDaemon(0x06, 77, play.toByteArray());
		// The extra 100 ms lets the writes end and keeps playback running for the later playtime
		// check.
		waitFor("the played file", () -> target.length() == media.length);
		Thread.sleep(100);
		assertArrayEquals(FormatTest.keyStream(media, (byte) 0x33), Files.readAllBytes(target.toPath()));

		// 0x0D ends playback: the played file is removed and its time is added to
		// cumulativePlaytime.
		d.toDaemon(0x0D, 0, new byte[0]);
		waitFor("the played file to be removed", () -> !target.exists());
		assertTrue(fi.cumulativePlaytime >= 100, "playtime " + fi.cumulativePlaytime);

		File renamed = dir.resolve("renamed.mp4").toFile();
		play = new ByteArrayOutputStream();
		play.writeBytes(new byte[4]);
		play.writeBytes(fields(renamed.getPath()));
		// Playing the .mp4 to a path ending in .mp4 moves clip.mp4 there, and the entry's file
		// follows it.
		d.toDaemon(0x06, 78, play.toByteArray());
		waitFor("the .mp4 to be renamed", renamed::exists);
		assertFalse(dir.resolve("clip.mp4").toFile().exists());
		waitFor("the entry to follow it", () -> renamed.equals(mp4.file));

		play = new ByteArrayOutputStream();
		play.writeBytes(new byte[4]);
		play.writeBytes(fields(dir.resolve("missing").resolve("x.mp4").toString()));
		d.toDaemon(0x06, 78, play.toByteArray());
		// Once the later rating has taken effect, the failed move before it has been tried.
		d.toDaemon(0x01, 78, new byte[] { 3 });
		waitFor("the rating sent after it", () -> mp4.userRating == 3);
		assertEquals(renamed, mp4.file, "a rename that fails leaves the entry on its file");
	}

	@Test
	void ratingIsSavedAndVolumeIsKept() throws Exception {
		TestDaemon d = new TestDaemon(dir, false);
		FileInfo fi = entry(dir.resolve("Files"), 5, 5, true);
		d.ch.flm.fileList.add(fi);
		d.start();

		d.toDaemon(0x01, 5, new byte[] { 4 });
		// The volume byte 0x0D leaves 0x0D & 7 = 5 in the low bits of status4.
		d.toDaemon(0x05, 0, new byte[] { 0x0D });
		waitFor("the rating", () -> fi.userRating == 4);
		waitFor("the saved rating", () -> new FileListManagement(d.configuration).fileList.get(0).userRating == 4);
		assertEquals(5, DataMover.status4 & 7); // 3 bits of volume
	}

	@Test
	void deleteRemovesOwnFilesHidesOthersAndFreesSpaceOverQuota() throws Exception {
		TestDaemon d = new TestDaemon(dir, true);
		FileInfo own = entry(dir.resolve("Files/own"), 1, 5, true);
		// Only this entry names the daemon's own ID as originator; 0x1B deletes its folder and
		// entry, while on entry 2 it only sets presentation 0.
		own.originatorID = d.configuration.ID;
		FileInfo other = entry(dir.resolve("Files/other"), 2, 2, true);
		FileInfo third = entry(dir.resolve("Files/third"), 3, 2, true);
		d.ch.flm.fileList.add(own);
		d.ch.flm.fileList.add(other);
		d.ch.flm.fileList.add(third);
		d.start();

		d.toDaemon(0x1B, 1, new byte[0]);
		d.toDaemon(0x1B, 2, new byte[0]);
		waitFor("the hidden entry", () -> other.presentation == 0);
		assertFalse(dir.resolve("Files/own").toFile().exists());
		assertNull(d.ch.flm.fileList.searchByFileID(own.fileID));
		assertTrue(other.file.exists());

		// With a quota of 0, 0x1B on entry 3 deletes its file and sets file to null but keeps the
		// entry.
		d.configuration.occupiedSpaceRatioQuota = 0f; // the disk is over quota
		d.toDaemon(0x1B, 3, new byte[0]);
		waitFor("the deleted file", () -> third.file == null);
		assertFalse(dir.resolve("Files/third").toFile().exists());
		assertSame(third, d.ch.flm.fileList.searchByFileID(third.fileID));

		byte[] expire = TestDaemon.message(0x11, 15); // the NCC expires the entry whose folder is gone
		TestDaemon.put(expire, 4, 6, 3);
		expire[14] = 7;
		d.fromNcc(expire);
		assertEquals(3, TestDaemon.number(d.toNcc(0x0A), 4, 6));
		assertNull(d.ch.flm.fileList.searchByFileID(third.fileID));
	}

	@Test
	void containerIsMadeFromThePlayersFiles() throws Exception {
		TestDaemon d = new TestDaemon(dir, true);
		d.start();
		Path folder = Files.createDirectories(dir.resolve("made"));
		Files.write(folder.resolve("t.jpg"), FormatTest.randomBytes(900, 5));
		Files.writeString(folder.resolve("d.xml"), "<FILE><TITLE>Made</TITLE><DESCRIPTION>x</DESCRIPTION><DURATION>1</DURATION>"
				+ "<SIZE>3000</SIZE><PICTURE>t.jpg</PICTURE></FILE>");
		Path media = Files.write(dir.resolve("m.bin"), FormatTest.randomBytes(3000, 6));
		String prefix = folder + File.separator;

		// 0x15 names a folder prefix ending in a separator, the picture, the description and the
		// media path, in that order.
		d.toDaemon(0x15, 4242, fields(prefix, "t.jpg", "d.xml", media.toString()));
		byte[] reply = d.fromDaemon(0x16);
		// Byte 14 of the 0x16 reply is 1 on success, and header2 carries the requested ID back.
		assertEquals(1, reply[14]);
		assertEquals(4242, Util.convertFileIDtoLong(java.util.Arrays.copyOfRange(d.fromDaemon.header2, 4, 10)));
		FileInfo fi = d.ch.flm.fileList.searchByFileID(Util.convertFileIDtoByteArray(4242));
		assertNotNull(fi);
		assertEquals(5, fi.presentation);
		assertEquals("Made", fi.title);
		assertTrue(fi.downloadComplete);
		assertEquals(folder.resolve("mediaFile.hdlc").toFile(), fi.file);
		// More than the 900 picture bytes plus 3000 media bytes.
		assertTrue(fi.file.length() > 3900);

		// Without a media path, the reply's byte 14 is 0.
		d.toDaemon(0x15, 4243, fields(prefix, "t.jpg", "d.xml"));
		assertEquals(0, d.fromDaemon(0x16)[14]);
	}

	@Test
	void stopDisconnectsThePlayerAndRestartReconnects() throws Exception {
		TestDaemon d = new TestDaemon(dir, false);
		d.start();

		// The daemon closes the connection, read as end of stream within the 5 s timeout.
		d.toDaemon(0x07, 0, new byte[] { 0 });
		d.player.setSoTimeout(5000);
		assertEquals(-1, d.player.getInputStream().read());

		d.toBackdoor(0x1C);
		d.acceptPlayer();
		d.toDaemon(0x03, 0, new byte[0]);
		d.fromDaemon(0x04);
	}
}
