/*
 * Builds a one-page note in a temporary folder before each test and then drives
 * CvZippedXMLConvertUtils: export to an archive and import back, with and without a password, and
 * the import results for a changed entry and for a file that is not a zip. Each import is compared
 * with the original by root model type, child count and the page's pageId. Two tests send a text
 * body through CvTextSubconverterUtils generate and parse, one with a blank line and one with
 * handwriting strokes. The last feeds a media file XML to the incoming subconverter and checks
 * both the model and the local record.
 */
package com.zenvitec.cv.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.PBE;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConvertType;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.MediaFiles.CvMediaFilesDef;
import com.zenvitec.cv.xml.MediaFiles.CvMediaFilesIncomingSubconverter;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.media.video.compat.MfLocal;
import com.zenvitec.media.video.compat.MfLocalConverter;
import com.zenvitec.nt.NtDocumentTemplate;
import com.zenvitec.nt.NtStartup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * A note travels as a zipped XML archive: CvZippedXMLConvertUtils exports its state data and
 * imports it back, plain or encrypted with a password; a wrong password is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ZippedXMLArchiveTest {

	/**
	 * JUnit gives each test a fresh directory under this rule and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by makeDocument before every test; each test exports this file.
	 */
	private File stateFile;
	/**
	 * The page id of the original note, which assertSameDocument compares against each imported
	 * copy.
	 */
	private String pageId;

	@Before
	public void makeDocument() {
		// as each screen of the app does before it opens a note
		NtStartup.initialize(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		// The document is created under the name "note.state", the same name stateFile is built
		// from at the end of this method.
		IModelManager mm = NtDocumentTemplate.newDocument(tmp.getRoot(), "note.state");
		assertNotNull(mm);
		// The root's first child is the note's page, whose pageId identifies it after import.
		IModel page = mm.getRootModel().getFirstChild();
		pageId = page.getPropertyAsString("pageId");
		assertNotNull(pageId);
		// The note is saved before the manager closes, so the state file that export reads holds
		// it.
		mm.ensureSavedToStateData(new ModelManagerSaveContext());
		mm.close();
		stateFile = new File(tmp.getRoot(), "note.state");
	}

	/**
	 * The decryptor ignores the encrypted password it is given and returns the PBE passed in, so
	 * each test picks which password the import tries.
	 */
	private static Map<String, Object> withDecryptor(final PBE pbe) {
		Map<String, Object> options = new HashMap<String, Object>();
		options.put(CvZippedXMLConvertUtils.OPTION_KEY_DECRYPTOR, new ICvGetDecryptor() {
			@Override
			public PBE getDecryptor(byte[] encryptedPassword) {
				return pbe;
			}
		});
		return options;
	}

	/**
	 * Restores the imported state file, checks it matches the note made in makeDocument, and
	 * closes it in finally even when an assertion fails.
	 */
	private void assertSameDocument(File importedState) {
		IModelManager mm = ModelManagerFactory.restoreModelManager(importedState);
		assertNotNull(mm);
		try {
			IModel root = mm.getRootModel();
			assertEquals("$freenote", root.getModelType());
			// Exactly one child: the single page the new document was made with.
			assertEquals(1, root.getChildModels().size());
			assertEquals(pageId, root.getFirstChild().getPropertyAsString("pageId"));
		} finally {
			mm.close();
		}
	}

	@Test
	public void plainArchiveExportsAndImportsBack() throws Exception {
		File archive = new File(tmp.getRoot(), "note.atdoc");
		// A null PBE gives a plain archive; the options map is empty.
		assertEquals(CvResult.Export.Success, CvZippedXMLConvertUtils.exportStateDataFile(
				stateFile, archive, CvZippedXMLKind.Hayabusadoc, new HashMap<String, Object>(), null, null));
		ZipFile zip = new ZipFile(archive);
		// A plain archive must hold both the root manifest and the MD5 checksum entry.
		assertNotNull(zip.getEntry(CvZippedXMLConvertUtils.ROOT_MANIFEST_FILENAME));
		assertNotNull(zip.getEntry(CvZippedXMLConvertUtils.MD5CHECKSUM_FILENAME));
		zip.close();

		File imported = new File(tmp.getRoot(), "imported.state");
		// The import writes to a separate file, so the comparison cannot read the original state
		// file.
		assertEquals(CvResult.Import.Success, CvZippedXMLConvertUtils.importArchivedDoc(
				archive, imported, CvZippedXMLKind.Hayabusadoc, new HashMap<String, Object>(), null));
		assertSameDocument(imported);
	}

	@Test
	public void passwordArchiveOpensOnlyWithItsPassword() throws Exception {
		File archive = new File(tmp.getRoot(), "secret.atdoc");
		// Passing PBE("s3cret") encrypts the export, which adds the encryption entry checked next.
		assertEquals(CvResult.Export.Success, CvZippedXMLConvertUtils.exportStateDataFile(
				stateFile, archive, CvZippedXMLKind.Hayabusadoc, new HashMap<String, Object>(), new PBE("s3cret"), null));
		ZipFile zip = new ZipFile(archive);
		assertNotNull(zip.getEntry(CvZippedXMLConvertUtils.ENCRYPTION_FILENAME));
		zip.close();

		File refused = new File(tmp.getRoot(), "refused.state");
		// A wrong password must give FailPassword rather than another failure, and the import is
		// refused.
		assertEquals(CvResult.Import.FailPassword, CvZippedXMLConvertUtils.importArchivedDoc(
				archive, refused, CvZippedXMLKind.Hayabusadoc, withDecryptor(new PBE("wrong")), null));

		File imported = new File(tmp.getRoot(), "imported.state");
		// With the decryptor returning the export's own password, the same archive imports.
		assertEquals(CvResult.Import.Success, CvZippedXMLConvertUtils.importArchivedDoc(
				archive, imported, CvZippedXMLKind.Hayabusadoc, withDecryptor(new PBE("s3cret")), null));
		assertTrue(imported.length() > 0);
		assertSameDocument(imported);
	}

	@Test
	public void changedArchiveIsRefused() throws Exception {
		// A plain archive is exported first; the copy below changes one entry of it.
		File archive = new File(tmp.getRoot(), "note.atdoc");
		assertEquals(CvResult.Export.Success, CvZippedXMLConvertUtils.exportStateDataFile(
				stateFile, archive, CvZippedXMLKind.Hayabusadoc, new HashMap<String, Object>(), null, null));
		// the same entries, one of them changed
		File changed = new File(tmp.getRoot(), "changed.atdoc");
		ZipFile src = new ZipFile(archive);
		java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(changed));
		// Every entry is copied unchanged except the root manifest.
		for (java.util.Enumeration<? extends java.util.zip.ZipEntry> e = src.entries(); e.hasMoreElements(); ) {
			java.util.zip.ZipEntry entry = e.nextElement();
			byte[] data = src.getInputStream(entry).readAllBytes();
			if (entry.getName().equals(CvZippedXMLConvertUtils.ROOT_MANIFEST_FILENAME)) {
				// One added newline changes the manifest's bytes, so its MD5 no longer fits the
				// checksum entry and the import must report FailChecksum.
				data = (new String(data, "UTF-8") + "\n").getBytes("UTF-8");
			}
			// A fresh ZipEntry with only the name is written, so the source entry's stored size
			// and CRC, which no longer fit the changed manifest, are not carried over.
			out.putNextEntry(new java.util.zip.ZipEntry(entry.getName()));
			out.write(data);
			out.closeEntry();
		}
		out.close();
		src.close();
		assertEquals(CvResult.Import.FailChecksum, CvZippedXMLConvertUtils.importArchivedDoc(
				changed, new File(tmp.getRoot(), "c.state"), CvZippedXMLKind.Hayabusadoc, new HashMap<String, Object>(), null));

		// newFile makes an empty file, which cannot be read as a zip, giving FailReadZip.
		File notZip = tmp.newFile("not.atdoc");
		assertEquals(CvResult.Import.FailReadZip, CvZippedXMLConvertUtils.importArchivedDoc(
				notZip, new File(tmp.getRoot(), "n.state"), CvZippedXMLKind.Hayabusadoc, new HashMap<String, Object>(), null));
	}

	@Test
	public void textWithABlankLineComesBackWhole() {
		// the text unit's body, as the archive's text XML writes and reads it
		String uri = "http://xmlns.zenvitec.com/noteanytime/text/1.0";
		// The body element lives in the text namespace, because the parser looks for "p" elements
		// in that same namespace.
		org.w3c.dom.Element body = XmlUtils.newDocument().createElementNS(uri, "body");
		// The single string with a blank line is written as paragraph elements into body.
		com.zenvitec.cv.xml.text.CvTextSubconverterUtils.generateStringWsElementInto(body,
				java.util.Collections.singletonList(new com.zenvitec.un.text.model.stringws.StringWithStrokes("one\n\nthree")), uri);
		StringBuilder text = new StringBuilder();
		// The runs of every parsed paragraph are joined; the result must match the input, so the
		// blank line between "one" and "three" is kept as "\n\n".
		for (com.zenvitec.un.text.model.stringws.StringWithStrokes run
				: com.zenvitec.cv.xml.text.CvTextSubconverterUtils.parseParagraphElements(body.getElementsByTagNameNS(uri, "p"), uri)) {
			text.append(run.getString());
		}
		assertEquals("one\n\nthree", text.toString());
	}

	@Test
	public void handwritingInTextComesBackWithItsColourAndPlace() {
		String uri = "http://xmlns.zenvitec.com/noteanytime/text/1.0";
		org.w3c.dom.Element body = XmlUtils.newDocument().createElementNS(uri, "body");
		// A mid grey, rgb(127, 127, 127), whose value must come back unchanged from the stroke
		// style.
		int grey = android.graphics.Color.rgb(127, 127, 127);
		com.zenvitec.mazecclient.stroke.HandwriteStrokes strokes = new com.zenvitec.mazecclient.stroke.HandwriteStrokes(0, 10);
		// One stroke of two points from (0,0) to (5,5), with empty byte lists.
		strokes.addStroke(new com.zenvitec.mazecclient.stroke.HandwriteStroke(
				java.util.Arrays.asList(new android.graphics.PointF(0, 0), new android.graphics.PointF(5, 5)), new java.util.ArrayList<Byte>(), new java.util.ArrayList<Byte>(),
				com.zenvitec.mazecclient.stroke.StrokeStyle.standartStyle(grey, 1f, null), null));
		// The outer bounds set here, left 10, top 20, right 40, bottom 50, are what
		// back.getBounds() must return.
		strokes.setOuterBounds(new android.graphics.RectF(10, 20, 40, 50));
		com.zenvitec.cv.xml.text.CvTextSubconverterUtils.generateStringWsElementInto(body, java.util.Collections.singletonList(
				new com.zenvitec.un.text.model.stringws.StringWithStrokes(java.util.Collections.<com.zenvitec.mazecclient.stroke.IHandwriteStrokes>singletonList(strokes),
						java.util.Collections.singletonList(new com.zenvitec.un.text.model.attr.StrokeAttributes()))), uri);
		// Reads the first strokes of the first parsed paragraph, the only ones written.
		com.zenvitec.mazecclient.stroke.IHandwriteStrokes back = com.zenvitec.cv.xml.text.CvTextSubconverterUtils
				.parseParagraphElements(body.getElementsByTagNameNS(uri, "p"), uri).get(0).getStrokes().get(0);
		assertEquals(grey, back.getStrokeAt(0).getStyle().getLineColor());
		// RectF equality compares all four edges, so any shift in place fails here.
		assertEquals(new android.graphics.RectF(10, 20, 40, 50), back.getBounds());
	}

	/** A media file record with a local ID brings its local-collection details into that ID's local file record. */
	@Test
	public void mediaFileLocalCollectionReachesTheLocalRecord() throws Exception {
		// The XML is written into its own folder, which CvDirectoryConvertContext below reads
		// from.
		File dir = tmp.newFolder("mediafiles");
		// One record with ticket, local_id and server_id attributes, plus a local-collection
		// holding uuid, file_name and data_size.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<mediafiles xmlns=\"" + CvMediaFilesDef.NAMESPACE_URI + "\">"
				+ "<record ticket=\"ticket-1\" local_id=\"local-1\" server_id=\"server-1\">"
				+ "<local-collection><uuid>UUID-1</uuid><file_name>clip.mp4</file_name><data_size>1234</data_size></local-collection>"
				+ "</record></mediafiles>";
		Files.write(new File(dir, "mediafiles.1.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		IModelManager mm = ModelManagerFactory.newModelManager(new File(tmp.getRoot(), "mediafiles.state"), "$freenote");
		try {
			CvConvertItem item = new CvConvertItem();
			item.convertType = CvConvertType.Incoming;
			item.context = new CvDirectoryConvertContext(mm, dir);
			// externalRef names the file relative to the context's directory.
			item.externalRef = "mediafiles.1.xml";
			CvMediaFilesIncomingSubconverter converter = new CvMediaFilesIncomingSubconverter();
			// accept must say yes before convert is called on the same item.
			assertTrue(converter.accept(item));
			converter.convert(item);
			// The converted model keys the record by its ticket and keeps the local id under
			// "localID".
			assertEquals("local-1", item.model.getPropertyAsModel("ticket-1").getPropertyAsString("localID"));

			// The local record is looked up by the record's local_id, and must carry the file name
			// and uuid from local-collection.
			MfLocal local = MfLocalConverter.Companion.getInstance().find("local-1");
			assertNotNull("no local record", local);
			assertEquals("clip.mp4", local.getFilename());
			assertEquals("UUID-1", local.getUuid());
		} finally {
			// Closed in finally so a failed assertion still releases the model manager.
			mm.close();
		}
	}
}
