/*
 * Runs MApplication with command-line style arguments against a local UploadServer, which answers
 * the upload, status, post and done paths alike. It uploads two files, one with a space in its
 * name, and checks the requests the server printed and the page forwarded to. A second application
 * with forwardparameters but no forward address uploads the same list inside the same try. The
 * file helper is also used by MAppletTest.
 */
package zalderex.upload.client;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import local.UploadServer;

public class MApplicationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The content is "content of " plus the name, so a.txt holds 16 bytes, as the first assertion
	 * expects.
	 */
	static File file(File folder, String name) throws Exception {
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(("content of " + name).getBytes());
		out.close();
		return file;
	}

	@Test
	public void uploadThenStatusPostAndForward() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		UploadServer.out = new PrintStream(printed, true);
		HttpServer server = UploadServer.start(0, tmp.newFolder("up"), null);
		String base = "http://localhost:" + server.getAddress().getPort();
		PrintStream stdout = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		MApplication app = new MApplication(new String[] { "-url", base + "/upload", "-threaded", "false", "-param1", "a", "-value1", "1",
				"-status", base + "/status", "-statusparameters", "true", "-post", base + "/post", "-postparameters", "short",
				"-forward", base + "/done", "-forwardparameters", "true" });
		try {
			System.setOut(new PrintStream(shown, true));
			app.init();
			ArrayList files = new ArrayList();
			files.add(file(tmp.getRoot(), "a.txt"));
			files.add(file(tmp.getRoot(), "b c.txt"));
			app.transfer.transfer(files);
			MApplication noForward = new MApplication(new String[] { "-url", base + "/upload", "-threaded", "false", "-forwardparameters", "true" });
			noForward.init();
			noForward.transfer.transfer(files);
			noForward.dispose();
		} finally {
			System.setOut(stdout);
			// Disposed in finally so the application is closed even when an upload throws.
			app.dispose();
			server.stop(0);
		}
		String requests = printed.toString();
		assertTrue(requests, requests.contains("POST /upload field a=1 file uploadfile=a.txt (16 bytes)"));
		// The status post carries the file name and its state as fields.
		assertTrue(requests, requests.contains("POST /status field filename1=b c.txt field status=completed"));
		// postparameters short sends the names joined by ';' in one filename field.
		assertTrue(requests, requests.contains("POST /post field filename=a.txt;b c.txt"));
		// The space in "b c.txt" is sent as %20 in the forward address.
		assertTrue(shown.toString(), shown.toString().contains("showDocument: " + base + "/done?filename1=a.txt&filename2=b%20c.txt"));
	}
}
