/*
 * Stand-in plumbing, not app code: with -Djava.protocol.handler.pkgs=stubs the JVM opens every
 * https URL through this handler, which sends hosts under .example to the servers' stand-in
 * (StubServer) on this machine. The app's URLs stay as written. No other host is reached.
 */
package stubs.https;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import stubs.StubServer;

public class Handler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        if (!u.getHost().endsWith(".example")) throw new IOException("No network here for " + u.getHost());
        if (!StubServer.reachable) throw new ConnectException("No connection to " + u.getHost());
        return new URL("http", StubServer.HOST, StubServer.port(), "/" + u.getHost() + u.getFile()).openConnection();
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }
}
