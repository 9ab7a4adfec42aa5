package zalderex.transfer.client.core;

/**
 * A piece of a file split by "chunksize" was sent; chunk counts from 1.
 */
public interface SplitListener {
	/**
	 * Fired only when a file spans more than one piece, after each piece is sent to one target.
	 */
	public void chunkTransferred(Object file, int chunk, int chunks);
}
