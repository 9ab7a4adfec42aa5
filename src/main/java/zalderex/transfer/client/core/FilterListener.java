package zalderex.transfer.client.core;

import java.util.List;

/**
 * A filter started, and completed with the files it returned.
 */
public interface FilterListener {
	/**
	 * filter is the class name. filterCompleted is not called when the filter throws.
	 */
	public void filterStarted(String filter);

	public void filterCompleted(String filter, List files);
}
