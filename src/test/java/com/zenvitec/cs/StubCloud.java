/*
 * JUnit rule that, before each test, starts a separate Java process running the stub server source
 * on two free loopback ports. It waits for the server's ready line and points the app's cloud root
 * URL at it, and after the test it stops that process. Its helpers register, log in and sign in
 * through the app's own cloud calls. Sign-in writes the login result into the stored user info,
 * optionally with a one-day test licence, so tests can then drive app features against the stub.
 */
package com.zenvitec.cs;

import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetServerUrlParam;
import com.zenvitec.cs.dc.params.CsLoginParam;
import com.zenvitec.cs.dc.params.CsRegisterParam;
import com.zenvitec.cs.dc.response.CsLoginResponse;
import com.zenvitec.cs.dc.response.CsRegisterResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.ModelInfo;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Test rule: runs stubs/server/StubServer.java as a subprocess on free loopback ports for one test and points the
 * app's root URL at it.
 */
public class StubCloud extends ExternalResource {
	/**
	 * HTTP port of the stub server, chosen anew on each start attempt; root is built from it.
	 */
	public int port;
	public String root;
	/**
	 * The running server process; after() stops it, and null means before() never started one.
	 */
	private Process process;

	@Override
	protected void before() throws Throwable {
		// Runs first, so statics left in this JVM by earlier tests are cleared before the new
		// test's app code runs.
		forgetScreensOfEarlierTests();
		File src = new File(System.getProperty("user.dir"), "stubs/server/StubServer.java");
		// The java binary of the running JVM is used, which runs the .java file given as its first
		// argument straight from source.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		BufferedReader out;
		String line;
		// a free port may be taken by another process before the server binds it: the server then exits, and is
		// started again on other ports
		for (int tries = 1; ; tries++) {
			port = freePort();
			int collabo = freePort();
			// Errors are merged into standard output, so one reader sees both the ready line and
			// any failure text.
			process = new ProcessBuilder(java, src.getPath(), String.valueOf(port), String.valueOf(collabo)).redirectErrorStream(true).start();
			out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			// The 60-second deadline is checked each time a line of output arrives.
			long end = System.currentTimeMillis() + 60000;
			// Lines are skipped until one starts with "StubServer:", which marks the server as
			// ready.
			while ((line = out.readLine()) != null && !line.startsWith("StubServer:")) {
				if (System.currentTimeMillis() > end) throw new IllegalStateException("stub server did not start");
			}
			// A null line means the process closed its output before becoming ready, so the loop
			// picks new ports; after the third failed attempt the rule gives up.
			if (line != null) break;
			if (tries == 3) throw new IllegalStateException("stub server exited");
		}
		// Copied into an effectively final local, because out is reassigned in the loop and the
		// lambda cannot capture it.
		BufferedReader log = out;
		boolean echo = Boolean.getBoolean("stub.echo"); // -Dstub.echo=true prints the server's request log
		// The output must keep being read, or the server could block once the pipe's buffer fills;
		// lines are only printed when echo is on.
		Thread drain = new Thread(() -> { try { for (String l; (l = log.readLine()) != null; ) if (echo) System.out.println("[stub] " + l); } catch (Exception ignored) { } }, "stub-server-out");
		// A daemon thread, so the reader never keeps the JVM alive after the tests.
		drain.setDaemon(true);
		drain.start();
		root = "http://127.0.0.1:" + port + "/";
		ModelInfo.BuildOptions.DIGITAL_CABINET_URL_ROOT = root;
		// The root is set in both the build options and the cloud service context before any test
		// call runs.
		CsCloudServiceContext.getInstance().setRootServer(root);
	}

