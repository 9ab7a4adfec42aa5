/*
 * Runs a standalone Swing upload frame driven by command-line arguments. main builds the
 * application and init copies the arguments, each passed through conf.decodeBase64, into the
 * configuration properties, may install a CustomSM, obtains a TransferController from Conf and
 * builds either a custom TransferUI or the default info, progress and menu panels. The frame
 * registers itself as a transfer listener, so each completed file can trigger a status POST and
 * the end of all transfers can trigger a summary POST and a forward through the JNLP BasicService.
 * formatParameters and encode build the query strings for all three, and post sends them. Closing
 * the window stops the interfaces, may cancel the transfer and saves the frame location.
 */
package zalderex.upload.client;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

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
 * This class is a simple standalone application to use {@link TransferController}.
 */
public class MApplication extends JFrame implements TransferListener {
    private static final Log log = LogFactory.getLog(MApplication.class);

    /**
     * Created in the constructor and used by every later step; holds the properties that
     * loadParameters fills and loadUI, post and stopApplication read.
     */
    private Conf conf = null;
    /**
     * Raw command-line arguments, kept only so getParameter can search them as "-name value"
     * pairs.
     */
    private String[] args = null;
    /**
     * Assigned in init from conf and shared by the UI components, the listener callbacks, post and
     * encode; it stays null until init runs.
     */
    protected TransferController transfer = null;

    /**
     * Custom interface chosen by the "transferui" property; kept only if its init returned true,
     * and started after the frame is shown.
     */
    protected TransferUI ui = null;
    /**
     * Optional helper interface from the "uihelper" property; unlike ui it is kept whatever its
     * init returns, and it is stopped alongside ui.
     */
    protected TransferUI uihelper = null;

    public MApplication(String[] args) {
        super();
        // Conf is built here rather than in init, so getParameter and the parameter loading in
        // init can rely on it being present.
        conf = new Conf(null);
        log.info(Conf.PRODUCT + " " + Conf.VERSION + " Build " + Conf.BUILD);
        this.args = args;
    }

    protected void loadResources() {
        conf.loadResources("zalderex/transfer/client/util/resources");
    }

    public void init() {
        // Parameters are copied first so that initVerboseMode, the "sm" lookup and every later
        // getProperty call see the command-line values; resources are loaded before loadUI because
        // the frame title and icon come from them.
        loadParameters(conf.getProperties());
        conf.initVerboseMode();
        loadResources();

        // Security manager
        setSM(conf.getProperty("sm"));

        // The security manager is installed before the controller is created, so anything the
        // controller touches already runs under it.
        transfer = this.conf.getTransferController(null);

        loadUI(null, transfer);
    }

    /**
     * Initialize the security manager based on hard disk paths.
     *
     * @param disks Disk list.
     */
    protected void setSM(String disks) {
        // Without an "sm" property no security manager is installed at all.
        if (disks == null)
            return;

        ArrayList paths = new ArrayList();

        // "enabled" (any case) grants a single default path; any other value is read as a comma
        // list, so " C:/ , D:/ " gives the two trimmed entries "C:/" and "D:/".
        if (disks.equalsIgnoreCase("enabled")) {
            paths.add("A:/");
        } else {
            StringTokenizer st = new StringTokenizer(disks, ",");
            while (st.hasMoreTokens()) {
                paths.add(st.nextToken().trim());
            }
        }

        // If the running environment refuses to replace its security manager, the
        // AccessControlException is only logged and the application continues without CustomSM.
        try {
            log.info("CustomSM enabled");
            System.setSecurityManager(new CustomSM(paths));
        } catch (AccessControlException ace) {
            log.error(ace);
        }
    }

