package zalderex.transfer.client.core;

/**
 * The digest of a sent file, with the algorithm named by "checksum".
 */
public interface ChecksumListener {
	/**
	 * The digest is computed over the whole file before any target is sent it.
	 */
	public void checksumComputed(Object file, byte[] digest);
}
