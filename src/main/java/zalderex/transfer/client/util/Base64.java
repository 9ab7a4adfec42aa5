package zalderex.transfer.client.util;

/**
 * Base64 encoding of strings, on the string's bytes in the platform charset.
 */
public class Base64 {

	/**
	 * Decodes a Base64 string. Characters outside the Base64 alphabet, line breaks included,
	 * are skipped.
	 */
	public String decode(String src) {
		// Decoded bytes become text in the platform charset, so non-ASCII text round-trips only
		// where the charset is the same.
		return new String(java.util.Base64.getMimeDecoder().decode(src.getBytes()));
	}

	public String encodeBase64(String src) {
		// The output has no line breaks, which decode also accepts.
		return java.util.Base64.getEncoder().encodeToString(src.getBytes());
	}
}
