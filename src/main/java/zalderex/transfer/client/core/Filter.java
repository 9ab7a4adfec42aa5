package zalderex.transfer.client.core;

import java.util.List;

/**
 * Filter run before an upload ("preprocessingfilter", "filter" and "&lt;id&gt;filter" classes).
 * Returns the files to send.
 */
public interface Filter {
	/**
	 * The result replaces the input and may hold other files, such as ArchiveFilter's archive. A
	 * new instance is made for each call.
	 */
	public List filter(TransferController tc, List files) throws ClientException;
}
