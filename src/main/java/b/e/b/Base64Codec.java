package b.e.b;

import java.util.Base64;

/**
 * Base64 for embedded images: MIME coding, lines of 76 characters.
 */
public final class Base64Codec {
	private Base64Codec() {
	}

	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}

	public static String encode(byte[] data) {
		return Base64.getMimeEncoder().encodeToString(data);
	}
}
