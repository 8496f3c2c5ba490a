package dk.quamevan.recordbeater.common;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a file as the part "uploadedfile" of a multipart/form-data POST to urlString.
 */
public class HttpFileUploader {

	private static final String LINE_END = "\r\n";
	private static final String TWO_HYPHENS = "--";

	private String urlString;
	// Kept as given; the upload sends only the file part.
	private String params;
	private String fileName;

	public HttpFileUploader(String urlString, String params, String fileName) {
		this.urlString = urlString;
		this.params = params;
		this.fileName = fileName;
	}

	/**
	 * Sends everything left in fis, then closes it.
	 * @return true when the server answers with a 2xx status
	 */
	public boolean doStart(FileInputStream fis) {
		String boundary = "----RecordBeater" + Long.toHexString(System.currentTimeMillis());
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urlString).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			try {
				dos.write((TWO_HYPHENS + boundary + LINE_END
						+ "Content-Disposition: form-data; name=\"uploadedfile\"; filename=\""
						+ fileName.replace("\"", "\\\"") + "\"" + LINE_END
						+ "Content-Type: application/octet-stream" + LINE_END
						+ LINE_END).getBytes("UTF-8"));
				byte[] buffer = new byte[8192];
				int bytesRead;
				while ((bytesRead = fis.read(buffer)) != -1) {
					dos.write(buffer, 0, bytesRead);
				}
				dos.writeBytes(LINE_END + TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
				dos.flush();
			} finally {
				dos.close();
			}

			int code = conn.getResponseCode();
			return code >= 200 && code < 300;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null)
				conn.disconnect();
		}
	}
}
