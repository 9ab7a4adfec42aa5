/*
 * Holds one configuration: parameter properties, saved preferences, a localized resource bundle,
 * and the font and Swing defaults drawn from that bundle, plus a shared map and an identifier
 * counter. Callers fill the properties, then call getTransferController. It applies the proxy and
 * delimiter settings, reloads resources and preferences, and picks a transfer class from the mode.
 * It then copies decoded properties into the controller, calls init and may start monitor threads.
 * Property values may be wrapped for PBE or Base64, and wherever both are applied decodePBE runs
 * before decodeBase64. Fonts and icons load from the classpath when their path starts with the
 * given prefix, and otherwise relative to the document base URL when one is set.
 */
package zalderex.transfer.client.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.FolderMonitor;
import zalderex.transfer.client.core.Monitor;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferFactory;
import zalderex.transfer.client.core.TransferUI;
import zalderex.transfer.client.core.TriggeredInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Most static String fields are not final and are shared by every instance in the class loader. So
 * the changes getTransferController makes to PBEBEGIN and PBEEND, and the change loadResources
 * makes to REDIRECTPARAMNAME, affect all of them.
 */
public class Conf {
	private static final Log log = LogFactory.getLog(Conf.class);
	
	public static final String PRODUCT = "ZaldeRex";
	public static final String VERSION = "2.7";
	public static final String BUILD = "FINAL.001";
	public static final String HOMEPAGE = "http://www.upload-client.example";
	
	public static String CR = "\n";
	/**
	 * While true, getTransferController ignores the dirmonitor property and creates no
	 * FolderMonitor.
	 */
	public static boolean SAFE = true;
	/**
	 * The trailing slash matters. Resource paths are tested with startsWith(INTERNAL), and the
	 * logger name is this value minus its last character, "zalderex".
	 */
	public static final String INTERNAL = "zalderex/";
	/**
	 * Delimiters that decodeBase64 looks for; a value doubled at both ends, such as [[x]], loses
	 * two characters per side instead of one.
	 */
	public static String BASE64BEGIN = "[";
	public static String BASE64END = "]";
	/**
	 * Single-character delimiters for decodePBE; getTransferController replaces both from a
	 * two-character pbedelimiter property, the first character opening and the second closing.
	 */
	public static String PBEBEGIN = "{";
	public static String PBEEND = "}";
	/**
	 * Transfer class used when neither the caller nor the mode property names another; the http
	 * and https modes also map here.
	 */
	public static String HTTPUPLOADMODE = "zalderex.transfer.client.http.HTTPUploadTransfer";
	/**
	 * Transfer class chosen for the ftp and ftps modes.
	 */
	public static String FTPUPLOADMODE = "zalderex.transfer.client.ftp.FTPUploadTransfer";
	/**
	 * Substituted when the preprocessingfilter property equals archiver in any letter case.
	 */
	public static String ARCHIVER = "zalderex.transfer.client.core.ArchiveFilter";
	/**
	 * System property names that getTransferController sets from, or removes for, the
	 * socksproxyport and socksproxyhost properties.
	 */
	public static String SOCKSPROXYPORT = "socksProxyPort";
	public static String SOCKSPROXYHOST = "socksProxyHost";
	/**
	 * Optional subfolder under the base folder; while it is empty, getPreferencesFile puts the
	 * file directly in the base folder.
	 */
	public static String PREFERENCESFOLDER = "";
	public static String PREFERENCESFILE = "zalderex.ini";
	
	/**
	 * Property holding a comma list of filter ids; for each id X, getTransferController looks up
	 * the property Xfilter.
	 */
	public static String TEMPLATEFILTER = "additionalfilterid";
	public static String TEMPLATEITEM = "item";
	
