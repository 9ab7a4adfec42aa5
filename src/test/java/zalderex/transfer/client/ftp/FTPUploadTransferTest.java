/*
 * Tests FTPUploadTransfer against an in-memory FakeFtpServer whose fake Unix file system has an
 * /in folder and one account, user with password pass. The local file is 2500 bytes counting 0, 1,
 * 2 and so on. Each test goes through upload, which builds a Conf with FTP mode, the server URL,
 * the credentials and threaded false, then adds its own key/value pairs. Results are read from the
 * Recorder's events and failure, and from the bytes the fake server stored at /in/a.bin. Port 0
 * lets the server take any free port, so the URL must be built after start, from
 * getServerControlPort.
 */
package zalderex.transfer.client.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.command.PassCommandHandler;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import zalderex.transfer.client.core.Recorder;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.mdesign.AuthenticationModel;
import zalderex.transfer.client.util.Conf;

public class FTPUploadTransferTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit 4 runs each test on a new instance, so every test gets a fresh server and file system.
	 */
	private FakeFtpServer server = new FakeFtpServer();
	private UnixFakeFileSystem fs = new UnixFakeFileSystem();
	/**
	 * 2500 bytes so that a chunk size of 1000 splits the file into 1000, 1000 and 500 bytes, which
	 * is the three pieces piecesAreAppendedAfterTheFirst expects.
	 */
	private byte[] data = new byte[2500];
	private File file = null;

	/** Answers the authentication dialog with the right credentials */
	public static class Retyped extends FTPUploadTransfer {
		/**
		 * attempt is ignored: every call gives the account's own pair, so the first new prompt
		 * after the refused login already succeeds.
		 */
		protected boolean askCredentials(AuthenticationModel model, int attempt) {
			username = "user";
			password = "pass";
			return true;
		}
	}

	@Before
	public void start() throws Exception {
		fs.add(new DirectoryEntry("/in"));
		server.setFileSystem(fs);
		server.setSystemName("UNIX");
		server.addUserAccount(new UserAccount("user", "pass", "/"));
		server.setServerControlPort(0);
		server.start();
		for (int i = 0; i < data.length; i++) {
			// The cast wraps every 256 bytes, so data[256] is 0 again and data[2499] is 195 as an
			// unsigned byte.
			data[i] = (byte) i;
		}
		file = new File(tmp.getRoot(), "a.bin");
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * The common pairs are set first and props after, so a test's own mode or password replaces
	 * the common one. props alternates key and value; an odd length throws
	 * ArrayIndexOutOfBoundsException. The Recorder listens before transfer starts so it can
	 * receive the events as they happen.
	 */
	private Recorder upload(String[] props) {
		Conf conf = new Conf("zalderex/transfer/client/util/resources");
		String[] common = { "mode", "ftp", "url", "ftp://localhost:" + server.getServerControlPort() + "/in", "username", "user", "password", "pass", "threaded", "false" };
		for (int i = 0; i < common.length; i += 2) {
			conf.getProperties().setProperty(common[i], common[i + 1]);
		}
		for (int i = 0; i < props.length; i += 2) {
			conf.getProperties().setProperty(props[i], props[i + 1]);
		}
		TransferController tc = conf.getTransferController(null);
		Recorder r = Recorder.listen(tc);
		tc.transfer(new ArrayList(Arrays.asList(new File[] { file })));
		return r;
	}

	private byte[] remote() throws Exception {
		InputStream in = ((FileEntry) fs.getEntry("/in/a.bin")).createInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			out.write(b);
		}
		return out.toByteArray();
	}

	/**
	 * Replaces /in/a.bin with the first size bytes of data, a partial copy whose bytes match the
	 * start of the local file. The old entry is deleted first so the new one takes its place.
	 */
	private void remote(int size) {
		fs.delete("/in/a.bin");
		FileEntry entry = new FileEntry("/in/a.bin");
		entry.setContents(Arrays.copyOf(data, size));
		fs.add(entry);
	}

	@Test
	public void aFileIsStoredInTheFolderAndTheRepliesAreTold() throws Exception {
		Recorder r = upload(new String[] {});
		// "done 1" as the last event means the one file finished.
		assertEquals("done 1", r.events.get(r.events.size() - 1));
		assertArrayEquals(data, remote());
		// The server's login reply is passed on as a protocol event with its code and text.
		assertTrue(r.events.toString(), r.events.contains("protocol 230 User logged in, proceed."));
	}

	@Test
	public void anExistingFileIsRefusedWhenOverwriteIsFalse() throws Exception {
		// A 10-byte copy is refused with overwrite false and keeps its size. The second upload,
		// without that key, replaces it, so the settings without overwrite allow replacing.
		remote(10);
		Recorder r = upload(new String[] { "overwrite", "false" });
		assertEquals("overwrite not allowed", r.failure.getMessage());
		assertEquals(10, remote().length);
		upload(new String[] {});
		assertArrayEquals(data, remote());
	}

	@Test
	public void resumeAppendsOnlyTheRest() throws Exception {
		// With 1000 bytes already stored, resume sends the rest, and overwrite false does not
		// block it. The second round resumes from 1500 with chunksize 1000, so resume and chunking
		// are used together.
		remote(1000);
		Recorder r = upload(new String[] { "resume", "true", "overwrite", "false" });
		assertEquals("done 1", r.events.get(r.events.size() - 1));
		assertArrayEquals(data, remote());
		remote(1500);
		upload(new String[] { "resume", "true", "chunksize", "1000" });
		assertArrayEquals(data, remote());
	}

	@Test
	public void piecesAreAppendedAfterTheFirst() throws Exception {
		Recorder r = upload(new String[] { "chunksize", "1000" });
		assertTrue(r.events.contains("chunk 3/3"));
		assertArrayEquals(data, remote());
	}

	@Test
	public void aRefusedLoginIsAServerError() throws Exception {
		// The fake server answers the wrong password with 530, and the failure's ext message
		// starts with that reply.
		Recorder r = upload(new String[] { "password", "wrong" });
		assertEquals("server error", r.failure.getMessage());
		assertTrue(r.failure.getExtMessage().startsWith("530"));
	}

	@Test
	public void aLoginRefusedWithADisconnectIsTriedOnANewConnection() throws Exception {
		// On the password "wrong" this handler replies 530 and closes the session, as some servers
		// do. Any other password goes to the standard handler.
		server.setCommandHandler("PASS", new PassCommandHandler() {
			protected void handle(Command command, Session session) {
				if ("wrong".equals(command.getParameter(0))) {
					session.sendReply(530, "Authentication failed. Disconnecting.");
					session.close();
				} else {
					super.handle(command, session);
				}
			}
		});
		// mode names Retyped, so Conf builds that subclass. With authentication true the refused
		// login leads to askCredentials, and the retry on a new connection logs in with user/pass.
		Recorder r = upload(new String[] { "mode", Retyped.class.getName(), "password", "wrong", "authentication", "true" });
		assertEquals("done 1", r.events.get(r.events.size() - 1));
		assertArrayEquals(data, remote());
	}
}
