/*
 * Starts the stand-ins for the servers named in res/raw/prometheus, on loopback: the backend (Backend,
 * http://127.0.0.1:8765/prometheus/, state from stubs/server/data.json), the push server (PushServer,
 * ws://127.0.0.1:8766/push) and Debian's prosody as the XMPP server (port 5222, domain "localhost", config
 * stubs/prosody/prosody.cfg.lua, a fresh data directory each start, accounts for the data file's managers and
 * users). Tests call ensureStarted(); the script stubs/servers runs main(). What already listens is left as it is.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.json.JSONObject;

public final class StubServers {
	static final String HOST = "127.0.0.1", XMPP_DOMAIN = "localhost";
	static final int BACKEND_PORT = 8765, PUSH_PORT = 8766, XMPP_PORT = 5222;
	/** the repository's stubs directory (the working directory of Maven and of the script is the repository) */
	static final File STUBS = new File(System.getProperty("stubs.dir", "stubs")).getAbsoluteFile();
	static final File PROSODY_CONFIG = new File(STUBS, "prosody/prosody.cfg.lua");
	/** prosody's data directory, also read by a backend that finds prosody already running */
	static final File PROSODY_DATA = new File(System.getProperty("stubs.prosody.dir",
			new File(System.getProperty("java.io.tmpdir"), "prometheus-prosody").getPath()));

	private StubServers() {
	}

	public static synchronized void ensureStarted() {
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(STUBS, "server/data.json").toPath()),
					StandardCharsets.UTF_8));
			if (!listening(XMPP_PORT)) startProsody(data);
			if (!listening(BACKEND_PORT)) Backend.start(new InetSocketAddress(HOST, BACKEND_PORT), data);
			if (!listening(PUSH_PORT)) {
				new PushServer(new InetSocketAddress(HOST, PUSH_PORT)).start();
				waitFor(PUSH_PORT, null);
			}
		} catch (Exception e) {
			throw new IllegalStateException("stub servers did not start", e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		ensureStarted();
		System.out.println("stub servers up: backend " + BACKEND_PORT + ", push " + PUSH_PORT + ", xmpp " + XMPP_PORT);
		new CountDownLatch(1).await();
	}

	private static void startProsody(JSONObject data) throws Exception {
		if (PROSODY_DATA.exists()) {
			try (Stream<java.nio.file.Path> old = Files.walk(PROSODY_DATA.toPath())) {
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		PROSODY_DATA.mkdirs();
		JSONObject managers = data.getJSONObject("managers"), users = data.getJSONObject("users");
		for (Iterator<String> it = managers.keys(); it.hasNext();) {
			String name = it.next();
			if (!xmppAccount(name, managers.getJSONObject(name).getString("password")))
				throw new IOException("prosodyctl register " + name + " failed, see " + PROSODY_DATA);
		}
		for (Iterator<String> it = users.keys(); it.hasNext();) {
			String mobile = it.next();
			if (!xmppAccount(mobile, users.getJSONObject(mobile).getString("password")))
				throw new IOException("prosodyctl register " + mobile + " failed, see " + PROSODY_DATA);
		}
		ProcessBuilder pb = new ProcessBuilder("prosody", "--config", PROSODY_CONFIG.getPath())
				.redirectErrorStream(true).redirectOutput(new File(PROSODY_DATA, "prosody.log"));
		pb.environment().put("STUB_PROSODY_DATA", PROSODY_DATA.getPath());
		final Process prosody = pb.start();
		Runtime.getRuntime().addShutdownHook(new Thread(prosody::destroy));
		waitFor(XMPP_PORT, prosody);
	}

	/** makes the XMPP account user@localhost with that password, or sets the password of an existing one */
	static boolean xmppAccount(String user, String password) {
		try {
			ProcessBuilder pb = new ProcessBuilder("prosodyctl", "--config", PROSODY_CONFIG.getPath(), "register", user,
					XMPP_DOMAIN, password).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(PROSODY_DATA, "prosodyctl.log")));
			pb.environment().put("STUB_PROSODY_DATA", PROSODY_DATA.getPath());
			return pb.start().waitFor() == 0;
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** waits up to 15 s (counted in sleeps: Robolectric's sandbox fakes the clock) */
	private static void waitFor(int port, Process process) throws Exception {
		for (int i = 0; i < 150; i++) {
			if (listening(port)) return;
			if (process != null && !process.isAlive()) break;
			Thread.sleep(100);
		}
		throw new IOException("nothing listens on " + port
				+ (process != null ? ", see " + new File(PROSODY_DATA, "prosody.log") : ""));
	}

	private static boolean listening(int port) {
		try {
			new Socket(HOST, port).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
