package zalderex.transfer.client.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Test protocol: keeps what is sent in memory, per target and file name; fails the first
 * "failures" sends, and cancels itself while sending when cancelOnSend is set.
 */
public class MemoryTransfer extends TransferController {
	/**
	 * Static and shared by every instance; the test clears it before each case.
	 */
	public static HashMap received = new HashMap();
	public static int failures = 0;
	public static boolean cancelOnSend = false;

	protected void send(File file, String target, long offset, long length) throws Exception {
		if (failures > 0) {
			// Each failed send uses up one failure, so failures = 1 fails only the first attempt.
			failures--;
			throw new IOException("connection reset");
		}
		if (cancelOnSend) {
			// The piece is still stored after cancel(); ending the upload is left to the
			// controller.
			cancel();
		}
		String key = target + "/" + file.getName();
		ByteArrayOutputStream out = (ByteArrayOutputStream) received.get(key);
		// Offset 0 starts a new buffer, so a resend from the start replaces old data. Later pieces
		// append and must arrive in order.
		if (out == null || offset == 0) {
			out = new ByteArrayOutputStream();
			received.put(key, out);
		}
		InputStream in = openStream(file, offset, length);
		int b;
		while ((b = in.read()) != -1) {
			out.write(b);
		}
		in.close();
	}

	protected void abort() {
	}
}
