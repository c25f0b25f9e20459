/*
 * Runs the document tag manager end to end: tags are attached to a unit reference and a page
 * reference, read back, searched by tag id and cleared, then the model is saved to its state file,
 * restored, and a new tag manager over the restored root must read the same tags and property
 * values. A second test puts a value wider than 32 bits into a table, turns the database into
 * bytes with SqlUtil and reads those bytes into a fresh database. Each test works in its own
 * temporary folder.
 */
package com.zenvitec.ctold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvitec.ctold.object.CtObjectReference;
import com.zenvitec.ctold.object.CtObjectReferenceFactory;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.ctold.property.CtProperty;
import com.zenvitec.ctold.property.CtPropertyType;
import com.zenvitec.ctold.search.CtSearchCondition;
import com.zenvitec.ctold.search.CtSearchResult;
import com.zenvitec.ctold.search.CtTagCondition;
import com.zenvitec.ctold.tag.CtSystemTagId;
import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.df.model.ByteData;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.sqldb.SqlDatabase;
import com.zenvitec.sqldb.SqlFactory;
import com.zenvitec.sqldb.SqlResultSet;
import com.zenvitec.sqldb.SqlUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tags on a note's objects live in an SQLite database (sqldb) that the document's tag manager
 * keeps inside the document model: they are stored, searched, removed, and read back after the
 * document is saved and reopened.
 */
@RunWith(RobolectricTestRunner.class)
public class DocTagDatabaseTest {

	/**
	 * JUnit gives each test a fresh directory under this rule and deletes it afterwards, so state
	 * and database files never leak between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A set makes the assertions ignore the order and any repeats in what getTagInstances returns.
	 */
	private static Set<String> tagIds(List<CtTagInstance> tags) {
		Set<String> ids = new HashSet<String>();
		for (CtTagInstance tag : tags) {
			ids.add(tag.getTagId());
		}
		return ids;
	}

