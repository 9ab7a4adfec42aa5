package zalderex.transfer.client.core;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates transfer controllers by class name.
 */
public class TransferFactory {
	private static final Log log = LogFactory.getLog(TransferFactory.class);

	/**
	 * One shared instance, made when the class loads.
	 */
	private static TransferFactory instance = new TransferFactory();

	public static TransferFactory getInstance() {
		return instance;
	}

	/**
	 * A new instance of the class, or null when it cannot be created.
	 */
	public TransferController getTransferController(String className) {
		// Returns null, after logging, when the class is missing, is not a TransferController or
		// has no public no-argument constructor. Callers must check for null.
		TransferController ret = null;
		try {
			ret = (TransferController) Class.forName(className).getConstructor(new Class[] { }).newInstance(new Object[] { });
		} catch (Exception e) {
			log.error(e);
		}
		return ret;
	}
}
