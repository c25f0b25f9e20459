package com.zenvitec.lb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.dm.impl.contents.DmLibraryItemThumbnailsCacheManager;
import com.zenvitec.lb.LbConstants.LbPageType;
import com.zenvitec.noteanytime.SignedIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parts library's pages (what the library dialog shows): the first start installs the shipped system item on
 * the system page; using and bookmarking it lists it under history and bookmarks; a stored page order that names
 * an item no longer present drops it, and the page it emptied; a reinstall keeps one copy.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPagesTest {
	static final String ITEM = "com.zenvitec.classroom.item.system001.001";

	@Rule public StubCloud cloud = new StubCloud();

	/** The entity ids on each page of the type, page by page. */
	static List<List<Object>> pages(LbPageType type) {
		List<List<Object>> result = new ArrayList<>();
		for (Map<String, Object> page : LbLibraryItemManager.getInstance().loadPageDataArray()) {
			if (page.get("type") != type) continue;
			List<Object> ids = new ArrayList<>();
			for (Map<String, Object> part : (List<Map<String, Object>>) page.get("partsArray")) ids.add(part.get("entityId"));
			result.add(ids);
		}
		return result;
	}

	static Map<String, Object> page(LbPageType type, String entityId) {
		Map<String, Object> part = new HashMap<>();
		part.put("entityId", entityId);
		Map<String, Object> page = new HashMap<>();
		page.put("type", type);
		page.put("partsArray", new ArrayList<>(Arrays.asList(part)));
		return page;
	}

	@Test
	public void systemItemIsListedUsedBookmarkedAndReordered() throws Exception {
		assertNotNull(SignedIn.startUp(cloud));
		LbLibraryItemManager items = LbLibraryItemManager.getInstance();
		assertEquals(Arrays.asList(Arrays.asList(ITEM)), pages(LbPageType.LbPageType_SYSTEM));
		assertEquals(Arrays.asList(Arrays.asList()), pages(LbPageType.LbPageType_HISTORY));
		assertEquals(Arrays.asList(Arrays.asList()), pages(LbPageType.LbPageType_BOOKMARK));

		items.updateItemUseDate(ITEM);
		items.updateItemBookmarked(ITEM, true);
		assertEquals(Arrays.asList(Arrays.asList(ITEM)), pages(LbPageType.LbPageType_HISTORY));
		assertEquals(Arrays.asList(Arrays.asList(ITEM)), pages(LbPageType.LbPageType_BOOKMARK));

		// the stored order: a first page with an item that is gone, the shipped item on a second page
		items.savePageDataArray(Arrays.asList(page(LbPageType.LbPageType_SYSTEM, "com.zenvitec.classroom.item.gone"),
				page(LbPageType.LbPageType_SYSTEM, ITEM)), LbPageType.LbPageType_SYSTEM);
		assertEquals(Arrays.asList(Arrays.asList(ITEM)), pages(LbPageType.LbPageType_SYSTEM));

		// reinstalling the shipped library (the editor's reinstall command) leaves one copy of the item
		assertTrue(items.setupSystemItem(true));
		assertEquals(Arrays.asList(Arrays.asList(ITEM)), pages(LbPageType.LbPageType_SYSTEM));
	}

	/** A thumbnail saved right after its path was asked for (within the same second) is kept. */
	@Test
	public void thumbnailSavedRightAfterItsPathIsKept() throws Exception {
		assertNotNull(SignedIn.startUp(cloud));
		LbLibraryItemManager items = LbLibraryItemManager.getInstance();
		assertNotNull(items.itemThumbnailPath("item-new"));
		assertTrue(items.updateThumbnail("item-new", new byte[] {1, 2, 3}));
		assertTrue(new java.io.File(items.itemThumbnailPath("item-new")).exists());
	}

	/** Cache data that was never stored reads as null and is not copied. */
	@Test
	public void cacheDataNeverStoredReadsNullAndIsNotCopied() throws Exception {
		assertNotNull(SignedIn.startUp(cloud));
		DmLibraryItemThumbnailsCacheManager cache = DmLibraryItemThumbnailsCacheManager.getInstance();
		assertNull(cache.getCacheData("item-none", "thumbnail"));
		assertFalse(cache.copyCacheData("item-none", "thumbnail", "item-copy", "thumbnail"));
	}

	/** Reading cache data closes its file: many reads leave no more files open. */
	@Test
	public void readingCacheDataClosesItsFile() throws Exception {
		assertNotNull(SignedIn.startUp(cloud));
		DmLibraryItemThumbnailsCacheManager cache = DmLibraryItemThumbnailsCacheManager.getInstance();
		assertTrue(cache.writeCacheDataFromData(new byte[] {1, 2, 3}, "item-read", "thumbnail"));
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++) assertEquals(3, cache.getCacheData("item-read", "thumbnail").length);
		assertTrue(new File("/proc/self/fd").list().length < open + 25);
	}
}
