package zalderex.transfer.client.util;

import java.security.Permission;
import java.util.Iterator;
import java.util.List;

/**
 * Security manager that denies reading files under the given paths (for example "A:/", so that
 * a file chooser never touches the floppy drive) and allows everything else.
 */
public class CustomSM extends SecurityManager {
	private List paths = null;

	public CustomSM(List paths) {
		this.paths = paths;
	}

	/**
	 * Both checkPermission overloads allow everything; only file reads are checked below.
	 */
	public void checkPermission(Permission perm) {
	}

	public void checkPermission(Permission perm, Object context) {
	}

	public void checkRead(String file) {
		// Compared in lower case with "/" separators, so "a:\x" falls under the path "A:/".
		// Matching is by plain prefix.
		String name = file.replace('\\', '/').toLowerCase();
		Iterator iter = paths.iterator();
		while (iter.hasNext()) {
			String path = ((String) iter.next()).replace('\\', '/').toLowerCase();
			if (name.startsWith(path)) {
				throw new SecurityException("Reading " + file + " is not allowed");
			}
		}
	}
}
