/*
 * Sends one piece of a file per call over a new FTP or explicit-TLS connection: connect, log in,
 * switch to binary passive mode, change to the target folder, then store or append the bytes. The
 * remote listing decides where writing starts when resuming and whether an existing file may be
 * replaced. The client field holds the live connection so that abort, called from another thread,
 * can drop it. Server replies go to the protocol listeners, and refusals become "server error"
 * carrying the last reply.
 */
package zalderex.transfer.client.ftp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.mdesign.AuthenticationModel;

/**
 * Uploads each file (or piece of a file) to the folder of an ftp:// target, over explicit TLS
 * when "mode" is "ftps".
 */
public class FTPUploadTransfer extends TransferController {
	private static final Log log = LogFactory.getLog(FTPUploadTransfer.class);

	private FTPClient client = null;

	protected void send(File file, String target, long offset, long length) throws Exception {
		URI uri = new URI(target);
		// The false argument selects explicit TLS, started over the plain control connection.
		FTPClient ftp = "ftps".equalsIgnoreCase(conf.getProperty("mode")) ? new FTPSClient(false) : new FTPClient();
		ftp.addProtocolCommandListener(new ProtocolCommandListener() {
			public void protocolCommandSent(ProtocolCommandEvent event) {
			}

			public void protocolReplyReceived(ProtocolCommandEvent event) {
				fireProtocolMessage(event.getMessage().trim());
			}
		});
		// One timeout value is used for connecting, for control replies and for the data channel.
		if (timeOut > 0) {
			ftp.setConnectTimeout((int) timeOut);
			ftp.setDefaultTimeout((int) timeOut);
			ftp.setDataTimeout((int) timeOut);
		}
		client = ftp;
		try {
			connect(ftp, uri);
			login(ftp, uri);
			// PBSZ 0 and PROT P make the data channel use TLS as well, not just the control
			// channel.
			if (ftp instanceof FTPSClient) {
				((FTPSClient) ftp).execPBSZ(0);
				((FTPSClient) ftp).execPROT("P");
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
			String folder = uri.getPath();
			// A path of "/" or an empty path keeps the login folder; a folder the server will not
			// enter fails the piece.
			if (folder != null && folder.length() > 1 && !ftp.changeWorkingDirectory(folder)) {
				refuse(ftp);
			}
			String name = file.getName();
			long start = offset;
			// When resuming, writing starts past what the server already holds. With a remote size
			// of 6 and a local size of 10, the single piece starting at 0 appends bytes 6 to 9,
			// and a piece starting at offset 8 keeps its own start. Later pieces without resume
			// skip the listing, and overwrite is enforced only on the first piece.
			if (offset == 0 || "true".equalsIgnoreCase(resume)) {
				FTPFile[] remote = ftp.listFiles(name);
				if (remote.length > 0 && remote[0] != null) {
					if ("true".equalsIgnoreCase(resume) && remote[0].getSize() < file.length()) {
						start = Math.max(offset, remote[0].getSize());
					} else if (offset == 0 && "false".equalsIgnoreCase(overwrite)) {
						throw new ClientException("overwrite not allowed", name);
					}
				}
			}
			// For example, offset 0 and length 4 with a remote size of 6 gives start 6, so nothing
			// is sent for this piece.
			if (start > offset && start >= offset + length) {
				// the remote copy already holds this piece whole
				ftp.logout();
				return;
			}
			InputStream in = openStream(file, start, offset + length - start);
			boolean stored = false;
			try {
				// Any start above zero appends; only a first piece that is not resumed replaces
				// the remote file.
				stored = start > 0 ? ftp.appendFile(name, in) : ftp.storeFile(name, in);
			} finally {
				in.close();
			}
			if (!stored) {
				refuse(ftp);
			}
			ftp.logout();
		} finally {
			// Clearing the field first means a late abort will not touch a closed client.
			client = null;
			if (ftp.isConnected()) {
				ftp.disconnect();
			}
		}
	}

	/**
	 * Logs in with the configured username and password, else the URI's user info. A refused
	 * login asks the user when "authentication" is "true".
	 */
	private void login(FTPClient ftp, URI uri) throws IOException, ClientException {
		// User info "bob:pw" splits at the first colon; user info without a colon gives an empty
		// password. With no user at all, the login is anonymous.
		String user = username;
		String pass = password;
		String info = uri.getUserInfo();
		if (user == null && info != null) {
			user = info.indexOf(':') == -1 ? info : info.substring(0, info.indexOf(':'));
			pass = info.indexOf(':') == -1 ? "" : info.substring(info.indexOf(':') + 1);
		}
		if (user == null) {
			user = "anonymous";
		}
		int attempt = 1;
		// Each refused login prompts the user again while "authentication" is "true"; the attempt
		// number is passed so the prompt can show it. A cancelled prompt ends the loop with a
		// server error.
		while (!ftp.login(user, pass == null ? "" : pass)) {
			if (!"true".equalsIgnoreCase(authentication)) {
				refuse(ftp);
			}
			AuthenticationModel model = new AuthenticationModel(uri.getHost(), null, null, false, false);
			model.setUsername(user);
			if (!askCredentials(model, attempt++)) {
				refuse(ftp);
			}
			user = username;
			pass = password;
			try {
				// NOOP tests whether the control connection survived the refusal, and a dead one
				// is reopened before the next login.
				ftp.sendNoOp();
			} catch (IOException e) {
				// the server closed the connection after the refused login
				ftp.disconnect();
				connect(ftp, uri);
			}
		}
	}

	private void connect(FTPClient ftp, URI uri) throws IOException, ClientException {
		// A URI without a port uses the client's default port, which differs between FTP and FTPS.
		ftp.connect(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : ftp.getDefaultPort());
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			refuse(ftp);
		}
	}

	private void refuse(FTPClient ftp) throws ClientException {
		throw new ClientException("server error", ftp.getReplyString().trim());
	}

	protected void abort() {
		// A local copy is taken because send clears the field in its finally block, possibly at
		// the same moment.
		FTPClient ftp = client;
		if (ftp != null) {
			try {
				ftp.disconnect();
			} catch (IOException e) {
				log.error(e);
			}
		}
	}
}
