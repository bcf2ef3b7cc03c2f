package pt.ano.anoprocess;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.resource.Resource;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.servlet.ServletContainer;

import pt.ano.anoprocess.core.seap.SeAPIntegration;
import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.gui.I18n;
import pt.ano.anoprocess.gui.Util;

public class WebServiceServer {

    /**
     * Per-instance logger, named after the runtime class.
     */
    private final Logger log = Logger.getLogger(getClass());
    public static final int DEFAULT_PORT = 63550;
    /**
     * Created anew on every start; stop and the server thread's finally block both stop and
     * destroy it.
     */
    private Server server;
    /**
     * Set only through setRunning, so the tray icon and menu items always follow it.
     */
    private boolean running = false;
    /**
     * Number of requests currently inside CustomFilter; greater than zero means busy.
     */
    private int busyCount = 0;

    /**
     * Returns at once; running becomes true only once the server has started on the new thread,
     * and a failed start only logs and shows an error dialog.
     */
    public void start() {
        if (running) {
            log.error("Servidor já está em execução!");
            return;
        }

        new Thread(() -> {
            //init server
            server = new Server();

            //configure the endpoint
            HttpConfiguration httpConfig = new HttpConfiguration();
            // Keeps the Server header and X-Powered-By header out of responses.
            httpConfig.setSendServerVersion(false);
            httpConfig.setSendXPoweredBy(false);

            HttpConnectionFactory httpFactory = new HttpConnectionFactory(httpConfig);

            //run at 127.0.0.1:port
            ServerConnector httpConnector = new ServerConnector(server, httpFactory);
            // Bound to the loopback address only, so the port is not reachable from other
            // machines.
            httpConnector.setHost("127.0.0.1");
            httpConnector.setPort(AppPreferences.getServerPort());
            server.setConnectors(new Connector[]{httpConnector});

            //Handlers
            FilterHolder filterHolder = new FilterHolder(CrossOriginFilter.class);
            // Any origin passes CORS; origin checks for REST calls are left to CustomFilter.
            filterHolder.setInitParameter("allowedOrigins", "*");
            filterHolder.setInitParameter("allowedMethods", "GET, POST");
            FilterHolder customFilterHolder = new FilterHolder(new CustomFilter());

            ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
            ctx.setContextPath("/");
            ctx.addFilter(filterHolder, "/*", null);
            // Filters run in the order added, so CORS headers are handled before the busy count
            // and user checks.
            ctx.addFilter(customFilterHolder, "/*", null);

            //Static resources
            try {
                // Resolved relative to this class's package; if the folder is missing, url is
                // null, the exception is caught and the server runs without static pages or the
                // custom error page.
                URL url = this.getClass().getResource("html/");
                ctx.setBaseResource(Resource.newResource(url.toURI()));
                //Welcome file:
                ctx.setWelcomeFiles(new String[]{"index.html"});
                //Default servlet: handles all static file requests:
                ServletHolder holderPwd = new ServletHolder("default", DefaultServlet.class);
                holderPwd.setInitParameter("dirAllowed", "true");
                ctx.addServlet(holderPwd, "/");
                //Custom error handler
                ctx.setErrorHandler(new SimpleErrorPageErrorHandler());
            } catch (Exception ex) {
                log.warn("Erro a configurar as páginas do servidor interno!", ex);
            }

            //config the server
            server.setHandler(ctx);
            ServletHolder serHol = ctx.addServlet(ServletContainer.class, "/rest/*");
            serHol.setInitOrder(1);
            // Jersey picks up REST resources from this package and registers multipart support
            // through the next parameter.
            serHol.setInitParameter("jersey.config.server.provider.packages", "pt.ano.anoprocess.rest");
            serHol.setInitParameter("jersey.config.server.provider.classnames", MultiPartFeature.class.getCanonicalName());
            serHol.setInitParameter(CrossOriginFilter.class.getCanonicalName(), "*");
            //run the server
            try {
                // Reset before each start so a count left over from a previous run does not report
                // the server as busy.
                busyCount = 0;
                server.start();
                setRunning(true);
                //iniciar tarefa de integração da e-fatura, se esta estiver ativa e totalmente configurada
                if (AppPreferences.isEFaturaEnabledAndConfigured()) {
                    // The integration timers run only while the server runs; stop halts them
                    // again.
                    EFaturaIntegration.startEFaturaTimer();
                }
                //iniciar tarefa de integração da SeAP, se esta estiver ativa e totalmente configurada
                if (AppPreferences.isSeAPIntegrationActive() && AppPreferences.isSeAPIntegrationTotallyConfigured()) {
                    SeAPIntegration.startSeAPTimer();
                }
                //iniciar tarefa de integração da e-fatura, se esta estiver ativa e totalmente configurada
                if (AppPreferences.isEFaturaFuturedocEnabledAndConfigured()) {
                    EFaturaFuturedocIntegration.startEFaturaFuturedocTimer();
                }
                //Aguardar indefinidamente
                server.join();
            } catch (Exception ex) {
                log.error("Erro a executar o servidor!", ex);
                Util.showErrorMessage(I18n.t("error.starting.server", "" + AppPreferences.getServerPort()));
            } finally {
                // When stop() ended the server, running is already false and this cleanup is
                // skipped; it only runs when the server ended some other way, avoiding a second
                // stop.
                if (running) {
                    try {
                        server.stop();
                        server.destroy();
                    } catch (Exception ex) {
                        log.error("Erro a parar o servidor!", ex);
                    }
                    setRunning(false);
                }
            }
        }).start();
    }

