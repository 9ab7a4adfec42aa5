/*
 * Registers itself as a transfer listener to track the current file and its byte count, and a
 * separate polling thread logs them every period milliseconds. An interrupt ends the loop, and
 * nothing is logged while no file is in progress.
 */
package zalderex.transfer.client.core;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs, every period milliseconds, the file being sent and the bytes sent so far.
 */
public class Monitor implements Runnable, TransferListener {
	private static final Log log = LogFactory.getLog(Monitor.class);

	private int period = 0;
	private Object current = null;
	private long total = 0;

	public Monitor(TransferController tc, int period) {
		this.period = period;
		tc.addTransferListener(this);
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(period);
			} catch (InterruptedException e) {
				return;
			}
			// A local copy is taken so the null check and the log line see the same value even if
			// a listener event clears it between them.
			Object file = current;
			if (file != null) {
				log.info("Sending " + file + " : " + total + " bytes");
			}
		}
	}

	public void transferTriggered(List files, int status) {
	}

	public void transferStarted(Object file, long size) {
		// The count restarts with each file, so the log shows bytes of the current file only.
		total = 0;
		current = file;
	}

	public void dataRead(long total) {
		this.total = total;
	}

	public void transferCompleted(Object file, byte[] digest) {
		current = null;
	}

	public void transferCancelled() {
		current = null;
	}

	public void transferFailed(ClientException e) {
		current = null;
	}

	public void transferDone(List files) {
		current = null;
	}
}
