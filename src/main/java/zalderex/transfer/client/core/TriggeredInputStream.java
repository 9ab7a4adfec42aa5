/*
 * Counts every byte that passes through and reports the running total to each listener after each
 * successful read.
 */
package zalderex.transfer.client.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Counts the bytes read and tells the total to each TransferListener of the list.
 */
public class TriggeredInputStream extends FilterInputStream {
	private List listeners = null;
	private long total = 0;

	public TriggeredInputStream(InputStream in, List listeners) {
		super(in);
		this.listeners = listeners;
	}

	public int read() throws IOException {
		int b = super.read();
		if (b != -1) {
			fireDataRead(1);
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0) {
			fireDataRead(n);
		}
		return n;
	}

	/**
	 * The total is cumulative for this stream: reads of 8192 and then 1000 bytes report 8192 and
	 * then 9192.
	 */
	protected void fireDataRead(int n) {
		total += n;
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
			((TransferListener) iter.next()).dataRead(total);
		}
	}
}