	/**
	 * Recognized parameter names. The numbered param/value, filterparam/filtervalue,
	 * preprocessingfilterparam/value and transferuiparam/value pairs each run from 1 to 16, and
	 * the uihelper pairs run from 1 to 2.
	 */
	public static String[] PARAMS = { "base64", "hidebar", "hideprogress", "hideinfo", "resetprogressbar", "startdir", "startfilename", "authentication", "url", "tmpfolder", "whitelist", "maxsize", "minsize", "maxfiles", "regfile", "locale", "resources", "hiddenfile", "fullmaxsize", "ziponfly", "username", "password", "source", "target", "ext", "template", "templatescope", "zipmaxsize", "dirmonitor", "blacklist", "zipignorelist", "zipfolder", "threaded", "freezeui", "monitor", "inputstream", "retry", "retrydelay", "preprocessingfilter", "preprocessingfilterproperties", "preprocessingfilterparam1", "preprocessingfiltervalue1", "preprocessingfilterparam2", "preprocessingfiltervalue2", "preprocessingfilterparam3", "preprocessingfiltervalue3", "preprocessingfilterparam4", "preprocessingfiltervalue4", "preprocessingfilterparam5", "preprocessingfiltervalue5", "preprocessingfilterparam6", "preprocessingfiltervalue6", "preprocessingfilterparam7", "preprocessingfiltervalue7", "preprocessingfilterparam8", "preprocessingfiltervalue8", "preprocessingfilterparam9", "preprocessingfiltervalue9", "preprocessingfilterparam10", "preprocessingfiltervalue10", "preprocessingfilterparam11", "preprocessingfiltervalue11", "preprocessingfilterparam12", "preprocessingfiltervalue12", "preprocessingfilterparam13", "preprocessingfiltervalue13", "preprocessingfilterparam14", "preprocessingfiltervalue14", "preprocessingfilterparam15", "preprocessingfiltervalue15", "preprocessingfilterparam16", "preprocessingfiltervalue16", "filter", "filterproperties", "filterparam1", "filtervalue1", "filterparam2", "filtervalue2", "filterparam3", "filtervalue3", "filterparam4", "filtervalue4", "filterparam5", "filtervalue5", "filterparam6", "filtervalue6", "filterparam7", "filtervalue7", "filterparam8", "filtervalue8", "filterparam9", "filtervalue9", "filterparam10", "filtervalue10", "filterparam11", "filtervalue11", "filterparam12", "filtervalue12", "filterparam13", "filtervalue13", "filterparam14", "filtervalue14", "filterparam15", "filtervalue15", "filterparam16", "filtervalue16", TEMPLATEFILTER, "filterchain", "preferences", "mjv", "mjvforward", "mjvforwardtarget", "mjvmac", "mjvforwardmac", "mjvforwardtargetmac", "menu.color.foreground", "menu.color.background", "browse", "overwrite", "resume", "checksum", "localeresources", "localeresourcesextension", "pbedelimiter", "identifierinit", "metascope", "verbosemode", "transferui", "transferuiresources", "transferuiproperties", "transferuiparam1", "transferuivalue1", "transferuiparam2", "transferuivalue2", "transferuiparam3", "transferuivalue3", "transferuiparam4", "transferuivalue4", "transferuiparam5", "transferuivalue5", "transferuiparam6", "transferuivalue6", "transferuiparam7", "transferuivalue7", "transferuiparam8", "transferuivalue8", "transferuiparam9", "transferuivalue9", "transferuiparam10", "transferuivalue10", "transferuiparam11", "transferuivalue11", "transferuiparam12", "transferuivalue12", "transferuiparam13", "transferuivalue13", "transferuiparam14", "transferuivalue14", "transferuiparam15", "transferuivalue15", "transferuiparam16", "transferuivalue16", "uihelper", "uihelperresources", "uihelperproperties", "uihelperparam1", "uihelpervalue1", "uihelperparam2", "uihelpervalue2", "progress.bar.color.background", "progress.bar.color.foreground", "width", "height", "progress.button.cancel.color.background", "progress.button.cancel.color.foreground", "taskoutput.color.foreground", "taskoutput.color.background", "socksproxyport", "socksproxyhost", "concurrency", "auto", "sm", "encoder", "buffersize", "cancelonstop", "paramfile", "encoding", "chunksize", "chunkmode", "post", "postparameters", "policy", "hidden", "status", "statusparameters", "mode", "splitinfo", "folderdepth", "timeout", "forward", "forwardtarget", "forwardparameters", "param1", "value1", "param2", "value2", "param3", "value3", "param4", "value4", "param5", "value5", "param6", "value6", "param7", "value7", "param8", "value8", "param9", "value9", "param10", "value10", "param11", "value11", "param12", "value12", "param13", "value13", "param14", "value14", "param15", "value15", "param16", "value16" };
	/**
	 * The filter names from PARAMS: filter, filterproperties and the sixteen
	 * filterparam/filtervalue pairs.
	 */
	public static String[] TEMPLATEFILTERPARAMS = { "filter", "filterproperties", "filterparam1", "filtervalue1", "filterparam2", "filtervalue2", "filterparam3", "filtervalue3", "filterparam4", "filtervalue4", "filterparam5", "filtervalue5", "filterparam6", "filtervalue6", "filterparam7", "filtervalue7", "filterparam8", "filtervalue8", "filterparam9", "filtervalue9", "filterparam10", "filtervalue10", "filterparam11", "filtervalue11", "filterparam12", "filtervalue12", "filterparam13", "filtervalue13", "filterparam14", "filtervalue14", "filterparam15", "filtervalue15", "filterparam16", "filtervalue16" };
	/**
	 * loadResources overwrites this with the redirect.paramname resource whenever that resource
	 * exists.
	 */
	public static String REDIRECTPARAMNAME = "filename";
	public static String SIZEPARAMNAME = "filesize";
	public static String DATEPARAMNAME = "filedate";
	public static String STATUSPARAMNAME = "status";
	
	/**
	 * Read by getProperty; created empty in the constructor, and nothing in this class adds
	 * entries, so they come through the object getProperties returns.
	 */
	private Properties props = null;
	/**
	 * Loaded from and saved to the preferences file; the version key marks data as written by
	 * savePreferences.
	 */
	private Properties preferences = null;
	/**
	 * Set by loadResources; getResource uses it without a null check, so resources must be loaded
	 * before any getResource call.
	 */
	private CustomResourceBundle bundle = null;
	/**
	 * Derived from the font.face and font.size resources during loadResources; null when no face
	 * is given or loading fails.
	 */
	private Font font = null;
	private Base64 base64 = null;
	private URL codebase = null;
	private URL documentbase = null;
	/**
	 * Maps each Container to its enabled state as recorded by freezeUI with save true, so that
	 * unfreezing can restore it.
	 */
	private HashMap uistatus = null;
	private Monitor monitor = null;
	private FolderMonitor dirMonitor = null;
	private HashMap shared = null;
	
	/**
	 * Handed out by getNextIdentifier; getTransferController resets it from identifierinit, where
	 * unparsable text yields -1 through getLong.
	 */
	private long identifier = 0;
	
	/**
	 * Resources load before props exists, so getProperty returns null inside that loadResources
	 * call. Then localeresources and localeresourcesextension are not read, the bundle is built
	 * with false, and the document base is still null.
	 */
	public Conf(String resources) {
		if (resources != null) {
			loadResources(resources);
		}
		props = new Properties();
		preferences = new Properties();
		uistatus = new HashMap();
		base64 = new Base64();
		shared = new HashMap();
	}

	/**
	 * Returns null both for a null name and for an absent property.
	 */
	public String getProperty(String property) {
		String ret = null;
		if (props != null && property != null) {
			ret = props.getProperty(property);
		}
		return ret;
	}
	
	public Properties getProperties() {
		return props;
	}
	
	public Properties getPreferences() {
		return preferences;
	}
	
	/**
	 * Returns the map itself, so an entry put by one holder is visible to every other holder of
	 * this Conf.
	 */
	public HashMap getShared() {
		return shared;
	}
	