	@Override
	protected void after() {
		if (process != null) {
			// destroy asks the process to end, waitFor gives it up to 10 seconds, and
			// destroyForcibly then ends it if it is still running.
			process.destroy();
			try { process.waitFor(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
			process.destroyForcibly();
		}
	}

	/** Each test is a new app process, but some registries are JVM statics: drop the screens of earlier tests. */
	private static void forgetScreensOfEarlierTests() throws Exception {
		Object registry = com.zenvitec.ui.UiCurrentActivityManager.getInstance();
		// The activity manager's current and previous screen fields are private, so they are
		// nulled by reflection; if a field is renamed, getDeclaredField throws and the rule fails.
		for (String name : new String[] { "mCurrent", "mPrev" }) {
			java.lang.reflect.Field f = registry.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(registry, null);
		}
		// a launcher screen of an earlier test listens to these keys (StartupActivity); none of this test does yet
		com.zenvitec.nt.NtUserDefaults defaults = com.zenvitec.nt.NtUserDefaults.getInstance();
		java.lang.reflect.Field l = defaults.getClass().getDeclaredField("_listeners");
		l.setAccessible(true);
		java.util.Map<?, ?> listeners = (java.util.Map<?, ?>) l.get(defaults);
		// Only the listeners for these three keys are removed; listeners for other keys stay in
		// the map.
		if (listeners != null) for (String key : new String[] { "LibraryItemVersion", "LibraryTemplateVersion", "LibraryBgImageVersion" }) listeners.remove(key);
	}

	private static int freePort() throws Exception {
		// Port 0 lets the OS pick a free port, but the socket closes at once, so the port may be
		// taken again before the server binds it; the retry loop in before() covers that.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) { return s.getLocalPort(); }
	}

	/** Registers a new account through the app's own register call; returns its mail address. */
	public String register(String password) {
		CsGetServerUrlParam host = new CsGetServerUrlParam();
		host.coLoginId = "";
		new CsCloudService().ExecuteGetServerUrlWithParams(host); // the REST host, as the login does
		CsRegisterParam p = new CsRegisterParam();
		// Eight characters of a random UUID keep each address unique, and the part before @ also
		// becomes the account name.
		p.email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		p.password = password;
		p.name = p.email.substring(0, p.email.indexOf('@'));
		CsRegisterResponse res = CsCloudService.executeRegisterWithParams(p);
		// Fails the test at once, with the code and message, when there is no response or the
		// error code is non-zero.
		if (res == null || res.errorCode != 0) throw new IllegalStateException("register failed: " + (res == null ? "null" : res.errorCode + " " + res.errorMessage));
		return p.email;
	}

	/**
	 * Signs in through the app's login call and keeps the result in the user settings as LoginDriver does; with
	 * licence true the test grants itself the app licence (the stand-in grants none).
	 */
	public CsLoginResponse signIn(String loginName, String password, boolean licence) {
		CsLoginResponse res = login(loginName, password);
		// A failed login is returned unchanged and nothing is stored, so callers can assert on its
		// errorCode.
		if (res == null || res.errorCode != 0) return res;
		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo u = settings.getUserInfo();
		// The stored user info is filled field by field from the response, and the password is
		// kept both as entered and as the logged-in one.
		u.coLoginId = res.coLoginId; u.inputedRootServer = root; u.companyId = res.companyId; u.loginName = res.loginName;
		u.restHost = res.restHost; u.email = res.email; u.userId = res.userId; u.nickname = res.name;
		u.password = password; u.loginedPassword = password; u.qwd = res.qwd; u.loginedQwd = res.qwd;
		u.isOnPremise = res.isOnPremise; u.companyName = res.companyName;
		u.autologin = true; u.alreadyLogined = true; u.userType = 4;
		// The licence must be in the user info before updateUserInfoForSettings stores it.
		if (licence) grantTestLicence(u);
		settings.updateUserInfoForSettings(u);
		return res;
	}

	/** The test's own licence: a "CR" entry valid for a day (never given by the server). */
	public static void grantTestLicence(CsDCUserInfo u) {
		java.util.HashMap<String, Object> cr = new java.util.HashMap<>();
		cr.put("licenseId", "CR");
		// The expiry is now plus 86,400,000 ms, which is 24 hours, stored as a double.
		cr.put("expireDateVal", (double) (System.currentTimeMillis() + 86400000L));
		java.util.ArrayList<java.util.HashMap<String, Object>> list = new java.util.ArrayList<>();
		list.add(cr);
		// A fresh cache replaces any earlier licence data and holds a single list under
		// "licenselist" with the one CR entry.
		u.licenseInfoCache = new java.util.HashMap<>();
		u.licenseInfoCache.put("licenselist", list);
		u.serverDate = new java.util.Date();
	}

	/** Logs in through the app's login call (no licence involved). */
	public CsLoginResponse login(String loginName, String password) {
		CsLoginParam p = new CsLoginParam();
		p.loginName = loginName;
		p.password = password;
		// The same empty company login id that register sends to the server URL lookup.
		p.coLoginId = "";
		return CsCloudService.executeLoginWithParam(p);
	}
}
