package zalderex.transfer.client.core;

import java.util.List;

/**
 * Events of an upload.
 */
public interface TransferListener {
	/**
	 * An upload of the files starts; status is the attempt, 1 the first, 2 and more a retry.
	 */
	public void transferTriggered(List files, int status);

	/**
	 * Called once per file, not per target. size is the length after filtering.
	 */
	public void transferStarted(Object file, long size);

	/**
	 * Bytes of the current file read so far.
	 */
	public void dataRead(long total);

	/**
	 * The digest is null unless "checksum" is set.
	 */
	public void transferCompleted(Object file, byte[] digest);

	/**
	 * Sent instead of transferFailed when the upload ended after cancel.
	 */
	public void transferCancelled();

	/**
	 * Not called for a cancelled upload.
	 */
	public void transferFailed(ClientException e);

	/**
	 * The upload ended; files are the Files that were sent.
	 */
	public void transferDone(List files);
}