	/**
	 * Sets commons-logging SimpleLog system properties from verbosemode, in any letter case. none
	 * raises the logger named after INTERNAL to fatal. debug enables the HTTP client wire headers,
	 * the HTTP client and that logger. trace does the same and also makes debug the default level.
	 * Other values, or no property, change nothing.
	 */
	public void initVerboseMode() {
		String verboseMode = getProperty("verbosemode");
		if (verboseMode != null) {
			if (verboseMode.equalsIgnoreCase("none")) {
				// The logger name is INTERNAL without its trailing slash, so "zalderex/" gives
				// "zalderex".
				System.setProperty("org.apache.commons.logging.simplelog.log." + INTERNAL.substring(0, INTERNAL.length() - 1), "fatal");
			} else if (verboseMode.equalsIgnoreCase("debug")) {
				System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire.header", "debug");
				System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", "debug");
				System.setProperty("org.apache.commons.logging.simplelog.log." + INTERNAL.substring(0, INTERNAL.length() - 1), "debug");
			} else if (verboseMode.equalsIgnoreCase("trace")) {
				System.setProperty("org.apache.commons.logging.simplelog.defaultlog", "debug");
				System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire.header", "debug");
				System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", "debug");
				System.setProperty("org.apache.commons.logging.simplelog.log." + INTERNAL.substring(0, INTERNAL.length() - 1), "debug");
			}
		}		
	}
	
