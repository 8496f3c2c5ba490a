/*
 * Stand-in for the web hosts the app names (the music package host, the route site's upload): one
 * small HTTP server on 127.0.0.1 that serves the files of a folder by the request's path and takes
 * uploads. Point the JVM's proxy settings at it (http.proxyHost=127.0.0.1, http.proxyPort=getPort())
 * and the app's own URLs reach it as absolute-URI requests ("GET http://host/path"), whatever host
 * they name.
 * It answers GET with the file's bytes and their Content-Length; a file not in the folder gives 404.
 * It answers a multipart/form-data POST with 200 and keeps its request URI (path and query) and the
 * name and bytes of its file part in public fields; a POST that carries no file part gives 400.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
	private final File folder;
	private final HttpServer server;

	/** The last upload taken: its request URI, the file part's file name and its bytes. */
	public volatile URI uploadUri;
	public volatile String uploadFileName;
	public volatile byte[] uploadBytes;

	/** Serves the files under folder: http://any.host/a/b.mp3 answers with folder/a/b.mp3. */
	public StandInServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	/** The free port the server listens on. */
	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath());
		if (exchange.getRequestMethod().equals("POST")) {
			exchange.sendResponseHeaders(takeUpload(exchange) ? 200 : 400, -1);
		} else if (!exchange.getRequestMethod().equals("GET") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream body = exchange.getResponseBody()) {
				Files.copy(file.toPath(), body);
			}
		}
		exchange.close();
	}

	/** Keeps the first part with a file name of a multipart/form-data body. */
	private boolean takeUpload(HttpExchange exchange) throws IOException {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Matcher b = Pattern.compile("multipart/form-data;\\s*boundary=(\\S+)").matcher(type);
		byte[] body = exchange.getRequestBody().readAllBytes();
		// ISO-8859-1 maps each byte to one char, so string offsets are byte offsets.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		if (!b.find())
			return false;
		String delimiter = "--" + b.group(1);
		for (int at = text.indexOf(delimiter); at >= 0; at = text.indexOf("\r\n" + delimiter, at + 1)) {
			int headersEnd = text.indexOf("\r\n\r\n", at);
			int end = text.indexOf("\r\n" + delimiter, headersEnd);
			if (headersEnd < 0 || end < 0)
				return false;
			Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(at, headersEnd));
			if (name.find()) {
				uploadUri = exchange.getRequestURI();
				uploadFileName = new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				uploadBytes = java.util.Arrays.copyOfRange(body, headersEnd + 4, end);
				return true;
			}
		}
		return false;
	}
}
