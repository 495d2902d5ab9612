/*
 * Checks that GarbageCollection.proceed leaves an expired entry alone until its private timer1 has
 * passed. After that it deletes the expired entry's folder and list entry, keeps the current one,
 * asks for a list save and sets timer1 about an hour ahead.
 */
package RalvoTec;

import static org.junit.jupiter.api.Assertions.*;

import Common100D.Configuration;
import Common100D.FileInfo;
import Common100D.Log;

import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GarbageCollectionTest {

	@TempDir
	Path dir;

	@Test
	void expiredFoldersGoOnceTheFirstTimerHasRunOut() throws Exception {
		Configuration configuration = new Configuration();
		FileListManagement flm = new FileListManagement(configuration, true);
		FileInfo expired = TestDaemon.entry(dir.resolve("old"), 1, 5, true);
		// Only this entry gets an expiry time in the past, 1 ms before now.
		expired.expire = System.currentTimeMillis() - 1;
		FileInfo current = TestDaemon.entry(dir.resolve("new"), 2, 5, true);
		flm.fileList.add(expired);
		flm.fileList.add(current);
		GarbageCollection gc = new GarbageCollection(configuration, flm, new Log(dir.resolve("log").toString(), false));

		gc.proceed();
		assertEquals(2, flm.fileList.size(), "nothing before the first 6 minutes");

		// timer1 is private, so reflection moves it 1 ms into the past and the next pass acts
		// without a real wait.
		Field timer = GarbageCollection.class.getDeclaredField("timer1");
		timer.setAccessible(true);
		timer.setLong(gc, System.currentTimeMillis() - 1);
		gc.proceed();

		assertFalse(dir.resolve("old").toFile().exists());
		assertTrue(dir.resolve("new").toFile().exists());
		assertEquals(1, flm.fileList.size());
		assertSame(current, flm.fileList.get(0));
		assertTrue(flm.saveFileListRequested);
		// 3500 s rather than 3600 s leaves room for the time the test itself takes.
		assertTrue(timer.getLong(gc) > System.currentTimeMillis() + 3500 * 1000, "next pass in an hour");
	}
}