	@Test
	public void tagsAreStoredSearchedAndKeptWithTheDocument() throws Exception {
		NtFactoryMaps.registerModelCreators();
		File stateFile = new File(tmp.getRoot(), "tags.state");
		// This state file is the one restoreModelManager reads later; "$freenote" is the root
		// model type that a restored note reports.
		IModelManager mm = ModelManagerFactory.newModelManager(stateFile, "$freenote");
		IModel root = mm.getRootModel();
		// The manager is tied to this root model and the id "doc-1"; the same id is used after
		// reopening so the stored tags are found again.
		CtDocTagManager tags = CtFactory.instance().createDocTagManager(root, "doc-1");

		CtObjectReferenceFactory refs = CtObjectReferenceFactory.instance();
		CtObjectReference unitA = refs.create(CtObjectType.CT_OBJTYPE_UNIT, "unitA", null, "page-1", "doc-1");
		CtObjectReference pageB = refs.create(CtObjectType.CT_OBJTYPE_PAGE, "page-2", "page-2", "page-2", "doc-1");
		CtTagInstance important = new CtTagInstance("important",
				Collections.singletonList(new CtProperty("note", CtPropertyType.CT_PROPTYPE_STRING, "check")));
		// unitA gets two tags, "important" with a string property and the system voice tag; the
		// size check of 2 and the hasSystemTagInstance check below both rely on this.
		tags.attachTags(unitA, null, Arrays.asList(important, new CtTagInstance(CtSystemTagId.CT_TAGID_VOICE)), null);
		// pageB also carries "important", so a search for that tag must match two objects, unitA
		// and pageB.
		tags.attachTags(pageB, null, Arrays.asList(new CtTagInstance("important"), new CtTagInstance("later")), null);

		assertEquals(2, tags.getTagInstances(unitA).size());
		assertTrue(tagIds(tags.getTagInstances(pageB)).containsAll(Arrays.asList("important", "later")));
		assertTrue(tags.hasSystemTagInstance(CtSystemTagId.CT_TAGID_VOICE, CtObjectType.CT_OBJTYPE_UNIT, null, "unitA"));

		CtSearchResult found = tags.searchTaggedObjects(new CtSearchCondition().addTagCondition(new CtTagCondition("important")));
		// The count is per tagged object: two objects carry "important", and one carries "later".
		assertEquals(2, found.size());
		assertEquals(1, tags.searchTaggedObjects(new CtSearchCondition().addTagCondition(new CtTagCondition("later"))).size());

		// the last tag of an object goes with the object
		tags.attachTags(pageB, null, Collections.<CtTagInstance>emptyList(), null);
		// Attaching an empty list leaves pageB with no tags at all.
		assertEquals(0, tags.getTagInstances(pageB).size());
		// The search for "important" drops from 2 to 1, since only unitA still has it.
		assertEquals(1, tags.searchTaggedObjects(new CtSearchCondition().addTagCondition(new CtTagCondition("important"))).size());

		// Order matters here: the tag manager is closed first, then the model is saved to its
		// state data, then the model manager is closed, and the reopened document reads what that
		// save wrote.
		tags.close();
		mm.ensureSavedToStateData(new ModelManagerSaveContext());
		mm.close();

		IModelManager reopened = ModelManagerFactory.restoreModelManager(stateFile);
		assertNotNull(reopened);
		CtDocTagManager again = CtFactory.instance().createDocTagManager(reopened.getRootModel(), "doc-1");
		try {
			// The unitA reference built before saving is reused to look up its tags in the
			// reopened document.
			List<CtTagInstance> back = again.getTagInstances(unitA);
			assertEquals(2, back.size());
			for (CtTagInstance tag : back) {
				if ("important".equals(tag.getTagId())) {
					// The "note" property must come back with its string value "check", not only
					// the tag id.
					assertEquals("check", tag.getProperty("note").getStringValue());
				}
			}
			// The voice tag sits on unitA, so asking for it on an object id "other" must return
			// false.
			assertFalse(again.hasSystemTagInstance(CtSystemTagId.CT_TAGID_VOICE, CtObjectType.CT_OBJTYPE_UNIT, null, "other"));
		} finally {
			// Both are closed in finally, so a failed assertion still releases the database and
			// the model.
			again.close();
			reopened.close();
		}
	}

	/**
	 * The document keeps its database as bytes (SqlUtil): a whole number past 32 bits, such as a
	 * time in milliseconds, comes back unchanged when those bytes are read into a new database.
	 */
	@Test
	public void wideIntegersComeBackWhole() throws Exception {
		// The same create statement is handed to serializeDatabase, keyed by table name, so the
		// table can be rebuilt when the bytes are read back.
		String create = "CREATE TABLE stamps (at INTEGER)";
		SqlDatabase db = SqlFactory.instance().createDatabase(new File(tmp.getRoot(), "stamps.db").getPath());
		db.open();
		ByteData data = new ByteData();
		try {
			db.executeUpdate(create);
			// 1700000000123 is about 395.8 times 2^32 (4294967296), so it survives only if the
			// full 64-bit value is kept.
			db.executeUpdate("INSERT INTO stamps (at) VALUES (?)", 1700000000123L);
			// Only the "stamps" table is written into data.
			SqlUtil.serializeDatabase(db, data, Collections.singletonList("stamps"),
					Collections.singletonMap("stamps", Collections.singletonList(create)));
		} finally {
			db.close();
		}

		// A different file is used, so the value read back can come only from the serialized
		// bytes.
		SqlDatabase back = SqlFactory.instance().createDatabase(new File(tmp.getRoot(), "back.db").getPath());
		back.open();
		try {
			// Reading starts at offset 0 of the whole byte array.
			SqlUtil.deserializeDatabase(back, data.getByteArray(), 0, null, null);
			SqlResultSet rows = back.executeQuery("SELECT at FROM stamps");
			try {
				assertTrue(rows.next());
				// Column 1 is the first selected column, at.
				assertEquals(1700000000123L, rows.getLong(1));
			} finally {
				rows.close();
			}
		} finally {
			back.close();
		}
	}
}
