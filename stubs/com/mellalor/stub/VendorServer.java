/*
 * Stand-in for the vendor's account server (login, password change, camera sharing) and update server
 * (newest version and the app file), on 127.0.0.1. Users come from a properties file; password changes
 * and shares live in memory only.
 */
package com.mellalor.stub;

import com.mellalor.P2PHD.CheckPwdFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Serves three HTTP contexts on a loopback port that the system picks. /account dispatches on the
 * method parameter and answers a JSON array whose first object holds the result. /ajax.ashx
 * answers the update object, whose appsrc is /files/{Name}.apk, and /files/ returns the bytes last
 * given to setUpdate. Query values are URL-decoded with the default charset before use. The users
 * file is read once, at construction, from the path in p2phd.users. The account, update and file
 * handlers and setUpdate synchronize on the instance. Share ids count up from 1.
 */
public class VendorServer {

	private final HttpServer server;
	private final Properties users = new Properties();
	/** Per camera UID: entries {ownerCameraId, cameraUserName, owner}. */
	private final Map<String, List<String[]>> shares = new HashMap<>();
	private int nextId = 1;
	private String version = "1.0", flag = "False", description = "";
	private byte[] file = "stand-in app file".getBytes(StandardCharsets.UTF_8);

	private VendorServer() throws IOException {
		try (InputStream in = new FileInputStream(System.getProperty("p2phd.users", "stubs/users.properties"))) {
			users.load(in);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/account", x -> send(x, account(query(x))));
		server.createContext("/ajax.ashx", x -> send(x, update(query(x).get("Name"))));
		server.createContext("/files/", x -> send(x, file()));
		server.start();
	}

	/** Starts a server on a free loopback port. */
	public static VendorServer start() {
		try {
			return new VendorServer();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	/** What the update server offers from now on. */
	public synchronized void setUpdate(String version, String flag, String description, byte[] file) {
		this.version = version;
		this.flag = flag;
		this.description = description;
		this.file = file;
	}

	/** The newest version as {"version","flag","description","appsrc"}. */
	private synchronized String update(String name) {
		return "{" + pair("version", version) + "," + pair("flag", flag) + "," + pair("description", description)
				+ "," + pair("appsrc", "/files/" + name + ".apk") + "}";
	}

	private synchronized byte[] file() {
		return file;
	}

	public void stop() {
		server.stop(0);
	}

	/** The JSON array answer: {"result": ...} then the entries that go with it. */
	private synchronized String account(Map<String, String> q) {
		String user = q.get("user");
		switch (String.valueOf(q.get("method"))) {
		case "login":
			return answer(q.get("pwd").equals(users.getProperty(user)) ? "LOGIN_OK" : "LOGIN_FAIL");
		case "modifyUserPassword":
			if (!q.get("oldPwd").equals(users.getProperty(user))) {
				return answer("MODIFY_FAIL_WRONGPASSWORD");
			}
			if (!CheckPwdFormat.isUserPwdLegal(q.get("newPwd"))) {
				return answer("MODIFY_FAIL_WRONGFORMAT");
			}
			users.setProperty(user, q.get("newPwd"));
			return answer("MODIFY_OK");
		case "getShareCamera":
			return answer("FIND_OK", list(q.get("devUID")).toArray(new String[0][]));
		case "shareCamera":
			String to = q.get("shareUser");
			if (to.equals(user)) {
				return answer("You cannot share a camera with yourself");
			}
			if (users.getProperty(to) == null) {
				return answer("SHARE_FAIL_USER_NOT_EXIST");
			}
			List<String[]> entries = list(q.get("devUID"));
			for (String[] e : entries) {
				if (e[1].equals(to)) {
					return e[2].equals(user) ? answer("SHARE_FAIL_EXIST", e) : answer("SHARE_FAIL_CAMERA_EXIST");
				}
			}
			String[] e = { String.valueOf(nextId++), to, user };
			entries.add(e);
			return answer("SHARE_OK", e);
		case "deleteshareCamera":
			list(q.get("devUID")).removeIf(x -> x[0].equals(q.get("ownerCameraId")));
			return answer("DELETE_OK");
		default:
			return answer("UNKNOWN_METHOD");
		}
	}

	private List<String[]> list(String devUID) {
		return shares.computeIfAbsent(devUID, k -> new ArrayList<>());
	}

	private static String answer(String result, String[]... entries) {
		StringBuilder b = new StringBuilder("[{").append(pair("result", result)).append('}');
		for (String[] e : entries) {
			b.append(",{").append(pair("ownerCameraId", e[0])).append(',').append(pair("cameraUserName", e[1])).append('}');
		}
		return b.append(']').toString();
	}

	private static String pair(String key, String value) {
		return '"' + key + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	/** The query's parameters; CheckPwdFormat.encUrl encodes with the default charset, so they are decoded with it. */
	private static Map<String, String> query(HttpExchange x) {
		Map<String, String> q = new HashMap<>();
		String raw = x.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				if (i > 0) {
					q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), Charset.defaultCharset()));
				}
			}
		}
		return q;
	}

	private static void send(HttpExchange x, String json) throws IOException {
		x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(x, json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange x, byte[] body) throws IOException {
		x.sendResponseHeaders(200, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}
}
