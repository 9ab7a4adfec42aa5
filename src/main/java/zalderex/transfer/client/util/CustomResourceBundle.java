package zalderex.transfer.client.util;

import java.io.InputStream;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resource bundle read either for the default locale or from one properties file, on the
 * classpath or next to the base URL (the document base).
 */
public class CustomResourceBundle {
	private static final Log log = LogFactory.getLog(CustomResourceBundle.class);

	private boolean localeAware = false;
	private String extension = ".properties";
	private URL baseURL = null;
	private ResourceBundle bundle = null;

	public CustomResourceBundle(boolean localeAware) {
		this.localeAware = localeAware;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setBaseURL(URL baseURL) {
		this.baseURL = baseURL;
	}

	/**
	 * Loads the bundle. Names that start with Conf.INTERNAL, and every name while no base URL is
	 * set, come from the classpath; the others are resolved against the base URL.
	 */
	public void getBundle(String name) {
		try {
			if (localeAware) {
				// Slashes become dots because getBundle takes a base name, so "a/b/res" becomes
				// "a.b.res".
				bundle = ResourceBundle.getBundle(name.replace('/', '.'));
			} else {
				InputStream in = null;
				// Internal names always come from the classpath, even when a base URL is set.
				if (name.startsWith(Conf.INTERNAL) || baseURL == null) {
					in = getClass().getClassLoader().getResourceAsStream(name + extension);
				} else {
					in = new URL(baseURL, name + extension).openStream();
				}
				try {
					bundle = new PropertyResourceBundle(in);
				} finally {
					// Closed even when parsing the properties fails.
					in.close();
				}
			}
		} catch (Exception e) {
			// A load failure is only logged. The bundle keeps its previous value (null if nothing
			// loaded yet), and getString then throws.
			log.error("Cannot load resources " + name, e);
		}
	}

	public String getString(String key) {
		// An unknown key also ends in MissingResourceException, thrown by bundle.getString.
		if (bundle == null) {
			throw new MissingResourceException("No resources loaded", getClass().getName(), key);
		}
		return bundle.getString(key);
	}
}
