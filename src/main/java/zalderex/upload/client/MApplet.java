package zalderex.upload.client;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JApplet;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TransferUI;
import zalderex.transfer.client.mdesign.InfoPanel;
import zalderex.transfer.client.mdesign.MenuBar;
import zalderex.transfer.client.mdesign.ProgressPanel;
import zalderex.transfer.client.util.Conf;
import zalderex.transfer.client.util.CustomSM;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JApplet implementation of ZaldeRex.
 * Multiple features of ZaldeRex can be accessed through parameters and/or JavaScript.
 * 
 */

public class MApplet extends JApplet implements TransferListener {
    
    /** Logger */
    private static final Log log = LogFactory.getLog(MApplet.class);
    
    /** Configuration */
    protected Conf conf = null;
    
    /** Transfer controller */
    protected TransferController transfer = null;
    
    /** Transfer state (can be found from transferTriggered event) */
    private Properties state = null;

    /** Current transfered file */
    private String current = null;
    
    /** Specifies if current transfered file should be with full filename */
    private boolean currentfullfilename = false;
    
    /** Specifies if JavaScript (URL) parameter should be encoded in Base64 */
    private boolean jsbase64 = false;
    
    /** Information panel */
    protected InfoPanel info = null;
    /** Progress bar panel */
    protected ProgressPanel progress = null;
    /** Custom UI */
    protected TransferUI ui = null;
    /** UI helper */
    protected TransferUI uihelper = null;
    
    /** Constructor */
    public MApplet() {
        conf = new Conf(null);
        log.info(getVersion());
    }
    
    /** Gets ZaldeRex version */
    public String getVersion() {
        return Conf.PRODUCT + " " + Conf.VERSION + " Build " + Conf.BUILD;
    }
    
    /** Loads resources */
    protected void loadResources() {
        conf.loadResources("zalderex/transfer/client/util/resources");
    }
    
    /** Initializes applet */
    public void init() {
        conf.setCodebase(getCodeBase());
        conf.setDocumentbase(getDocumentBase());
        loadParameters(conf.getProperties());
        conf.initVerboseMode();
        loadResources();
        
        // "sm" is read from the properties filled by loadParameters, so that call has to come
        // first.
        setSM(conf.getProperty("sm"));
        
        transfer = conf.getTransferController(null);
        loadUI(null, transfer);
    }
    
    /** Sets security manager */
    protected void setSM(String smproperty) {
	// When "sm" is absent, no security manager is installed. "enabled" gives one fixed entry, and
	// any other value is read as a comma-separated, trimmed list.
	if (smproperty != null) {
    	    ArrayList readdir = new ArrayList();
    	    if (smproperty.equalsIgnoreCase("enabled")) {
    	        readdir.add("A:/");
    	    } else {
    	        StringTokenizer tokens = new StringTokenizer(smproperty, ",");
    	        while (tokens.hasMoreTokens()) {
    	            readdir.add(tokens.nextToken().trim());
    	        }
    	    }
            // Installing a security manager can be refused at runtime. The refusal is logged and
            // the applet goes on without CustomSM.
            try {
    		log.info("CustomSM enabled");
                System.setSecurityManager(new CustomSM(readdir));
            } catch (AccessControlException ace) {
        	log.error(ace);
            }
	}
    }
    
    /**
     * Gets the value of the specified redirect parameter.
     * For example, an extra of "code" cause transfer controller to send "code=<value>" parameter
     * to the web application at the end of the upload. Redirect must be "extra" or "extrarelative".
     * @param name Name of redirect parameter.
     * @return String Value of redirect parameter.
     */
    public String getExtra(String name) {
        return (String) transfer.getParameters("dynamic").get(name);
    }

    /** 
     * Specifies the value of the specified redirect parameter.
     * For example, an extra of "code" cause transfer controller to send "code=<value>" parameter
     * to the web application at the end of the upload. Redirect must be "extra" or "extrarelative".
     */
    public void setExtra(String name, String value) {
        // Goes through setParameter, so the names "jsfullfilename" and "jsbase64" act as switches
        // and are never stored.
        setParameter(name, value);
    }
    
