/*
 * Shows upload events as a growing text log. Each listener callback turns a resource key and its
 * arguments into a line through text(), appends it and scrolls to the end. A drop or paste of a
 * file list starts an upload through the controller, but only when a controller is set and the
 * panel is not locked. text and name are package-static, so ProgressPanel formats its status line
 * the same way.
 */
package zalderex.transfer.client.mdesign;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.TransferHandler;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.CompressListener;
import zalderex.transfer.client.core.FilterListener;
import zalderex.transfer.client.core.ProtocolListener;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Read-only text area that tells each event of the upload. Files dropped on it are uploaded,
 * except while it is locked.
 */
public class InfoPanel extends JPanel implements TransferListener, SplitListener, CompressListener, FilterListener, ProtocolListener {
	private static final Log log = LogFactory.getLog(InfoPanel.class);

	private Conf conf = null;
	private TransferController controller = null;
	/**
	 * 8 rows by 30 columns is only the preferred size; the scroll pane handles overflow.
	 */
	private JTextArea text = new JTextArea(8, 30);
	private boolean lock = false;

	public InfoPanel(Conf conf) {
		this.conf = conf;
		setLayout(new BorderLayout());
		text.setEditable(false);
		text.setLineWrap(true);
		// Installed on both the text area and the panel, so a drop lands on either.
		TransferHandler handler = new TransferHandler() {
			public boolean canImport(JComponent c, DataFlavor[] flavors) {
				// controller stays null until setController; drops are refused until then.
				return !lock && controller != null && java.util.Arrays.asList(flavors).contains(DataFlavor.javaFileListFlavor);
			}

			public boolean importData(JComponent c, Transferable t) {
				// Checked again because importData can be reached without canImport, for example
				// by a paste.
				if (!canImport(c, t.getTransferDataFlavors())) {
					return false;
				}
				try {
					// Hands the controller a new mutable list rather than the drag source's list.
					controller.transfer(new ArrayList((List) t.getTransferData(DataFlavor.javaFileListFlavor)));
					return true;
				} catch (Exception e) {
					// A failure to read the drop or to start the upload is logged and the drop
					// reported as not done.
					log.error(e);
					return false;
				}
			}
		};
		text.setTransferHandler(handler);
		setTransferHandler(handler);
		add(new JScrollPane(text), BorderLayout.CENTER);
	}

	public void setController(TransferController controller) {
		this.controller = controller;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}

	/**
	 * The resource with its {0}, {1}... filled, or the key itself when the resource is missing.
	 */
	static String text(Conf conf, String key, Object[] args) {
		String resource = conf.getResource(key);
		// Example: resource "{0} files sent" with args {2} gives "2 files sent"; a missing key
		// shows the key itself.
		return resource == null ? key : MessageFormat.format(resource, args);
	}

	static String name(Object file) {
		// Anything but a File prints through String.valueOf, so null shows "null".
		return file instanceof File ? ((File) file).getName() : String.valueOf(file);
	}

	private void tell(String key, Object[] args) {
		tell(text(conf, key, args));
	}

	private void tell(String line) {
		text.append(line + Conf.CR);
		// Moving the caret to the end keeps the newest line in view.
		text.setCaretPosition(text.getDocument().getLength());
	}

	public void transferTriggered(List files, int status) {
		// Status 1 is the first run; a higher status is the retry number, so it gets the retry
		// message.
		if (status == 1) {
			tell("taskoutput.upload.triggered", new Object[] { new Integer(files.size()) });
		} else {
			tell("taskoutput.upload.retry", new Object[] { new Integer(status) });
		}
	}

	public void transferStarted(Object file, long size) {
		tell("taskoutput.upload.started", new Object[] { name(file), String.valueOf(size) });
	}

	/**
	 * Byte progress is left to ProgressPanel.
	 */
	public void dataRead(long total) {
	}

	public void transferCompleted(Object file, byte[] digest) {
		tell("taskoutput.upload.completed", new Object[] { name(file) });
	}

	public void transferCancelled() {
		tell("taskoutput.upload.cancelled", null);
	}

	public void transferFailed(ClientException e) {
		// Failure text comes from conf.getErrorMessage, not from a resource key.
		tell(conf.getErrorMessage(e));
	}

	public void transferDone(List files) {
		tell("taskoutput.upload.done", new Object[] { new Integer(files.size()) });
	}

	public void chunkTransferred(Object file, int chunk, int chunks) {
		tell("taskoutput.upload.chunk", new Object[] { name(file), new Integer(chunk), new Integer(chunks) });
	}

	public void compressed(List files, File archive) {
		tell("taskoutput.upload.compressed", new Object[] { new Integer(files.size()), archive.getName() });
	}

	public void filterStarted(String filter) {
		tell("taskoutput.filter.started", new Object[] { filter });
	}

	public void filterCompleted(String filter, List files) {
		tell("taskoutput.filter.completed", new Object[] { filter, new Integer(files.size()) });
	}

	public void protocolMessage(String message) {
		// Appended as is, e.g. the HTTP status line from HTTPUploadTransfer.
		tell(message);
	}
}
