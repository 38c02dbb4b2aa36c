package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The user-interface state saved to a scratch config folder and read back.
 */
public class BookmarkStoreTest
{
	@TempDir
	Path configDir;

	@BeforeEach
	public void setUp()
	{
		// The config folder is set before the reset, so the next getInstance() reads and writes
		// only this test's scratch folder.
		AppPaths.setConfigDir(configDir.toString());
		BookmarkStore.resetInstance();
	}

	@AfterEach
	public void tearDown()
	{
		// Drops the instance so the next test starts from its own folder instead of this one's
		// state.
		BookmarkStore.resetInstance();
	}

	@Test
	public void stateIsSavedAndReadBack()
	{
		BookmarkStore store = BookmarkStore.getInstance();
		store.windowWidth = 1111;
		store.windowHeight = 777;
		store.splitTop = 501;
		store.splitMain = 402;
		store.splitBot = 303;
		store.splitSearch = 204;
		store.setTabs(true, Arrays.asList(new TabState("0", "/home/user", 3, false),
				new TabState("1700000000000", "/pub/dir.with.dots", 1, true)), 1);
		// A null remote path is stored so the round trip can show it comes back as null, not as an
		// empty string.
		store.setTabs(false, Arrays.asList(new TabState("-1", null, 0, true)), 0);
		// Boxed on purpose: remove(Object) drops the column number 2, while remove(int) would drop
		// whatever sits at index 2.
		store.localColumns.remove(Integer.valueOf(2));
		store.remoteColumns.add(Integer.valueOf(6));
		store.pendingSites.add("/tmp/a");
		store.pendingSites.add("/tmp/b");
		store.favorites.add("*.txt");
		store.recentSites.add("needle text");
		store.restoreTimestamp = 1234567890123L;
		store.siteId = "site.1";
		store.remotePath = "/bookmarks";
		store.bookmarksCategory = "cat-7";
		store.autoRetrieve = true;
		store.getBookmarks("site.1").add("/pub");
		store.getBookmarks("site.1").add("/incoming");
		store.getBookmarks("0").add("C:\\Users\\me");
		store.getHistory("site.1").add("/var/log");
		store.getEncryptedBookmarks("site.1").put("my-bucket", new org.jets3t.service.model.S3Bucket("my-bucket"));
		store.save();
		assertTrue(BookmarkStore.getStateFile().isFile());

		// Forces the next getInstance() to build a new object from the saved file; assertNotSame
		// below proves no cached object is reused.
		BookmarkStore.resetInstance();
		BookmarkStore read = BookmarkStore.getInstance();
		assertNotSame(store, read);
		assertEquals(1111, read.windowWidth);
		assertEquals(777, read.windowHeight);
		assertEquals(501, read.splitTop);
		assertEquals(402, read.splitMain);
		assertEquals(303, read.splitBot);
		assertEquals(204, read.splitSearch);

		assertEquals(2, read.leftTabs.size());
		TabState tab = read.leftTabs.get(1);
		assertEquals("1700000000000", tab.siteId);
		assertEquals("/pub/dir.with.dots", tab.remotePath);
		assertEquals(1, tab.sortField);
		assertTrue(tab.ascending);
		assertEquals("/home/user", read.leftTabs.get(0).remotePath);
		assertFalse(read.leftTabs.get(0).ascending);
		assertEquals(3, read.leftTabs.get(0).sortField);
		assertEquals(1, read.rightTabs.size());
		assertEquals("-1", read.rightTabs.get(0).siteId);
		assertNull(read.rightTabs.get(0).remotePath);
		assertEquals(1, read.getSelectedTab(true));
		assertEquals(0, read.getSelectedTab(false));

		assertTrue(read.containsColumn(true, 0));
		assertFalse(read.containsColumn(true, 2));
		assertTrue(read.containsColumn(true, 3));
		assertTrue(read.containsColumn(false, 6));
		assertFalse(read.containsColumn(false, 7));
		assertEquals(4, read.getColumnCount(true));
		assertEquals(8, read.getColumnCount(false));

		assertEquals(Arrays.asList("/tmp/a", "/tmp/b"), read.pendingSites);
		assertEquals(Arrays.asList("*.txt"), read.favorites);
		assertEquals(Arrays.asList("needle text"), read.recentSites);
		assertEquals(1234567890123L, read.restoreTimestamp);

		assertEquals("site.1", read.siteId);
		assertEquals("/bookmarks", read.remotePath);
		assertEquals("cat-7", read.bookmarksCategory);
		assertTrue(read.isAutoRetrieve());

		List<String> bookmarks = read.getBookmarks("site.1");
		assertEquals(Arrays.asList("/pub", "/incoming"), bookmarks);
		assertEquals(Arrays.asList("C:\\Users\\me"), read.getBookmarks("0"));
		assertEquals(Arrays.asList("/var/log"), read.getHistory("site.1"));
		// A site with no bookmarks gives an empty list, not null.
		assertTrue(read.getBookmarks("other").isEmpty());
		assertTrue(read.getEncryptedBookmarks("site.1").get("my-bucket") instanceof org.jets3t.service.model.S3Bucket);
		assertEquals(1, read.getEncryptedBookmarks("site.1").size());
	}

	@Test
	public void defaultsWithoutSavedState()
	{
		BookmarkStore store = BookmarkStore.getInstance();
		// Without a saved file the window still gets a positive size and column 0 is shown on both
		// sides.
		assertTrue(store.windowWidth > 0 && store.windowHeight > 0);
		assertTrue(store.leftTabs.isEmpty());
		assertEquals(0, store.getSelectedTab(true));
		assertTrue(store.containsColumn(true, 0) && store.containsColumn(false, 0));
		assertFalse(store.isAutoRetrieve());
		assertNull(store.siteId);
		assertTrue(store.pendingSites.isEmpty());
	}
}
