package app.core;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes for the signatures of requests to the server.
 */
public class HashUtils {

	/** The MD5 of the text's UTF-8 bytes, 16 bytes long. */
	public static byte[] digest(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return MessageDigest.getInstance("MD5").digest((text == null ? "" : text).getBytes("UTF-8"));
	}
}
