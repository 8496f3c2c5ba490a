package dk.quamevan.recordbeater.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uncaught exception handler that saves the stack trace as "<millis>.stacktrace" in localPath
 * and/or posts it to url (either may be null), then hands the exception on to the handler that
 * was the default before.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultUEH;
	private String localPath;
	private String url;

	public CustomExceptionHandler(String localPath, String url) {
		this.localPath = localPath;
		this.url = url;
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Screens install a new handler on every start, so one with the same settings is skipped
		// rather than chained; otherwise each trace would be saved once per install.
		while (previous instanceof CustomExceptionHandler && ((CustomExceptionHandler) previous).sameAs(localPath, url)) {
			previous = ((CustomExceptionHandler) previous).defaultUEH;
		}
		this.defaultUEH = previous;
	}

	private boolean sameAs(String localPath, String url) {
		return (this.localPath == null ? localPath == null : this.localPath.equals(localPath))
				&& (this.url == null ? url == null : this.url.equals(url));
	}

	public void uncaughtException(Thread t, Throwable e) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		printWriter.close();
		String stacktrace = result.toString();
		String filename = System.currentTimeMillis() + ".stacktrace";

		if (localPath != null) {
			writeToFile(stacktrace, filename);
		}
		if (url != null) {
			sendToServer(stacktrace, filename);
		}

		if (defaultUEH != null && defaultUEH != this) {
			defaultUEH.uncaughtException(t, e);
		} else {
			// No earlier handler: report it the way the VM does without one.
			System.err.print("Exception in thread \"" + t.getName() + "\" ");
			System.err.print(stacktrace);
		}
	}

	private void writeToFile(String stacktrace, String filename) {
		try {
			File dir = new File(localPath);
			dir.mkdirs();
			BufferedWriter bos = new BufferedWriter(new FileWriter(new File(dir, filename)));
			try {
				bos.write(stacktrace);
				bos.flush();
			} finally {
				bos.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Posts the trace as a form with the fields "filename" and "stacktrace".
	 */
	private void sendToServer(String stacktrace, String filename) {
		HttpURLConnection conn = null;
		try {
			byte[] body = ("filename=" + URLEncoder.encode(filename, "UTF-8")
					+ "&stacktrace=" + URLEncoder.encode(stacktrace, "UTF-8")).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			conn.getResponseCode();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
