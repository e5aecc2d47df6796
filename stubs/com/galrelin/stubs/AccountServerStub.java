/*
 * Plain stand-in for the account/tutorial web service that AccountService calls (host
 * www.service.example, over https). It is not the real service and no sign-in service: accounts live
 * in memory, and every login is refused with the app's own error word, so nothing ever makes a key
 * for DeviceSecurity.verifyKey. It serves https with a self-signed key for the named host that the
 * JDK's keytool makes once per run. start() points this JVM's https proxy at a small tunnel in front
 * of it (a proxy answers CONNECT, then relays the bytes) and makes the JVM's https default trust
 * that key alone, so HttpsURLConnection sends its requests for the named host here; stop()
 * restores the settings.
 */
package com.galrelin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import static org.robolectric.Shadows.shadowOf;

public class AccountServerStub {

	private static final String HOST = "www.service.example";
	private static final String[] PROXY_KEYS = { "https.proxyHost", "https.proxyPort", "http.nonProxyHosts" };
	private static SSLContext tls;

	/** Tutorial video page per module (1-7); %d is the section (1-3). */
	private static final String[] VIDEOS = {
		"https://view.vzaar.com/10%d0/player",
		"https://view.vzaar.com/20%d0/player",
		"https://view.vzaar.com/30%d0/player",
		"https://view.vzaar.com/40%d0/player",
		"https://www.youtube.com/embed/tutorial5-%d",
		"https://www.youtube.com/embed/tutorial6-%d",
		"https://www.youtube.com/embed/tutorial7-%d",
	};

	/** Registration form values (personalId, email, password, first_name, last_name) by personalId. */
	private final Map<String, Map<String, String>> accounts = new HashMap<String, Map<String, String>>();
	/** Product registration form values (as write_product_registration posts them) by unique_id + "/" + bar_code. */
	private final Map<String, Map<String, String>> registrations = new HashMap<String, Map<String, String>>();
	private final Map<String, String> savedProxy = new HashMap<String, String>();
	private HttpsServer server;
	private ServerSocket tunnel;
	/** The tunnel's open connections, closed by stop() so that no request waits on a stopped server. */
	private final Set<Socket> relayed = ConcurrentHashMap.newKeySet();
	private SSLSocketFactory savedTls;

	/** Starts on free loopback ports, points the JVM's https proxy and trust at it and returns the tunnel's port. */
	public int start() throws IOException {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final ServerSocket accepting = tunnel;
		final int httpsPort = server.getAddress().getPort();
		Thread proxy = new Thread(() -> {
			try {
				while (true) {
					Socket client = accepting.accept();
					relayed.add(client);
					new Thread(() -> relay(client, httpsPort)).start();
				}
			} catch (IOException closed) {
				// stop() closed the tunnel
			}
		});
		proxy.setDaemon(true);
		proxy.start();
		for (String key : PROXY_KEYS) {
			savedProxy.put(key, System.getProperty(key));
		}
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", Integer.toString(tunnel.getLocalPort()));
		System.setProperty("http.nonProxyHosts", "");
		savedTls = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
		return tunnel.getLocalPort();
	}

	public void stop() {
		for (String key : PROXY_KEYS) {
			if (savedProxy.get(key) == null) {
				System.clearProperty(key);
			} else {
				System.setProperty(key, savedProxy.get(key));
			}
		}
		if (savedTls != null) {
			HttpsURLConnection.setDefaultSSLSocketFactory(savedTls);
			savedTls = null;
		}
		if (server != null) {
			server.stop(0);
			server = null;
			try {
				tunnel.close();
				for (Socket client : relayed) {
					client.close();
				}
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** A key and certificate for HOST, made with the JDK's keytool, as both server key and the only trusted one. */
	private static synchronized SSLContext tls() throws IOException {
		if (tls == null) {
			File store = File.createTempFile("stand-in", ".p12");
			store.delete();
			store.deleteOnExit();
			char[] password = "stand-in".toCharArray();
			try {
				Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
						"-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7", "-dname", "CN=" + HOST,
						"-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12", "-keystore", store.getPath(),
						"-storepass", "stand-in", "-keypass", "stand-in").inheritIO().start();
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool failed");
				}
				KeyStore keys = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(store)) {
					keys.load(in, password);
				}
				KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagers.init(keys, password);
				TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trust.init(keys);
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
				tls = context;
			} catch (GeneralSecurityException | InterruptedException e) {
				throw new IOException(e);
			}
		}
		return tls;
	}

	/** The proxy's part of one https request: answers the CONNECT, then relays the bytes both ways to the server. */
	private void relay(Socket client, int httpsPort) {
		try (Socket from = client; Socket to = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
			InputStream in = from.getInputStream();
			for (int last = 0, b; last != 0x0d0a0d0a && (b = in.read()) >= 0; ) {
				last = last << 8 | b;
			}
			from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread up = new Thread(() -> copy(in, to));
			up.start();
			copy(to.getInputStream(), from);
			up.join();
		} catch (IOException | InterruptedException e) {
			// the connection ended
		}
		relayed.remove(client);
	}

	private static void copy(InputStream in, Socket out) {
		try {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.getOutputStream().write(buffer, 0, n);
			}
			out.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
	}

