/*
 * Base class for page components, holding per-request state in protected fields. The controller's
 * component command creates a subclass instance and calls setup once, which fills every field;
 * until then all of them are null. Functions then act through these fields, as Greeter does when
 * it sets response.status. The components list is the controller's own list, so each component
 * sees every component added before or after it.
 */
package org.weltafen.jazzcode.components;

import java.net.Socket;
import java.util.List;

import org.weltafen.rats.ConnectiveHTTPServer;
import org.weltafen.rats.HttpRequest;
import org.weltafen.rats.HttpResponse;
import org.weltafen.rats.http.ProviderContext;

/**
 * Web component: its functions are the methods that its class declares with
 * the parameters (String[] args, Consumer&lt;String&gt; output).
 */
public abstract class JWebComponent {

    protected ConnectiveHTTPServer server;
    protected ProviderContext context;
    protected String contextRoot;
    protected String path;
    protected HttpRequest request;
    protected HttpResponse response;
    protected Socket client;
    protected List<JWebComponent> components;

    public void setup(ConnectiveHTTPServer server, ProviderContext context, String contextRoot, String path,
            HttpRequest request, HttpResponse response, Socket client, List<JWebComponent> components) {
        this.server = server;
        this.context = context;
        this.contextRoot = contextRoot;
        this.path = path;
        this.request = request;
        this.response = response;
        this.client = client;
        this.components = components;
    }

}
