package app.ui;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * Writes a multipart/form-data request body part by part. The caller sets the header
 * "multipart/form-data; boundary=..." and hands the same boundary to every call:
 * writeStart, then fields and files (all but the first with {@code notFirst} true), then
 * writeEnd.
 */
public class MultipartWriter {

	private static final String CRLF = "\r\n";

	/** Opens the body with the first boundary line. */
	public static void writeStart(DataOutputStream out, String boundary) throws IOException {
		out.writeBytes("--" + boundary + CRLF);
	}

	/** Writes one text field; every part after the first is preceded by a boundary line. */
	public static void writeField(DataOutputStream out, String boundary, String name, String value, boolean notFirst) throws IOException {
		separate(out, boundary, notFirst);
		out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF);
		out.writeBytes("Content-Type: text/plain; charset=utf-8" + CRLF + CRLF);
		out.write(value.getBytes("UTF-8"));
	}

	/**
	 * Writes one file part: its Content-Disposition line as given, a content type guessed from
	 * the file's path, and the bytes of the stream, which is closed afterwards.
	 */
	public static void writeFile(DataOutputStream out, String boundary, String disposition, String path, InputStream in, boolean notFirst) throws IOException {
		separate(out, boundary, notFirst);
		String type = URLConnection.guessContentTypeFromName(path);
		out.writeBytes(disposition + CRLF);
		out.writeBytes("Content-Type: " + (type == null ? "application/octet-stream" : type) + CRLF + CRLF);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}

	/** Closes the body with the last boundary line and flushes it. */
	public static void writeEnd(DataOutputStream out, String boundary) throws IOException {
		out.writeBytes(CRLF + "--" + boundary + "--" + CRLF);
		out.flush();
	}

	private static void separate(DataOutputStream out, String boundary, boolean notFirst) throws IOException {
		if (notFirst) {
			out.writeBytes(CRLF + "--" + boundary + CRLF);
		}
	}
}