	/**
	 * Reads the whole file into a buffer sized from its length and deciphers it with PBE when the
	 * preferences property is pbe. It then loads the result as properties. Any exception is
	 * logged, and whatever was loaded before it stays. Within this class, only
	 * getTransferController calls it, and only when the preferences property is set.
	 */
	public void loadPreferences() {
		File file = getPreferencesFile();
		if (file != null && file.exists()) {
			FileInputStream fis = null;
			try {
				byte[] buffer = new byte[(int) file.length()];
				fis = new FileInputStream(file);
				fis.read(buffer);
				if (getProperty("preferences").equalsIgnoreCase("pbe")) {
					PBE pbe = new PBE(this);
					buffer = pbe.decipher(null, buffer, 0, buffer.length);
				}
				preferences.load(new ByteArrayInputStream(buffer));
				// load merges into existing entries, so clearing when the version key is absent
				// also removes entries that were present before this call.
				if (preferences.getProperty("version") == null) {
					preferences.clear();
				}
			} catch (Exception e) {
				log.error(e);
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					log.error(e);
				}
			}
		}
	}
	
	/**
	 * Does nothing unless the preferences property is set. It stamps the version key first so that
	 * loadPreferences keeps the data later. It stores to memory, enciphers with PBE when the
	 * property is pbe, and replaces the file's contents with the resulting bytes.
	 */
	public void savePreferences() {
		File file = getPreferencesFile();
		if (file != null && getProperty("preferences") != null) {
	        FileOutputStream fos = null;
	        try {
	            preferences.setProperty("version", VERSION);
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            preferences.store(baos, null);
	            byte[] buffer = baos.toByteArray();
	            if (getProperty("preferences").equalsIgnoreCase("pbe")) {
					PBE pbe = new PBE(this);
					buffer = pbe.cipher(null, buffer, 0, buffer.length);
				}
	            fos = new FileOutputStream(file);
	            fos.write(buffer);
	        } catch (Exception e) {
	            log.error(e);
	        } finally {
	            try {
	                if (fos != null) {
	                	fos.close();
	                }
	            } catch (IOException e) {
	            	log.error(e);
	            }
	        }
		}
	}
	
	/**
	 * On Mac OS the base folder is user.home, and on every other system it is java.io.tmpdir.
	 * Backslashes are turned into slashes and a trailing slash is ensured. For example "C:\Temp"
	 * becomes "C:/Temp/zalderex.ini". Returns null when no base path is available.
	 */
	private File getPreferencesFile() {
		File file = null;
		String path = System.getProperty("java.io.tmpdir");
		String os = System.getProperty("os.name");
		// Any os.name containing mac in any letter case selects the home folder.
		if (os != null && (os.toLowerCase().indexOf("mac") != -1)) {
			path = System.getProperty("user.home");
		}
		if (path != null && path.length() > 0) {
			path = path.replace('\\', '/');
			if (!path.endsWith("/")) {
				path += "/";
			}
			// For example, base /tmp with PREFERENCESFOLDER cfg gives /tmp/cfg/ followed by
			// PREFERENCESFILE, and the folder is created if missing.
			if (PREFERENCESFOLDER != null && PREFERENCESFOLDER.length() > 0) {
				path += PREFERENCESFOLDER;
				if (!path.endsWith("/")) {
					path += "/";
				}
				File folder = new File(path);
				if (!folder.exists()) {
					folder.mkdirs();
				}
			}
			file = new File(path + PREFERENCESFILE);
		}
		return file;
	}
	
	/**
	 * Returns the current value and then increments it, so after identifierinit 5 the next call
	 * returns 5 and the one after returns 6.
	 */
	public long getNextIdentifier() {
		return identifier++;
	}
	
	/**
	 * Parses hex RGB without a leading # or 0x; for example ff8800 gives red 255, green 136, blue
	 * 0. Unparsable text, including a leading #, gives null, as does ffffffff, which exceeds the
	 * int range. Color(int) ignores any bits above the low 24.
	 */
	public Color getColor(String webColor) {
		Color ret = null;
		if (webColor != null) {
			try {
				ret = new Color(Integer.parseInt(webColor, 16));
			} catch (NumberFormatException e) {
			
			}
		}
		return ret;
	}
	
	/**
	 * Uses INTERNAL as the prefix that selects classpath loading.
	 */
	public Font loadFont(String font, int fontSize) {
		return loadFont(font, fontSize, INTERNAL);
	}
	
	/**
	 * A path starting with the resources prefix is read through the class loader. Any other path
	 * is resolved against the document base when one is set, and through the class loader
	 * otherwise. A size of zero or less becomes 12, so a missing font.size, which getLong turns
	 * into -1, gives 12-point text. Format and I/O errors are logged at debug level and give null.
	 */
	public Font loadFont(String font, int fontSize, String resources) {
		Font ret = null;
		if (font != null) {
			if (fontSize <= 0) {
				fontSize = 12;
			}
			InputStream in = null;
			try {
				if (resources != null && font.startsWith(resources)) {
					in = getClass().getClassLoader().getResourceAsStream(font);
				} else {
					if (getDocumentbase() != null) {
						in = new URL(getDocumentbase(), font).openStream();
					} else {
						in = getClass().getClassLoader().getResourceAsStream(font);
					}
				}
				ret = Font.createFont(Font.TRUETYPE_FONT, in);
				// The float argument makes deriveFont change the size; an int argument would be
				// taken as a style.
				ret = ret.deriveFont(fontSize * 1f);
			} catch (FontFormatException ffe) {
				log.debug("Cannot load font", ffe);
			} catch (IOException ioe) {
				log.debug("Cannot load font", ioe);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					log.debug(e);
				}
			}
		}
		return ret;
	}

	/**
	 * Reads the resources named by the prefix plus .icon, .icon.over and .icon.disabled. For
	 * example, prefix progress.button.cancel reads progress.button.cancel.icon. Without a base
	 * icon the button is left unchanged, and the over icon serves both the pressed and the
	 * rollover state.
	 */
	public void loadImageButton(JButton button, String resource) {
		ImageIcon icon = loadIcon(getResource(resource + ".icon"));
		if (icon != null) {
			// A button without text is reduced to its image: no focus ring, content fill, border
			// or margin.
			if (button.getText() == null || button.getText().length() == 0) {
				button.setFocusPainted(false);
				button.setContentAreaFilled(false);
				button.setBorder(null);
				button.setBorderPainted(false);
				button.setMargin(new Insets(0, 0, 0, 0));
			}
			button.setIcon(icon);
			ImageIcon iconOver = loadIcon(getResource(resource + ".icon.over"));
			if (iconOver != null) {
				button.setPressedIcon(iconOver);
				button.setRolloverIcon(iconOver);
			}
			ImageIcon iconDisabled = loadIcon(getResource(resource + ".icon.disabled"));
			if (iconDisabled != null) {
				button.setDisabledIcon(iconDisabled);
			}
		}
	}
	
	/**
	 * Replaces every UIManager default whose current value is a FontUIResource, so components that
	 * look up font defaults afterwards receive this font.
	 */
	public void loadFontUIResource(Font font) {
		if (font != null) {
			FontUIResource uiFont = new FontUIResource(font);
			Enumeration en = UIManager.getDefaults().keys();
			while (en.hasMoreElements()) {
				Object key = en.nextElement();
				Object value = UIManager.get(key);
				if (value instanceof FontUIResource) {
					UIManager.put(key, uiFont);
				}
			}
		}
	}
	
	/**
	 * Applies the lookandfeel resource first: auto selects the system look and feel, and any other
	 * value is used as a class name. A failure is logged and the current look stays. Each later
	 * color or file chooser text is copied into UIManager only when its resource exists.
	 */
	public void loadUIResources() {
		String lookandfeel = getResource("lookandfeel");
		if (lookandfeel != null) {
			try {
				if (lookandfeel.equalsIgnoreCase("auto")) {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} else {
					UIManager.setLookAndFeel(lookandfeel);
				}
			} catch(Exception e) {
				log.error(e);
			}
		}
		String progressBarSelectionBackground = getResource("progress.bar.color.selection.background");
		if (progressBarSelectionBackground != null) {
			// getColor returns null for bad hex, so an unparsable value is put as null.
			UIManager.put("ProgressBar.selectionBackground", getColor(progressBarSelectionBackground));
		}
		String progressBarSelectionForeground = getResource("progress.bar.color.selection.foreground");
		if (progressBarSelectionForeground != null) {
			UIManager.put("ProgressBar.selectionForeground", getColor(progressBarSelectionForeground));
		}
		// The cancel button's disabled color takes precedence, and the select button's is used
		// only when it is absent. Either one sets the shared Button.disabledText default.
		String disabledColor = getResource("progress.button.cancel.disabled.color");
		if (disabledColor == null) {
			disabledColor = getResource("progress.button.select.disabled.color");
		}
		if (disabledColor != null) {
			UIManager.put("Button.disabledText", getColor(disabledColor));
		}
		String menuSelectionBackground = getResource("menu.color.selection.background");
		// One resource sets the selection background of both Menu and MenuItem.
		if (menuSelectionBackground != null) {
			UIManager.put("Menu.selectionBackground", getColor(menuSelectionBackground));
			UIManager.put("MenuItem.selectionBackground", getColor(menuSelectionBackground));
		}
		
		String openDialogButtonText = getResource("filechooser.dialog.open.button");
		if (openDialogButtonText != null) {
			UIManager.put("FileChooser.openButtonText", openDialogButtonText);
		}
		String openDialogButtonTooltipText = getResource("filechooser.dialog.open.button.tooltip");
		if (openDialogButtonTooltipText != null) {
			UIManager.put("FileChooser.openButtonToolTipText", openDialogButtonTooltipText);
		}
		String cancelDialogButtonText = getResource("filechooser.dialog.cancel.button");
		if (cancelDialogButtonText != null) {
			UIManager.put("FileChooser.cancelButtonText", cancelDialogButtonText);
		}
		String cancelDialogButtonTooltipText = getResource("filechooser.dialog.cancel.button.tooltip");
		if (cancelDialogButtonTooltipText != null) {
			UIManager.put("FileChooser.cancelButtonToolTipText", cancelDialogButtonTooltipText);
		}
	}

	/**
	 * Returns -1 for null or unparsable text, so an explicit -1 cannot be told apart from bad
	 * input; for example 12k gives -1.
	 */
	public long getLong(String longValue) {
		long ret = -1;
		if (longValue != null) {
			try {
				ret = Long.parseLong(longValue);
			} catch (NumberFormatException nfe) {

			}
		}
		return ret;
	}

	/**
	 * Compares in any letter case; null and every value other than right or center give LEFT.
	 */
	public int getAlignment(String align) {
		int ret = JLabel.LEFT;
		if (align != null) {
			if (align.equalsIgnoreCase("right")) {
				ret = JLabel.RIGHT;
			} else if (align.equalsIgnoreCase("center")) {
				ret = JLabel.CENTER;
			} else {
				ret = JLabel.LEFT;
			}
		}
		return ret;
	}
	
	/**
	 * Maps the exception's fixed message text to a resource pattern and fills its single
	 * placeholder. The size limits insert the configured limit property, and the other known cases
	 * insert the exception's extended message. An unknown message keeps the generic upload-failed
	 * pattern, with the message itself as the argument. Returns null when the chosen resource is
	 * missing.
	 */
	public String getErrorMessage(ClientException e) {
		String ret = null;
		if (e != null) {
			Object[] params = new Object[1];
			String resource = getResource("taskoutput.upload.failed");
			if (e.getMessage().equals("server error")) {
				resource = getResource("taskoutput.upload.failed.server.error");
				params[0] = e.getExtMessage();
			} else if (e.getMessage().equals("max size exceeded")) {
				// The three max-size cases share one pattern and differ only in the limit
				// inserted; for example, maxsize 1000 fills {0} with 1000.
				resource = getResource("taskoutput.upload.failed.maxsize.error");
				params[0] = getProperty("maxsize");
			} else if (e.getMessage().equals("compressed max size exceeded")) {
				resource = getResource("taskoutput.upload.failed.maxsize.error");
				params[0] = getProperty("zipmaxsize");
			} else if (e.getMessage().equals("full max size exceeded")) {
				resource = getResource("taskoutput.upload.failed.maxsize.error");
				params[0] = getProperty("fullmaxsize");
			} else if (e.getMessage().equals("min size no reached")) {
				resource = getResource("taskoutput.upload.failed.minsize.error");
				params[0] = getProperty("minsize");
			} else if (e.getMessage().equals("extension not allowed")) {
				resource = getResource("taskoutput.upload.failed.whitelist.error");
				params[0] = e.getExtMessage();
			} else if (e.getMessage().equals("hidden file not allowed")) {
				resource = getResource("taskoutput.upload.failed.hidden.error");
				params[0] = e.getExtMessage();
			} else if (e.getMessage().equals("directories not allowed")) {
				resource = getResource("taskoutput.upload.failed.filesonly.error");
				params[0] = e.getExtMessage();
			} else if (e.getMessage().equals("max files exceeded")) {
				resource = getResource("taskoutput.upload.failed.maxfiles.error");
				params[0] = e.getExtMessage();
			} else if (e.getMessage().equals("overwrite not allowed")) {
				resource = getResource("taskoutput.upload.failed.overwrite.error");
				params[0] = e.getExtMessage();
			} else {
				params[0] = e.getMessage();
			}
			
			if (resource != null) {
				// MessageFormat treats single quotes in the pattern as quoting, so a literal
				// apostrophe in a resource must be doubled.
				ret = MessageFormat.format(resource, params);
			}
		}
		return ret;
	}
	
	/**
	 * A missing key gives null instead of an exception, which lets every caller here treat null as
	 * unset.
	 */
	public String getResource(String resource) {
		String ret = null;
		try {
			ret = bundle.getString(resource);
		} catch (MissingResourceException mre) {
		
		}
		return ret;
	}

	public Font getFont() {
		return font;
	}

	/**
	 * When localeresources is true, builds the bundle with true and leaves the extension and base
	 * URL alone. Otherwise it sets the optional extension and the current document base before
	 * loading. Afterwards it derives and installs the font, applies the UI defaults and may
	 * override REDIRECTPARAMNAME. getTransferController calls it again when resources is set, so
	 * all of this is recomputed with the properties in force at that point.
	 */
	public void loadResources(String resources) {
		String localeResources = getProperty("localeresources");
		if (localeResources != null && localeResources.equalsIgnoreCase("true")) {
			bundle = new CustomResourceBundle(true);
		} else {
			bundle = new CustomResourceBundle(false);
			String localeResourcesExt = getProperty("localeresourcesextension");
			if (localeResourcesExt != null) {
				bundle.setExtension(localeResourcesExt);
			}
			bundle.setBaseURL(getDocumentbase());
		}
		bundle.getBundle(resources);
		if (bundle != null) {
			font = loadFont(getResource("font.face"), (int) getLong(getResource("font.size")));
			loadFontUIResource(font);
			loadUIResources();
			String filename = getResource("redirect.paramname");
			if (filename != null) {
				REDIRECTPARAMNAME = filename;
			}
		}
	}
	
	public ImageIcon loadIcon(String imageResource) {
		return loadIcon(imageResource, INTERNAL);
	}
	
	/**
	 * Uses the same choice as loadFont but goes through Class.getResource with a leading slash.
	 * The slash makes the path absolute on the classpath instead of relative to this class's
	 * package. A malformed URL is logged and gives null.
	 */
	public ImageIcon loadIcon(String imageResource, String resources) {
		ImageIcon ret = null;
		URL url = null;
		if (imageResource != null) {
			if (resources != null && imageResource.startsWith(resources)) {
				url = getClass().getResource("/" + imageResource);
			} else {
				if (getDocumentbase() != null) {
					try {
						url = new URL(getDocumentbase(), imageResource);
					} catch(MalformedURLException e) {
						log.error(e);
					}
				} else {
					url = getClass().getResource("/" + imageResource);
				}
			}
			if (url != null) {
				ret = new ImageIcon(url);
			}
		}
		return ret;
	}
	
	public CustomResourceBundle getBundle() {
		return bundle;
	}
	
	public Base64 getBase64() {
		return base64;
	}

	/**
	 * Synchronized on this instance only; the static delimiters and JVM-wide system properties it
	 * changes are shared beyond it. Order matters here: delimiters are set before any decodePBE
	 * call below. Resources and preferences are reloaded before the url, username and password
	 * fallbacks read resources.
	 */
	public synchronized TransferController getTransferController(String transferType) {
		String pbeDelimiter = getProperty("pbedelimiter");
		// Only a value of exactly two characters is applied; for example, <> makes values written
		// as <...> go through PBE. Any other length keeps the current pair.
		if (pbeDelimiter != null && pbeDelimiter.length() == 2) {
			PBEBEGIN = pbeDelimiter.substring(0, 1);
			PBEEND = pbeDelimiter.substring(1, 2);
		}
		
		String socksProxyHost = getProperty("socksproxyhost");
		String socksProxyPort = getProperty("socksproxyport");
		
		// An empty value removes the JVM-wide system property, while an absent one leaves it as it
		// is.
		if (socksProxyHost != null) {
			if (socksProxyHost.equals("")) {
				System.getProperties().remove(SOCKSPROXYHOST);
			} else {
				System.setProperty(SOCKSPROXYHOST, socksProxyHost);
			}
		}
		
		if (socksProxyPort != null) {
			if (socksProxyPort.equals("")) {
				System.getProperties().remove(SOCKSPROXYPORT);
			} else {
				System.setProperty(SOCKSPROXYPORT, socksProxyPort);
			}
		}
		
		String resources = getProperty("resources");
		if (resources != null) {
			loadResources(resources);
		}
		
		if (getProperty("preferences") != null) {
			loadPreferences();
		}
		
		// A caller-supplied class name wins. Otherwise the mode is matched in any letter case:
		// ftps maps to the FTP class, https to the HTTP class, and any other mode value is taken
		// as a class name itself.
		if (transferType == null) {
			transferType = HTTPUPLOADMODE;
			String mode = getProperty("mode");
			if (mode != null) {
				if (mode.equalsIgnoreCase("ftp")) {
					transferType = FTPUPLOADMODE;
				} else if (mode.equalsIgnoreCase("ftps")) {
					transferType = FTPUPLOADMODE;
				} else if (mode.equalsIgnoreCase("http")) {
					transferType = HTTPUPLOADMODE;
				} else if (mode.equalsIgnoreCase("https")) {
					transferType = HTTPUPLOADMODE;
				} else {
					transferType = mode;
				}
			}
		}
		
		TransferController tc = TransferFactory.getInstance().getTransferController(transferType);
		tc.setRawConf(this);
		
		String url = getProperty("url");
		// The url property falls back to the url resource, and username and password below do the
		// same.
		if (url == null) {
			url = getResource("url");
		}
		
		String src = getProperty("source");
		String tgt = getProperty("target");
		
		String ext = getProperty("ext");
		String username = getProperty("username");
		String password = getProperty("password");
		
		if (username == null) {
			username = getResource("username");
		}
		if (password == null) {
			password = getResource("password");
		}
		
		String tmpDir = getProperty("tmpfolder");
		String whiteList = getProperty("whitelist");
		String blackList = getProperty("blacklist");
		String zipIgnoreList = getProperty("zipignorelist");
		String zipFolder = getProperty("zipfolder");
		String policy = getProperty("policy");
		String hiddenFile = getProperty("hiddenfile");
		String zipOnFly = getProperty("ziponfly");
		String preprocessingFilter = getProperty("preprocessingfilter");
		if (preprocessingFilter != null && preprocessingFilter.equalsIgnoreCase("archiver")) {
			preprocessingFilter = ARCHIVER;
		}
		String filter = getProperty("filter");
		String additionalfilterid = getProperty(TEMPLATEFILTER);
		String filterChain = getProperty("filterchain");
		String template = getProperty("template");
		String templateScope = getProperty("templatescope");
		
		String overwrite = getProperty("overwrite");
		String resume = getProperty("resume");
		String authentication = getProperty("authentication");
		String scope = getProperty("metascope");
		
		try {
			// PBE is removed first and Base64 second, so Base64 text placed inside the PBE
			// delimiters is decoded in turn.
			String server = decodePBE(url);
			server = decodeBase64(server);
			// ftps, sftp and scp schemes are mapped to ftp:// so that java.net.URL can parse them
			if (server != null && server.toLowerCase().startsWith("ftps://")) {
				server = "ftp://" + server.substring(7, server.length());
			}
			if (server != null && server.toLowerCase().startsWith("sftp://")) {
				server = "ftp://" + server.substring(7, server.length());
			}
			if (server != null && server.toLowerCase().startsWith("scp://")) {
				server = "ftp://" + server.substring(6, server.length());
			}
			// A malformed address is logged and no server URL is set on the controller.
			tc.setServerUrl(new URL(server));
		} catch(MalformedURLException mue) {
			log.error(mue);
		}
		
		ArrayList al = new ArrayList();
		// Each comma-separated target is trimmed and decoded on its own; without a target
		// property, the decoded url becomes the single target.
		if (tgt != null) {
			StringTokenizer st = new StringTokenizer(tgt, ",");
			while (st.hasMoreTokens()) {
				String s = st.nextToken().trim();
				s = decodePBE(s);
				s = decodeBase64(s);
				al.add(s);
			}
		} else {
			String s = decodePBE(url);
			s = decodeBase64(s);
			al.add(s);
		}
		tc.setTarget(al);

		
		al = new ArrayList();
		// Each trimmed source is appended to the decoded url; for example, url base/ with source
		// a,b gives base/a and base/b. The sources themselves are not decoded, and without a
		// source property setSource is not called.
		if (src != null) {
			StringTokenizer st = new StringTokenizer(src, ",");
			while (st.hasMoreTokens()) {
				String s = st.nextToken().trim();
				s = decodeBase64(decodePBE(url)) + s;
				al.add(s);
			}
			tc.setSource(al);
		}
		ext = decodePBE(ext);
		ext = decodeBase64(ext);
		tc.setExt(ext);
		// Username and password are Base64-decoded only, never PBE-deciphered.
		tc.setUsername(decodeBase64(username));
		tc.setPassword(decodeBase64(password));
		tc.setTmpDir(tmpDir);
		tc.setWhiteList(whiteList);
		tc.setBlackList(blackList);
		tc.setZipIgnoreList(zipIgnoreList);
		tc.setZipFolder(zipFolder);
		tc.setPolicy(policy);
		tc.setTemplate(template);
		tc.setTemplateScope(templateScope);
		tc.setOverwrite(overwrite);
		tc.setResume(resume);
		tc.setAuthentication(authentication);
		tc.setHidden(hiddenFile);
		tc.setZipOnFly(zipOnFly);
		tc.setMetaScope(scope);
		tc.setPreProcessingFilterImpl(preprocessingFilter);
		tc.setFilterImpl(filter);
		
		// An empty string stands for the main filter when filter is set, followed by each extra id
		// X whose Xfilter property exists; ids without it are skipped. For example,
		// additionalfilterid "a, b" with only afilter set gives ["", "a"], or just ["a"] when
		// filter is absent.
		al = new ArrayList();
		if (filter != null) {
			al.add("");
		}
		if (additionalfilterid != null) {
			StringTokenizer st = new StringTokenizer(additionalfilterid, ",");
			while (st.hasMoreTokens()) {
				String extraFilterID = st.nextToken().trim();
				if (extraFilterID != null && extraFilterID.length() > 0) {
					String extraFilter = getProperty(extraFilterID + "filter");
					if (extraFilter != null) {
						al.add(extraFilterID);
						tc.setFilterImpl(extraFilter, extraFilterID);
					}
				}
			}
		}
		tc.setFilterIDs(al);
		tc.setFilterChain(filterChain);
		
		String threaded = getProperty("threaded");
		// Only the text false, in any letter case, changes threading; other values leave the
		// controller's default.
		if (threaded != null && threaded.equalsIgnoreCase("false")) {
			tc.setThreaded(false);
		}
		
		// Each numeric limit goes through getLong, so an unparsable value reaches the controller
		// as -1.
		String maxSize = getProperty("maxsize");
		if (maxSize != null) {
			tc.setMaxSize(getLong(maxSize));
		}
		
		String minSize = getProperty("minsize");
		if (minSize != null) {
			tc.setMinSize(getLong(minSize));
		}

		String fullMaxSize = getProperty("fullmaxsize");
		if (fullMaxSize != null) {
			tc.setFullMaxSize(getLong(fullMaxSize));
		}
		
		String maxFiles = getProperty("maxfiles");
		if (maxFiles != null) {
			tc.setMaxFiles(getLong(maxFiles));
		}
		
		String folderDepth = getProperty("folderdepth");
		if (folderDepth != null) {
			tc.setMaxDepth(getLong(folderDepth));
		} else {
			// Without folderdepth the controller still receives an explicit depth of 0.
			tc.setMaxDepth(0);
		}
		
		String chunkSize = getProperty("chunksize");
		if (chunkSize != null) {
			tc.setChunkSize(getLong(chunkSize));
		}
		
		String timeout = getProperty("timeout");
		if (timeout != null) {
			tc.setTimeOut(getLong(timeout));
		}

		String retry = getProperty("retry");
		if (retry != null) {
			tc.setRetry((int) getLong(retry));
		}
		
		String retryDelay = getProperty("retrydelay");
		if (retryDelay != null) {
			tc.setRetryDelay((int) getLong(retryDelay));
		}
		
		String zipMaxSize = getProperty("zipmaxsize");
		if (zipMaxSize != null) {
			tc.setZipMaxSize(getLong(zipMaxSize));
		}
		
		String identifierInit = getProperty("identifierinit");
		if (identifierInit != null) {
			identifier = getLong(identifierInit);
		}
		
		// Reads param1/value1 through param16/value16 and keeps a pair only when both halves are
		// set. Only the value is decoded, and a repeated name keeps the value from the higher
		// index.
		HashMap params = new HashMap();
		for (int i = 1; i <= 16; i++) {
			String param = getProperty("param" + i);
			String value = getProperty("value" + i);
			if (param != null && value != null) {
				value = decodePBE(value);
				value = decodeBase64(value);
				params.put(param, value);
			}
		}
		tc.setParameters(params);
		
		String paramFile = getProperty("paramfile");
		if (paramFile != null) {
			tc.setParamFile(paramFile);
		}
		String encoding = getProperty("encoding");
		if (encoding != null) {
			tc.setEncoding(encoding);
		}
		
		// init runs after every setter. A ClientException there is only logged, and the controller
		// is still returned and monitors may still start.
		try {
			tc.init();
		} catch(ClientException ce) {
			log.error(ce);
		}
		
		// A positive period starts a Monitor on a new thread; each call to this method with
		// monitor set starts another, and unparsable text reads as -1 and starts none.
		String monitorPeriod = getProperty("monitor");
		if (monitorPeriod != null) {
			int monitorPeriodValue = (int) getLong(monitorPeriod);
			if (monitorPeriodValue > 0) {
				monitor = new Monitor(tc, monitorPeriodValue);
				new Thread(monitor).start();
			}
		}
		
		// A positive dirmonitor period starts a FolderMonitor thread. A negative one creates the
		// monitor with the absolute period but no thread, and getFolderMonitor returns it. Zero
		// creates none, while unparsable text reads as -1 and creates an unstarted monitor with
		// period 1.
		if (!SAFE) {
			String dirMonitorPeriod = getProperty("dirmonitor");
			if (dirMonitorPeriod != null) {
				int dirMonitorPeriodValue = (int) getLong(dirMonitorPeriod);
				if (dirMonitorPeriodValue > 0) {
					dirMonitor = new FolderMonitor(tc, dirMonitorPeriodValue);
					new Thread(dirMonitor).start();
				} else if (dirMonitorPeriodValue < 0) {
					dirMonitor = new FolderMonitor(tc, -dirMonitorPeriodValue);
				}
			}
		}

		return tc;
	}

	public FolderMonitor getFolderMonitor() {
		return dirMonitor;
	}
	
	/**
	 * Instantiates the named class through its public no-argument constructor; a missing class,
	 * failed construction or wrong type is logged and gives null.
	 */
	public TransferUI getTransferUI(String classname) {
		TransferUI ret = null;
		if (classname != null) {
			try {
				ret = (TransferUI) Class.forName(classname).getConstructor(new Class[] { }).newInstance(new Object[] { });
				log.info("TransferUI instantiated : " + classname);
			} catch (Exception e) {
				log.error(e);
			}
		}
		return ret;
	}
	
	/**
	 * Without the inputstream property, a plain TriggeredInputStream wraps the stream. With it,
	 * the named class needs a public (InputStream, List) constructor, and any failure is logged
	 * and returns null with no fallback.
	 */
	public TriggeredInputStream getTriggeredInputStream(InputStream in, List listeners) {
		TriggeredInputStream ret = null;
		String classname = getProperty("inputstream");
		if (classname != null) {
			try {
				ret = (TriggeredInputStream) Class.forName(classname).getConstructor(new Class[] { InputStream.class, List.class }).newInstance(new Object[] { in, listeners });
				log.debug("TriggeredInputStream instantiated : " + classname);
			} catch (Exception e) {
				log.error(e);
			}
		} else {
			ret = new TriggeredInputStream(in, listeners);
		}
		return ret;
	}
	
	/**
	 * An explicit true or false freezes or restores, and any other text does nothing. With null it
	 * uses the freezeui property, and on first use, while uistatus is empty, it records the whole
	 * tree's enabled states before applying the property. An explicit false with nothing recorded
	 * leaves components unchanged.
	 */
	public void freezeUI(Container container, String freezeUI) {
		if (freezeUI != null) {
			if (freezeUI.equalsIgnoreCase("true")) {
				freezeUI(container, true, false);
			} else if (freezeUI.equalsIgnoreCase("false")) {
				freezeUI(container, false, false);
			}
		} else {
			if (getProperty("freezeui") != null) {
				if (uistatus.isEmpty()) {
					freezeUI(container, true, true);
				}
				if (getProperty("freezeui").equalsIgnoreCase("true")) {
					freezeUI(container, true, false);
				} else if (getProperty("freezeui").equalsIgnoreCase("false")) {
					freezeUI(container, false, false);
				}
			}
		}
	}
	
	/**
	 * With save true it only records each container's enabled state. With freeze true it disables;
	 * otherwise it restores the recorded state and skips containers never recorded. It recurses
	 * into every child that is a Container, which includes every Swing component, because
	 * JComponent extends Container.
	 */
	public void freezeUI(Container container, boolean freeze, boolean save) {
		if (container != null) {
			if (save) {
				uistatus.put(container, new Boolean(container.isEnabled()));
			} else {	
				if (freeze) {
					container.setEnabled(false);
				} else {
					Boolean enabled = (Boolean) uistatus.get(container);
					if (enabled != null) {
						container.setEnabled(enabled.booleanValue());
					}
				}
			}
			
			Component[] components = container.getComponents();
			if (components != null) {
				for (int i = 0; i < components.length; i++) {
					if (components[i] instanceof Container) {
						freezeUI((Container) components[i], freeze, save);
					}
				}
			}
		}
	}
	
	/**
	 * Decoding is skipped whenever the base64 property is set to any value, and for text not
	 * wrapped in the delimiters; such text is returned unchanged. For example, both [[abc]] and
	 * [abc] hand abc to the decoder.
	 */
	public String decodeBase64(String src) {
		String ret = null;
		
		if (src != null) {
			if (src.startsWith(BASE64BEGIN) && src.endsWith(BASE64END) && getProperty("base64") == null) {
				if (src.startsWith(BASE64BEGIN + BASE64BEGIN) && src.endsWith(BASE64END + BASE64END)) {
					ret = src.substring(2, src.length() - 2);
					ret = getBase64().decode(ret);
				} else {
					ret = src.substring(1, src.length() - 1);
					ret = getBase64().decode(ret);
				}
			} else {
				ret = src;
			}
		}
		return ret;
	}
	
	/**
	 * Strips one delimiter character from each end and deciphers the rest as hex through a new PBE
	 * built on this conf. Unwrapped text and null are returned unchanged. The static delimiters in
	 * force are those set last by any instance.
	 */
	public String decodePBE(String src) {
		String ret = src;
		if (src != null) {
			if (src.startsWith(PBEBEGIN) && src.endsWith(PBEEND)) {
				ret = src.substring(1, src.length() - 1);
				PBE pbe = new PBE(this);
				ret = pbe.decipherHexString(ret);
			}
		}
		return ret;
	}
	
	/**
	 * Only a trailing CRLF is removed; any other content is returned as the encoder produced it.
	 */
	public String encodeBase64(String src) {
		String ret = getBase64().encodeBase64(src);
		if (ret.endsWith("\r\n")) {
			return ret.substring(0, ret.length() - 2);
		}
		return ret;
	}

	/**
	 * Compares the numbers of both versions one by one from the left, a missing number counting
	 * as zero. For example "1.8.0_292" against "1.6" compares 1 with 1, then 8 with 6, and
	 * "11.0.2" against "1.6" compares 11 with 1, so both results are true.
	 */
	public boolean checkJREVersion(String minVersion) {
		boolean ret = false;
		String java = System.getProperty("java.version");
		if (java != null && minVersion != null) {
			// Splitting on runs of non-digits turns 1.8.0_292 into 1, 8, 0 and 292.
			String[] javaParts = java.split("[^0-9]+");
			String[] minVersionParts = minVersion.split("[^0-9]+");
			long lJava = 0;
			long lMinVersion = 0;
			// The loop stops at the first pair that differs, and the comparison below uses only
			// that pair. Equal versions end with both numbers equal and return true, for example
			// 1.6 against 1.6.0.
			for (int i = 0; lJava == lMinVersion && i < Math.max(javaParts.length, minVersionParts.length); i++) {
				lJava = (i < javaParts.length) ? getLong(javaParts[i]) : 0;
				lMinVersion = (i < minVersionParts.length) ? getLong(minVersionParts[i]) : 0;
			}
			if (lJava >= lMinVersion) {
				ret = true;
			} else {		
				log.debug("Current JRE version is " + java + ", minimum JRE version required is " + minVersion);
			}
		}
		return ret;
	}
	
	public URL getCodebase() {
		return codebase;
	}
	
	public void setCodebase(URL codebase) {
		this.codebase = codebase;
	}
	
	public URL getDocumentbase() {
		return documentbase;
	}
	
	/**
	 * Relative font and icon paths resolve against this base; it must be set before loadResources
	 * for the bundle to receive it.
	 */
	public void setDocumentbase(URL documentbase) {
		this.documentbase = documentbase;
	}
	
	/**
	 * Returns the Monitor from the most recent getTransferController call that started one, or
	 * null.
	 */
	public Monitor getMonitor() {
		return monitor;
	}
}
