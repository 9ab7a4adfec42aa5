/*
 * STAND-IN for the browser that hosts MApplet: "-name value" arguments are the applet's
 * parameters, the current folder is the document and code base, and showDocument prints the URL
 * and target on stdout. The applet runs in a frame: init and start, then stop and destroy when
 * the frame closes.
 * Usage: java local.AppletHost -url http://localhost:8080/upload -forward done.html ...
 */
package local;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JFrame;

import zalderex.upload.client.MApplet;

public class AppletHost implements AppletStub, AppletContext {
    private String[] args;
    private URL base;

    public AppletHost(String[] args) throws MalformedURLException {
        this.args = args;
        this.base = new File(".").getAbsoluteFile().getParentFile().toURI().toURL();
    }

    public static void main(String[] args) throws Exception {
        final MApplet applet = new MApplet();
        applet.setStub(new AppletHost(args));
        JFrame frame = new JFrame("AppletHost");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        frame.getContentPane().add(applet);
        frame.setSize(500, 350);
        applet.init();
        frame.setVisible(true);
        applet.start();
    }

    public String getParameter(String name) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equalsIgnoreCase("-" + name)) {
                return args[i + 1];
            }
        }
        return null;
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    public void showDocument(URL url) {
        System.out.println("showDocument: " + url);
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument: " + url + " target: " + target);
    }

    /**
     * Gives null here, where the AppletContext contract returns an AudioClip for the URL.
     */
    public AudioClip getAudioClip(URL url) {
        return null;
    }

    /**
     * Gives null here, where the AppletContext contract returns an Image for the URL.
     */
    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration getApplets() {
        return Collections.emptyEnumeration();
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    /**
     * Gives null here, where the AppletContext contract returns an Iterator over the stream keys.
     */
    public Iterator getStreamKeys() {
        return null;
    }
}