    /**
     * JavaScript method.
     * Sets the value of the specified dynamic transfer parameter.
     * "jsfullfilename" switches the upload states to full file names and
     * "jsbase64" switches Base64 encoding of the values set afterwards.
     * 
     * @param name Transfer parameter name 
     * @param value Transfer parameter value 
     */
    public void setParameter(String name, String value) {
        // A null name or a null value is ignored without any message.
        if (name != null && value != null) {
            // The state keys take their form from this flag at trigger time and again at start
            // time. If it is switched between the two, the "INPROGRESS" entry lands under a
            // different key than "WAITING".
            if (name.equalsIgnoreCase("jsfullfilename")) {
                if (value.equalsIgnoreCase("true")) {
                    currentfullfilename = true;
                } else {
                    currentfullfilename = false;
                }
            } else if (name.equalsIgnoreCase("jsbase64")) {
                if (value.equalsIgnoreCase("true")) {
                    jsbase64 = true;
                } else {
                    jsbase64 = false;
                }
            } else {
                log.debug("setParameter('"+name+"','"+value+"')");
                // Only values set while jsbase64 is on are encoded. Values stored earlier stay as
                // they were. getExtra then returns the encoded form.
                if (jsbase64) {
                    transfer.getParameters("dynamic").put(name, conf.encodeBase64(value));
                } else {
                    transfer.getParameters("dynamic").put(name, value);
                }
            }
        }
    }
    
    /**
     * JavaScript method.
     * Gets the value of the specified property.
     * 
     * @param name Property name 
     * @return Property value
     */
    public String getRegular(String name) {
        return (String) conf.getProperties().get(name);
    }
    
    /**
     * JavaScript method.
     * Sets the value of the specified property. 
     * 
     * @param name Property name
     * @param value Property value 
     */
    public void setRegular(String name, String value) {
        setProperty(name, value);
    }
    
    /**
     * Sets the value of the specified property.
     * Setting "freezeui" also freezes or unfreezes the UI.
     * @param name Property name
     * @param value Property value
     */
    public void setProperty(String name, String value) {
        if (name != null && value != null) {
            log.debug("setProperty('"+name+"','"+value+"')");
            // The value is stored under the name exactly as given. Only the freezeui check ignores
            // case.
            conf.getProperties().put(name, value);
            if (name.equalsIgnoreCase("freezeui")) {
                conf.freezeUI(getRootPane(), value);
        	if (info!=null) {
        	    if (value.equalsIgnoreCase("true")) {
        		info.setLock(true);
        	    } else {
        		info.setLock(false);
        	    }
        	}
            }
        }
    }
    
    /**
     * Gets upload state of the specified upload file name.
     * Returns "WAITING", "INPROGRESS", "COMPLETED", "CANCELLED" or "FAILED",
     * or an empty string if the file is unknown.
     * @param name Name of the file to retrieve the upload state from.
     * @return String Upload state
     */
    public String getState(String name) {
        String result = "";
        // An empty string covers a null or empty name, no upload triggered yet, and a file that is
        // not in the map.
        if (state != null && name != null && name.length() > 0) {
            result = state.getProperty(name);
            if (result == null) {
                result = "";
            }

        }
        return result;
    }
    
    /**
     * Gets "|" separated list of file names
     * @return String list of filenames
     */
    public String getFilenames() {
        // Properties is a Hashtable, so the names come out in hash order and not in selection
        // order. The result is an empty string before any upload is triggered.
        StringBuffer buffer = new StringBuffer();
        if (state != null) {
            Iterator iter = state.keySet().iterator();
            while (iter.hasNext()) {
                buffer.append((String) iter.next());
                if (iter.hasNext()) {
                    buffer.append("|");
                }
            }
        }
        return buffer.toString();
    }
    
