package zalderex.transfer.client.core;

import java.awt.Container;

import zalderex.transfer.client.util.Conf;

/**
 * Custom user interface named by "transferui" or "uihelper". init returns false to get the
 * default panels instead.
 */
public interface TransferUI {
	/**
	 * The controller is shared, so listeners added here hear every upload it runs.
	 */
	public boolean init(Container parent, Conf conf, TransferController transfer);

	public void start();

	public void stop();
}
