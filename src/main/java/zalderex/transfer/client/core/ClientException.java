package zalderex.transfer.client.core;

/**
 * Failure of a transfer. The message is one of the fixed rule messages that
 * Conf.getErrorMessage maps ("server error", "max size exceeded", ...) or the cause's message;
 * the extended message carries the detail (a file name, a limit or the server's reply).
 */
public class ClientException extends Exception {
	/**
	 * Null when the one-argument constructor is used; doTransfer then logs the text "null" after
	 * the message.
	 */
	private String extMessage = null;

	public ClientException(String message) {
		super(message);
	}

	public ClientException(String message, String extMessage) {
		super(message);
		this.extMessage = extMessage;
	}

	public String getExtMessage() {
		return extMessage;
	}
}