     /** 
      * JavaScript method.
      * Cancels 'upload' request.
      */
     public void cancel() {
         if (transfer != null) {
             transfer.cancel();
         }
    }

    /** Loads parameters in the specified properties */
    public void loadParameters(Properties props) {
        String value = null ;
        for (int i=0 ; i<conf.PARAMS.length ; i++) {
            value = getParameter(conf.PARAMS[i]);
            if (value != null) {
        	props.setProperty(conf.PARAMS[i], conf.decodeBase64(value));
            }
        }
        
        // Each non-blank comma-separated filter name is joined with every suffix in
        // TEMPLATEFILTERPARAMS to form a parameter name. For example, "a,b" reads "a"+suffix and
        // "b"+suffix.
        value = getParameter(conf.TEMPLATEFILTER);
        if (value != null) {
            // Load static template filter parameters before templates
            StringTokenizer tokens = new StringTokenizer(value, ",");
            while (tokens.hasMoreTokens()) {
                String filter = tokens.nextToken().trim();
                if (filter != null && filter.length() > 0) {
                    // Load static template filter parameters
                    for (int i=0 ; i<conf.TEMPLATEFILTERPARAMS.length ; i++) {
                        String paramval = getParameter(filter+conf.TEMPLATEFILTERPARAMS[i]);
                        if (paramval != null) {
                            props.setProperty(filter+conf.TEMPLATEFILTERPARAMS[i], conf.decodeBase64(paramval));
                        }
                    }
                }
            }
        }
        
        // Load numbered template items until one is missing
        int number = 1;
        // Numbering starts at 1 and stops at the first missing number. For example, with items 1,
        // 2 and 4, item 4 is never read.
        while (true) {
            String key = conf.TEMPLATEITEM + number;
            String item = getParameter(key);
            if (item == null) {
        	break;
            }
            props.setProperty(key, conf.decodeBase64(item));
            number++;
        }
        
    }

    /**
     * Loads sub-panels.
     * @param loc The current locale
     * @param transfer The transfer controller.
     */
    public void loadUI(Locale loc, TransferController transfer) {
        // The panel fields are cleared so that a reload never keeps references from a previous
        // call.
        progress = null;
        info = null;
        ui = null;
        uihelper = null;
        if (transfer != null) {
            transfer.setParentContainer(this);
        }
        if (conf.getProperty("transferui") != null) {
            ui = conf.getTransferUI(conf.getProperty("transferui"));
        }
        // The default panels are built when no custom UI is configured or when its init returns
        // false.
        if (ui == null || !ui.init(this, conf, transfer)) {
            this.getContentPane().setLayout(new BorderLayout());
            progress = new ProgressPanel(conf);
    	    transfer.addTransferListener(progress);
    	    transfer.addSplitListener(progress);
    	    transfer.addCompressListener(progress);
    	    transfer.addFilterListener(progress);
    	    transfer.addChecksumListener(progress);
    	    progress.setController(transfer);
    	    info = new InfoPanel(conf);
    	    transfer.addTransferListener(info);
    	    transfer.addSplitListener(info);
    	    transfer.addCompressListener(info);
    	    transfer.addFilterListener(info);
    	    transfer.addProtocolListener(info);
    	    info.setController(transfer);
    	    String hide=conf.getProperty("hidebar");
    	    if (hide != null && hide.equalsIgnoreCase("true")) {
    		log.debug("Menu bar hidden");
    	    } else {
    		// Adding menu bar if hidebar OFF or not set
    		MenuBar menu = new MenuBar(conf);
    		transfer.addTransferListener(menu);
    		transfer.addFilterListener(menu);
    		menu.setController(transfer);
    		this.setJMenuBar(menu);
    	    }
    	    String hideInfoPanel=conf.getProperty("hideinfo");
    	    if (hideInfoPanel != null && hideInfoPanel.equalsIgnoreCase("true")) {
	        log.debug("Info panel hidden");
    	        // With hideinfo the info panel is still created and listening; it is just not
    	        // shown, so the freezeui lock still reaches it.
    	        this.getContentPane().add(progress, BorderLayout.SOUTH);
    	    } else {
    	        this.getContentPane().add(info, BorderLayout.CENTER);
    	        this.getContentPane().add(progress, BorderLayout.SOUTH);
    	    }
        } else {
            // Stored under "transferui" so that other components can reach the custom UI through
            // conf's shared map.
            conf.getShared().put("transferui", ui);
            String hide=conf.getProperty("hidebar");
            if (hide != null && hide.equalsIgnoreCase("false")) {
                // Custom UI gets a menu bar only if hidebar is explicitly OFF
                MenuBar menu = new MenuBar(conf);
                transfer.addTransferListener(menu);
                transfer.addFilterListener(menu);
                menu.setController(transfer);
                this.setJMenuBar(menu);
            }
        }
        if (conf.getProperty("uihelper") != null) {
            uihelper = conf.getTransferUI(conf.getProperty("uihelper"));
        }
        if (uihelper != null) {
            uihelper.init(this, conf, transfer);
            conf.getShared().put("uihelper", uihelper);
        }
        transfer.addTransferListener(this);
	this.setVisible(true);
        conf.freezeUI(getRootPane(), null);
        // The freezeui lock is applied again after the panels are rebuilt. info is null with a
        // custom UI, so only the root pane is frozen in that case.
        if (conf.getProperty("freezeui") != null && info!=null) {
            if (conf.getProperty("freezeui").equalsIgnoreCase("true")) {
                info.setLock(true);
            } else {
                info.setLock(false);
            }
        }
    }
    
