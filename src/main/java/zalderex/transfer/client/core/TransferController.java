/*
 * Drives an upload from a caller's list of files to the protocol subclass. transfer or select
 * starts doTransfer, which expands folders and enforces the limits in check, passes the result
 * through the filter chain in applyFilters, then for each file computes an optional digest and
 * sends it to every target through sendFile and sendPieces, which call the abstract send once per
 * piece. The setters fill the configuration fields before a transfer starts. cancel sets the
 * shared cancelled flag and calls abort, and both the piece loop and the retry loop read that
 * flag. Each stage reports to its listener list through the fire methods.
 */
package zalderex.transfer.client.core;

import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;

import zalderex.transfer.client.mdesign.AuthenticationModel;
import zalderex.transfer.client.mdesign.AuthenticationPane;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs an upload: the rules, the filters, then each file (in pieces of "chunksize") to every
 * target, with retries, checksums and the events of the listeners. The protocol classes send one
 * piece of a file to one target.
 */
public abstract class TransferController {
	private static final Log log = LogFactory.getLog(TransferController.class);

	protected Conf conf = null;
	protected URL serverUrl = null;
	protected List target = new ArrayList();
	protected List source = null;
	protected String ext = null;
	protected String username = null;
	protected String password = null;
	protected String tmpDir = null;
	protected String whiteList = null;
	protected String blackList = null;
	protected String zipIgnoreList = null;
	protected String zipFolder = null;
	protected String policy = null;
	protected String template = null;
	protected String templateScope = null;
	protected String overwrite = null;
	protected String resume = null;
	protected String authentication = null;
	protected String hidden = null;
	protected String zipOnFly = null;
	protected String metaScope = null;
	protected String preProcessingFilterImpl = null;
	protected HashMap filterImpls = new HashMap();
	protected List filterIDs = new ArrayList();
	protected String filterChain = null;
	protected boolean threaded = true;
	/**
	 * These limits are off while zero or less, because each check tests for a value above zero
	 * first.
	 */
	protected long maxSize = -1;
	protected long minSize = -1;
	protected long fullMaxSize = -1;
	protected long maxFiles = -1;
	/**
	 * Zero or less makes check refuse any folder; 1 takes only a folder's direct files.
	 */
	protected long maxDepth = 0;
	protected long chunkSize = -1;
	protected long timeOut = -1;
	protected long zipMaxSize = -1;
	/**
	 * Extra attempts per target after a failure; 0 means a single attempt.
	 */
	protected int retry = 0;
	protected int retryDelay = 0;
	protected HashMap parameters = new HashMap();
	protected HashMap dynamicParameters = new HashMap();
	protected HashMap metaProperties = new HashMap();
	protected String paramFile = "uploadfile";
	protected String encoding = null;
	protected Container parent = null;
	/**
	 * Volatile because cancel is normally called from a thread other than the one running
	 * doTransfer.
	 */
	protected volatile boolean cancelled = false;

	/**
	 * The fire methods iterate over a copy of each list, so a listener added during dispatch does
	 * not disturb the loop under way.
	 */
	protected Vector transferListeners = new Vector();
	protected Vector splitListeners = new Vector();
	protected Vector compressListeners = new Vector();
	protected Vector filterListeners = new Vector();
	protected Vector checksumListeners = new Vector();
	protected Vector protocolListeners = new Vector();

	/**
	 * Sends the bytes offset to offset + length of the file to the target URL. A piece is less
	 * than the whole file when "chunksize" splits it.
	 */
	protected abstract void send(File file, String target, long offset, long length) throws Exception;

	/**
	 * Aborts the request under way, if any.
	 */
	protected abstract void abort();

	public void init() throws ClientException {
	}

	/**
	 * Starts an upload of the files and folders, in a new thread unless threaded is false.
	 */
	public void transfer(final List files) {
		// Each call gets its own thread and the caller returns at once; with threaded false the
		// whole upload runs on the caller's thread, the Swing thread when called from select.
		if (threaded) {
			new Thread(new Runnable() {
				public void run() {
					doTransfer(files);
				}
			}).start();
		} else {
			doTransfer(files);
		}
	}

