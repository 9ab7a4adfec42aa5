/*
 * Tests Conf: saving and loading preferences, reading encoded parameters, comparing JRE versions,
 * wording errors, choosing controllers by mode, loading resources and path checks in CustomSM.
 * Each test builds a Conf from the same resource bundle with its own key/value pairs through conf.
 * The system properties java.io.tmpdir and java.version are changed by some tests and put back,
 * the first in @After and the second in a finally block.
 */
package zalderex.transfer.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.ftp.FTPUploadTransfer;
import zalderex.transfer.client.http.HTTPUploadTransfer;

public class ConfTest {
	private static final String RESOURCES = "zalderex/transfer/client/util/resources";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Captured when the test instance is built, before any test redirects it, so restore can put
	 * the real value back.
	 */
	private String tmpdir = System.getProperty("java.io.tmpdir");

	@After
	public void restore() {
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	private Conf conf(String[] props) {
		Conf conf = new Conf(RESOURCES);
		for (int i = 0; i < props.length; i += 2) {
			conf.getProperties().setProperty(props[i], props[i + 1]);
		}
		return conf;
	}

	@Test
	public void preferencesAreSavedAndLoadedBackPlainAndCiphered() throws Exception {
		// Preferences are written into java.io.tmpdir, so pointing it at the temporary folder
		// keeps the test's file there.
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		File file = new File(tmp.getRoot(), Conf.PREFERENCESFILE);
		String[] modes = { "true", "pbe" };
		for (int i = 0; i < modes.length; i++) {
			Conf saved = conf(new String[] { "preferences", modes[i] });
			saved.getPreferences().setProperty("location.x", "42");
			saved.savePreferences();
			// preferences true writes readable text containing the key; pbe ciphers it, so the key
			// name must not appear. ISO-8859-1 maps each byte to one char, so ciphered bytes
			// decode without error.
			assertEquals(modes[i].equals("true"), new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("location.x"));
			Conf loaded = conf(new String[] { "preferences", modes[i] });
			loaded.loadPreferences();
			assertEquals("42", loaded.getPreferences().getProperty("location.x"));
			// Saving also records Conf.VERSION under version.
			assertEquals(Conf.VERSION, loaded.getPreferences().getProperty("version"));
		}
	}

	@Test
	public void base64AndPbeParametersAreDecoded() throws Exception {
		Conf conf = conf(new String[] {});
		byte[] ciphered = new PBE(conf).cipher(null, "s3cret".getBytes(), 0, 6);
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < ciphered.length; i++) {
			// OR-ing 0x100 forces three hex digits and substring(1) drops the leading 1, so 0x0a
			// becomes "10a", then "0a".
			hex.append(Integer.toHexString((ciphered[i] & 0xff) | 0x100).substring(1));
		}
		// A value in [ ] or [[ ]] is read as base64 and one in { } as hex of PBE ciphertext. The
		// controller then sees joe, pw and s3cret.
		conf = conf(new String[] { "url", "http://localhost/upload", "username", "[" + conf.encodeBase64("joe") + "]", "password", "[[" + conf.encodeBase64("pw") + "]]", "param1", "key", "value1", "{" + hex + "}" });
		TransferController tc = conf.getTransferController(null);
		assertEquals("joe", tc.getUsername());
		assertEquals("pw", tc.getPassword());
		assertEquals("s3cret", tc.getParameters(null).get("key"));
		// Text without brackets comes back unchanged.
		assertEquals("plain", conf.decodeBase64("plain"));
	}

	@Test
	public void jreVersionsAreComparedNumberByNumber() {
		String java = System.getProperty("java.version");
		try {
			// Versions are compared number by number: 11 against 1 passes the 1.6 check, and 11
			// against 17 fails.
			System.setProperty("java.version", "11.0.2");
			assertTrue(conf(new String[] {}).checkJREVersion("1.6"));
			assertFalse(conf(new String[] {}).checkJREVersion("17"));
		} finally {
			System.setProperty("java.version", java);
		}
	}

	@Test
	public void ruleMessagesAreTurnedIntoTexts() {
		Conf conf = conf(new String[] { "maxsize", "10", "zipmaxsize", "20" });
		// maxsize and zipmaxsize fill the size into their texts. Known keys use the
		// ClientException's second argument, and an unknown message is shown as it is.
		assertEquals("Upload failed: the size is over 10 bytes", conf.getErrorMessage(new ClientException("max size exceeded", "a.txt")));
		assertEquals("Upload failed: the size is over 20 bytes", conf.getErrorMessage(new ClientException("compressed max size exceeded", "x.zip")));
		assertEquals("Upload failed, the server refused it: HTTP/1.1 401 Unauthorized", conf.getErrorMessage(new ClientException("server error", "HTTP/1.1 401 Unauthorized")));
		assertEquals("Upload failed: the extension of run.exe is not allowed", conf.getErrorMessage(new ClientException("extension not allowed", "run.exe")));
		assertEquals("Upload failed: a.txt already exists on the server", conf.getErrorMessage(new ClientException("overwrite not allowed", "a.txt")));
		assertEquals("Upload failed: Connection refused", conf.getErrorMessage(new ClientException("Connection refused")));
	}

	@Test
	public void modeChoosesTheControllerThatGetsTheSettings() {
		assertTrue(conf(new String[] { "url", "http://localhost/" }).getTransferController(null) instanceof HTTPUploadTransfer);
		// The mode is matched without regard to case, and ftps also gives the FTP controller.
		assertTrue(conf(new String[] { "url", "ftp://localhost/", "mode", "FTP" }).getTransferController(null) instanceof FTPUploadTransfer);
		TransferController tc = conf(new String[] { "url", "ftps://localhost/", "mode", "ftps", "encoding", "UTF-8", "metascope", "post" }).getTransferController(null);
		assertTrue(tc instanceof FTPUploadTransfer);
		assertEquals("UTF-8", tc.getEncoding());
		assertEquals("post", tc.getMetaScope());
		// No meta keys were set, so the meta properties are empty.
		assertTrue(tc.getMetaProperties().isEmpty());
	}

	@Test
	public void resourcesNextToTheDocumentBaseAreRead() throws Exception {
		FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "custom.txt"));
		out.write("frame.title=Custom\n".getBytes());
		out.close();
		Conf conf = conf(new String[] { "localeresourcesextension", ".txt" });
		// The document base is the temporary folder, so loadResources with extension .txt reads
		// custom.txt there.
		conf.setDocumentbase(tmp.getRoot().toURI().toURL());
		conf.loadResources("custom");
		assertEquals("Custom", conf.getResource("frame.title"));
	}

	@Test
	public void securityManagerDeniesReadingOnlyUnderTheGivenPaths() {
		// "A:/" blocks a:\b.txt, so drive letter case and separators are ignored, while
		// /home/a.txt outside it can be read.
		CustomSM sm = new CustomSM(Arrays.asList(new String[] { "A:/" }));
		sm.checkRead("/home/a.txt");
		try {
			sm.checkRead("a:\\b.txt");
			fail();
		} catch (SecurityException e) {
			assertFalse(e.getMessage().length() == 0);
		}
	}
}