    /** Starts UI helpers and checks the requested JRE version */
    public void start() {
        super.start();
        if (ui != null) {
            ui.start();
        }
        if (uihelper != null) {
            uihelper.start();
        }
        // On an os.name containing "mac" in any case, "mjvmac" replaces "mjv", and the forward
        // properties are then read with the "mac" suffix ("mjvforwardmac", "mjvforwardtargetmac").
        // "mjvmac" is ignored unless "mjv" is also set.
        String requested = conf.getProperty("mjv");
        if (requested != null) {
            String suffix = "";
            String special = "mac";
            String mac = conf.getProperty("mjv" + special);
            if (mac != null) {
                String os = System.getProperty("os.name");
                if (os != null && os.toLowerCase().indexOf(special) >-1) {
                    requested = mac;
                    suffix = special;
                }
            }
            checkJREVersion(requested, suffix);
        }
    }
    
    /** Stops UI helpers, optionally cancels the transfer and saves preferences */
    public void stop() {
        super.stop();
        if (ui != null) {
            ui.stop();
        }
        if (uihelper != null) {
            uihelper.stop();
        }
        if (conf != null) {
            String cancelonstop = conf.getProperty("cancelonstop");
            // The transfer is cancelled only when "cancelonstop" equals "true", ignoring case.
            if (cancelonstop != null && cancelonstop.equalsIgnoreCase("true") && transfer != null) {
                transfer.cancel();
            }
            if (conf.getProperty("preferences") != null) {
                conf.savePreferences();
            }
        }
    }
    
    /** Shows the given page, relative to the document base */
    public void redirect(String html, String target, String extrafilenames) {
        // transferDone always calls this method, so a missing or empty forward property means no
        // navigation.
        if (html != null && !html.equals("")) {
            try {
                log.info("Forwarding");
                if (extrafilenames != null) {
                    html = html + extrafilenames;
                }
                // A relative page is resolved against the document base, while an absolute URL is
                // used as is. Without a target, the current page is replaced.
                URL screen = new URL(getDocumentBase(), html);
                if (target != null) {
                    getAppletContext().showDocument(screen, target);
                } else {
                    getAppletContext().showDocument(screen);
                }
            } catch(MalformedURLException mue){
                log.info(mue);
            }
        }
    }
    
