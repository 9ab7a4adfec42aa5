/*
 * Polls the "startdir" folder on its own thread every period milliseconds and passes newly seen
 * plain files to the controller's transfer. The setting is reread each round, and an interrupt
 * during the sleep ends the loop.
 */
package zalderex.transfer.client.core;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Sends, every period milliseconds, the files of the "startdir" folder that it has not sent
 * before.
 */
public class FolderMonitor implements Runnable {
	private TransferController tc = null;
	private int period = 0;
	private HashSet sent = new HashSet();

	public FolderMonitor(TransferController tc, int period) {
		this.tc = tc;
		this.period = period;
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(period);
			} catch (InterruptedException e) {
				return;
			}
			String folder = tc.getRawConf().getProperty("startdir");
			File[] files = folder == null ? null : new File(folder).listFiles();
			if (files != null) {
				List news = new ArrayList();
				for (int i = 0; i < files.length; i++) {
					// The path is recorded before the transfer runs, so each path is offered at
					// most once for the life of this monitor.
					if (files[i].isFile() && sent.add(files[i].getAbsolutePath())) {
						news.add(files[i]);
					}
				}
				if (!news.isEmpty()) {
					tc.transfer(news);
				}
			}
		}
	}
}