    /**
     * Retrieve parameters and place them into the properties.
     *
     * @param properties List of properties to fill with the parameters.
     */
    public void loadParameters(Properties properties) {
        // Regular parameters.
        for (int i = 0; i < Conf.PARAMS.length; i++) {
            // Only parameters named in Conf.PARAMS are copied; any other argument is ignored here,
            // and an absent one leaves any existing property untouched.
            String param = getParameter(Conf.PARAMS[i]);
            if (param != null) {
                properties.setProperty(Conf.PARAMS[i], conf.decodeBase64(param));
            }
        }

        // Filter parameters, each name prefixed with an item of the filter list.
        String filters = getParameter(Conf.TEMPLATEFILTER);
        // For each non-empty item of the comma list, every suffix in Conf.TEMPLATEFILTERPARAMS is
        // looked up as item+suffix, so two filters and three suffixes mean six lookups.
        if (filters != null) {
            StringTokenizer st = new StringTokenizer(filters, ",");
            while (st.hasMoreTokens()) {
                String item = st.nextToken().trim();
                if ((item != null) && (item.length() > 0)) {
                    for (int i = 0; i < Conf.TEMPLATEFILTERPARAMS.length; i++) {
                        String param = getParameter(item + Conf.TEMPLATEFILTERPARAMS[i]);
                        if (param != null) {
                            properties.setProperty(item + Conf.TEMPLATEFILTERPARAMS[i],
                                    conf.decodeBase64(param));
                        }
                    }
                }
            }
        }

        // Transfer parameters, numbered from 1 until the first missing one.
        int tparam = 1;
        // Numbering starts at 1 and stops at the first gap: with Conf.TEMPLATEITEM+1 and +2
        // present but +3 missing, +4 and later are never read.
        do {
            String name = Conf.TEMPLATEITEM + tparam;
            String param = getParameter(name);
            if (param == null) {
                break;
            }
            properties.setProperty(name, conf.decodeBase64(param));
            tparam++;
        }
        while (true);
    }

    /**
     * Retrieve application parameters.
     *
     * @param name Parameter name.
     * @return Parameter or null if not found or not set.
     */
    public String getParameter(String name) {
        // Names are matched with a leading dash and case ignored, so getParameter("width") finds
        // "-WIDTH 300" and returns "300".
        name = "-" + name;

        String param = null;

        if (this.args != null) {
            for (int i = 0; i < this.args.length; i++) {
                // The first match wins; a matching flag in last position has no following value
                // and is treated as absent, giving null.
                if (this.args[i].equalsIgnoreCase(name) && ((i + 1) < this.args.length)) {
                    param = this.args[i + 1];
                    break;
                }
            }
        }

        return param;
    }

