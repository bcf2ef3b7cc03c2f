package pt.ano.anoprocess.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

/** WebServiceServer.CustomFilter: origins the user has not allowed, and methods disabled in the preferences. */
public class OriginIT {

    @Test
    public void unknownOriginAsksTheUserYesStoresItAndRunsNoGives403() throws Exception {
        try (App app = new App()) {
            // the harness's own calls (App.get) come from an allowed origin
            app.origin = "http://ci.example";
            app.pref("app.allOriginsAllowed", "false").pref("app.allowedOrigins", app.origin);
            // preferences reach the file within a second (the program syncs them only on some saves)
            app.env.put("JAVA_TOOL_OPTIONS", app.env.get("JAVA_TOOL_OPTIONS") + " -Djava.util.prefs.syncInterval=1");
            app.startTray();
            CompletableFuture<String> yes = version(app, "http://Web.example:8080/");
            App.keys(App.awaitWindow("^ANOProcess$"), "alt+s");
            assertEquals("200 1.0.0", yes.get(30, TimeUnit.SECONDS));
            App.await(() -> {
                try {
                    return "http://ci.example\nhttp://web.example:8080".equals(app.storedPref("app.allowedOrigins"));
                } catch (IOException e) {
                    return false;
                }
            }, 30);
            // stored: not asked again
            assertEquals("200 1.0.0", version(app, "http://web.example:8080").get(30, TimeUnit.SECONDS));
            CompletableFuture<String> no = version(app, "http://other.example");
            App.keys(App.awaitWindow("^ANOProcess$"), "alt+n");
            assertTrue(no.get(30, TimeUnit.SECONDS).startsWith("403 "));
            // no Origin header (a page opened in the browser, a local program): asked as well
            CompletableFuture<String> none = version(app, null);
            App.keys(App.awaitWindow("^ANOProcess$"), "alt+n");
            assertTrue(none.get(30, TimeUnit.SECONDS).startsWith("403 "));
        }
    }

    @Test
    public void methodDisabledInThePreferencesGives403AndAMessage() throws Exception {
        try (App app = new App()) {
            app.pref("method.runExe.enabled", "false").startTray();
            assertEquals(403, app.post("runExe", null, "cid", "1").status);
            App.awaitWindow("^ANOProcess$");
            assertTrue(app.log().contains("Método \"runExe\" desativado!"));
        }
    }

    /** GET /version with an Origin header (null: none), answered in the background: "status body". */
    private static CompletableFuture<String> version(App app, String origin) {
        return CompletableFuture.supplyAsync(() -> {
            HttpGet get = new HttpGet(app.url("version"));
            if (origin != null)
                get.setHeader("Origin", origin);
            try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(get)) {
                return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
