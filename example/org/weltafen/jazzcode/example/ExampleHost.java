// Example host: does the HTTP server's part for the two JazzCode providers, with the JDK's HTTP server.
package org.weltafen.jazzcode.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

import org.weltafen.jazzcode.internal.extensions.JazzCodeFileExtension;
import org.weltafen.jazzcode.internal.virtualfiles.JazzCodeJCILHandler;
import org.weltafen.rats.ConnectiveHTTPServer;
import org.weltafen.rats.HttpRequest;
import org.weltafen.rats.HttpResponse;
import org.weltafen.rats.http.ProviderContext;

import com.sun.net.httpserver.HttpServer;

public class ExampleHost {

    public static void main(String[] args) throws Exception {
        // The first argument is the folder that pages are served from. The optional second
        // argument is the port, and 8080 is used when it is absent.
        File folder = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        // One server and one context are shared by all requests. The two provider objects act only
        // as prototypes for match, fileExtension and newInstance; each request configures its own
        // fresh instance.
        ConnectiveHTTPServer server = new ConnectiveHTTPServer();
        ProviderContext context = new ProviderContext();
        JazzCodeJCILHandler handler = new JazzCodeJCILHandler();
        JazzCodeFileExtension extension = new JazzCodeFileExtension();

        // The server binds to loopback only. A backlog of 0 asks the JDK for its default.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            // The raw path keeps percent escapes such as %3F for the handler, which decodes them
            // itself. The decoded path is used to find a file under the folder.
            String path = exchange.getRequestURI().getRawPath();
            File file = new File(folder, exchange.getRequestURI().getPath());
            HttpRequest request = new HttpRequest();
            HttpResponse response = new HttpResponse();
            try {
                if (handler.match(path, request)) {
                    // Component function
                    JazzCodeJCILHandler provider = (JazzCodeJCILHandler) handler.newInstance();
                    provider.provide(server);
                    provider.provide(path);
                    provider.provideVirtualRoot("/");
                    provider.provide(context);
                    // The request's Content-Type is passed as the upload media type. The client
                    // socket is null because the JDK server exposes none.
                    provider.process(path, exchange.getRequestHeaders().getFirst("Content-Type"), request, response,
                            null, exchange.getRequestMethod());
                } else if (file.isFile() && file.getName().endsWith(extension.fileExtension())) {
                    // Page
                    try (InputStream in = new FileInputStream(file)) {
                        // The file stream is set as the body before rewrite, because rewrite reads
                        // the page from the response body and puts its output back there.
                        response.body = in;
                        JazzCodeFileExtension provider = (JazzCodeFileExtension) extension.newInstance();
                        provider.provide(server);
                        provider.provide(path);
                        provider.provideVirtualRoot("/");
                        provider.provide(context);
                        provider.rewrite(response, request);
                    }
                } else {
                    // A request that is neither a component function nor a page file gets 404 with
                    // no body.
                    response.status = 404;
                    response.message = "Not Found";
                }
            } catch (RuntimeException e) {
                // A RuntimeException becomes 500 with the body dropped, so no partial output is
                // sent.
                e.printStackTrace();
                response.status = 500;
                response.message = "Internal Server Error";
                response.body = null;
            }

            // Send
            response.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
            // A 204 status or a missing body sends no bytes, even if a body stream is set.
            byte[] body = response.body == null || response.status == 204 ? new byte[0] : response.body.readAllBytes();
            // A length of -1 tells the JDK there is no body. A length of 0 would mean chunked
            // encoding instead.
            exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // start returns immediately, and the server's threads keep the JVM running.
        http.start();
        System.out.println("Serving " + folder + " on http://127.0.0.1:" + port + "/");
    }

}