    /**
     * Load the standalone graphical user interface.
     *
     * @param locale   Locale.
     * @param transfer Transfer manager.
     */
    public void loadUI(final Locale locale, final TransferController transfer) {
        // These stay null when a custom interface is accepted; the freeze step below tests info
        // for null to know whether the default panels were built.
        InfoPanel info = null;
        ProgressPanel progress = null;
        MenuBar menu = null;

        // Quit the application with a window closing event.
        this.addWindowListener(new WindowAdapter() {
            // Cleanup runs before System.exit so stopApplication can cancel the transfer and save
            // the location before the JVM ends.
            public void windowClosing(WindowEvent e) {
                stopApplication();
                System.exit(0);
            }
        });

        // A negative width or height falls back to 250 pixels for that side only.
        int width = (int) conf.getLong(conf.getProperty("width"));
        int height = (int) conf.getLong(conf.getProperty("height"));
        if (width < 0) {
            width = 250;
        }
        if (height < 0) {
            height = 250;
        }

        this.setSize(width, height);

        // Title and icon.
        String title = conf.getResource("frame.title");
        // Without a "frame.title" resource the title becomes the product name and version.
        if (title == null) {
            title = Conf.PRODUCT + " " + Conf.VERSION;
        }
        this.setTitle(title);
        ImageIcon icon = conf.loadIcon(conf.getResource("frame.icon"));
        if (icon != null) {
            this.setIconImage(icon.getImage());
        }

        // The frame is registered before any panel, so its own callbacks such as transferCompleted
        // are wired in both the custom and the default layout.
        transfer.addTransferListener(this);

        this.ui = null;
        this.uihelper = null;

        if (transfer != null) {
            transfer.setParentContainer(this);
        }

        // Initialize custom or default transfer user interface.
        if (conf.getProperty("transferui") != null) {
            this.ui = conf.getTransferUI(conf.getProperty("transferui"));
        }
        // A custom interface is used only if it loads and its init returns true; otherwise ui is
        // left non-null but the default panels are built instead.
        if ((this.ui != null) && ui.init(this, conf, transfer)) {
            conf.getShared().put("transferui", this.ui);

            // With a custom interface the menu bar is only added on request.
            String hide = conf.getProperty("hidebar");
            // The menu bar default is reversed here: with a custom interface it appears only when
            // "hidebar" is exactly "false" (any case), whereas the default layout shows it unless
            // "hidebar" is "true".
            if ((hide != null) && hide.equalsIgnoreCase("false")) {
                menu = new MenuBar(conf);
                transfer.addTransferListener(menu);
                transfer.addFilterListener(menu);
                menu.setController(transfer);
                this.setJMenuBar(menu);
            }
        } else {
            // Build the default graphical user interface.
            this.getContentPane().setLayout(new BorderLayout());

            // Progress panel listens for all events.
            progress = new ProgressPanel(conf);
            // The progress panel subscribes to the transfer, split, compress, filter and checksum
            // events; the info panel below takes protocol events in place of checksum events.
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

            // Add an optional menu bar.
            String hide = conf.getProperty("hidebar");
            if ((hide != null) && hide.equalsIgnoreCase("true")) {
                log.debug("Menu bar hidden");
            } else {
                menu = new MenuBar(conf);
                transfer.addTransferListener(menu);
                transfer.addFilterListener(menu);
                menu.setController(transfer);
                this.setJMenuBar(menu);
            }

            // Add graphical components to the frame.
            hide = conf.getProperty("hideinfo");
            // With "hideinfo" true the info panel is built and wired but never added, so it still
            // receives events while the progress panel fills the bottom edge alone.
            if ((hide != null) && hide.equalsIgnoreCase("true")) {
                log.debug("Info panel hidden");
                // Add only the progress panel.
                this.getContentPane().add(progress, BorderLayout.SOUTH);
            } else {
                // Add the two panels.
                this.getContentPane().add(info, BorderLayout.CENTER);
                this.getContentPane().add(progress, BorderLayout.SOUTH);
            }
        }

        // Initialize custom transfer user interface helper.
        if (conf.getProperty("uihelper") != null) {
            // The helper is loaded independently of ui, so it can run alongside either the custom
            // or the default layout.
            this.uihelper = conf.getTransferUI(conf.getProperty("uihelper"));
        }
        if (this.uihelper != null) {
            this.uihelper.init(this, conf, transfer);
            conf.getShared().put("uihelper", this.uihelper);
        }

        // Load location preferences.
        if (conf.getProperty("preferences") != null) {
            // A saved location is applied only when both coordinates are strictly positive, so a
            // frame saved at x = 0 reopens at the default position.
            int x = (int) conf.getLong(conf.getPreferences().getProperty("location.x"));
            int y = (int) conf.getLong(conf.getPreferences().getProperty("location.y"));

            if ((x > 0) && (y > 0)) {
                this.setLocation(x, y);
            }
        }

        // Display the frame.
        this.setVisible(true);

        // Freeze the user interface.
        conf.freezeUI(this.getRootPane(), null);

        // The "freezeui" lock applies only to the default info panel; with a custom interface info
        // is null and the property is skipped here.
        if (conf.getProperty("freezeui") != null && info != null) {
            if (conf.getProperty("freezeui").equalsIgnoreCase("true")) {
                info.setLock(true);
            } else {
                info.setLock(false);
            }
        }

        // Start the custom user interface.
        if (this.ui != null) {
            // The custom interface is started last, after the frame is visible and frozen as
            // configured.
            ui.start();
        }
    }

