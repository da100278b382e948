/*
 * Serves virtual paths of the form "/<class name>/jz:<function>" by creating the named
 * JWebComponent and running one of its functions through a DocumentController. The match method
 * decides which paths are handled. The process method splits the path, sets up the component and
 * controller with the server, context, context root and path stored by the provide methods, and
 * then sends the function's output through the controller's post processor as the body, unless the
 * function set a body itself. Responses start as 204 and become 500 if loading or running fails.
 */
package org.weltafen.jazzcode.internal.virtualfiles;

import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import org.weltafen.cyan.api.common.CyanComponent;
import org.weltafen.jazzcode.components.JWebComponent;
import org.weltafen.jazzcode.internal.controller.DocumentController;
import org.weltafen.rats.ConnectiveHTTPServer;
import org.weltafen.rats.HttpRequest;
import org.weltafen.rats.HttpResponse;
import org.weltafen.rats.http.ProviderContext;
import org.weltafen.rats.http.providers.IContextProviderExtension;
import org.weltafen.rats.http.providers.IContextRootProviderExtension;
import org.weltafen.rats.http.providers.IPathProviderExtension;
import org.weltafen.rats.http.providers.IServerProviderExtension;
import org.weltafen.rats.http.providers.IVirtualFileProvider;

public class JazzCodeJCILHandler extends CyanComponent implements IVirtualFileProvider, IServerProviderExtension,
        IContextRootProviderExtension, IContextProviderExtension, IPathProviderExtension {

    private String path;
    private ConnectiveHTTPServer server;
    private String contextRoot;
    private ProviderContext context;

    @Override
    public boolean supportsUpload() {
        return true;
    }

    @Override
    public boolean match(String path, HttpRequest request) {
        // For example, "/pkg.Widget/jz:save" matches, while "/a/b/jz:save" does not, because the
        // class part ends at the first slash and the function part may contain no further slash.
        path = path.substring(1);
        if (!path.contains("/")) {
            return false;
        }
        path = path.substring(path.indexOf("/") + 1);
        return path.startsWith("jz:") && !path.contains("/");
    }

    @Override
    public IVirtualFileProvider newInstance() {
        return new JazzCodeJCILHandler();
    }

    @Override
    public void process(String path, String uploadMediaType, HttpRequest request, HttpResponse response, Socket client,
            String method) {
        path = path.substring(1);
        String cls = path.substring(0, path.indexOf("/"));
        path = path.substring(path.indexOf("/") + 1);
        // Four escapes are decoded, with "%25" decoded last so that the result is not decoded
        // again. For example, "a%2Fb" becomes "a/b" and "%253F" becomes "%3F". An encoded slash
        // passes match, but a literal slash does not.
        String func = path.substring("jz:".length())
                .replace("%3F", "?").replace("%26", "&").replace("%2F", "/").replace("%25", "%");

        // Variables
        HashMap<String, String> variables = new HashMap<String, String>();

        // Set status code for considered indirect request to be success
        response.status = 204;
        // This status is set before the function runs, so a function that does nothing leaves a
        // 204 response.
        response.message = "No content";

        // Process
        try {
            // Prepare output
            StringBuilder txt = new StringBuilder();
            String outputMedia = "text/html";

            // Reset headers that are safe to reset
            if (response.headers.containsKey("Content-Type")) {
                // Clearing the Content-Type header and the body means that any Content-Type or
                // body seen after the function runs can only have been set by the function.
                response.headers.remove("Content-Type");
            }
            response.body = null;

            // Find class, only web components may be instantiated
            Class<? extends JWebComponent> component = Class
                    .forName(cls, false, JazzCodeJCILHandler.class.getClassLoader())
                    .asSubclass(JWebComponent.class);
            // The class must have a public no-argument constructor. Otherwise
            // NoSuchMethodException is thrown and caught below.
            JWebComponent componentInstance = component.getConstructor().newInstance();

            // Setup
            ArrayList<JWebComponent> components = new ArrayList<JWebComponent>();
            components.add(componentInstance);
            // The component list given to setup holds only this instance. This uses the provided
            // server path, not the request path parsed above.
            componentInstance.setup(server, context, contextRoot, this.path, request, response, client, components);

            // Prepare controller
            DocumentController controller = DocumentController.getNewController();
            controller.connectServer(this.path, server, contextRoot, client, variables, request, response, context);

            // Secure functions
            controller.secureFunctions();

            // Add component
            controller.addComponent(componentInstance);

            // Process
            controller.runFunction(func, new String[] {}, str -> txt.append(str));

            // Check output
            if (response.headers.containsKey("Content-Type")) {
                // A Content-Type set by the function replaces the default text/html.
                outputMedia = response.headers.get("Content-Type");
            }
            if (response.body == null) {
                // If the function set a body of its own, the collected text is discarded and that
                // body is sent as is.
                String output = controller.getDocumentPostProcessor().apply(txt.toString());

                // Send output
                response.setContent(outputMedia, output);
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            response.status = 500;
            response.message = "Internal Server Error";
            // Every caught failure sends a 500 with no body, whatever the function had set.
            response.body = null;
            error("Failed to process JazzCode.", e);
        }
    }

    @Override
    public void provide(String path) {
        this.path = path;
    }

    @Override
    public void provide(ProviderContext context) {
        this.context = context;
    }

    @Override
    public void provideVirtualRoot(String virtualRoot) {
        this.contextRoot = virtualRoot;
    }

    @Override
    public void provide(ConnectiveHTTPServer server) {
        this.server = server;
    }
}
