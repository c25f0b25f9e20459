package com.zenvitec.ex.webdav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A note file goes up to the user's WebDAV library folder and comes back down through
 * WebDAVManager (as SendDialog's WebDAV export and the cabinet's WebDAV import use it), against the
 * stand-in cloud server of stubs/server, started here on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebDAVManagerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Process server;
	private String base;

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	private static String post(String url, String json) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Before
	public void setUp() throws Exception {
		int port = freePort();
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/server/StubServer.java", String.valueOf(port), String.valueOf(freePort()))
				.redirectErrorStream(true).redirectOutput(tmp.newFile("server.log")).start();
		String root = "http://127.0.0.1:" + port + "/";
		String reply = null;
		// the server compiles its source first: wait for it to listen (a minute at most)
		for (int i = 0; i < 600 && reply == null; i++) {
			try {
				reply = post(root + "mmjeditor2/2.0/users2/register",
						"{\"email\":\"webdav-user@example.com\",\"password\":\"secret\",\"name\":\"Teacher\"}");
			} catch (java.net.ConnectException notYet) {
				Thread.sleep(100);
			}
		}
		assertNotNull("the stand-in server did not start", reply);
		Matcher m = Pattern.compile("\"userId\"\\s*:\\s*\"([^\"]+)\"").matcher(reply);
		assertTrue(reply, m.find());
		base = root + "dav/" + m.group(1) + "/";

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
	public void tearDown() throws Exception {
		server.destroy();
		server.waitFor(10, TimeUnit.SECONDS);
	}

	@Test
	public void serversAreStoredInTheSettings() {
		assertNull(WebDAVManager.getWebDAVInfo());
		WebDAVManager.addWebDAVInfo(new WebDAVInfo(base, "webdav-user@example.com", "secret", "School"));
		WebDAVInfo info = WebDAVManager.getWebDAVInfo();
		assertNotNull(info);
		assertEquals(base, info.getRoot());
		assertEquals("webdav-user@example.com", info.getUserName());
		assertEquals("secret", info.getPassword());
		WebDAVManager.removeWebDAVInfo(base);
		assertTrue(WebDAVManager.getWebDAVInfos().isEmpty());
	}

	@Test
	public void noteGoesUpAndComesBack() throws Exception {
		WebDAVInfo info = new WebDAVInfo(base, "webdav-user@example.com", "secret", "School");
		assertTrue(WebDAVManager.tryConnect(info));
		assertFalse("wrong password accepted", WebDAVManager.tryConnect(new WebDAVInfo(base, "webdav-user@example.com", "wrong", null)));
		assertEquals(201, WebDAVManager.CreateDirectory(info, base + "notes/"));

		byte[] note = "PK\u0003\u0004 a note archive".getBytes(StandardCharsets.ISO_8859_1);
		File local = tmp.newFile("Lesson 1.atdoc");
		Files.write(local.toPath(), note);
		assertTrue(WebDAVManager.upload(info, base + "notes/", "Lesson%201.atdoc", local));
		// the same name again goes next to the first, not over it
		assertTrue(WebDAVManager.upload(info, base + "notes/", "Lesson%201.atdoc", local));

		File back = WebDAVManager.download(info, base + "notes/Lesson%201.atdoc");
		assertNotNull(back);
		assertArrayEquals(note, Files.readAllBytes(back.toPath()));
		File second = WebDAVManager.download(info, base + "notes/Lesson%201-1.atdoc");
		assertNotNull("the second upload was not kept beside the first", second);
		assertArrayEquals(note, Files.readAllBytes(second.toPath()));
		assertNull(WebDAVManager.download(info, base + "notes/missing.atdoc"));
		assertFalse(WebDAVManager.tryConnect(new WebDAVInfo(base + "nowhere/", "webdav-user@example.com", "secret", null)));
	}

	@Test
	public void gzipEncodedNoteIsSavedUnzipped() throws Exception {
		byte[] note = "PK\u0003\u0004 a note archive".getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
			z.write(note);
		}
		// a WebDAV server that answers the app's "Accept-Encoding: gzip" with a compressed body
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread server = new Thread(() -> {
				try (Socket s = ss.accept()) {
					InputStream in = s.getInputStream();
					for (int c, n = 0; n < 4 && (c = in.read()) >= 0; ) n = c == "\r\n\r\n".charAt(n) ? n + 1 : c == '\r' ? 1 : 0;
					OutputStream out = s.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\nContent-Length: " + gz.size()
							+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					gz.writeTo(out);
				} catch (IOException ignored) {
				}
			});
			server.setDaemon(true);
			server.start();
			String root = "http://127.0.0.1:" + ss.getLocalPort() + "/";
			File back = WebDAVManager.download(new WebDAVInfo(root, "webdav-user@example.com", "secret", null), root + "Lesson%201.atdoc");
			assertNotNull(back);
			assertArrayEquals(note, Files.readAllBytes(back.toPath()));
		}
	}
}
