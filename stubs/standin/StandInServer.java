/*
 * Stand-in for the web hosts the app names (the music package host, the route site's upload): one
 * small HTTP server on 127.0.0.1 that serves the files of a folder by the request's path and takes
 * uploads. Point the JVM's proxy settings at it (http.proxyHost=127.0.0.1, http.proxyPort=getPort())
 * and the app's own URLs reach it as absolute-URI requests ("GET http://host/path"), whatever host
 * they name.
 * It answers GET with the file's bytes and their Content-Length; a file not in the folder gives 404.
 * It answers a multipart/form-data POST with 200 and keeps its request URI (path and query) and the
 * name and bytes of its file part in public fields; a POST that carries no file part gives 400.
 * serveHttps adds the same service over TLS with keys the caller makes: a proxy port that answers
 * CONNECT (for https.proxyHost and https.proxyPort) and tunnels each connection to it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class StandInServer {
	private final File folder;
	private final HttpServer server;
	private HttpsServer httpsServer;
	private ServerSocket httpsProxy;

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
		if (httpsServer != null) {
			httpsServer.stop(0);
			try {
				httpsProxy.close();
			} catch (IOException e) {
			}
		}
	}

	/** Serves https with ssl's keys too; returns the port of the proxy that tunnels to it. */
	public int serveHttps(SSLContext ssl) throws IOException {
		httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		httpsServer.createContext("/", this::serve);
		httpsServer.start();
		httpsProxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!httpsProxy.isClosed()) {
				try {
					Socket client = httpsProxy.accept();
					InputStream in = client.getInputStream();
					// The CONNECT request's head ends with an empty line.
					for (int ends = 0, c; ends < 2 && (c = in.read()) >= 0;) {
						ends = c == '\n' ? ends + 1 : c == '\r' ? ends : 0;
					}
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					Socket tls = new Socket(InetAddress.getLoopbackAddress(), httpsServer.getAddress().getPort());
					pipe(in, tls.getOutputStream(), tls);
					pipe(tls.getInputStream(), client.getOutputStream(), client);
				} catch (IOException e) {
				}
			}
		}).start();
		return httpsProxy.getLocalPort();
	}

	/** Copies from in to out until in ends, then closes the socket out writes to. */
	private static void pipe(InputStream in, OutputStream out, Socket outSocket) {
		new Thread(() -> {
			try {
				in.transferTo(out);
			} catch (IOException e) {
			}
			try {
				outSocket.close();
			} catch (IOException e) {
			}
		}).start();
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
				// Through a tunnel the request names only the path; the host is in its header.
				uploadUri = exchange instanceof HttpsExchange
						? URI.create("https://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI())
						: exchange.getRequestURI();
				uploadFileName = new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				uploadBytes = java.util.Arrays.copyOfRange(body, headersEnd + 4, end);
				return true;
			}
		}
		return false;
	}
}