    /**
     * Runs from the window-closing handler: stops both interfaces, then consults conf for
     * cancelling and for saving the location.
     */
    protected void stopApplication() {
        if (this.ui != null) {
            this.ui.stop();
        }
        if (this.uihelper != null) {
            this.uihelper.stop();
        }
        if (conf != null) {
            /* Cancel the upload if the application is stopped. */
            String cancelonstop = conf.getProperty("cancelonstop");
            // The running transfer is cancelled only when "cancelonstop" is "true" (any case);
            // otherwise closing leaves it as it stands.
            if ((cancelonstop != null) && cancelonstop.equalsIgnoreCase("true")) {
                if (transfer != null)
                    transfer.cancel();
            }

            /* Save preferences. */
            if (conf.getProperty("preferences") != null) {
                // The current frame position is written back under the same keys loadUI reads, so
                // the next launch reopens at this spot.
                conf.getPreferences().setProperty("location.x",
                        String.valueOf(this.getLocation().x));
                conf.getPreferences().setProperty("location.y",
                        String.valueOf(this.getLocation().y));
                conf.savePreferences();
            }
        }
    }

    public void transferTriggered(List files, int status) {
    }

    public void transferStarted(Object data, long size) {
    }

    public void dataRead(long total) {
    }

    /**
     * Each completed file produces its own status POST, tagged "completed", when a "status" URL is
     * configured.
     */
    public void transferCompleted(Object object, byte[] digest) {
        sendStatus(object, "completed");
    }

    public void transferCancelled() {
    }

    public void transferFailed(ClientException exception) {
    }

    public void transferDone(List uploads) {
        // POST
        String post = conf.getProperty("post");
        // The POST runs before the forward, and only when a non-empty "post" URL is set; meta
        // properties join the body only when the controller's meta scope is "post".
        if ((post != null) && !post.equals("")) {
            String extra = conf.getProperty("postparameters");
            String meta = null;

            String metascope = this.transfer.getMetaScope();
            if ((metascope != null) && (metascope.equalsIgnoreCase("post"))) {
                meta = this.buildMetaProperties(meta);
            }

            post(post, formatParameters(extra, uploads, meta));
        }

        // FORWARD
        String forward = conf.getProperty("forward");
        String extra = conf.getProperty("forwardparameters");
        String meta = null;

        // Meta properties go to the forward only for meta scope "forward", so with any other scope
        // they are left out of the query string.
        String metascope = this.transfer.getMetaScope();
        if ((metascope != null) && (metascope.equalsIgnoreCase("forward"))) {
            meta = this.buildMetaProperties(meta);
        }

        String extrafilenames = formatParameters(extra, uploads, meta);

        // The separator depends on the destination: for "page?a=1" the parameters "X1=f" become
        // "&X1=f", for "page" they become "?X1=f".
        if ((forward != null) && (extrafilenames != null) && !extrafilenames.equals("")) {
            if (forward.indexOf("?") != -1) {
                extrafilenames = "&" + extrafilenames;
            } else {
                extrafilenames = "?" + extrafilenames;
            }
        }

        // redirect is called even without a forward URL and returns at once in that case.
        redirect(forward, null, extrafilenames);
    }

    /**
     * Forward the client. The JNLP API is used to show the given destination.
     *
     * @param url    Destination.
     * @param window Target window or frame, not used.
     * @param extrafilenames Application form parameters to add to the forward.
     */
    public void redirect(String url, String window, String extrafilenames) {
        // An empty or null destination means no forward is configured.
        if ((url == null) || url.equals(""))
            return;

        try {
            log.info("Forwarding");

            // The extra text is appended verbatim, so it must already carry its own "?" or "&" as
            // transferDone prepares it.
            if (extrafilenames != null)
                url += extrafilenames;

            // Use JNLP API if the application is launched using JNLP.
            URL document = new URL(url);
            // The JNLP classes are reached by reflection; outside a JNLP launch the lookup throws,
            // the exception is only logged and no document is shown.
            Class services = Class.forName("javax.jnlp.ServiceManager");
            // Single service.
            Object service = services
                    .getMethod("lookup",
                            new Class[]{String.class})
                    .invoke(null, new Object[]{"javax.jnlp.BasicService"});

            // Forward.
            service.getClass().getMethod("showDocument",
                    new Class[]{URL.class}).invoke(service, new Object[]{document});
        } catch (Exception exc) {
            log.error(exc);
        }
    }

