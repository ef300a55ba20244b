package core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The bytes of an image about to be stored or sent: read whole from a stream, then handed out
 * from a chosen position on.
 */
public class ImageUploadRequest {

	private byte[] data = new byte[0];
	private int position = 0;

	/** Reads the whole stream (and closes it); the position goes back to the start. */
	public void load(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) > 0) {
				buffer.write(chunk, 0, n);
			}
		} finally {
			in.close();
		}
		data = buffer.toByteArray();
		position = 0;
	}

	/** Moves to a byte position, kept within the data. */
	public void seek(int position) {
		this.position = Math.max(0, Math.min(position, data.length));
	}

	/** The bytes from the current position to the end. */
	public byte[] getData() {
		return Arrays.copyOfRange(data, position, data.length);
	}
}
