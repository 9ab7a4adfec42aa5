/*
 * STAND-IN for the Java Web Start service manager that MApplication.redirect looks up by
 * reflection. It hands out a BasicService that prints the documents it is asked to show.
 */
package javax.jnlp;

public class ServiceManager {
    /**
     * The name is ignored and a service always comes back. The JNLP ServiceManager throws
     * UnavailableServiceException for a service it cannot give.
     */
    public static Object lookup(String name) {
        return new BasicService();
    }
}
