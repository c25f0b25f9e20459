package com.zenvitec.ex.webdav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.ICmApplication;
import com.zenvitec.cm.ICmUIProvider;
import com.zenvitec.network.NwWebDAVRequest;
import com.zenvitec.nt.NtUserDefaults;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A note file goes up to a WebDAV folder and comes back down through WebDAVManager, against a
 * WebDAV endpoint on this machine (a folder served over HTTP with PROPFIND, PUT, GET and MKCOL).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebDAVManagerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private File root;
	private String base;

	/** Serves the folder root under /dav/, as a WebDAV server does. */
	private void handle(HttpExchange ex) throws IOException {
		String path = URLDecoder.decode(ex.getRequestURI().getPath(), "UTF-8").substring("/dav".length());
		File f = new File(root, path);
		byte[] body = ex.getRequestBody().readAllBytes();
		switch (ex.getRequestMethod()) {
			case "PROPFIND": {
				if (!f.exists()) { reply(ex, 404, new byte[0]); return; }
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">");
				response(xml, ex.getRequestURI().getPath(), f);
				String depth = ex.getRequestHeaders().getFirst("Depth");
				if (f.isDirectory() && !"0".equals(depth)) {
					for (File c : f.listFiles()) {
						String dir = ex.getRequestURI().getPath();
						response(xml, dir + (dir.endsWith("/") ? "" : "/") + c.getName() + (c.isDirectory() ? "/" : ""), c);
					}
				}
				xml.append("</D:multistatus>");
				reply(ex, 207, xml.toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			case "PUT": {
				boolean existed = f.exists();
				Files.write(f.toPath(), body);
				reply(ex, existed ? 200 : 201, new byte[0]);
				return;
			}
			case "GET":
				if (!f.isFile()) { reply(ex, 404, new byte[0]); return; }
				reply(ex, 200, Files.readAllBytes(f.toPath()));
				return;
			case "MKCOL":
				reply(ex, f.exists() ? 405 : (f.mkdir() ? 201 : 409), new byte[0]);
				return;
			default:
				reply(ex, 405, new byte[0]);
		}
	}

	private static void response(StringBuilder xml, String href, File f) {
		xml.append("<D:response><D:href>").append(href).append("</D:href><D:propstat><D:prop>")
				.append("<D:displayname>").append(f.getName()).append("</D:displayname>")
				.append(f.isDirectory() ? "<D:resourcetype><D:collection/></D:resourcetype>" : "<D:resourcetype/>")
				.append("<D:getcontentlength>").append(f.isFile() ? f.length() : 0).append("</D:getcontentlength>")
				.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		if (status == 207) ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
		ex.close();
	}

	@Before
	public void setUp() throws Exception {
		root = tmp.newFolder("davroot");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/dav", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				reply(ex, 500, new byte[0]);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/dav/";

		Context context = RuntimeEnvironment.getApplication();
		CmUtils.initialize(new ICmApplication() {
			@Override public ICmUIProvider getUIProvider() { return null; }
			@Override public ICmAppLowMemory getLowMemoryManager() { return null; }
			@Override public boolean isDebug() { return true; }
			@Override public boolean isTabletSize(Context c) { return false; }
		}, context);
		NtUserDefaults.initialize(context);
		NwWebDAVRequest.Companion.setTempFileCreator(new NwWebDAVRequest.ITempFileCreator() {
			@Override public File createTempFile(String prefix, String extension) {
				try {
					return File.createTempFile(prefix, extension, CmUtils.getTemporaryDataDirectory());
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void serversAreStoredInTheSettings() {
		assertNull(WebDAVManager.getWebDAVInfo());
		WebDAVManager.addWebDAVInfo(new WebDAVInfo(base, "teacher", "secret", "School"));
		WebDAVInfo info = WebDAVManager.getWebDAVInfo();
		assertNotNull(info);
		assertEquals(base, info.getRoot());
		assertEquals("teacher", info.getUserName());
		assertEquals("secret", info.getPassword());
		WebDAVManager.removeWebDAVInfo(base);
		assertTrue(WebDAVManager.getWebDAVInfos().isEmpty());
	}

	@Test
	public void noteGoesUpAndComesBack() throws Exception {
		WebDAVInfo info = new WebDAVInfo(base, "teacher", "secret", "School");
		assertTrue(WebDAVManager.tryConnect(info));
		assertEquals(201, WebDAVManager.CreateDirectory(info, base + "notes/"));

		byte[] note = "PK\u0003\u0004 a note archive".getBytes(StandardCharsets.ISO_8859_1);
		File local = tmp.newFile("Lesson 1.atdoc");
		Files.write(local.toPath(), note);
		assertTrue(WebDAVManager.upload(info, base + "notes/", "Lesson%201.atdoc", local));
		assertTrue(new File(root, "notes/Lesson 1.atdoc").isFile());
		// the same name again goes next to the first, not over it
		assertTrue(WebDAVManager.upload(info, base + "notes/", "Lesson%201.atdoc", local));
		assertTrue(new File(root, "notes/Lesson 1-1.atdoc").isFile());

		File back = WebDAVManager.download(info, base + "notes/Lesson%201.atdoc");
		assertNotNull(back);
		assertArrayEquals(note, Files.readAllBytes(back.toPath()));
		assertNull(WebDAVManager.download(info, base + "notes/missing.atdoc"));
		assertFalse(WebDAVManager.tryConnect(new WebDAVInfo(base + "nowhere/", null, null, null)));
	}
}
