/*
 * Renders response bodies of files ending in ".java.html" by running them through a fresh
 * DocumentController for each request. The server path, server, context root, provider context and
 * client socket stored by the provide methods are all handed to that controller in rewrite, so
 * they need to be set before rewrite runs. The body is fed to the controller one byte at a time,
 * and the media type and stream that the controller passes back become the new FileContext. A
 * failed command turns the response into a 500 with no body.
 */
package org.weltafen.jazzcode.internal.extensions;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.HashMap;

import org.weltafen.cyan.api.common.CyanComponent;
import org.weltafen.jazzcode.internal.controller.DocumentController;
import org.weltafen.rats.ConnectiveHTTPServer;
import org.weltafen.rats.HttpRequest;
import org.weltafen.rats.HttpResponse;
import org.weltafen.rats.http.FileContext;
import org.weltafen.rats.http.ProviderContext;
import org.weltafen.rats.http.providers.IClientSocketProvider;
import org.weltafen.rats.http.providers.IContextProviderExtension;
import org.weltafen.rats.http.providers.IContextRootProviderExtension;
import org.weltafen.rats.http.providers.IFileExtensionProvider;
import org.weltafen.rats.http.providers.IPathProviderExtension;
import org.weltafen.rats.http.providers.IServerProviderExtension;

public class JazzCodeFileExtension extends CyanComponent
        implements IFileExtensionProvider, IServerProviderExtension, IContextRootProviderExtension,
        IContextProviderExtension, IClientSocketProvider, IPathProviderExtension {

    private String path;
    private ConnectiveHTTPServer server;
    private String contextRoot;
    private ProviderContext context;
    private Socket client;

    @Override
    public IFileExtensionProvider newInstance() {
        // The new instance starts with all provided fields null, so each one must be supplied
        // again through the provide methods.
        return new JazzCodeFileExtension();
    }

    @Override
    public String fileExtension() {
        return ".java.html";
    }

    // Result
    private class ResultContainer {
        /**
         * A mutable holder is needed because the attachResponse lambda can only capture
         * effectively final locals, yet it has to hand back two values.
         */
        public String mediaType;
        public InputStream stream;
    }

    @Override
    public FileContext rewrite(HttpResponse input, HttpRequest request) {
        try {
            HashMap<String, String> variables = new HashMap<String, String>();

            // Prepare controller
            DocumentController controller = DocumentController.getNewController();
            controller.connectServer(path, server, contextRoot, client, variables, request, input, context);

            // Add default commands
            controller.addDefaultCommands();

            // Source
            InputStream in = input.body;
            // Each call returns one byte, or -1 at the end of the body. An IOException also
            // returns -1, so a read error ends the input as if the body were exhausted.
            controller.attachReader(() -> {
                try {
                    return in.read();
                } catch (IOException e) {
                    return -1;
                }
            });

            // Target
            ResultContainer container = new ResultContainer();
            // If the processor never invokes this callback, both fields stay null and
            // FileContext.create receives a null media type and stream.
            controller.attachResponse(input, (mediaType, stream) -> {
                container.mediaType = mediaType;
                container.stream = stream;
            });

            // Process
            controller.getProcessor().process();
            // The processor runs synchronously, so the container has been filled by the time this
            // line reads it.
            return FileContext.create(input, container.mediaType, container.stream);
        } catch (InvocationTargetException e) {
            // The processor throws InvocationTargetException when a registered command fails. Any
            // output produced up to that point is dropped here.
            input.status = 500;
            input.message = "Internal Server Error";
            error("Failed to process JazzCode.", e);
            return FileContext.create(input, "text/html", null);
        }
    }

    @Override
    public void provide(Socket client) {
        this.client = client;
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

    @Override
    public void provide(String path) {
        this.path = path;
    }

}
