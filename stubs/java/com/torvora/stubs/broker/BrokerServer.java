// Stands for the broker's web server (page, upload, app open time, background image), which can't be had.
package com.torvora.stubs.broker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * java stubs/java/com/torvora/stubs/broker/BrokerServer.java PORT [FOLDER [OPEN_TIME]]
 * GET  .../index          FOLDER/index.html
 * ANY  .../getAppOpen.do  {"open_time":"OPEN_TIME"}
 * POST multipart          each file kept in FOLDER/uploads/, reply lists what was stored
 * GET  other paths        the file under FOLDER (e.g. template-3.0/img/appbg/bg.png)
 */
public class BrokerServer {
	private final HttpServer server;
	private final Path folder;
	private final int openTime;

	public BrokerServer(InetSocketAddress address, File folder, int openTime) throws IOException {
		this.folder = folder.toPath().toAbsolutePath().normalize();
		this.openTime = openTime;
		server = HttpServer.create(address, 0);
		server.createContext("/", this::handle);
	}

	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		File folder = new File(args.length > 1 ? args[1] : "stubs/broker");
		int openTime = args.length > 2 ? Integer.parseInt(args[2]) : 3;
		System.out.println("broker server on port " + new BrokerServer(new InetSocketAddress(port), folder, openTime).start());
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		try {
			if (path.endsWith("getAppOpen.do")) {
				reply(ex, 200, "application/json", "{\"open_time\":\"" + openTime + "\"}");
			} else if ("POST".equals(ex.getRequestMethod()) && type != null && type.startsWith("multipart/form-data")) {
				reply(ex, 200, "application/json", storeUpload(ex.getRequestBody().readAllBytes(), type));
			} else {
				Path file = folder.resolve(path.endsWith("/index") || path.equals("/") ? "index.html" : path.substring(1)).normalize();
				if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
					reply(ex, 404, "text/plain", "not found");
				} else {
					String name = file.toString();
					reply(ex, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html; charset=utf-8"
							: "application/octet-stream", Files.readAllBytes(file));
				}
			}
		} catch (RuntimeException e) {
			reply(ex, 400, "text/plain", String.valueOf(e.getMessage()));
		}
	}

	/** Keeps each file part under uploads/ and returns {"code":0,"files":[...],"fields":{...}}. */
	private String storeUpload(byte[] body, String type) throws IOException {
		byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		StringBuilder files = new StringBuilder();
		StringBuilder fields = new StringBuilder();
		Path uploads = folder.resolve("uploads");
		Files.createDirectories(uploads);
		// Prefix CRLF so the first delimiter matches like the others.
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		int pos = indexOf(data, delimiter, 0);
		while (pos >= 0) {
			int partStart = pos + delimiter.length + 2;
			int next = indexOf(data, delimiter, partStart);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			String headers = new String(data, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
			String name = param(headers, "name");
			String fileName = param(headers, "filename");
			int contentStart = headerEnd + 4;
			if (fileName != null) {
				Path stored = uploads.resolve(new File(fileName).getName());
				Files.write(stored, java.util.Arrays.copyOfRange(data, contentStart, next));
				files.append(files.length() == 0 ? "" : ",").append("{\"field\":\"").append(json(name))
						.append("\",\"stored\":\"uploads/").append(json(stored.getFileName().toString()))
						.append("\",\"size\":").append(next - contentStart).append('}');
			} else {
				fields.append(fields.length() == 0 ? "" : ",").append('"').append(json(name)).append("\":\"")
						.append(json(new String(data, contentStart, next - contentStart, StandardCharsets.UTF_8))).append('"');
			}
			pos = next;
		}
		return "{\"code\":0,\"files\":[" + files + "],\"fields\":{" + fields + "}}";
	}

	private static String param(String headers, String key) {
		int i = headers.indexOf("; " + key + "=\"");
		if (i < 0) {
			return null;
		}
		int start = i + key.length() + 4;
		return headers.substring(start, headers.indexOf('"', start));
	}

	private static String json(String s) {
		return String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
		reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
