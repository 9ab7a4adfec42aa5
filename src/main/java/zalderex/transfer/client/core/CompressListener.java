package zalderex.transfer.client.core;

import java.io.File;
import java.util.List;

/**
 * Files were put into a zip archive.
 */
public interface CompressListener {
	/**
	 * Called only after the archive passed the zipMaxSize check.
	 */
	public void compressed(List files, File archive);
}
