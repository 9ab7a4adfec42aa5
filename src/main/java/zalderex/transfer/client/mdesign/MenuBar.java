/*
 * Builds a File menu whose Select and Cancel items call the controller, so setController must run
 * before the menu is used. Transfer and filter callbacks toggle Select: disabled when an upload is
 * triggered or a filter starts, enabled again on cancel, failure or done. Cancel is never
 * disabled.
 */
package zalderex.transfer.client.mdesign;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.FilterListener;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.util.Conf;

/**
 * A File menu with Select and Cancel. Select is disabled while filtering or sending.
 */
public class MenuBar extends JMenuBar implements TransferListener, FilterListener {
	private TransferController controller = null;
	/**
	 * Kept as a field because the listener callbacks toggle it.
	 */
	private JMenuItem select = null;

	public MenuBar(Conf conf) {
		JMenu file = new JMenu(conf.getResource("menu.file"));
		select = new JMenuItem(conf.getResource("menu.file.select"));
		select.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.select();
			}
		});
		JMenuItem cancel = new JMenuItem(conf.getResource("menu.file.cancel"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.cancel();
			}
		});
		file.add(select);
		file.add(cancel);
		add(file);
	}

	public void setController(TransferController controller) {
		this.controller = controller;
	}

	public void transferTriggered(List files, int status) {
		// Also runs on each retry, since retries are triggered too.
		select.setEnabled(false);
	}

	public void filterStarted(String filter) {
		select.setEnabled(false);
	}

	/**
	 * Select stays disabled, because the upload goes on after filtering.
	 */
	public void filterCompleted(String filter, List files) {
	}

	public void transferStarted(Object file, long size) {
	}

	public void dataRead(long total) {
	}

	public void transferCompleted(Object file, byte[] digest) {
	}

	/**
	 * Cancelled, failed and done each end an upload, so each re-enables Select.
	 */
	public void transferCancelled() {
		select.setEnabled(true);
	}

	public void transferFailed(ClientException e) {
		select.setEnabled(true);
	}

	public void transferDone(List files) {
		select.setEnabled(true);
	}
}