	/**
	 * Lets the user choose files and folders, starting in "startdir", and uploads them.
	 */
	public void select() {
		// A null "startdir" leaves the chooser in its default directory.
		JFileChooser chooser = new JFileChooser(conf.getProperty("startdir"));
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			transfer(new ArrayList(Arrays.asList(chooser.getSelectedFiles())));
		}
	}

	/**
	 * The flag is set before abort so that when the aborted send throws, sendFile does not retry
	 * and doTransfer reports a cancellation rather than a failure.
	 */
	public void cancel() {
		cancelled = true;
		abort();
	}

	/**
	 * Any ClientException stops the whole run: files already completed stay sent, but transferDone
	 * is not fired. Each file goes through started, checksum, every target in list order, then
	 * completed.
	 */
	protected void doTransfer(List files) {
		cancelled = false;
		fireTransferTriggered(files, 1);
		try {
			List list = applyFilters(check(files));
			List sent = new ArrayList();
			String algorithm = conf.getProperty("checksum");
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				File file = (File) iter.next();
				fireTransferStarted(file, file.length());
				byte[] digest = null;
				if (algorithm != null) {
					// The digest is computed once from the local file, before any target is tried.
					digest = digest(file, algorithm);
					fireChecksumComputed(file, digest);
				}
				Iterator targets = target.iterator();
				while (targets.hasNext()) {
					// The caller's original list is passed so that retry events report the same
					// files as the first triggered event, not the filtered list.
					sendFile(files, file, (String) targets.next());
				}
				fireTransferCompleted(file, digest);
				sent.add(file);
			}
			fireTransferDone(sent);
		} catch (ClientException e) {
			log.error(e.getMessage() + " " + e.getExtMessage());
			// A cancel surfaces as an exception from send or from the check in sendPieces, so the
			// flag decides which event listeners get.
			if (cancelled) {
				fireTransferCancelled();
			} else {
				fireTransferFailed(e);
			}
		} catch (SecurityException e) {
			log.error(e.getMessage());
			fireTransferFailed(new ClientException(e.getMessage()));
		}
	}

	/**
	 * Checks the rules before anything is sent and replaces folders by their files.
	 */
	protected List check(List files) throws ClientException {
		// Folders are expanded first so that the file count and sizes cover their contents. For
		// example, with maxFiles 3, a folder of five files fails with "max files exceeded" and
		// detail "3". The total-size failure carries the total, not the limit.
		List ret = new ArrayList();
		Iterator iter = files.iterator();
		while (iter.hasNext()) {
			File file = (File) iter.next();
			if (file.isDirectory()) {
				// The first folder found fails the whole list when folders are not allowed.
				if (maxDepth <= 0) {
					throw new ClientException("directories not allowed", file.getName());
				}
				addFolder(ret, file, maxDepth);
			} else {
				ret.add(file);
			}
		}
		if (maxFiles > 0 && ret.size() > maxFiles) {
			throw new ClientException("max files exceeded", String.valueOf(maxFiles));
		}
		long full = 0;
		iter = ret.iterator();
		while (iter.hasNext()) {
			File file = (File) iter.next();
			// Hidden files are refused only when hidden is "false", ignoring case; null or any
			// other value lets them through.
			if (file.isHidden() && "false".equalsIgnoreCase(hidden)) {
				throw new ClientException("hidden file not allowed", file.getName());
			}
			// With a whitelist of "jpg,png", a file named a.gif is refused; the blacklist applies
			// even when the whitelist admits the extension.
			if ((whiteList != null && !inList(file, whiteList)) || inList(file, blackList)) {
				throw new ClientException("extension not allowed", file.getName());
			}
			if (maxSize > 0 && file.length() > maxSize) {
				throw new ClientException("max size exceeded", file.getName());
			}
			if (minSize > 0 && file.length() < minSize) {
				throw new ClientException("min size no reached", file.getName());
			}
			// Only files that passed every check above reach the total, because any failure throws
			// first.
			full += file.length();
		}
		if (fullMaxSize > 0 && full > fullMaxSize) {
			throw new ClientException("full max size exceeded", String.valueOf(full));
		}
		return ret;
	}

	/**
	 * depth 1 adds only the folder's own files, depth 2 also the files of its subfolders, and so
	 * on; deeper folders are skipped without error. An unreadable folder, where listFiles gives
	 * null, adds nothing. Children are sorted by path, so the order is stable.
	 */
	private void addFolder(List ret, File folder, long depth) {
		File[] children = folder.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (int i = 0; i < children.length; i++) {
				if (!children[i].isDirectory()) {
					ret.add(children[i]);
				} else if (depth > 1) {
					addFolder(ret, children[i], depth - 1);
				}
			}
		}
	}

	/**
	 * True when the file's extension is in the comma list, ignoring case.
	 */
	boolean inList(File file, String list) {
		// The extension is the text after the last dot, compared with each trimmed comma-separated
		// token ignoring case: "photo.JPG" matches the list "png, jpg".
		if (list != null) {
			String name = file.getName();
			String extension = name.lastIndexOf('.') == -1 ? "" : name.substring(name.lastIndexOf('.') + 1);
			StringTokenizer st = new StringTokenizer(list, ",");
			while (st.hasMoreTokens()) {
				if (st.nextToken().trim().equalsIgnoreCase(extension)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Order is the pre-processing filter, then the archiver class named by Conf.ARCHIVER when
	 * zipOnFly is "true", then the filters in filterIDs order. Each filter receives the previous
	 * one's output. The limits in check ran earlier and are not applied again to what the filters
	 * return.
	 */
	protected List applyFilters(List files) throws ClientException {
		files = applyFilter(preProcessingFilterImpl, files);
		if ("true".equalsIgnoreCase(zipOnFly)) {
			files = applyFilter(Conf.ARCHIVER, files);
		}
		Iterator iter = filterIDs.iterator();
		while (iter.hasNext()) {
			// An ID with no registered class maps to null, which applyFilter passes over.
			files = applyFilter((String) filterImpls.get(iter.next()), files);
		}
		return files;
	}

	/**
	 * A fresh instance is made on every call through the public no-arg constructor; any reflection
	 * failure becomes a ClientException with the cause's text. filterStarted fires before loading,
	 * so a class that fails to load gets a start event with no completion.
	 */
	private List applyFilter(String impl, List files) throws ClientException {
		if (impl == null) {
			return files;
		}
		fireFilterStarted(impl);
		Filter filter = null;
		try {
			filter = (Filter) Class.forName(impl).getConstructor(new Class[] { }).newInstance(new Object[] { });
		} catch (Exception e) {
			throw new ClientException(e.toString());
		}
		List ret = filter.filter(this, files);
		fireFilterCompleted(impl, ret);
		return ret;
	}

	/**
	 * Sends a file to one target, tried again "retry" times, "retrydelay" ms apart.
	 */
	private void sendFile(List files, File file, String url) throws ClientException {
		// With retry 2 a target gets up to three sends, and the two retries fire transferTriggered
		// with status 2 and then 3. A retry sends every piece again from the first.
		int attempt = 1;
		while (true) {
			try {
				sendPieces(file, url);
				return;
			} catch (ClientException e) {
				// After a cancel the error is passed up at once, with no further attempts.
				if (cancelled || attempt > retry) {
					throw e;
				}
				log.info("Retrying " + file + " : " + e.getMessage());
				try {
					// Negative delays are clamped to zero because Thread.sleep rejects negative
					// values.
					Thread.sleep(Math.max(retryDelay, 0));
				} catch (InterruptedException ie) {
					// An interrupt during the wait ends the retries and reports the original
					// error.
					throw e;
				}
				fireTransferTriggered(files, ++attempt);
			}
		}
	}

	/**
	 * A 10-byte file with chunkSize 4 gives piece 4 and chunks (10 + 3) / 4 = 3, sent at offsets
	 * 0, 4 and 8 with lengths 4, 4 and 2. Without a chunk size, or when the file is no larger than
	 * it, the whole file is one piece.
	 */
	private void sendPieces(File file, String url) throws ClientException {
		long size = file.length();
		long piece = (chunkSize > 0 && size > chunkSize) ? chunkSize : size;
		// An empty file gives piece 0, so the guard yields a single piece of length 0 and the file
		// is still sent once.
		int chunks = piece > 0 ? (int) ((size + piece - 1) / piece) : 1;
		for (int i = 0; i < chunks; i++) {
			long offset = i * piece;
			try {
				send(file, url, offset, Math.min(piece, size - offset));
			} catch (ClientException e) {
				throw e;
			} catch (Exception e) {
				// Any other exception is wrapped, using toString when it has no message.
				throw new ClientException(e.getMessage() != null ? e.getMessage() : e.toString());
			}
			// Checked after each piece, so a cancel that does not make send throw still stops the
			// file before the next piece.
			if (cancelled) {
				throw new ClientException("cancelled");
			}
			// Chunk events fire only for files actually split.
			if (chunks > 1) {
				fireChunkTransferred(file, i + 1, chunks);
			}
		}
	}

	/**
	 * The whole file is read in 8 KB blocks. An unknown algorithm name and read errors both become
	 * a ClientException with the cause's text.
	 */
	private byte[] digest(File file, String algorithm) throws ClientException {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					md.update(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			return md.digest();
		} catch (Exception e) {
			throw new ClientException(e.toString());
		}
	}

	/**
	 * The piece of the file, read through conf.getTriggeredInputStream so that the transfer
	 * listeners hear of the bytes read.
	 */
	protected InputStream openStream(File file, long offset, final long length) throws IOException {
		// skip may move fewer bytes than asked, so the loop repeats until it has passed offset.
		InputStream in = new FileInputStream(file);
		long skipped = 0;
		while (skipped < offset) {
			skipped += in.skip(offset - skipped);
		}
		// The listener list is copied at open time, and the wrapper stops at length bytes. For
		// offset 4 and length 4 on a 10-byte file, it returns bytes 4 to 7 and then end of stream.
		return new FilterInputStream(conf.getTriggeredInputStream(in, new ArrayList(transferListeners))) {
			private long remaining = length;

			public int read() throws IOException {
				if (remaining <= 0) {
					return -1;
				}
				remaining--;
				return super.read();
			}

			public int read(byte[] b, int off, int len) throws IOException {
				if (remaining <= 0) {
					return -1;
				}
				// The cast is within int range because the minimum is never above len.
				int n = super.read(b, off, (int) Math.min(len, remaining));
				if (n > 0) {
					remaining -= n;
				}
				return n;
			}
		};
	}

	/**
	 * Asks the user for the credentials of the model in an AuthenticationPane. On OK the
	 * controller keeps them, so that getUsername and getPassword return them.
	 */
	protected boolean askCredentials(AuthenticationModel model, int attempt) {
		// Any choice other than OK returns false and leaves the stored username and password as
		// they were.
		AuthenticationPane pane = new AuthenticationPane(conf);
		pane.setParent(parent);
		pane.setAuthenticationModel(model);
		pane.setAttempt(attempt);
		if (pane.popup() != AuthenticationPane.AUTH_OK_OPTION) {
			return false;
		}
		username = model.getUsername();
		password = new String(model.getPassword());
		return true;
	}

	/**
	 * The status is the attempt number: 1 from doTransfer, 2 and above from the retries in
	 * sendFile.
	 */
	protected void fireTransferTriggered(List files, int status) {
		Iterator iter = new ArrayList(transferListeners).iterator();
		while (iter.hasNext()) {
			((TransferListener) iter.next()).transferTriggered(files, status);
		}
	}

	protected void fireTransferStarted(Object file, long size) {
		Iterator iter = new ArrayList(transferListeners).iterator();
		while (iter.hasNext()) {
			((TransferListener) iter.next()).transferStarted(file, size);
		}
	}

	protected void fireTransferCompleted(Object file, byte[] digest) {
		Iterator iter = new ArrayList(transferListeners).iterator();
		while (iter.hasNext()) {
			((TransferListener) iter.next()).transferCompleted(file, digest);
		}
	}

	protected void fireTransferCancelled() {
		Iterator iter = new ArrayList(transferListeners).iterator();
		while (iter.hasNext()) {
			((TransferListener) iter.next()).transferCancelled();
		}
	}

	protected void fireTransferFailed(ClientException e) {
		Iterator iter = new ArrayList(transferListeners).iterator();
		while (iter.hasNext()) {
			((TransferListener) iter.next()).transferFailed(e);
		}
	}

	protected void fireTransferDone(List files) {
		Iterator iter = new ArrayList(transferListeners).iterator();
		while (iter.hasNext()) {
			((TransferListener) iter.next()).transferDone(files);
		}
	}

	protected void fireChunkTransferred(Object file, int chunk, int chunks) {
		Iterator iter = new ArrayList(splitListeners).iterator();
		while (iter.hasNext()) {
			((SplitListener) iter.next()).chunkTransferred(file, chunk, chunks);
		}
	}

	protected void fireCompressed(List files, File archive) {
		Iterator iter = new ArrayList(compressListeners).iterator();
		while (iter.hasNext()) {
			((CompressListener) iter.next()).compressed(files, archive);
		}
	}

	protected void fireFilterStarted(String filter) {
		Iterator iter = new ArrayList(filterListeners).iterator();
		while (iter.hasNext()) {
			((FilterListener) iter.next()).filterStarted(filter);
		}
	}

	protected void fireFilterCompleted(String filter, List files) {
		Iterator iter = new ArrayList(filterListeners).iterator();
		while (iter.hasNext()) {
			((FilterListener) iter.next()).filterCompleted(filter, files);
		}
	}

	protected void fireChecksumComputed(Object file, byte[] digest) {
		Iterator iter = new ArrayList(checksumListeners).iterator();
		while (iter.hasNext()) {
			((ChecksumListener) iter.next()).checksumComputed(file, digest);
		}
	}

	protected void fireProtocolMessage(String message) {
		Iterator iter = new ArrayList(protocolListeners).iterator();
		while (iter.hasNext()) {
			((ProtocolListener) iter.next()).protocolMessage(message);
		}
	}

	public void addTransferListener(TransferListener listener) {
		transferListeners.add(listener);
	}

	public void addSplitListener(SplitListener listener) {
		splitListeners.add(listener);
	}

	public void addCompressListener(CompressListener listener) {
		compressListeners.add(listener);
	}

	public void addFilterListener(FilterListener listener) {
		filterListeners.add(listener);
	}

	public void addChecksumListener(ChecksumListener listener) {
		checksumListeners.add(listener);
	}

	public void addProtocolListener(ProtocolListener listener) {
		protocolListeners.add(listener);
	}

	/**
	 * "dynamic" gives the parameters set at run time (MApplet.setParameter); any other scope
	 * the param/value pairs of the configuration.
	 */
	public HashMap getParameters(String scope) {
		// The live map is returned, so callers that change it change the controller's parameters.
		if ("dynamic".equals(scope)) {
			return dynamicParameters;
		}
		return parameters;
	}

	public void setParameters(HashMap parameters) {
		this.parameters = parameters;
	}

	public HashMap getMetaProperties() {
		return metaProperties;
	}

	public String getMetaScope() {
		return metaScope;
	}

	public void setMetaScope(String metaScope) {
		this.metaScope = metaScope;
	}

	public Conf getRawConf() {
		return conf;
	}

	public void setRawConf(Conf conf) {
		this.conf = conf;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setParentContainer(Container parent) {
		this.parent = parent;
	}

	public void setServerUrl(URL serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setTarget(List target) {
		this.target = target;
	}

	public void setSource(List source) {
		this.source = source;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public void setTmpDir(String tmpDir) {
		this.tmpDir = tmpDir;
	}

	public void setWhiteList(String whiteList) {
		this.whiteList = whiteList;
	}

	public void setBlackList(String blackList) {
		this.blackList = blackList;
	}

	public void setZipIgnoreList(String zipIgnoreList) {
		this.zipIgnoreList = zipIgnoreList;
	}

	public void setZipFolder(String zipFolder) {
		this.zipFolder = zipFolder;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public void setTemplateScope(String templateScope) {
		this.templateScope = templateScope;
	}

	public void setOverwrite(String overwrite) {
		this.overwrite = overwrite;
	}

	public void setResume(String resume) {
		this.resume = resume;
	}

	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}

	public void setHidden(String hidden) {
		this.hidden = hidden;
	}

	public void setZipOnFly(String zipOnFly) {
		this.zipOnFly = zipOnFly;
	}

	public void setPreProcessingFilterImpl(String preProcessingFilterImpl) {
		this.preProcessingFilterImpl = preProcessingFilterImpl;
	}

	/**
	 * The main "filter" class, stored under the empty ID.
	 */
	public void setFilterImpl(String filterImpl) {
		// Because applyFilters runs only the IDs in filterIDs, this class runs only when that list
		// holds the empty ID.
		setFilterImpl(filterImpl, "");
	}

	/**
	 * Registering a class under an ID already used replaces the earlier one.
	 */
	public void setFilterImpl(String filterImpl, String filterID) {
		filterImpls.put(filterID, filterImpl);
	}

	public void setFilterIDs(List filterIDs) {
		this.filterIDs = filterIDs;
	}

	public void setFilterChain(String filterChain) {
		this.filterChain = filterChain;
	}

	public void setThreaded(boolean threaded) {
		this.threaded = threaded;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public void setMinSize(long minSize) {
		this.minSize = minSize;
	}

	public void setFullMaxSize(long fullMaxSize) {
		this.fullMaxSize = fullMaxSize;
	}

	public void setMaxFiles(long maxFiles) {
		this.maxFiles = maxFiles;
	}

	public void setMaxDepth(long maxDepth) {
		this.maxDepth = maxDepth;
	}

	public void setChunkSize(long chunkSize) {
		this.chunkSize = chunkSize;
	}

	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}

	public void setRetry(int retry) {
		this.retry = retry;
	}

	public void setRetryDelay(int retryDelay) {
		this.retryDelay = retryDelay;
	}

	public void setZipMaxSize(long zipMaxSize) {
		this.zipMaxSize = zipMaxSize;
	}

	public void setParamFile(String paramFile) {
		this.paramFile = paramFile;
	}
}