    /**
     * Format a list of file names and the given extra parameters.
     *
     * @param extra Format of the parameters to build.
     * @param files Files to format.
     * @param meta  Metadata properties to append to the result string.
     * @return XXX1=filename1&XXX2=filename2&...
     */
    public String formatParameters(String extra, List files, String meta) {
        // Process redirect parameters.
        String params = null;

        // A null format returns null and drops the meta string as well.
        if (extra != null) {
            if (extra.equalsIgnoreCase("true")) {
                // All parameters.
                if ((files != null) && !files.isEmpty()) {
                    Iterator iter = files.iterator();
                    String limiter = "";
                    params = "";
                    File file;
                    // The pre-increment numbers files from 1, so files a.txt and b.txt give
                    // NAME1=a.txt&NAME2=b.txt with NAME being Conf.REDIRECTPARAMNAME.
                    for (int i = 0; iter.hasNext(); ) {
                        file = (File) iter.next();
                        params = params + limiter + Conf.REDIRECTPARAMNAME + ++i + "="
                                + encode(file.getName());
                        limiter = "&";
                    }
                }
            } else if (extra.equalsIgnoreCase("long")) {
                if ((files != null) && !files.isEmpty()) {
                    Iterator iter = files.iterator();
                    String limiter = "";
                    params = "";
                    File file;
                    for (int i = 0; iter.hasNext(); ) {
                        file = (File) iter.next();
                        params = params + limiter + Conf.REDIRECTPARAMNAME + ++i + "="
                                + encode(file.getAbsolutePath());
                        limiter = "&";
                    }
                }
            } else if (extra.equalsIgnoreCase("longer")) {
                if ((files != null) && !files.isEmpty()) {
                    Iterator iter = files.iterator();
                    String limiter = "";
                    params = "";
                    File file;
                    for (int i = 0; iter.hasNext(); ) {
                        file = (File) iter.next();
                        params = params + limiter + Conf.REDIRECTPARAMNAME + ++i + "="
                                + encode(file.getAbsolutePath());
                        limiter = "&";
                        // The size entry reuses the index already incremented for the path, so
                        // file 1 yields both the path and size parameters with suffix 1.
                        params = params + limiter + Conf.SIZEPARAMNAME + i + "="
                                + encode(String.valueOf(file.length()));
                    }
                }
            } else if (extra.startsWith("extra")) {
                // Matching "extra" is case-sensitive, unlike the other formats; "extra" adds size
                // and modification time, "extrarelative" uses the path as given, and any other
                // "extra..." value sends only absolute paths.
                String limiter = "";
                params = "";
                if ((files != null) && !files.isEmpty()) {
                    Iterator iter = files.iterator();
                    File file;
                    for (int i = 0; iter.hasNext(); ) {
                        file = (File) iter.next();
                        i++;

                        String filename = "";

                        if (extra.equalsIgnoreCase("extrarelative")) {
                            filename = file.getPath();
                        } else {
                            filename = file.getAbsolutePath();
                        }

                        params = params + limiter + Conf.REDIRECTPARAMNAME + i + "="
                                + encode(filename);
                        limiter = "&";
                        if (extra.equalsIgnoreCase("extra")) {
                            params = params + limiter + Conf.SIZEPARAMNAME + i + "="
                                    + encode(String.valueOf(file.length()));
                            params = params + limiter + Conf.DATEPARAMNAME + i + "="
                                    + encode(String.valueOf(file.lastModified()));
                        }
                    }
                }
                // The "dynamic" parameters are appended even when there are no files; the limiter
                // then still holds "" so the first one has no leading "&". Their names are not
                // encoded and their order follows HashMap iteration.
                HashMap extraparams = transfer.getParameters("dynamic");
                Set names = extraparams.keySet();
                for (Iterator iter = names.iterator(); iter.hasNext(); ) {
                    String name = (String) iter.next();
                    String value = (String) extraparams.get(name);
                    params += limiter + name + "=" + encode(value);
                    limiter = "&";
                }
            } else if (extra.equalsIgnoreCase("short")) {
                // All short parameters.
                if ((files != null) && !files.isEmpty()) {
                    Iterator iter = files.iterator();
                    // The short form uses one unnumbered name with values joined by ";", so a.txt
                    // and b.txt give NAME=a.txt;b.txt.
                    String limiter = Conf.REDIRECTPARAMNAME + "=";
                    params = "";
                    File file;
                    while (iter.hasNext()) {
                        file = (File) iter.next();
                        params = params + limiter + encode(file.getName());
                        limiter = ";";
                    }
                }
            } else if (extra.equalsIgnoreCase("false")) {
                // Any format not listed leaves params null, so a non-empty meta alone becomes the
                // result.
                params = "";
            }
            if ((meta != null) && !meta.equals("")) {
                // Meta is joined with "&" after existing parameters, or becomes the whole result
                // when there are none.
                if ((params != null) && (params.length() > 0)) {
                    params = params + "&" + meta;
                } else {
                    params = meta;
                }
            }
        }

        return params;
    }

