/*
 * Runs MApplet inside AppletHost against a local UploadServer and uploads two files. It checks the
 * per-file states, the list of file names, the pages shown and the parameter accessors. System.out
 * is swapped so the host's printed showDocument lines can be read, and it is restored in finally
 * along with stopping the server.
 */
package zalderex.upload.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import local.AppletHost;
import local.UploadServer;

public class MAppletTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void appletUploadsTellsStatesAndForwards() throws Exception {
		UploadServer.out = new PrintStream(new ByteArrayOutputStream(), true);
		HttpServer server = UploadServer.start(0, tmp.newFolder("up"), null);
		PrintStream stdout = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		MApplet applet = new MApplet();
		AppletHost host = new AppletHost(new String[] { "-url", "http://localhost:" + server.getAddress().getPort() + "/upload",
				"-threaded", "false", "-forward", "done.html", "-forwardparameters", "true", "-mjv", "99", "-mjvforward", "old.html" });
		applet.setStub(host);
		try {
			System.setOut(new PrintStream(shown, true));
			applet.init();
			applet.start();
			applet.transfer.transfer(new ArrayList(Arrays.asList(new File[] { MApplicationTest.file(tmp.getRoot(), "a.txt"), MApplicationTest.file(tmp.getRoot(), "b.txt") })));
		} finally {
			System.setOut(stdout);
			server.stop(0);
		}
		assertEquals("COMPLETED", applet.getState("a.txt"));
		assertEquals("COMPLETED", applet.getState("b.txt"));
		// A name that was never transferred gives an empty string, not null.
		assertEquals("", applet.getState("c.txt"));
		// The names are joined with '|' in no fixed order, so they are sorted before comparing.
		List names = Arrays.asList(applet.getFilenames().split("[|]"));
		Collections.sort(names);
		assertEquals(Arrays.asList(new String[] { "a.txt", "b.txt" }), names);
		String base = host.getDocumentBase().toString();
		assertTrue(shown.toString(), shown.toString().contains("showDocument: " + base + "old.html"));
		assertTrue(shown.toString(), shown.toString().contains("showDocument: " + base + "done.html?filename1=a.txt&filename2=b.txt"));

		applet.setParameter("code", "x y");
		assertEquals("x y", applet.getExtra("code"));
		applet.setParameter("jsbase64", "true");
		applet.setExtra("code", "x y");
		// With jsbase64 true the extra value is returned in base64: "x y" is the bytes 78 20 79,
		// which encode to eCB5.
		assertEquals("eCB5", applet.getExtra("code"));
		applet.setRegular("maxsize", "10");
		assertEquals("10", applet.getRegular("maxsize"));
	}
}