    /**
     * Must only follow a successful start; a call while not running is logged and ignored.
     */
    public void stop() {
        if (!running) {
            log.error("Servidor não está em execução!");
            return;
        }

        try {
            // Cleared before stopping so the server thread's finally block sees running false and
            // does not stop the server again.
            setRunning(false);
            server.stop();
            server.destroy();
        } catch (Exception ex) {
            log.error("Erro a parar o servidor!", ex);
            // A failed stop shows the error and ends the whole program with status 1.
            Util.showErrorMessageWithStackTrace(I18n.t("error.stopping.server"), ex);
            //Erro inesperado: sair do programa
            System.exit(1);
        }
        //parar tarefa de integração da e-fatura, se esta estiver ativa e totalmente configurada
        if (AppPreferences.isEFaturaEnabledAndConfigured()) {
            EFaturaIntegration.stopEFaturaTimer();
        }
        //parar tarefa de integração da e-fatura, se esta estiver ativa e totalmente configurada
        if (AppPreferences.isEFaturaFuturedocEnabledAndConfigured()) {
            // The SeAP timer below is stopped whatever its settings are, unlike the two e-fatura
            // timers.
            EFaturaFuturedocIntegration.stopEFaturaFuturedocTimer();
        }
        //parar tarefa de integração da SeAP
        SeAPIntegration.stopSeAPTimer();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The start item is enabled only while stopped and the stop item only while running.
     */
    private void setRunning(boolean running) {
        this.running = running;
        if (running) {
            ANOProcess.getTrayIcon().setStatus(I18n.t("tray.status.running"));
            ANOProcess.getTrayIcon().setIconRunning();
        } else {
            ANOProcess.getTrayIcon().setStatus(I18n.t("tray.status.stopped"));
            ANOProcess.getTrayIcon().setIconStopped();
        }
        ANOProcess.getTrayIcon().getStartServerItem().setEnabled(!running);
        ANOProcess.getTrayIcon().getStopServerItem().setEnabled(running);
    }

    /**
     * Read without synchronization by the update timer to decide whether to skip a check.
     */
    public boolean isBusy() {
        return busyCount > 0;
    }

    /**
     * Synchronized with decBusyCount so concurrent requests do not lose counts.
     */
    public synchronized void incBusyCount() {
        busyCount++;
        ANOProcess.getTrayIcon().setIconBusy();
    }

    /**
     * Clamped at zero; the running icon comes back only after the last request ends while the
     * server still runs. With two requests, the count goes 2 to 1 with the busy icon kept, then 1
     * to 0 with the running icon restored.
     */
    public synchronized void decBusyCount() {
        busyCount--;
        if (busyCount <= 0 && isRunning()) {
            busyCount = 0;
            ANOProcess.getTrayIcon().setIconRunning();
        }
    }

    /**
     * Inner class so it can update the enclosing server's busy count.
     */
    private class CustomFilter implements Filter {

        @Override
        public void init(FilterConfig filterConfig) throws ServletException {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            // Counted before any checks and released in finally, so rejected requests and early
            // returns are counted too.
            incBusyCount();
            try {
                //pedir confirmação ao utilizador para que o pedido seja aceite
                HttpServletRequest req = (HttpServletRequest) request;
                // For path info "/anoProcess/sign", split gives ["", "anoProcess", "sign"], so
                // pathParts[2] is the method name "sign". Other paths skip both checks.
                if (req.getServletPath().equals("/rest") && req.getPathInfo() != null) {
                    String[] pathParts = req.getPathInfo().split("/");
                    if (pathParts.length >= 3 && pathParts[1].equals("anoProcess")) {
                        String methodName = pathParts[2];
                        String origin = req.getHeader("Origin");
                        boolean hasOrigin = origin != null;
                        String originStr = (hasOrigin ? origin : "Origem desconhecida");
                        log.info(originStr + ": Invocado o método \"" + methodName + "\"");
                        //checar se a origem não é permitida pelo utilizador (um pedido sem origem também é confirmado)
                        if (!AppPreferences.isOriginAllowed(origin)) {
                            log.error("Origem \"" + originStr + "\" não permitida!");
                            try {
                                // The request thread waits for the user's answer. Refusing throws
                                // inside the lambda, which invokeAndWait rethrows wrapped, and the
                                // catch below answers 403.
                                SwingUtilities.invokeAndWait(() -> {
                                    int r = Util.confirm(null, I18n.t("config.allowOriginConfirmDialog", originStr), JOptionPane.YES_NO_OPTION);
                                    if (r == JOptionPane.YES_OPTION) {
                                        //adicionar origem à lista de origens permitidas (sem origem, é permitido só este pedido)
                                        List<String> allowedOrigins = AppPreferences.getAllowedOrigins();
                                        // Without an Origin header, "yes" lets only this request
                                        // through and the stored list is saved unchanged.
                                        if (hasOrigin) {
                                            allowedOrigins.add(AppPreferences.sanitizeOrigin(origin));
                                        }
                                        AppPreferences.setAllowedOrigins(allowedOrigins);
                                    } else {
                                        throw new RuntimeException("Origem não permitida.");
                                    }
                                });
                            } catch (Exception ex) {
                                log.error("Erro a pedir permissão ao utilizador para permitir esta origem!", ex);
                                HttpServletResponse resp = (HttpServletResponse) response;
                                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Origem \"" + originStr + "\" não permitida!");
                                return;
                            }
                        }
                        //checar se o método está ativo
                        if (!AppPreferences.isMethodEnabled(methodName)) {
                            log.error("Método \"" + methodName + "\" desativado!");
                            // The dialog is queued with invokeLater so the 403 is sent without
                            // waiting for the user.
                            SwingUtilities.invokeLater(() -> {
                                Util.showErrorMessage(I18n.t("error.methodDisabled", I18n.t("method." + methodName + ".name")));
                            });
                            HttpServletResponse resp = (HttpServletResponse) response;
                            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Método \"" + methodName + "\" desativado!");
                            return;
                        }
                    }
                }

                //permitir o pedido
                chain.doFilter(request, response);
            } finally {
                // Runs on every path, including rejected requests, so the count returns to zero.
                decBusyCount();
            }
        }

        @Override
        public void destroy() {
        }

    }

    /**
     * Every error status is answered with the same "/error.html" page from the static resources.
     */
    private static class SimpleErrorPageErrorHandler extends ErrorPageErrorHandler {

        @Override
        public String getErrorPage(HttpServletRequest request) {
            return "/error.html";
        }
    }
}
