// Stand-in for SDLoader 0.3.04's sdloader.SDLoader, which no registry serves:
// only the members webapp.Main calls; the serving is handed on to Jetty 9.4.
package sdloader;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;

import sdloader.javaee.WebAppContext;

/**
 * A web server for WAR files: configure it, add the web applications, then start it.
 */
public class SDLoader {
    private int port = 8080;

    private String uriEncoding = "UTF-8";

    private boolean useNoCacheMode;

    private boolean useOutSidePort;

    private boolean exitOnStop;

    private final List<WebAppContext> contexts = new ArrayList<WebAppContext>();

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @param uriEncoding the encoding of the request's query string
     */
    public void setURIEncoding(String uriEncoding) {
        this.uriEncoding = uriEncoding;
    }

    /**
     * @param useNoCacheMode whether each response tells the browser not to cache it
     */
    public void setUseNoCacheMode(boolean useNoCacheMode) {
        this.useNoCacheMode = useNoCacheMode;
    }

    /**
     * @param useOutSidePort whether to listen on every interface; otherwise on loopback only
     */
    public void setUseOutSidePort(boolean useOutSidePort) {
        this.useOutSidePort = useOutSidePort;
    }

    public void addWebAppContext(WebAppContext context) {
        contexts.add(context);
    }

    /**
     * @param exitOnStop whether the JVM exits once the server has stopped
     */
    public void setExitOnStop(boolean exitOnStop) {
        this.exitOnStop = exitOnStop;
    }

    /**
     * Starts the server and returns; it serves on its own threads.
     * @throws IllegalStateException the server could not start
     */
    public void start() {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(port);
        if (!useOutSidePort) {
            connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        }
        server.addConnector(connector);
        ContextHandlerCollection webapps = new ContextHandlerCollection();
        for (WebAppContext context : contexts) {
            webapps.addHandler(context.toJetty());
        }
        HandlerWrapper settings = new HandlerWrapper() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request,
                    HttpServletResponse response) throws IOException, ServletException {
                baseRequest.setQueryEncoding(uriEncoding);
                if (useNoCacheMode) {
                    response.setHeader("Cache-Control", "no-cache, no-store");
                    response.setHeader("Pragma", "no-cache");
                    response.setDateHeader("Expires", 0);
                }
                super.handle(target, baseRequest, request, response);
            }
        };
        settings.setHandler(webapps);
        server.setHandler(settings);
        try {
            server.start();
        } catch (Exception e) {
            try {
                server.stop();
            } catch (Exception ignored) {
                // the start failure is the one reported
            }
            throw new IllegalStateException("the server could not start on port " + port, e);
        }
        if (exitOnStop) {
            server.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
                @Override
                public void lifeCycleStopped(LifeCycle event) {
                    System.exit(0);
                }
            });
        }
    }
}
