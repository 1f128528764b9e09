/*
 * Stand-in for the cloud service the node links to (CloudLinkTask, EldalioCloudClient, WeatherFc).
 * A small HTTP server on 127.0.0.1 that answers the paths the client calls, keeps what it is sent
 * and hands it back. Run: java stubs/CloudStandIn.java PORT USER PASSWORD, then set the system
 * setting CloudUrl to http://127.0.0.1:PORT (CloudUserId/CloudPassword to USER/PASSWORD).
 *
 * Node paths: POST /v1/token/bearer (Basic USER:PASSWORD gives a bearer token), POST/PUT /node/,
 * GET/DELETE /node/{id}, GET/PUT /node/{id}/rebootFlag, GET /node/{id}/scheduledConf (handed out
 * once), GET /node/{id}/vpnKey and /vpnCrt (a key pair and certificate made by keytool per node),
 * POST/PUT /component/, GET/DELETE /component/{id}, POST /component/data, POST
 * /camera/{id}/latest (multipart), GET /weather/forecast?room=N, POST /crawl/log.
 * Operator paths (what the cloud's users would do): GET /node/ and /component/ (lists), GET
 * /component/data, GET /camera/{id}/latest, GET /crawl/log, PUT /node/{id}/scheduledConf (an XML
 * config the node imports at its next link), PUT /weather/forecast?room=N (a JSON array of
 * forecasts). Reboot flags and scheduled configs are kept by id (false and none until set); other
 * unknown ids answer 404, a missing or wrong token 401.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudStandIn {

	private final String basicAuth;
	private final Set<String> tokens = new HashSet<>();
	private final Map<Long, String> nodes = new LinkedHashMap<>();
	private final Map<Long, Boolean> rebootFlags = new HashMap<>();
	private final Map<Long, String> scheduledConfs = new HashMap<>();
	private final Map<Long, String[]> vpnKeys = new HashMap<>();
	private final Map<Long, String> components = new LinkedHashMap<>();
	private final List<String> data = new ArrayList<>();
	private final Map<Long, byte[]> images = new HashMap<>();
	private final Map<String, String> forecasts = new HashMap<>();
	private final List<String> crawlerConfs = new ArrayList<>();
	private long lastNodeId;
	private long lastComponentId;

	CloudStandIn(String user, String password) {
		basicAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception {
		CloudStandIn cloud = new CloudStandIn(args[1], args[2]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", cloud::handle);
		server.start();
		System.out.println("cloud stand-in ready on 127.0.0.1:" + args[0]);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getQuery();
			byte[] body = readAll(ex.getRequestBody());
			String text = new String(body, StandardCharsets.UTF_8);
			System.out.println(method + " " + ex.getRequestURI());
			if (path.equals("/v1/token/bearer") && method.equals("POST")) {
				if (!basicAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					send(ex, 401, "text/plain", "bad credentials");
					return;
				}
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				send(ex, 200, "text/plain", token);
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
				send(ex, 401, "text/plain", "no token");
				return;
			}
			String[] p = path.substring(1).split("/");
			String route = method + " " + path.replaceAll("/\\d+", "/{id}");
			Long id = p.length > 1 && p[1].matches("\\d+") ? Long.valueOf(p[1]) : null;
			switch (route) {
			case "POST /node/":
				nodes.put(++lastNodeId, setId(text, "nodeId", lastNodeId));
				send(ex, 200, "application/json", Long.toString(lastNodeId));
				return;
			case "PUT /node/":
				id = readId(text, "nodeId");
				if (!nodes.containsKey(id)) break;
				nodes.put(id, text);
				send(ex, 200, "text/plain", "");
				return;
			case "GET /node/":
				send(ex, 200, "application/json", "[" + String.join(",", nodes.values()) + "]");
				return;
			case "GET /node/{id}":
				if (!nodes.containsKey(id)) break;
				send(ex, 200, "application/json", nodes.get(id));
				return;
			case "DELETE /node/{id}":
				if (nodes.remove(id) == null) break;
				send(ex, 200, "text/plain", "");
				return;
			case "GET /node/{id}/rebootFlag":
				send(ex, 200, "text/plain", rebootFlags.getOrDefault(id, false).toString());
				return;
			case "PUT /node/{id}/rebootFlag":
				rebootFlags.put(id, Boolean.parseBoolean(text.trim()));
				send(ex, 200, "text/plain", "");
				return;
			case "GET /node/{id}/scheduledConf":
				String conf = scheduledConfs.remove(id);
				if (conf == null) {
					send(ex, 204, "text/plain", "");
				} else {
					send(ex, 200, "text/plain", conf);
				}
				return;
			case "PUT /node/{id}/scheduledConf":
				scheduledConfs.put(id, text);
				send(ex, 200, "text/plain", "");
				return;
			case "GET /node/{id}/vpnKey":
			case "GET /node/{id}/vpnCrt":
				if (!nodes.containsKey(id)) break;
				String[] pem = vpnKeys.computeIfAbsent(id, CloudStandIn::makeVpnKey);
				send(ex, 200, "text/plain", path.endsWith("Key") ? pem[0] : pem[1]);
				return;
			case "POST /component/":
				components.put(++lastComponentId, setId(text, "componentId", lastComponentId));
				send(ex, 200, "application/json", Long.toString(lastComponentId));
				return;
			case "PUT /component/":
				id = readId(text, "componentId");
				if (!components.containsKey(id)) break;
				components.put(id, text);
				send(ex, 200, "text/plain", "");
				return;
			case "GET /component/":
				send(ex, 200, "application/json", "[" + String.join(",", components.values()) + "]");
				return;
			case "GET /component/{id}":
				if (!components.containsKey(id)) break;
				send(ex, 200, "application/json", components.get(id));
				return;
			case "DELETE /component/{id}":
				if (components.remove(id) == null) break;
				send(ex, 200, "text/plain", "");
				return;
			case "POST /component/data":
				String items = text.trim().replaceAll("^\\[|\\]$", "").trim();
				if (!items.isEmpty()) data.add(items);
				send(ex, 200, "text/plain", "");
				return;
			case "GET /component/data":
				send(ex, 200, "application/json", "[" + String.join(",", data) + "]");
				return;
			case "POST /camera/{id}/latest":
				images.put(id, filePart(ex.getRequestHeaders().getFirst("Content-Type"), body));
				send(ex, 200, "text/plain", "");
				return;
			case "GET /camera/{id}/latest":
				if (!images.containsKey(id)) break;
				send(ex, 200, "image/jpeg", images.get(id));
				return;
			case "GET /weather/forecast":
				send(ex, 200, "application/json", forecasts.getOrDefault(query, "[]"));
				return;
			case "PUT /weather/forecast":
				forecasts.put(query, text);
				send(ex, 200, "text/plain", "");
				return;
			case "POST /crawl/log":
				crawlerConfs.add(text);
				send(ex, 200, "text/plain", "");
				return;
			case "GET /crawl/log":
				send(ex, 200, "application/json", "[" + String.join(",", crawlerConfs) + "]");
				return;
			default:
			}
			send(ex, 404, "text/plain", "not found: " + method + " " + path);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString());
		}
	}

	/** Puts the id the cloud gives into the JSON it keeps. */
	private static String setId(String json, String name, long id) {
		String set = json.replaceFirst("\"" + name + "\"\\s*:\\s*(null|\\d+)", "\"" + name + "\" : " + id);
		return set.equals(json) && !json.contains("\"" + name + "\"") ? json.replaceFirst("\\{", "{\"" + name + "\" : " + id + ",") : set;
	}

	private static Long readId(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\\d+)").matcher(json);
		return m.find() ? Long.valueOf(m.group(1)) : null;
	}

	/** The content of the first part of a multipart/form-data body. */
	private static byte[] filePart(String contentType, byte[] body) {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		String latin = new String(body, StandardCharsets.ISO_8859_1);
		int start = latin.indexOf("\r\n\r\n", latin.indexOf(boundary)) + 4;
		int end = latin.indexOf("\r\n" + boundary, start);
		return latin.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
	}

	/** A private key and a certificate for the node's VPN client, made by the JDK's keytool. */
	private static String[] makeVpnKey(Long nodeId) {
		try {
			File store = File.createTempFile("vpn-node-" + nodeId, ".p12");
			store.delete();
			String keytool = System.getProperty("java.home") + "/bin/keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "node", "-keyalg", "RSA",
					"-dname", "CN=node-" + nodeId, "-validity", "365", "-storetype", "PKCS12",
					"-keystore", store.getPath(), "-storepass", "standin").inheritIO().start();
			if (p.waitFor() != 0) throw new IOException("keytool failed");
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(store.toPath())) {
				ks.load(in, "standin".toCharArray());
			}
			store.delete();
			Key key = ks.getKey("node", "standin".toCharArray());
			return new String[] {pem("PRIVATE KEY", key.getEncoded()), pem("CERTIFICATE", ks.getCertificate("node").getEncoded())};
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String pem(String type, byte[] der) {
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
				+ "\n-----END " + type + "-----\n";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=UTF-8"));
		if (status == 204) {
			ex.sendResponseHeaders(204, -1);
		} else {
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}
}