    /** Checks if requested mjv is installed */
    private void checkJREVersion(String requested, String suffix) {
        String forwardURL = conf.getProperty("mjvforward" + suffix);
        // The browser is sent to the forward page only when the version check fails and
        // "mjvforward" is set.
        if (!conf.checkJREVersion(requested) && forwardURL != null) {
            String forwardTarget = conf.getProperty("mjvforwardtarget" + suffix);
            this.redirect(forwardURL, forwardTarget, null);
        }
    }
    
    /**
     * Marks every triggered file as "WAITING".
     */
    public void transferTriggered(List files, int status) {
        // Only status 1 resets the state map, and the new map replaces the earlier one, so states
        // from the previous upload are lost. Entries that are not Files are skipped. With short
        // names, two files named alike in different folders share one key.
        if (files != null && files.size()>0 && status == 1) {
            state = new Properties();
            Iterator iter = files.iterator();
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (obj instanceof File) {
                    File file = (File)obj;
                    if (!currentfullfilename) {
                        state.setProperty(file.getName(), "WAITING");
                    } else {
                        state.setProperty(file.getAbsolutePath(), "WAITING");
                    }
                }
            }
        }
    }
    
    /** Transfer started */
    public void transferStarted(Object obj, long size) {
        if (state != null && obj != null) {
            if (obj instanceof File) {
                File file = (File)obj;
                if (!currentfullfilename) {
                    current = file.getName();
                } else {
                    current = file.getAbsolutePath();
                }
                // current holds only the most recently started file. The completed, cancelled and
                // failed handlers all mark this key.
                state.setProperty(current, "INPROGRESS");
            }
        }
    }
    
    /** Data read */
    public void dataRead(long total) {
    }
    
    /** Transfer completed */
    public void transferCompleted(Object obj, byte[] digest) {
        if (state != null && obj != null) {
            if (obj instanceof File && current != null) {
                // Only File objects change the state map, but the status post below runs for any
                // object.
                state.setProperty(current, "COMPLETED");
            }
        }
        sendStatus(obj, "completed");
    }
    
    /** Transfer cancelled */
    public void transferCancelled() {
        if (current != null) {
            state.setProperty(current, "CANCELLED");
        }
    }
    
    /** Transfer failed */
    public void transferFailed(ClientException ce) {
        if (current != null) {
            state.setProperty(current, "FAILED");
        }
    }
    
    /** Transfer done */
    public void transferDone(List files) {
        // post() is synchronous, so the post request completes before the forward navigation
        // below.
        String url = conf.getProperty("post");
        if (url != null && !url.equals("")) {
            String parameters = conf.getProperty("postparameters");
            String metaproperties = null;
            String metascope = transfer.getMetaScope();
            if (metascope != null && metascope.equalsIgnoreCase("post")) {
                metaproperties = buildMetaProperties(metaproperties);
            }
            post(url, formatParameters(parameters, files, metaproperties));
        }
        String html = conf.getProperty("forward");
        String target = conf.getProperty("forwardtarget");
        String params = conf.getProperty("forwardparameters");
        String metaproperties = null;
        String metascope = transfer.getMetaScope();
        if (metascope != null && metascope.equalsIgnoreCase("forward")) {
            metaproperties = buildMetaProperties(metaproperties);
        }
        String extrafilenames = formatParameters(params, files, metaproperties);
        // The joining character depends on whether the forward URL already has a query. For
        // example, "done.html" becomes "done.html?<tail>", while "done.html?id=3" becomes
        // "done.html?id=3&<tail>".
        if (html != null && extrafilenames != null && !extrafilenames.equals("")) {
            if (html.indexOf("?") != -1) {
                extrafilenames = "&" + extrafilenames;
            } else {
                extrafilenames = "?" + extrafilenames;
            }
        }
        redirect(html, target, extrafilenames);
    }
    
    /** Formats parameters */
    public String formatParameters(String params, List files, String metaproperties) {
        // Modes: "true" gives numbered short names joined by '&'. "short" gives one parameter
        // whose names are joined by ';'. "false" gives an empty string. "long" gives absolute
        // paths. "longer" gives paths plus sizes. "extra" gives path, size and lastModified in
        // milliseconds. "extrarelative" gives File.getPath() alone. For example, "true" with a.txt
        // and "b c.txt" gives "<R>1=a.txt&<R>2=b%20c.txt", where <R> is conf.REDIRECTPARAMNAME.
        // Every element of files must be a File. The result is null when params is null, when the
        // mode is unknown, or when there are no files and no meta properties (in the extra modes
        // it is then the dynamic parameters, or empty).
        String redirecttail = null ;
        if (params != null) {
            if (params.equalsIgnoreCase("true")) {
                if (files != null && !files.isEmpty()) {
                    redirecttail = "";
                    String separator = "";
                    Iterator iter = files.iterator();
                    File file = null;
                    int iterpos = 0;
                    while (iter.hasNext()) {
                        file = (File)iter.next();
                        ++iterpos;
                        redirecttail += separator + conf.REDIRECTPARAMNAME + iterpos + "=" + encode(file.getName());
                        separator = "&";
                    }
                }
            } else if (params.equalsIgnoreCase("short")) {
                if (files != null && !files.isEmpty()) {
                    String parameters = conf.REDIRECTPARAMNAME + "=";
                    redirecttail = "";
                    Iterator iter = files.iterator();
                    File file = null;
                    while (iter.hasNext()) {
                        file = (File)iter.next();
                        redirecttail += parameters + encode(file.getName());
                        parameters = ";";
                    }
                }
            } else if (params.equalsIgnoreCase("false")) {
                redirecttail = "";
            } else if (params.equalsIgnoreCase("long")) {
                if (files != null && !files.isEmpty()) {
                    redirecttail = "";
                    String separator = "";
                    Iterator iter = files.iterator();
                    File file = null;
                    int iterpos = 0;
                    while (iter.hasNext()) {
                        file = (File)iter.next();
                        ++iterpos; 
                        redirecttail += separator + conf.REDIRECTPARAMNAME + iterpos + "=" + encode(file.getAbsolutePath());
                        separator = "&";
                    }
                }
            } else if (params.equalsIgnoreCase("longer")) {
                // File paths and sizes
                if (files != null && !files.isEmpty()) {
                    redirecttail = "";
                    String separator = "";
                    Iterator iter = files.iterator();
                    File file = null;
                    int iterpos = 0;
                    while (iter.hasNext()) {
                        file = (File)iter.next();
                        ++iterpos; 
                        redirecttail += separator + conf.REDIRECTPARAMNAME + iterpos + "=" + encode(file.getAbsolutePath());
                        separator = "&";
                        redirecttail += separator + conf.SIZEPARAMNAME + iterpos + "=" + encode(String.valueOf(file.length()));
                    }
                }
            } else if (params.startsWith("extra")) {
        	// Extra parameters
        	// Extra + size + date parameters
                String separator = "";
                redirecttail = "";
                if (files != null && !files.isEmpty()) {
                    Iterator iter = files.iterator();
                    File file = null;
                    int iterpos = 0;
                    String path = "";
                    while (iter.hasNext()) {
                        file = (File)iter.next();
                        ++iterpos; 
                        if (params.equalsIgnoreCase("extrarelative")) {
                            path = file.getPath();
                        } else {
                            path = file.getAbsolutePath();
                        }
                        redirecttail += separator + conf.REDIRECTPARAMNAME + iterpos + "=" + encode(path);
                        separator = "&";
                        if (params.equalsIgnoreCase("extra")) {
                            redirecttail += separator + conf.SIZEPARAMNAME + iterpos + "=" + encode(String.valueOf(file.length()))
                                    + separator + conf.DATEPARAMNAME + iterpos + "=" + encode(String.valueOf(file.lastModified()));
                        }
                    }
                }
                // Dynamic parameters
                HashMap dynamicparameters = transfer.getParameters("dynamic");
                Iterator iter = dynamicparameters.keySet().iterator();
                String pname, pvalue;
                while(iter.hasNext()) {
                    pname = (String)iter.next();
                    pvalue =(String)dynamicparameters.get(pname);
                    redirecttail += separator + pname + "=" + encode(pvalue);
                    separator = "&";
                }
            }
            if (metaproperties != null && !metaproperties.equals("")) {
                if (redirecttail != null && redirecttail.length()>0) {
                    redirecttail += "&" + metaproperties;
                } else {
                    redirecttail = metaproperties;
                }
            }
        }
        return redirecttail;
    }
    
    /** Encodes forward parameters */
    public String encode(String fieldname) {
        String encoding=null;
        String encoded=null;
        if (transfer != null) {
            encoding=transfer.getEncoding();
        }
        String encoder=conf.getProperty("encoder");
        String runtime = System.getProperty("java.version");
        // In this branch the one-argument URLEncoder.encode is used, so the platform default
        // charset applies and the transfer encoding is ignored.
        if ((encoder != null && encoder.equalsIgnoreCase("simple")) || (runtime != null && runtime.startsWith("1.3"))) {
            // Use simple encoding for this particular case (encode space character to '%20')
            String urlEncoded = URLEncoder.encode(fieldname);
            // + are used by the server to denote spaces, java URLEncoder converts ' ' to '+'
            // and '+' to '%2B' so '+' need to be replaced by '%20' otherwise ' ' chars are received.
            String[] tokens = urlEncoded.split("[+]", -1);
            String tmp = "";
            // A '%20' goes between tokens but not after the last one. For example, "a+b+c" gives
            // the tokens a, b and c and comes out as "a%20b%20c"; "a++b" keeps its empty token and
            // comes out as "a%20%20b".
            if (tokens.length > 1) {
                int size = tokens.length;
                for (int i=0 ; i<size ; i++) {
                    String token = tokens[i];
                    if (i+1 == size) {
                        tmp += token;
                    } else {
                        // Replacing the "+" by "%20"
                        tmp += token + "%20";
                    }
                }
            } else {
                // Empty or no "+" chars
                tmp = urlEncoded;
            }
            return tmp;
        }
        if (encoding == null) {
            encoded = URLEncoder.encode(fieldname);
        } else {
            try {
                encoded = URLEncoder.encode(fieldname, encoding);
            } catch (UnsupportedEncodingException uee) {
                log.error("Cannot encode URL", uee);
                encoded = URLEncoder.encode(fieldname);
            }
        }
        // URLEncoder turns a space into '+' and a literal '+' into "%2B", so every '+' left is a
        // space; for example, "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
        return encoded.replaceAll("[+]","%20");
    }
    
    /** Posts action */
    protected void post(String url, String parameters) {
        OutputStream os = null;
        BufferedReader buf = null;
        try{
            log.info("Posting");
            URL remote = new URL(url);
            URLConnection connection = remote.openConnection();
            // Caching is turned off so that every post reaches the server. Output is enabled so
            // that a request body can be written.
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter out = null;
            String encoding = conf.getProperty("encoding");
            if (encoding == null){
                // When "encoding" is unset, the body is written in the platform default charset.
                out = new PrintWriter(baos,true);
            } else {
                out = new PrintWriter(new OutputStreamWriter(baos, encoding), true);
            }
            if (parameters != null) {
                out.print(parameters);
            }
            out.flush();
            // The body is buffered first so that Content-Length is the encoded byte count and not
            // the character count. Every request property must be set before getOutputStream() is
            // called at the end, because URLConnection refuses header changes once it is
            // connected.
            connection.setRequestProperty("Content-Length",
            String.valueOf(baos.size()));
            connection.setRequestProperty("Content-Type",
            "application/x-www-form-urlencoded");
            //Basic auth with the transfer username/password
            String username = transfer.getUsername();
            String password = transfer.getPassword();
            if (username != null && password != null) {
                String token = username+":"+password;
                token = conf.getBase64().encodeBase64(token);
                // The Base64 helper may end its output with CR LF, and a header value must not
                // contain a line break, so the trailing pair is cut off.
                if (token.endsWith("\r\n")) {
                    token = token.substring(0, token.length() - 2);
                }
                connection.setRequestProperty("Authorization", "Basic " + token);
            }
            //Specific code for cookies
            HashMap redirectparameters = transfer.getParameters(null);
            if (redirectparameters != null) {
                String counter = ""; //pointer when there are multiple cookies
                int cookiecounter = 1; //pointer when there are multiple cookies
                String cookiename = null;
                String cookievalue = null;
                // Cookie keys are read as "cookiename"/"cookievalue" with no suffix, then
                // "cookiename1", "cookiename2" and so on. The loop stops at the first pair where
                // either key is missing, so a gap ends the scan and a later pair is never sent.
                // Each pair adds its own Cookie header.
                while (true){
                    cookiename  = (String)redirectparameters.get("cookiename"+counter);
                    cookievalue = (String)redirectparameters.get("cookievalue"+counter);
                    if (cookiename != null && cookievalue != null) {
                        connection.addRequestProperty(
                        "Cookie",
                        cookiename + "=" +cookievalue);
                        counter = String.valueOf(cookiecounter++);
                    }
                    else break;
                }
            }
            os = connection.getOutputStream();
            baos.writeTo(os);
            //Check result stream
            buf = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = null;
            //Read and buffer the response to log it
            StringBuffer content = new StringBuffer();
            while ((line = buf.readLine())!=null) {
                content.append(line).append(conf.CR);
            }
            log.debug(content.toString());
        } catch (MalformedURLException mue) {
            log.error(mue);
        } catch (IOException ioe) {
            log.error(ioe);
        } finally {
            //Close the request and response streams, on error too
            try {
                if (os != null) {
                    os.close();
                }
                if (buf != null) {
                    buf.close();
                }
            } catch (IOException ioe) {
                log.error(ioe);
            }
        }
    }
    
    /** Posts status for each file */
    protected void sendStatus(Object obj, String status) {
        String url = conf.getProperty("status");
        if (url != null && !url.equals("")) {
            log.debug("Send status : " + status);
            String parameters = conf.getProperty("statusparameters");
            // A one-element list lets formatParameters treat the single finished object like a
            // file list, so a status is posted for each completed file.
            List objlist = new ArrayList(1);
            objlist.add(obj);
            String statusparameter = null;
            // The status parameter comes first and the meta properties are appended after it. For
            // example, "<S>=completed" becomes "<S>=completed&k=v", where <S> is
            // conf.STATUSPARAMNAME.
            statusparameter = conf.STATUSPARAMNAME + "=" + status;
            String metascope = transfer.getMetaScope();
            if (metascope != null && metascope.equalsIgnoreCase("status")) {
                statusparameter = buildMetaProperties(statusparameter);
            }
            post(url, formatParameters(parameters, objlist, statusparameter));
        }
    }
    
    /** Builds metaproperties section */
    protected String buildMetaProperties(String statusparameter) {
        String metaproperties = statusparameter;
        HashMap parameters = transfer.getMetaProperties();
        if (parameters != null) {
            if (metaproperties == null) {
                metaproperties = "";
            }
            Iterator iter = parameters.keySet().iterator();
            String name=null, value=null;
            while (iter.hasNext()) {
                name = (String) iter.next();
                value = (String)parameters.get(name);
                // Each pair is prefixed with '&' and only the value is URL-encoded. The name is
                // written as is.
                metaproperties += "&" + name + "=" + encode(value);
            }
        }
        return metaproperties;
    }
    
    /** JavaScript notification hook, does nothing here */
    public void notifyJS(String status, List files, String filenames) {
    }
}
