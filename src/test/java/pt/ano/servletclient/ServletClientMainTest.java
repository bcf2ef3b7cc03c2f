/*
 * Starts a local document server on a free port, points ServletClientMain at it through system
 * properties, runs main, and checks that the first ping the server recorded carries cid
 * pingServletClient.
 */
package pt.ano.servletclient;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.DocumentServer;

public class ServletClientMainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pingsTheServerTheSettingsPointAt() throws Exception {
        DocumentServer server = new DocumentServer(0, tmp.getRoot(), "USERNAME", "PASSWORD", "sessao", "token");
        server.start();
        System.setProperty("servletclient.host", "127.0.0.1");
        System.setProperty("servletclient.port", String.valueOf(server.getPort()));
        try {
            ServletClientMain.main(new String[0]);
        } finally {
            // Cleared and stopped in finally, so that a failing main leaves no settings or server
            // behind for other tests.
            System.clearProperty("servletclient.host");
            System.clearProperty("servletclient.port");
            server.stop();
        }
        assertEquals("pingServletClient", server.pings.get(0).get("cid"));
    }
}
