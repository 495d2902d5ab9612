/*
 * Runs GenerateHdlcExeDistribution in its own JVM inside a temporary folder, taking the input and
 * output names from the tool's source so the test follows any change to them. Given all four
 * inputs, the tool must print the decoded media size and write a container larger than the binary
 * inputs. Given none, it must report the missing input and exit within 10 s.
 */
package RalvoTec;

import static RalvoTec.TestDaemon.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The installer container tool, run as it is in a folder holding its input files. */
class GenerateHdlcExeDistributionTest {

	@TempDir
	Path dir;

	/** the fixed input and output paths the tool builds, as they stand in its source */
	static Map<String, String> paths() throws Exception {
		// The source is found under the basedir property, or under the working folder when that
		// property is unset; the test fails here if no FilesFolderName constant is found.
		String source = Files.readString(Path.of(System.getProperty("basedir", "."), "src/main/java/RalvoTec/GenerateHdlcExeDistribution.java"));
		Matcher folder = Pattern.compile("FilesFolderName = \"(.*)\";").matcher(source);
		assertTrue(folder.find());
		Map<String, String> paths = new HashMap<>();
		Matcher m = Pattern.compile("String (\\w+) = FilesFolderName \\+ \"(.*)\";").matcher(source);
		while (m.find()) {
			// Each constant written as FilesFolderName plus a literal maps its name to folder plus
			// literal, with each doubled backslash of the source text made single, as the compiled
			// string holds it.
			paths.put(m.group(1), (folder.group(1) + m.group(2)).replace("\\\\", "\\"));
		}
		return paths;
	}

	Process tool() throws Exception {
		return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "RalvoTec.GenerateHdlcExeDistribution").directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
	}

	@Test
	void buildsTheInstallerContainerAndPrintsTheMediaSize() throws Exception {
		Map<String, String> paths = paths();
		Files.write(dir.resolve(paths.get("exeFile1")), FormatTest.randomBytes(5000, 9));
		Files.write(dir.resolve(paths.get("mainMediaFile")), FormatTest.randomBytes(7000, 10));
		Files.write(dir.resolve(paths.get("thumbnailFile")), FormatTest.randomBytes(300, 11));
		Files.writeString(dir.resolve(paths.get("XMLdescriptionFile")), "<FILE><TITLE>i</TITLE></FILE>");
		Process tool = tool();
		try {
			waitFor("the media size", () -> MainTest.read(dir.resolve("out.txt")).contains("decodedMediaSize = 7000"));
			// 12300 is the 5000 + 7000 + 300 bytes of the binary inputs.
			assertTrue(Files.size(dir.resolve(paths.get("containerFilename"))) > 12300);
		} finally {
			tool.destroyForcibly(); // it would exit 10 s later
		}
	}

	@Test
	void reportsAMissingInputFile() throws Exception {
		Process tool = tool();
		assertTrue(tool.waitFor(10, TimeUnit.SECONDS));
		assertTrue(MainTest.read(dir.resolve("out.txt")).contains("missing at least one input file-1"));
	}
}