    /**
     * Encode the given string. If the transfer encoding is set and supported, it is used to
     * encode it. Otherwise, the default charset encoder is used.
     *
     * @param value Parameter to encode.
     * @return Encoded parameter.
     */
    public String encode(String value) {
        String charset = null;
        String encoded = null;
        if (transfer != null)
            charset = transfer.getEncoding();
        String encoder = conf.getProperty("encoder");
        String version = System.getProperty("java.version");

        // The simple path uses the default charset and ignores the transfer encoding. The split
        // keeps trailing empty tokens, so "a b " encodes to "a+b+" and is rebuilt as "a%20b%20"; a
        // literal "+" is already "%2B" and survives unchanged.
        if ((encoder != null && encoder.equalsIgnoreCase("simple")) || (version != null && version.startsWith("1.3"))) {
            // Encode and next replace + with %20.
            String urlEncoded = URLEncoder.encode(value);
            String[] tokens = urlEncoded.split("[+]", -1);
            value = "";
            if (tokens.length > 1) {
                int size = tokens.length;
                for (int i = 0; i < size; i++) {
                    String token = tokens[i];
                    if ((i + 1) == size) {
                        value = value + token;
                    } else {
                        value = value + token + "%20";
                    }
                }
            } else {
                value = urlEncoded;
            }
            return value;
        }

        // Without a transfer encoding the platform default charset is used; an unsupported
        // encoding is logged and falls back to the same default.
        if (charset == null)
            encoded = URLEncoder.encode(value);
        else {
            try {
                encoded = URLEncoder.encode(value, charset);
            } catch (UnsupportedEncodingException ee) {
                log.error("Cannot encode URL", ee);
                encoded = URLEncoder.encode(value);
            }
        }

        // URLEncoder writes spaces as "+", which this turns into "%20", so "my file" ends up as
        // "my%20file".
        return encoded.replaceAll("[+]", "%20");
    }

