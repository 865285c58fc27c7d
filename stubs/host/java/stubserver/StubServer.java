// Stand-in for the two outside services the app calls over HTTPS, served on this machine
// (127.0.0.1:443; stubs/hosts points the code's own host names here and the build makes the
// self-signed certificate and the trust store, see build-res.sh):
// - the breached-password range API: GET /range/<5 hex> answers "SUFFIX:COUNT" lines, each ended
//   by CRLF, for the SHA-1 hashes of the passwords listed with their counts in
//   stubs/breached-passwords.txt that start with that prefix, and like the real service's answers
//   it is never empty: three random suffixes with count 0 follow, as in the service's padding;
// - the cloud functions: checkIfDeviceTrusted, addTrustedDevice, sendDeviceVerificationEmail (the
//   email counts as clicked, so the device becomes trusted) and sendDeleteAccountVerificationEmail
//   (the request is recorded).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
	
	private static HttpsServer server;
	private static final SecureRandom RANDOM = new SecureRandom();
	/** Trusted device ids, by user id. */
	public static final Map<String, Set<String>> trustedDevices = new ConcurrentHashMap<>();
	/** Emails that asked for their account to be deleted. */
	public static final List<String> deletionRequests = new ArrayList<>();
	
	/** Starts the server unless it runs already. */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream stream = new FileInputStream(System.getProperty("stubserver.keystore", "target/stub-server.p12"))) {
			keys.load(stream, "changeit".toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/range/", StubServer::range);
		server.createContext("/", StubServer::function);
		server.start();
	}
	
	/** Stops the server, so the services cannot be reached. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}
	
	private static void range(HttpExchange exchange) throws IOException {
		String prefix = exchange.getRequestURI().getPath().substring("/range/".length()).toUpperCase();
		StringBuilder body = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("stubserver.breached", "stubs/breached-passwords.txt")), StandardCharsets.UTF_8)) {
			int colon = line.lastIndexOf(':');
			if (line.isEmpty() || line.startsWith("#") || colon < 0) {
				continue;
			}
			String hash = sha1(line.substring(0, colon));
			if (hash.startsWith(prefix)) {
				body.append(hash.substring(5)).append(':').append(line.substring(colon + 1).trim()).append("\r\n");
			}
		}
		for (int i = 0; i < 3; i++) {
			body.append(String.format("%035X", new BigInteger(140, RANDOM))).append(":0\r\n");
		}
		answer(exchange, 200, body.toString());
	}
	
	private static void function(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			}
		}
		String uid = query.getOrDefault("uid", "");
		String device = query.getOrDefault("deviceID", "");
		switch (exchange.getRequestURI().getPath()) {
			case "/checkIfDeviceTrusted":
				answer(exchange, 200, trustedDevices.getOrDefault(uid, Set.of()).contains(device) ? "True" : "False");
				break;
			case "/addTrustedDevice":
			case "/sendDeviceVerificationEmail":
				trustedDevices.computeIfAbsent(uid, key -> ConcurrentHashMap.newKeySet()).add(device);
				answer(exchange, 200, "OK");
				break;
			case "/sendDeleteAccountVerificationEmail":
				synchronized (deletionRequests) {
					deletionRequests.add(query.getOrDefault("email", ""));
				}
				answer(exchange, 200, "OK");
				break;
			default:
				answer(exchange, 404, "Not found");
		}
	}
	
	private static void answer(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream stream = exchange.getResponseBody()) {
			stream.write(bytes);
		}
	}
	
	static String sha1(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
