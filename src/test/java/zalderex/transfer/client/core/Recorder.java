/*
 * Records each listener event as a short line in arrival order, for tests to compare as a list,
 * and keeps the last failure, the done list and the last completed digest. listen registers one
 * recorder for all six listener kinds. dataRead and filterCompleted add nothing, so indexes in
 * tests skip them, and name accepts only File objects.
 */
package zalderex.transfer.client.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Test listener that records every event as a line of text.
 */
public class Recorder implements TransferListener, SplitListener, CompressListener, FilterListener, ChecksumListener, ProtocolListener {
	public List events = new ArrayList();
	public ClientException failure = null;
	public List done = null;
	public byte[] digest = null;

	public static Recorder listen(TransferController tc) {
		Recorder r = new Recorder();
		tc.addTransferListener(r);
		tc.addSplitListener(r);
		tc.addCompressListener(r);
		tc.addFilterListener(r);
		tc.addChecksumListener(r);
		tc.addProtocolListener(r);
		return r;
	}

	private static String name(Object file) {
		return ((File) file).getName();
	}

	public void transferTriggered(List files, int status) {
		events.add("triggered " + status);
	}

	public void transferStarted(Object file, long size) {
		events.add("started " + name(file));
	}

	public void dataRead(long total) {
	}

	public void transferCompleted(Object file, byte[] digest) {
		events.add("completed " + name(file));
		// Overwritten per file, so after an upload it holds the last file's digest.
		this.digest = digest;
	}

	public void transferCancelled() {
		events.add("cancelled");
	}

	public void transferFailed(ClientException e) {
		events.add("failed " + e.getMessage());
		failure = e;
	}

	public void transferDone(List files) {
		events.add("done " + files.size());
		// The list as the controller reports it, e.g. an archive instead of the zipped files.
		done = files;
	}

	public void chunkTransferred(Object file, int chunk, int chunks) {
		events.add("chunk " + chunk + "/" + chunks);
	}

	public void compressed(List files, File archive) {
		events.add("compressed " + files.size());
	}

	public void filterStarted(String filter) {
		events.add("filter " + filter);
	}

	public void filterCompleted(String filter, List files) {
	}

	public void checksumComputed(Object file, byte[] digest) {
		events.add("checksum " + name(file));
	}

	public void protocolMessage(String message) {
		events.add("protocol " + message);
	}
}
