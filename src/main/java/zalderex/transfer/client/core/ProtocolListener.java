package zalderex.transfer.client.core;

/**
 * A server reply line or status line.
 */
public interface ProtocolListener {
	/**
	 * For FTP, each reply the server sends, trimmed. It is called on the transfer thread.
	 */
	public void protocolMessage(String message);
}