    /**
     * Post the given form parameters to the given URL and log the response.
     *
     * @param post  Destination URL.
     * @param extra Form parameters.
     */
    public void post(String post, String extra) {
        OutputStream os = null;
        BufferedReader in = null;
        try {
            log.info("Posting");

            URL url = new URL(post);
            URLConnection connection = url.openConnection();
            // Caching is disabled and output enabled before any header is set, since the body is
            // written to the same connection afterwards.
            connection.setUseCaches(false);
            connection.setDoOutput(true);

            // The body is built in memory first so its exact byte count is known for
            // Content-Length before the connection is opened.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            PrintWriter out = null;
            String encoding = conf.getProperty("encoding");

            if (encoding == null) {
                out = new PrintWriter(bytes, true);
            } else {
                // An unsupported "encoding" value throws UnsupportedEncodingException, an
                // IOException, so the POST is abandoned and only logged.
                out = new PrintWriter(new OutputStreamWriter(bytes, encoding), true);
            }

            if (extra != null) {
                out.print(extra);
            }
            out.flush();

            connection.setRequestProperty("Content-Length",
                    String.valueOf(bytes.size()));
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            // Credentials
            String username = transfer.getUsername();
            String password = transfer.getPassword();
            if (username != null && password != null) {
                // Basic authentication is added only when both username and password exist; a
                // trailing CRLF from the Base64 encoder is removed so the header value stays on
                // one line.
                String credentials = conf.getBase64().encodeBase64(username + ":" + password);
                if (credentials.endsWith("\r\n")) {
                    credentials = credentials.substring(0, credentials.length() - 2);
                }
                connection.setRequestProperty("Authorization", "Basic " + credentials);
            }

            // Cookies, named cookiename/cookievalue, then cookiename1/cookievalue1, ...
            HashMap params = transfer.getParameters(null);
            if (params != null) {
                // Cookie pairs are read as cookiename/cookievalue, then cookiename1/cookievalue1
                // and so on; the loop stops at the first pair missing either part, and each pair
                // becomes a separate Cookie header.
                String counter = "";
                int count = 1;
                do {
                    String cookiename = (String) params.get("cookiename" + counter);
                    String cookievalue = (String) params.get("cookievalue" + counter);
                    if ((cookiename == null) || (cookievalue == null)) {
                        break;
                    }
                    connection.addRequestProperty("Cookie", cookiename + "=" + cookievalue);
                    counter = String.valueOf(count++);
                }
                while (true);
            }

            os = connection.getOutputStream();
            // Headers are set before this point because they cannot be changed once the output
            // stream has been obtained.
            bytes.writeTo(os);

            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String response = null;
            StringBuffer buffer = new StringBuffer();

            // The whole response is read and logged line by line at debug level; it is not
            // otherwise used.
            while ((response = in.readLine()) != null) {
                buffer.append(response).append(Conf.CR);
            }
            log.debug(buffer.toString());
        } catch (MalformedURLException e) {
            log.error(e);
        } catch (IOException e) {
            log.error(e);
        } finally {
            // The request and response streams are closed on error too.
            try {
                // Both streams are closed here whether the POST succeeded or failed; a failure
                // while closing is only logged.
                if (os != null) {
                    os.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                log.error(e);
            }
        }
    }

    /**
     * Send detailed status.
     *
     * @param object File name or file data.
     * @param status Current status of the file.
     */
    protected void sendStatus(Object object, String status) {
        // Nothing is sent without a non-empty "status" URL.
        String url = conf.getProperty("status");
        if ((url != null) && !url.equals("")) {
            log.debug("Send status : " + status);
            String extra = conf.getProperty("statusparameters");
            // The single object is wrapped in a list so the same formatParameters used for whole
            // uploads can format it.
            List names = new ArrayList(1);
            names.add(object);
            // The status always travels as Conf.STATUSPARAMNAME followed by "=" and the status,
            // for example "=completed", and is appended after any file parameters.
            String meta = Conf.STATUSPARAMNAME + "=" + status;

            String metascope = this.transfer.getMetaScope();
            if ((metascope != null) && (metascope.equalsIgnoreCase("status"))) {
                meta = this.buildMetaProperties(meta);
            }

            post(url, formatParameters(extra, names, meta));
        }
    }

    /**
     * Process meta properties and append them to the given string.
     *
     * @param destination Original string or null.
     * @return Formatted properties.
     */
    protected String buildMetaProperties(String destination) {
        // Each meta entry is appended as "&name=value" with the value encoded and the name left as
        // is; a null destination with meta present starts from "", so the result begins with "&".
        String output = destination;
        HashMap props = transfer.getMetaProperties();
        // When the controller has no meta properties the destination comes back unchanged, null
        // included.
        if (props != null) {
            if (output == null) {
                output = "";
            }
            Set params = props.keySet();
            for (Iterator iter = params.iterator(); iter.hasNext(); ) {
                String name = (String) iter.next();
                String value = (String) props.get(name);
                output += "&" + name + "=" + encode(value);
            }
        }
        return output;
    }

    /**
     * Standalone entry point.
     *
     * @param args Argument list, for example: -param1 value1 -param2 value2 -param3 value3 ...
     */
    public static void main(String[] args) {
        // init builds and shows the frame; after main returns the Swing event thread keeps the
        // application alive until the window is closed.
        MApplication upload = new MApplication(args);

        // Initialize and start the application.
        upload.init();
    }
}
