/*
 * Runs the transfer controller in-process with MemoryTransfer as the protocol and Recorder as the
 * listener. run builds a Conf pointing at MemoryTransfer with a fixed url and threaded off,
 * overrides properties from key/value pairs, uploads the given temp files and returns the
 * recorder. The tests read events right after transfer returns. MemoryTransfer's static state is
 * shared, so it is reset before each test.
 */
package zalderex.transfer.client.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalderex.transfer.client.util.Conf;

public class TransferControllerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A "filter" class: sends the files in reverse order */
	public static class Reverse implements Filter {
		/**
		 * Returns a reversed copy; the test expects b to start before a.
		 */
		public List filter(TransferController tc, List files) {
			List ret = new ArrayList(files);
			Collections.reverse(ret);
			return ret;
		}
	}

	/** A "filter" class: refused by the security manager */
	public static class Refused implements Filter {
		public List filter(TransferController tc, List files) {
			// Its message becomes the failure text the test expects.
			throw new SecurityException("Reading secret is not allowed");
		}
	}

	@Before
	public void reset() {
		// Static fields survive between tests, so each one starts empty, with no failures and no
		// cancel.
		MemoryTransfer.received.clear();
		MemoryTransfer.failures = 0;
		MemoryTransfer.cancelOnSend = false;
	}

	private File file(String name, int size) throws IOException {
		File file = new File(tmp.getRoot(), name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		for (int i = 0; i < size; i++) {
			// Content cycles a..z: size 30 gives a..z then a..d.
			out.write('a' + i % 26);
		}
		out.close();
		return file;
	}

	private Recorder run(String[] props, File[] files) {
		Conf conf = new Conf("zalderex/transfer/client/util/resources");
		conf.getProperties().setProperty("mode", MemoryTransfer.class.getName());
		conf.getProperties().setProperty("url", "http://host/upload");
		conf.getProperties().setProperty("threaded", "false");
		// props holds key, value, key, value...; an odd length would overrun.
		for (int i = 0; i < props.length; i += 2) {
			conf.getProperties().setProperty(props[i], props[i + 1]);
		}
		TransferController tc = conf.getTransferController(null);
		Recorder r = Recorder.listen(tc);
		tc.transfer(new ArrayList(Arrays.asList(files)));
		return r;
	}

	private byte[] received(String name) {
		// MemoryTransfer stores under target + "/" + file name.
		return ((ByteArrayOutputStream) MemoryTransfer.received.get("http://host/upload/" + name)).toByteArray();
	}

	private void assertRefused(String message, String[] props, File[] files) {
		Recorder r = run(props, files);
		// A refusal happens before any file starts: only the trigger and the failure, and nothing
		// received.
		assertEquals(Arrays.asList(new String[] { "triggered 1", "failed " + message }), r.events);
		assertTrue(MemoryTransfer.received.isEmpty());
	}

	@Test
	public void sendsEachFileToTheTargetThenTellsDone() throws Exception {
		File a = file("a.txt", 10);
		File b = file("b.txt", 20);
		Recorder r = run(new String[] {}, new File[] { a, b });
		assertEquals(Arrays.asList(new String[] { "triggered 1", "started a.txt", "completed a.txt", "started b.txt", "completed b.txt", "done 2" }), r.events);
		assertArrayEquals(Files.readAllBytes(b.toPath()), received("b.txt"));
		assertEquals(Arrays.asList(new File[] { a, b }), r.done);
	}

	@Test
	public void foldersAreRefusedUnlessTheDepthAllowsThem() throws Exception {
		File top = file("dir/top.txt", 1);
		file("dir/sub/deep.txt", 1);
		File folder = top.getParentFile();
		// Default settings refuse a folder. Depth 1 takes only top.txt, so done 1 sits at index 3
		// after triggered, started and completed; depth 2 adds sub/deep.txt, moving done 2 to
		// index 5.
		assertRefused("directories not allowed", new String[] {}, new File[] { folder });
		assertEquals("done 1", run(new String[] { "folderdepth", "1" }, new File[] { folder }).events.get(3));
		assertEquals("done 2", run(new String[] { "folderdepth", "2" }, new File[] { folder }).events.get(5));
	}

	@Test
	public void moreFilesThanMaxFilesAreRefused() throws Exception {
		assertRefused("max files exceeded", new String[] { "maxfiles", "1" }, new File[] { file("a", 1), file("b", 1) });
	}

	@Test
	public void hiddenFilesAreRefusedWhenHiddenFileIsFalse() throws Exception {
		File hidden = file(".hidden", 1);
		assertRefused("hidden file not allowed", new String[] { "hiddenfile", "false" }, new File[] { hidden });
		// Without "hiddenfile" the hidden file is sent.
		assertEquals("done 1", run(new String[] {}, new File[] { hidden }).events.get(3));
	}

	@Test
	public void extensionsOutsideTheWhiteListOrInTheBlackListAreRefused() throws Exception {
		File exe = file("run.EXE", 1);
		// "txt, jpg" with a space still lets a.txt pass but refuses run.EXE; "bat,exe" refuses EXE
		// regardless of case; "jpg,exe" allows it.
		assertRefused("extension not allowed", new String[] { "whitelist", "txt, jpg" }, new File[] { file("a.txt", 1), exe });
		assertRefused("extension not allowed", new String[] { "blacklist", "bat,exe" }, new File[] { exe });
		assertEquals("done 1", run(new String[] { "whitelist", "jpg,exe" }, new File[] { exe }).events.get(3));
	}

	@Test
	public void sizesAreCheckedAgainstTheLimitsAndABadLimitIsNoLimit() throws Exception {
		File small = file("small", 5);
		File big = file("big", 50);
		// Sizes 5 and 50: maxsize 10 refuses big, minsize 10 refuses small, and fullmaxsize 54 is
		// under the total 55. The unreadable "10k" sets no limit, so both go.
		assertRefused("max size exceeded", new String[] { "maxsize", "10" }, new File[] { small, big });
		assertRefused("min size no reached", new String[] { "minsize", "10" }, new File[] { small, big });
		assertRefused("full max size exceeded", new String[] { "fullmaxsize", "54" }, new File[] { small, big });
		assertEquals("done 2", run(new String[] { "maxsize", "10k" }, new File[] { small, big }).events.get(5));
	}

	@Test
	public void zipOnFlyArchivesAllButTheIgnoredExtensions() throws Exception {
		File a = file("a.txt", 100);
		File b = file("b.txt", 100);
		File jpg = file("c.jpg", 100);
		// c.jpg stays out of the archive; a.txt and b.txt go into one zip in tmpfolder, reported
		// first in done, with the jpg after it.
		Recorder r = run(new String[] { "ziponfly", "true", "zipignorelist", "jpg", "tmpfolder", tmp.getRoot().getPath() }, new File[] { a, jpg, b });
		assertEquals("compressed 2", r.events.get(2));
		assertEquals(2, r.done.size());
		File archive = (File) r.done.get(0);
		assertEquals(jpg, r.done.get(1));
		assertEquals(tmp.getRoot(), archive.getParentFile());
		ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(received(archive.getName())));
		List names = new ArrayList();
		for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
			names.add(e.getName());
		}
		assertEquals(Arrays.asList(new String[] { "a.txt", "b.txt" }), names);

		// An archive of a 100-byte file exceeds zipmaxsize 10, so the upload fails after
		// compressing.
		r = run(new String[] { "ziponfly", "true", "zipmaxsize", "10" }, new File[] { a });
		assertEquals("failed compressed max size exceeded", r.events.get(2));
	}

	@Test
	public void filtersRunInOrderOnTheFilesToSend() throws Exception {
		// The filter's exception fails the upload before anything is sent.
		Recorder r = run(new String[] { "filter", Refused.class.getName() }, new File[] { file("a", 1) });
		assertEquals("failed Reading secret is not allowed", r.events.get(2));
		assertTrue(MemoryTransfer.received.isEmpty());
		r = run(new String[] { "filter", Reverse.class.getName() }, new File[] { file("a", 1), file("b", 1) });
		// The filter event precedes the first start, and the reversed order puts b first.
		assertEquals("filter " + Reverse.class.getName(), r.events.get(1));
		assertEquals("started b", r.events.get(2));
	}

	@Test
	public void checksumIsTheDigestOfTheFile() throws Exception {
		File a = file("a.txt", 3000);
		// An unknown algorithm fails with the exception text and sends nothing.
		assertEquals("failed java.security.NoSuchAlgorithmException: NOPE MessageDigest not available", run(new String[] { "checksum", "NOPE" }, new File[] { a }).events.get(2));
		assertTrue(MemoryTransfer.received.isEmpty());
		Recorder r = run(new String[] { "checksum", "MD5" }, new File[] { a });
		assertEquals("checksum a.txt", r.events.get(2));
		// The digest reported on completion equals MD5 of the whole file.
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(a.toPath())), r.digest);
	}

	@Test
	public void aLargeFileGoesInPiecesThatArriveWhole() throws Exception {
		File a = file("a.txt", 2500);
		// 2500 bytes at 1000 per piece gives 3 pieces: 1000, 1000 and 500. They arrive whole
		// because MemoryTransfer appends whenever offset is not 0.
		Recorder r = run(new String[] { "chunksize", "1000" }, new File[] { a });
		assertEquals(Arrays.asList(new String[] { "triggered 1", "started a.txt", "chunk 1/3", "chunk 2/3", "chunk 3/3", "completed a.txt", "done 1" }), r.events);
		assertArrayEquals(Files.readAllBytes(a.toPath()), received("a.txt"));
	}

	@Test
	public void aFailedSendIsTriedAgainRetryTimes() throws Exception {
		File a = file("a.txt", 10);
		// One failure with retry 1: the send is triggered again with status 2 and then succeeds;
		// no second "started" is recorded.
		MemoryTransfer.failures = 1;
		assertEquals(Arrays.asList(new String[] { "triggered 1", "started a.txt", "triggered 2", "completed a.txt", "done 1" }),
				run(new String[] { "retry", "1", "retrydelay", "1" }, new File[] { a }).events);
		// Two failures exceed the one retry, so the failure lands at index 3 after triggered 1,
		// started and triggered 2.
		MemoryTransfer.failures = 2;
		Recorder r = run(new String[] { "retry", "1" }, new File[] { a });
		assertEquals("failed connection reset", r.events.get(3));
	}

	@Test
	public void cancelEndsTheUploadCancelled() throws Exception {
		MemoryTransfer.cancelOnSend = true;
		// Cancel during the first send ends the upload as cancelled: no completion, no retry
		// despite retry 3, and b never starts.
		Recorder r = run(new String[] { "retry", "3" }, new File[] { file("a", 1), file("b", 1) });
		assertEquals(Arrays.asList(new String[] { "triggered 1", "started a", "cancelled" }), r.events);
	}
}
