package RalvoTec;

import static RalvoTec.TestDaemon.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import Common100D.Configuration_management;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The daemon as its users start it: java RalvoTec.Main in its working folder. */
class MainTest {

	@TempDir
	Path dir;

	Process main(String... args) throws Exception {
		String[] command = new String[4 + args.length];
		command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = "RalvoTec.Main";
		System.arraycopy(args, 0, command, 4, args.length);
		// Appending lets the daemon and the later starts share out.txt without one truncating
		// another's output.
		return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("out.txt").toFile())).start();
	}

	static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (Exception e) {
			// A missing or unreadable file reads as empty, so polled conditions stay false until
			// the file appears.
			return "";
		}
	}

	@Test
	void startsHandsOnASecondStartsRequestAndShutsDown() throws Exception {
		int port;
		// Both sockets only borrow free port numbers and are closed before the daemon starts, so
		// those ports are free; nothing listens at the NCC port afterwards.
		try (ServerSocket free = new ServerSocket(0); DatagramSocket ncc = new DatagramSocket()) {
			port = free.getLocalPort();
			Files.writeString(dir.resolve("Configuration.ini"), "ID=0123456789ABCDEF\nIPportGUI=" + port
					+ "\nnccArray=127.0.0.1:" + ncc.getLocalPort() + ":0000000000000001\n");
		}
		Process daemon = main();
		try {
			waitFor("the start", () -> read(dir.resolve("Log.txt")).contains("started command handler thread"));
			assertTrue(read(dir.resolve("Log.txt")).contains("starting DM  ID = 0123456789ABCDEF"));
			assertTrue(new File(dir.toFile(), "Files").isDirectory());

			Process second = main("watch://movie 42.");
			assertTrue(second.waitFor(10, TimeUnit.SECONDS), "a second start exits");
			assertEquals(0, second.exitValue());
			// The logged request shows the space of the argument as a dot.
			waitFor("the request", () -> read(dir.resolve("Log.txt")).contains("movie.42."));
			Process bare = main("watch://nospace");
			assertTrue(bare.waitFor(10, TimeUnit.SECONDS), "a second start with one part exits");
			assertEquals(0, bare.exitValue());

			byte[] shutdown = TestDaemon.message(0x23, 15);
			shutdown[14] = 1;
			// The key is the daemon's ID from Configuration.ini, its bytes in the reverse order of
			// the hex text.
			TestDaemon.scramble(shutdown, 15, new byte[] { (byte) 0xEF, (byte) 0xCD, (byte) 0xAB, (byte) 0x89, 0x67, 0x45, 0x23, 0x01 });
			try (DatagramSocket s = new DatagramSocket()) {
				s.send(new DatagramPacket(shutdown, 15, TestDaemon.LOOPBACK, port + 1));
			}
			assertTrue(daemon.waitFor(15, TimeUnit.SECONDS), "the control panel's shutdown ends the daemon");
			assertEquals(0, daemon.exitValue());
		} finally {
			// Runs whether or not the shutdown worked, so a failed assertion leaves no daemon
			// behind.
			daemon.destroyForcibly();
		}
	}

	@Test
	void firstStartWritesSettingsWhoseIdStays() throws Exception {
		// Deleting the file first makes loadConfiguration take the first-start path that writes
		// it.
		Path settings = Path.of("Configuration.ini"); // in the working folder
		Files.deleteIfExists(settings);
		Configuration_management first = new Configuration_management();
		first.loadConfiguration();
		assertTrue(Files.exists(settings));
		first.configuration.nccArray.get(0).IPport = 7200;
		first.saveConfiguration();

		Configuration_management second = new Configuration_management();
		second.loadConfiguration();
		assertArrayEquals(first.configuration.ID, second.configuration.ID);
		assertEquals(7200, second.configuration.nccArray.get(0).IPport);
		assertArrayEquals(first.configuration.nccArray.get(0).ID, second.configuration.nccArray.get(0).ID);
		assertTrue(second.configuration.nccArray.get(0).inetAddress.isLoopbackAddress());
	}
}
