/*
 * Tests Survey and FileListManagement without a daemon. A survey stepped through proceed drops
 * entries whose file is gone and records the size of those kept, getFileInfoList copies a FILE
 * description into a FileInfo, and a saved list loads back in order.
 */
package RalvoTec;

import static org.junit.jupiter.api.Assertions.*;

import Common100D.Configuration;
import Common100D.FileInfo;
import Common100D.Log;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SurveyTest {

	@TempDir
	Path dir;

	@Test
	void goneFileLeavesTheListAndAnExistingOneGetsItsSize() throws Exception {
		Configuration configuration = new Configuration();
		// The list file goes into the temporary folder so saves leave the working folder alone.
		configuration.fileListFilename = dir.resolve("List.ini").toString();
		FileListManagement flm = new FileListManagement(configuration, true);
		FileInfo gone = new FileInfo();
		gone.file = dir.resolve("gone.hdlc").toFile();
		FileInfo kept = new FileInfo();
		kept.file = Files.write(dir.resolve("kept.hdlc"), new byte[1234]).toFile();
		flm.fileList.add(gone);
		flm.fileList.add(kept);

		Survey survey = new Survey(configuration, flm, new Log(dir.resolve("log").toString(), false));
		// proceed does one step per call; at most 10 calls are made, and the assertion below fails
		// if state 5 was not reached.
		for (int i = 0; i < 10 && survey.state != 5; i++) {
			survey.proceed();
		}

		assertEquals(5, survey.state);
		assertEquals(1, flm.fileList.size());
		assertSame(kept, flm.fileList.get(0));
		// The value recorded equals the 1234-byte length of kept.hdlc.
		assertEquals(1234, kept.lastValidByteIndex_File);
		assertTrue(flm.saveFileListRequested);
	}

	@Test
	void contentDescriptionIsReadIntoTheEntry() throws Exception {
		Path xml = dir.resolve("d.xml");
		Files.writeString(xml, "<FILE><TITLE>Sea</TITLE><DESCRIPTION>waves</DESCRIPTION><DURATION>12</DURATION><SIZE>4096</SIZE>"
				+ "<LINK>http://x</LINK><PICTURE>sea.jpg</PICTURE><KEYWORDS>blue</KEYWORDS><EXPIRE>1000</EXPIRE></FILE>");
		FileInfo fi = new FileInfo();

		// The third argument goes in front of the picture name, so sea.jpg becomes
		// Files/7/sea.jpg.
		assertTrue(Survey.getFileInfoList(xml.toFile(), fi, "Files/7/"));
		assertEquals("Sea", fi.title);
		assertEquals("waves", fi.description);
		assertEquals(12, fi.duration);
		assertEquals(4096, fi.decodedFileSize);
		assertEquals("http://x", fi.link);
		assertEquals("Files/7/sea.jpg", fi.picture);
		assertEquals("blue", fi.keywords);
		assertEquals(1000, fi.expire);

		Path other = Files.writeString(dir.resolve("o.xml"), "<LIST><A/></LIST>");
		Path broken = Files.write(dir.resolve("b.xml"), new byte[] { 1, 2, 3 });
		FileInfo untouched = new FileInfo();
		// A root other than FILE and bytes that do not parse both return false and leave the title
		// at its empty default.
		assertFalse(Survey.getFileInfoList(other.toFile(), untouched, ""));
		assertFalse(Survey.getFileInfoList(broken.toFile(), untouched, ""));
		assertEquals("", untouched.title);
	}

	@Test
	void savedFileListIsLoadedAgain() throws Exception {
		Configuration configuration = new Configuration();
		configuration.fileListFilename = dir.resolve("List.ini").toString();
		FileListManagement flm = new FileListManagement(configuration, true);
		for (int i = 0; i < 3; i++) {
			FileInfo fi = new FileInfo();
			fi.fileID[0] = (byte) (i + 1);
			fi.title = "title" + i;
			fi.userRating = i;
			flm.fileList.add(fi);
		}
		// saveFileList is called with the request flag set and clears the flag once the list is
		// written.
		flm.saveFileListRequested = true;
		flm.saveFileList();
		assertFalse(flm.saveFileListRequested);

		FileListManagement loaded = new FileListManagement(configuration);
		assertEquals(3, loaded.fileList.size());
		for (int i = 0; i < 3; i++) {
			assertEquals("title" + i, loaded.fileList.searchByFileID(new byte[] { (byte) (i + 1), 0, 0, 0, 0, 0 }).title);
			// get(i) having rating i shows the loaded list keeps the saved order.
			assertEquals(i, loaded.fileList.get(i).userRating);
		}
	}
}
