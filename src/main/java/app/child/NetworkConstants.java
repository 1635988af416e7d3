/*
 * Holds two HTTP status codes and the server address; the address is read anew on every call,
 * never cached here.
 */
package app.child;

public class NetworkConstants {
    public static final int successCode = 200;
    public static final int notFoundCode = 404;

    /** The download server: property guide.server, by default the stub server on this machine. */
    public static String getServerUrl() {
        return System.getProperty("guide.server", "http://localhost:8080/");
    }
}
