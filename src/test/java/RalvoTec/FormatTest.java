/*
 * Checks Format and DeformatThread end to end inside a JUnit temporary folder. A plain file is
 * framed and deformatted back, and a container is played with a player key and must be cleaned up
 * afterwards. MP4 fast start must move the moov atom and shift chunk offsets, and a folder must be
 * framed together with its XML listing. The helpers build seeded random data, MP4 atoms,
 * big-endian ints and the output expected from a key, so every run checks the same bytes.
 */
package RalvoTec;

import static org.junit.jupiter.api.Assertions.*;

import Common100D.Configuration;
import Common100D.FileInfo;
import Common100D.HdlcInputStream;
import Common100D.Log;
import Common100D.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormatTest {

	@TempDir
	Path dir;

	static byte[] randomBytes(int n, long seed) {
		byte[] b = new byte[n];
		// A fixed seed makes each test's data the same on every run, so a failure can be
		// reproduced.
		new Random(seed).nextBytes(b);
		return b;
	}

	/** whether this process holds the file open (Linux) */
	static boolean isOpen(File file) throws Exception {
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(file.toPath().toAbsolutePath());
				} catch (Exception e) {
					return false;
				}
			});
		}
	}

	static Configuration configuration(Path dir) {
		Configuration configuration = new Configuration();
		// Keeps Format's work files inside the temporary folder. A new Configuration also draws a
		// random ID each time.
		configuration.workFilePath = dir.resolve("Work").toString();
		return configuration;
	}

	@Test
	void fileFramedAndBackByteForByte() throws Exception {
		Configuration configuration = configuration(dir);
		byte[] data = randomBytes(3500, 1);
		// The flag byte 0x7E and the escape byte 0x7D are placed in the data so that byte stuffing
		// and unstuffing are exercised.
		data[5] = 0x7E;
		data[6] = 0x7D;
		data[1500] = 0x7E;
		Path in = Files.write(dir.resolve("in.bin"), data);
		Format format = new Format(new byte[] { 1, 2, 3, 4, 5, 6 }, configuration);

		// Format is expected to return 0 on success, while deformatting returns 1.
		assertEquals(0, format.File2FileFormat(in.toString(), dir.resolve("in.hdlc").toString()));
		assertEquals(1, format.File2FileDeformat(dir.resolve("in.hdlc").toString(), dir.resolve("out.bin").toString()));

		assertArrayEquals(data, Files.readAllBytes(dir.resolve("out.bin")));
		// The framed file must exceed the data by more than four 14-byte headers, so the data has
		// to be split over several frames.
		assertTrue(Files.size(dir.resolve("in.hdlc")) > data.length + 4 * 14);
	}

	/** the bytes DeformatThread writes for a player key: media XORed with its key stream */
	static byte[] keyStream(byte[] media, byte key0) {
		byte[] out = new byte[media.length];
		for (int i = 0; i < media.length; i++) {
			// Only the low 8 bits survive the cast. For example, at i = 258 (0x102), i ^ (i >> 8)
			// ^ (i >> 16) has the low byte 0x03, and with key0 = 0x5A each media byte is XORed
			// with 0x59.
			out[i] = (byte) (media[i] ^ key0 ^ (i >> 8) ^ (i >> 16) ^ i);
		}
		return out;
	}

	static FileInfo container(Configuration configuration, Path dir, byte[] fileID, byte[] media) throws Exception {
		Files.write(dir.resolve("media.bin"), media);
		Files.write(dir.resolve("thumb.jpg"), randomBytes(700, 2));
		// LINK and KEYWORDS are empty elements, and SIZE matches the media length.
		Files.writeString(dir.resolve("desc.xml"), "<FILE><TITLE>t</TITLE><DESCRIPTION>d</DESCRIPTION><DURATION>3</DURATION>"
				+ "<SIZE>" + media.length + "</SIZE><LINK/><PICTURE>thumb.jpg</PICTURE><KEYWORDS/></FILE>");
		FileInfo fi = new FileInfo();
		int res = new Format(fileID, configuration).GenerateContainerFile(dir.resolve("media.bin").toString(),
				dir.resolve("thumb.jpg").toString(), dir.resolve("desc.xml").toString(), configuration.ID,
				dir.resolve("mediaFile.hdlc").toString(), fi);
		assertEquals(0, res);
		fi.file = dir.resolve("mediaFile.hdlc").toFile();
		return fi;
	}

	@Test
	void containerPlayedWithThePlayersKey() throws Exception {
		Configuration configuration = configuration(dir);
		byte[] fileID = { 9, 8, 7, 0, 0, 0 };
		byte[] media = randomBytes(5000, 3);
		container(configuration, dir, fileID, media);
		File out = dir.resolve("play.out").toFile();
		byte[] key = { 0x5A, 1, 2, 3 };

		DeformatThread deformat = new DeformatThread(configuration, fileID, dir.resolve("mediaFile.hdlc").toString(),
				out.toString(), key, new Log(dir.resolve("log").toString(), false));
		Thread thread = new Thread(deformat);
		thread.start();
		long end = System.currentTimeMillis() + 5000;
		// Waits up to five seconds for the output to reach the media length.
		while (out.length() < media.length && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// The extra pause means that any bytes written past the media length would also be in the
		// file and fail the comparison.
		Thread.sleep(200);
		assertArrayEquals(keyStream(media, key[0]), Files.readAllBytes(out.toPath()));
		// Setting the flag ends playing. The join waits for the thread so that the removal and
		// closing can then be checked.
		deformat.interruptFileTransferFlag = true;
		thread.join(5000);
		assertFalse(out.exists(), "the played file is removed when playing ends");
		// isOpen reads /proc/self/fd, so this check depends on a Linux process file table.
		assertFalse(isOpen(dir.resolve("mediaFile.hdlc").toFile()), "the container is closed when playing ends");

		DeformatThread other = new DeformatThread(configuration, new byte[] { 1, 1, 1, 0, 0, 0 },
				dir.resolve("mediaFile.hdlc").toString(), out.toString(), key, new Log(dir.resolve("log").toString(), false));
		// Runs on the test thread itself, so the check below comes after run has returned.
		other.run();
		assertFalse(out.exists(), "a container without that file ID gives no output");
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

	static byte[] atom(String type, byte[]... children) {
		byte[] body = concat(children);
		// Builds an MP4 atom: a big-endian size that counts its own 8-byte header, the 4-character
		// type, then the body. For example, atom("mdat", 1000 bytes) is 1008 bytes long and starts
		// with 0x000003F0.
		return ByteBuffer.allocate(8 + body.length).putInt(8 + body.length).put(type.getBytes()).put(body).array();
	}

	static byte[] ints(int... values) {
		ByteBuffer b = ByteBuffer.allocate(4 * values.length);
		for (int v : values) {
			b.putInt(v);
		}
		return b.array();
	}

	@Test
	void fastStartPutsTheMoovInFrontAndShiftsTheChunkOffsets() throws Exception {
		Format format = new Format(null, configuration(dir));
		byte[] ftyp = atom("ftyp", "isom\0\0\2\0isom".getBytes());
		byte[] mdatPayload = randomBytes(1000, 7);
		byte[] mdat = atom("mdat", mdatPayload);
		// ftyp is 20 bytes, so chunk = 28, the file offset of the first mdat payload byte.
		int chunk = ftyp.length + 8;
		// The stco body holds version and flags 0, the entry count 2, and offsets 28 and 528. moov
		// is 8 + 108 + 40 = 156 bytes.
		byte[] moov = atom("moov", atom("mvhd", new byte[100]), atom("trak", atom("stbl", atom("stco", ints(0, 2, chunk, chunk + 500)))));
		String in = Files.write(dir.resolve("in.mp4"), concat(ftyp, mdat, moov)).toString();
		String out = dir.resolve("out.mp4").toString();

		assertEquals(1, format.FastStart(in, out));

		byte[] o = Files.readAllBytes(Path.of(out));
		// Putting moov ahead of mdat moves the media data back by moov.length, so the offsets
		// become 184 and 684.
		byte[] shiftedMoov = atom("moov", atom("mvhd", new byte[100]),
				atom("trak", atom("stbl", atom("stco", ints(0, 2, chunk + moov.length, chunk + 500 + moov.length)))));
		assertArrayEquals(concat(ftyp, shiftedMoov, mdat), o);

		Files.write(Path.of(in), concat(ftyp, atom("abcd", new byte[10]), moov));
		// The expected codes are -2 for an unknown atom type, -4 for a compressed moov and -6 when
		// the output cannot be written.
		assertEquals(-2, format.FastStart(in, out), "not an MP4 atom");
		Files.write(Path.of(in), concat(ftyp, mdat, atom("moov", atom("cmov", new byte[20]))));
		assertEquals(-4, format.FastStart(in, out), "compressed moov");
		Files.write(Path.of(in), concat(ftyp, mdat, moov));
		assertEquals(-6, format.FastStart(in, dir.resolve("missing").resolve("out.mp4").toString()), "output not written");
	}

	@Test
	void folderIsFramedWithItsXmlListing() throws Exception {
		Configuration configuration = configuration(dir);
		Path folder = Files.createDirectories(dir.resolve("content"));
		Map<String, byte[]> contents = new HashMap<>();
		contents.put("a.txt", "alpha".getBytes());
		contents.put("b.bin", randomBytes(2500, 12));
		contents.put("sub/c.txt", "gamma".getBytes());
		contents.put("secure/s.bin", randomBytes(1200, 13));
		for (Map.Entry<String, byte[]> e : contents.entrySet()) {
			Files.createDirectories(folder.resolve(e.getKey()).getParent());
			Files.write(folder.resolve(e.getKey()), e.getValue());
		}
		Format format = new Format(null, configuration);

		assertEquals(0, format.Dir2FileFormat(folder.toString(), 100, dir.resolve("dir.hdlc").toString()));

		// Blocking mode makes read wait for more bytes and return -1 only at the end of the file.
		HdlcInputStream in = new HdlcInputStream(new FileInputStream(dir.resolve("dir.hdlc").toFile()), configuration, true);
		byte[] buf = new byte[2048];
		String xml = "";
		Map<Long, ByteArrayOutputStream> files = new LinkedHashMap<>();
		List<Long> ids = new ArrayList<>();
		List<Byte> types = new ArrayList<>();
		int n;
		while ((n = in.read(buf)) >= 0) {
			// Bytes 4 to 9 of header2 carry the file ID, least significant first, which
			// convertFileIDtoLong turns into a number.
			long id = Util.convertFileIDtoLong(Arrays.copyOfRange(in.header2, 4, 10));
			// Frames with type 4 carry the XML listing under file ID 0. Any other type carries
			// file data and is collected per ID.
			if (in.header1[0] == 4) {
				assertEquals(0, id);
				xml += new String(buf, 14, n - 14, "UTF-8");
			} else {
				files.computeIfAbsent(id, k -> new ByteArrayOutputStream()).write(buf, 14, n - 14);
				ids.add(id);
				types.add(in.header1[0]);
			}
		}
		in.close();

		Map<String, Long> listed = new HashMap<>();
		// Pulls each listed file's name and its FILEID. Names from different subfolders must
		// differ, because the map is keyed by name alone.
		Matcher m = Pattern.compile("<NAME>(.*?)</NAME>\\s*<SIZE>\\d+</SIZE>\\s*<FILEID>(\\d+)</FILEID>").matcher(xml);
		while (m.find()) {
			listed.put(m.group(1), Long.parseLong(m.group(2)));
		}
		assertEquals(4, listed.size(), "four files: " + xml);
		// The base of 100 passed to Dir2FileFormat means the four files must get IDs 100 to 103.
		assertEquals(Set.of(100L, 101L, 102L, 103L), new HashSet<>(listed.values()));
		assertFalse(folder.resolve("dir.xml").toFile().exists(), "the listing is not written into the folder it lists");
		assertTrue(xml.contains("<directory><name>secure</name>"));
		for (Map.Entry<String, byte[]> e : contents.entrySet()) {
			long id = listed.get(Path.of(e.getKey()).getFileName().toString());
			assertArrayEquals(e.getValue(), files.get(id).toByteArray(), e.getKey());
		}
		// files in "secure" are 0x08, as is every file before it; every file after it is 0x09
		long secure = listed.get("s.bin");
		for (int i = 0; i < ids.size(); i++) {
			// indexOf gives the first frame of s.bin. Only frames of other files that come after
			// it count as following the secure file.
			boolean afterSecure = ids.indexOf(secure) < i && ids.get(i) != secure;
			assertEquals(afterSecure ? 9 : 8, (int) types.get(i), "frame " + i + " of file " + ids.get(i));
		}
	}
}
