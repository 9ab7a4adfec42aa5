/*
 * Uploads generated files through the HTTP transfer to a local UploadServer on a free port. The
 * server saves received files under up/ in the temporary folder and prints one line per request
 * into printed. Each test calls upload, which starts a new server with the given credentials and a
 * Conf holding the URL and threaded false, plus the test's pairs. Checks are made on the Recorder
 * events, on the saved bytes and on the printed request lines.
 */
package zalderex.transfer.client.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import local.UploadServer;

import zalderex.transfer.client.core.Recorder;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.util.Conf;

public class HTTPUploadTransferTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by each upload call. A test that uploads twice has to stop the first server before the
	 * second call.
	 */
	private HttpServer server = null;
	/**
	 * Collects the printed lines of every upload within one test.
	 */
	private ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@After
	public void stop() {
		server.stop(0);
	}

	private File received(String name) {
		return new File(tmp.getRoot(), "up/" + name);
	}

	/**
	 * The Random is seeded with the size, so a given size always produces the same content.
	 */
	private File file(String name, int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		File file = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/**
	 * credentials null starts a server that asks for no login; otherwise it takes user:password.
	 * No mode is set: as in ConfTest, an http URL alone gives the HTTP controller.
	 */
	private Recorder upload(String credentials, String[] props, File file) throws Exception {
		// Autoflush makes each printed line visible in printed as soon as println returns.
		UploadServer.out = new PrintStream(printed, true);
		server = UploadServer.start(0, new File(tmp.getRoot(), "up"), credentials);
		Conf conf = new Conf("zalderex/transfer/client/util/resources");
		conf.getProperties().setProperty("url", "http://localhost:" + server.getAddress().getPort() + "/upload");
		conf.getProperties().setProperty("threaded", "false");
		for (int i = 0; i < props.length; i += 2) {
			conf.getProperties().setProperty(props[i], props[i + 1]);
		}
		TransferController tc = conf.getTransferController(null);
		Recorder r = Recorder.listen(tc);
		tc.transfer(new ArrayList(Arrays.asList(new File[] { file })));
		return r;
	}

	@Test
	public void aFileIsPostedWithTheFieldsAndCookies() throws Exception {
		File a = file("a.bin", 5000);
		// param1/value1 become the form field a=1. param2 and param3 name the cookie parts
		// cookiename and cookievalue, giving the cookie sid=42. paramfile names the file part doc.
		Recorder r = upload(null, new String[] { "param1", "a", "value1", "1", "param2", "cookiename", "value2", "sid", "param3", "cookievalue", "value3", "42", "paramfile", "doc" }, a);
		// The events are checked at fixed positions: the HTTP status line is the third event and
		// "done 1" the fifth.
		assertEquals("protocol HTTP/1.1 200 OK", r.events.get(2));
		assertEquals("done 1", r.events.get(4));
		assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(received("a.bin").toPath()));
		String line = printed.toString();
		assertTrue(line, line.contains("POST /upload cookies: [sid=42]"));
		assertTrue(line, line.contains("field a=1"));
		assertTrue(line, line.contains("file doc=a.bin (5000 bytes)"));
	}

	@Test
	public void namesAreWrittenInTheEncoding() throws Exception {
		File a = file("r\u00e9sum\u00e9-\u00fc.txt", 10);
		// With UTF-8 both the accented file name and the field name and value arrive intact.
		upload(null, new String[] { "encoding", "UTF-8", "param1", "n\u00f6me", "value1", "w\u00e9rt" }, a);
		assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(received(a.getName()).toPath()));
		assertTrue(printed.toString(), printed.toString().contains("field n\u00f6me=w\u00e9rt"));
	}

	@Test
	public void aSplitFileArrivesWhole() throws Exception {
		File a = file("a.bin", 2500);
		Recorder r = upload(null, new String[] { "chunksize", "1000" }, a);
		assertEquals("done 1", r.events.get(r.events.size() - 1));
		assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(received("a.bin").toPath()));
		// 2500 bytes in chunks of 1000: the third piece carries 500 bytes, range 2000-2499 of
		// 2500, and the server appends it because it starts after 0.
		assertTrue(printed.toString().contains("(500 bytes, bytes 2000-2499/2500)"));
	}

	@Test
	public void aRefusalIsAServerErrorAndTheRightCredentialsPass() throws Exception {
		File a = file("a.bin", 10);
		Recorder r = upload("user:secret", new String[] { "username", "user", "password", "wrong" }, a);
		assertEquals("server error", r.failure.getMessage());
		// The ext message of the failure holds the status line of the 401 answer.
		assertEquals("HTTP/1.1 401 Unauthorized", r.failure.getExtMessage());
		// A refused request leaves no file behind.
		assertTrue(!received("a.bin").exists());
		// Stopped here because the next upload starts another server in the same folder.
		server.stop(0);
		r = upload("user:secret", new String[] { "username", "user", "password", "secret" }, a);
		assertEquals("done 1", r.events.get(r.events.size() - 1));
	}
}
