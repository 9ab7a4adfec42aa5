/*
 * Shows the current file's progress, a status line, and Select and Cancel buttons that call the
 * controller. Callbacks rewrite the status line from resource keys through InfoPanel.text. The bar
 * counts bytes across a file's pieces: transferStarted resets the counters, dataRead adds the
 * current piece's count to base, chunkTransferred folds the piece into base, and transferCompleted
 * forces 100.
 */
package zalderex.transfer.client.mdesign;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import zalderex.transfer.client.core.ChecksumListener;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.CompressListener;
import zalderex.transfer.client.core.FilterListener;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.util.Conf;

/**
 * Progress bar of the current file, a status line, and the Select and Cancel buttons.
 */
public class ProgressPanel extends JPanel implements TransferListener, SplitListener, CompressListener, FilterListener, ChecksumListener {
	private Conf conf = null;
	private TransferController controller = null;
	private JProgressBar bar = new JProgressBar(0, 100);
	private JLabel status = new JLabel(" ");
	private JButton select = null;
	private JButton cancel = null;
	/** Size of the current file, bytes of its pieces already sent, and bytes sent so far */
	private long size = 0;
	private long base = 0;
	private long sent = 0;

	public ProgressPanel(Conf conf) {
		this.conf = conf;
		setLayout(new BorderLayout());
		select = new JButton(conf.getResource("progress.button.select"));
		conf.loadImageButton(select, "progress.button.select");
		select.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.select();
			}
		});
		cancel = new JButton(conf.getResource("progress.button.cancel"));
		conf.loadImageButton(cancel, "progress.button.cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.cancel();
			}
		});
		bar.setStringPainted(true);
		JPanel buttons = new JPanel();
		buttons.add(select);
		buttons.add(cancel);
		add(status, BorderLayout.NORTH);
		add(bar, BorderLayout.CENTER);
		add(buttons, BorderLayout.EAST);
	}

	public void setController(TransferController controller) {
		this.controller = controller;
	}

	private void show(String key, Object[] args) {
		status.setText(InfoPanel.text(conf, key, args));
	}

	public void transferTriggered(List files, int status) {
		// Also reset on each retry, since a retry sends the file again.
		bar.setValue(0);
		if (status == 1) {
			show("taskoutput.upload.triggered", new Object[] { new Integer(files.size()) });
		} else {
			show("taskoutput.upload.retry", new Object[] { new Integer(status) });
		}
	}

	public void transferStarted(Object file, long size) {
		// Counters restart for every file.
		this.size = size;
		base = 0;
		sent = 0;
		bar.setValue(0);
		show("taskoutput.upload.started", new Object[] { InfoPanel.name(file), String.valueOf(size) });
	}

	public void dataRead(long total) {
		// Worked example: size 2500 in pieces of 1000. After piece 1, base is 1000; dataRead(500)
		// in piece 2 gives sent 1500 and 1500*100/2500 = 60%. min caps the bar at 100, and size 0
		// skips the division.
		sent = base + total;
		if (size > 0) {
			bar.setValue((int) (Math.min(sent, size) * 100 / size));
		}
	}

	public void chunkTransferred(Object file, int chunk, int chunks) {
		// The finished piece's bytes become the base for the next piece's counts.
		base = sent;
	}

	public void transferCompleted(Object file, byte[] digest) {
		// Set to 100 whatever the counted bytes reached.
		bar.setValue(100);
		show("taskoutput.upload.completed", new Object[] { InfoPanel.name(file) });
	}

	public void checksumComputed(Object file, byte[] digest) {
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			// OR-ing 0x100 forces three hex digits and substring(1) keeps the last two, so leading
			// zeros stay: byte 0x0a gives "10a", then "0a".
			hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
		}
		show("taskoutput.upload.checksum", new Object[] { InfoPanel.name(file), hex.toString() });
	}

	public void transferCancelled() {
		show("taskoutput.upload.cancelled", null);
	}

	public void transferFailed(ClientException e) {
		// Error text comes straight from conf.getErrorMessage.
		status.setText(conf.getErrorMessage(e));
	}

	public void transferDone(List files) {
		show("taskoutput.upload.done", new Object[] { new Integer(files.size()) });
	}

	public void compressed(List files, File archive) {
		show("taskoutput.upload.compressed", new Object[] { new Integer(files.size()), archive.getName() });
	}

	public void filterStarted(String filter) {
		show("taskoutput.filter.started", new Object[] { filter });
	}

	public void filterCompleted(String filter, List files) {
		show("taskoutput.filter.completed", new Object[] { filter, new Integer(files.size()) });
	}
}
