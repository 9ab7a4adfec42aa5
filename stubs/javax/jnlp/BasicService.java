/*
 * STAND-IN for the Java Web Start basic service: showDocument prints the URL on stdout instead
 * of opening a browser.
 */
package javax.jnlp;

import java.net.URL;

public class BasicService {
    public boolean showDocument(URL url) {
        System.out.println("showDocument: " + url);
        return true;
    }
}
