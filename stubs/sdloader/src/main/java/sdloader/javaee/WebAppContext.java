// Stand-in for SDLoader 0.3.04's sdloader.javaee.WebAppContext, which no registry serves:
// only what webapp.Main calls, served by Jetty 9.4 through sdloader.SDLoader.
package sdloader.javaee;

/**
 * A web application to serve: its context path and its document bases (a WAR file or a directory).
 */
public class WebAppContext {
    private final String contextPath;

    private final String[] docBases;

    /**
     * @param contextPath the context path, "/" for the root
     * @param docBases the WAR files or directories of the application, at least one
     */
    public WebAppContext(String contextPath, String[] docBases) {
        if (contextPath == null) {
            throw new IllegalArgumentException("contextPath is null");
        }
        if (docBases == null || docBases.length == 0) {
            throw new IllegalArgumentException("docBases is empty");
        }
        this.contextPath = contextPath;
        this.docBases = docBases.clone();
    }

    /**
     * @return the Jetty web application that serves this context
     */
    public org.eclipse.jetty.webapp.WebAppContext toJetty() {
        org.eclipse.jetty.webapp.WebAppContext context = new org.eclipse.jetty.webapp.WebAppContext();
        context.setContextPath(contextPath);
        context.setThrowUnavailableOnStartupException(true);
        if (docBases.length == 1) {
            context.setWar(docBases[0]);
        } else {
            context.setBaseResource(new org.eclipse.jetty.util.resource.ResourceCollection(docBases));
        }
        return context;
    }
}
