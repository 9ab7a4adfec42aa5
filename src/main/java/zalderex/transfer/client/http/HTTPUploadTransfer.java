/*
 * Sends each file, or one byte range of it, as a multipart POST through commons-httpclient. init
 * must run first: it builds the client, applies the timeout and, when "authentication" is "true",
 * registers this object as the credentials provider. send builds text parts from the plain and
 * "dynamic" parameters, then the file part, adds a Content-Range header for a piece and Cookie
 * headers from the parameters, executes, and throws on a non-2xx status. The field method exposes
 * the POST in flight to abort, and attempt counts credential prompts within one send.
 */
package zalderex.transfer.client.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.mdesign.AuthenticationModel;

/**
 * Uploads each file (or piece of a file) with one multipart/form-data POST: the parameter
 * fields, then the file part named by "paramfile".
 */
public class HTTPUploadTransfer extends TransferController implements CredentialsProvider {
	private static final Log log = LogFactory.getLog(HTTPUploadTransfer.class);

	/**
	 * Created once in init and reused by every send; send needs init to have run.
	 */
	private HttpClient client = null;
	/**
	 * The POST in flight: set just before it executes and cleared in the finally block, so abort
	 * only reaches a running request.
	 */
	private PostMethod method = null;
	/**
	 * Number handed to askCredentials; send resets it to 1 and each prompt increments it.
	 */
	private int attempt = 1;

	public void init() throws ClientException {
		client = new HttpClient();
		// A zero or negative timeOut keeps the library defaults; otherwise the same value bounds
		// both the connect and the socket read, cast down to int.
		if (timeOut > 0) {
			client.getHttpConnectionManager().getParams().setConnectionTimeout((int) timeOut);
			client.getHttpConnectionManager().getParams().setSoTimeout((int) timeOut);
		}
		// Without this the client never calls getCredentials, so a refused login just fails the
		// send.
		if ("true".equalsIgnoreCase(authentication)) {
			client.getParams().setParameter(CredentialsProvider.PROVIDER, this);
		}
	}

	protected void send(final File file, String target, final long offset, final long length) throws Exception {
		// Sets credentials for any host, realm and scheme before the request, on every send, so
		// values kept after a prompt apply to the next file too.
		if (username != null && password != null) {
			client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
		}
		// Restarts the prompt count for this upload.
		attempt = 1;
		PostMethod post = new PostMethod(target);
		List parts = new ArrayList();
		// Text fields go first: the plain parameters, then the "dynamic" ones. Order inside each
		// map follows HashMap iteration and is not fixed.
		addFields(parts, getParameters(null));
		addFields(parts, getParameters("dynamic"));
		// This source exposes only the range: getLength is the piece length, and the stream opens
		// at offset only when the body is written.
		parts.add(new FilePart(paramFile, new PartSource() {
			public long getLength() {
				return length;
			}

			public String getFileName() {
				return file.getName();
			}

			public InputStream createInputStream() throws IOException {
				return openStream(file, offset, length);
			}
		}, null, encoding) {
			// Routes the header through writeDisposition, so the file name is written in
			// "encoding" rather than ASCII.
			protected void sendDispositionHeader(OutputStream out) throws IOException {
				writeDisposition(out, getName(), file.getName());
			}
		});
		// Only a piece smaller than the file gets a range; the end is inclusive, hence the -1.
		// Example: offset 1000, length 1000, file 2500 gives "bytes 1000-1999/2500".
		if (length < file.length()) {
			post.setRequestHeader("Content-Range", "bytes " + offset + "-" + (offset + length - 1) + "/" + file.length());
		}
		HashMap params = getParameters(null);
		// Cookie pairs are read as cookiename/cookievalue, then cookiename1/cookievalue1,
		// cookiename2... The loop stops at the first missing name or value, so a gap ends the
		// list.
		String counter = "";
		for (int i = 1; params.get("cookiename" + counter) != null && params.get("cookievalue" + counter) != null; i++) {
			post.addRequestHeader("Cookie", params.get("cookiename" + counter) + "=" + params.get("cookievalue" + counter));
			counter = String.valueOf(i);
		}
		post.setRequestEntity(new MultipartRequestEntity((Part[]) parts.toArray(new Part[parts.size()]), post.getParams()));
		// Published before executing so a cancel from another thread can abort it.
		method = post;
		try {
			int status = client.executeMethod(post);
			// The status line reaches protocol listeners even when it is an error.
			fireProtocolMessage(post.getStatusLine().toString());
			log.debug(post.getResponseBodyAsString());
			// Any status outside 200..299, a redirect included, fails the send with the status
			// line as detail.
			if (status < 200 || status > 299) {
				throw new ClientException("server error", post.getStatusLine().toString());
			}
		} finally {
			// Always frees the connection, and clearing method makes a later abort do nothing.
			post.releaseConnection();
			method = null;
		}
	}

	/**
	 * A null map adds nothing; each entry becomes a text part whose disposition line carries no
	 * file name.
	 */
	private void addFields(List parts, HashMap fields) {
		if (fields != null) {
			Iterator iter = fields.keySet().iterator();
			while (iter.hasNext()) {
				String name = (String) iter.next();
				parts.add(new StringPart(name, (String) fields.get(name), encoding) {
					protected void sendDispositionHeader(OutputStream out) throws IOException {
						writeDisposition(out, getName(), null);
					}
				});
			}
		}
	}

	/**
	 * Writes the Content-Disposition line of a part with its field name and file name in
	 * "encoding"; with no "encoding" in ASCII, as commons-httpclient writes it.
	 */
	private void writeDisposition(OutputStream out, String name, String fileName) throws IOException {
		String line = "Content-Disposition: form-data; name=\"" + name + "\"";
		if (fileName != null) {
			line += "; filename=\"" + fileName + "\"";
		}
		out.write(line.getBytes(encoding != null ? encoding : "US-ASCII"));
	}

	protected void abort() {
		// Local copy, because send's finally may clear the field between the check and the call.
		PostMethod post = method;
		if (post != null) {
			post.abort();
		}
	}

	/**
	 * Asks the user when the server (or a proxy) refuses the credentials; the controller keeps
	 * what was typed. Cancel or close ends the upload with the server's refusal.
	 */
	public Credentials getCredentials(AuthScheme scheme, String host, int port, boolean proxy) throws CredentialsNotAvailableException {
		// The challenge supplies host, realm and scheme name; the model is marked HTTP, and proxy
		// tells whether a proxy asked.
		AuthenticationModel model = new AuthenticationModel(host, scheme.getRealm(), scheme.getSchemeName(), true, proxy);
		model.setUsername(username);
		// attempt++ passes the current count, then increments: the first prompt in a send gets 1,
		// the next refusal 2. Throwing here makes the client stop authenticating, and send then
		// fails on the 401 or 407 status.
		if (!askCredentials(model, attempt++)) {
			throw new CredentialsNotAvailableException("Authentication cancelled");
		}
		// NTLM also needs the host and domain typed into the model. Both branches read the
		// username and password fields, not the model's getters.
		if (model.isNTLM()) {
			return new NTCredentials(username, password, model.getHost(), model.getDomain());
		}
		return new UsernamePasswordCredentials(username, password);
	}
}