	/** Replies come back from a background thread onto the main looper: runs it until done (at most 10 s). */
	public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done.getAsBoolean();
	}

	public synchronized void addAccount(String personalId, String email, String passwordMd5, String firstName, String lastName) {
		Map<String, String> form = new HashMap<String, String>();
		form.put("personalId", personalId);
		form.put("email", email);
		form.put("password", passwordMd5);
		form.put("first_name", firstName);
		form.put("last_name", lastName);
		accounts.put(personalId, form);
	}

	/** fields: keyed as write_product_registration posts them (purchase_date "yyyy-MM-dd HH:mm:ss", store_name, ...). */
	public synchronized void addRegistration(String uniqueId, String barCode, Map<String, String> fields) {
		registrations.put(uniqueId + "/" + barCode, new HashMap<String, String>(fields));
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		addQuery(exchange.getRequestURI().getRawQuery(), params);
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(exchange.getRequestBody());
		if (contentType != null && contentType.contains("boundary=")) {
			addMultipart(new String(body, StandardCharsets.UTF_8), contentType.substring(contentType.indexOf("boundary=") + 9), params);
		}
		String path = exchange.getRequestURI().getPath();
		String reply = reply(path.substring(path.lastIndexOf('/') + 1), params);
		byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The reply text for an endpoint (last path segment), or null for HTTP 404. */
	private synchronized String reply(String endpoint, Map<String, String> p) {
		if (endpoint.equals("LoginNew.php") || endpoint.equals("LoginScubaEarth.php")) {
			if (empty(p.get("personalId")) || empty(p.get("password"))) {
				return "missing_parameters";
			}
			return endpoint.equals("LoginNew.php") ? "incorrect_login" : "incorrect_padi_login";
		} else if (endpoint.equals("RegisterNew.php")) {
			return register(p);
		} else if (endpoint.equals("PasswordReset.php")) {
			if (empty(p.get("email"))) {
				return "all_fields_required";
			}
			return findByEmail(p.get("email")) != null ? "ok. password reset" : "email_does_not_exist";
		} else if (endpoint.startsWith("read_owner_information")) {
			// Owner information is the signed-in user's; no one is ever signed in here
			return "<notLoggedIn/>";
		} else if (endpoint.equals("read_product_registration.php")) {
			return productRegistration(registrations.get(p.get("unique_id") + "/" + p.get("bar_code")));
		} else if (endpoint.equals("write_product_registration_new.php")) {
			if (empty(p.get("unique_id")) || empty(p.get("bar_code"))) {
				return "missing_parameters";
			}
			String key = p.get("unique_id") + "/" + p.get("bar_code");
			if (registrations.containsKey(key)) {
				return "in_use";
			}
			registrations.put(key, p);
			return "ok. product registered";
		} else if (endpoint.equals("TutorialVideos.php")) {
			int module = number(p.get("module_id"));
			int section = number(p.get("section_id"));
			if (module < 1 || module > VIDEOS.length || section < 1 || section > 3) {
				return null;
			}
			return String.format(VIDEOS[module - 1], section);
		}
		return null;
	}

	private String register(Map<String, String> p) {
		for (String field : new String[] { "personalId", "email", "password", "first_name", "last_name" }) {
			if (empty(p.get(field))) {
				return "all_fields_required";
			}
		}
		String name = p.get("personalId");
		if (name.length() < 6 || name.length() > 20) {
			return "username_bad_length";
		} else if (accounts.containsKey(name)) {
			return "username_taken";
		} else if (findByEmail(p.get("email")) != null) {
			return "email_in_use";
		}
		accounts.put(name, p);
		return "ok. account created: " + name;
	}

	private Map<String, String> findByEmail(String email) {
		for (Map<String, String> account : accounts.values()) {
			if (account.get("email").equalsIgnoreCase(email)) {
				return account;
			}
		}
		return null;
	}

	/** The registration in the XML text TextValueReader reads, or a reply without the group. */
	private static String productRegistration(Map<String, String> form) {
		if (form == null) {
			return "<notRegistered/>";
		}
		String[][] fields = { { "purchaseDate", "purchase_date" }, { "storeName", "store_name" },
				{ "storeAddress", "store_address" }, { "storeCity", "store_city" }, { "storeZIP", "store_zip" },
				{ "storeState", "store_state" }, { "storeCountry", "store_country" }, { "storeWebsite", "store_website" } };
		StringBuilder text = new StringBuilder("<productRegistration>");
		for (String[] field : fields) {
			String value = form.get(field[1]) == null ? "" : form.get(field[1]);
			value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			text.append('<').append(field[0]).append('>').append(value).append("</").append(field[0]).append('>');
		}
		return text.append("</productRegistration>").toString();
	}

	private static void addQuery(String query, Map<String, String> params) throws IOException {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	/** Form parts of a multipart body; the closing "--boundary--" may be missing. */
	private static void addMultipart(String body, String boundary, Map<String, String> params) {
		for (String part : body.split("--" + boundary.trim(), -1)) {
			int headerEnd = part.indexOf("\r\n\r\n");
			int nameStart = part.indexOf("name=\"");
			if (part.startsWith("--") || headerEnd < 0 || nameStart < 0 || nameStart > headerEnd) {
				continue;
			}
			String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
			String value = part.substring(headerEnd + 4);
			params.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
