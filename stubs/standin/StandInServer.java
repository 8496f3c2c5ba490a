/*
 * Stand-in for the web hosts the app names (the music package host): one small HTTP server on
 * 127.0.0.1 that serves the files of a folder by the request's path. Point the JVM's proxy
 * settings at it (http.proxyHost=127.0.0.1, http.proxyPort=getPort()) and the app's own URLs
 * reach it as absolute-URI requests ("GET http://host/path"), whatever host they name.
 * It answers GET with the file's bytes and their Content-Length; a file not in the folder gives 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StandInServer {
	private final File folder;
	private final HttpServer server;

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
		if (!exchange.getRequestMethod().equals("GET") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream body = exchange.getResponseBody()) {
				Files.copy(file.toPath(), body);
			}
		}
		exchange.close();
	}
}
