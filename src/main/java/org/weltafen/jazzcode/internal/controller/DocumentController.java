/*
 * Runs one JCIL page for one request. connectServer stores the request state, addDefaultCommands
 * registers echo, set, component and call, attachResponse sets where the output goes, and
 * attachReader reads the page and feeds it to the processor. Both connectServer and attachResponse
 * must come before process, because set, component and the output step read their fields. When
 * process finishes, ${name} placeholders are filled from the variables map and the UTF-8 bytes go
 * to the target. Because the variables map belongs to the caller, set commands and query strings
 * change it in place.
 */
package org.weltafen.jazzcode.internal.controller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;

import org.weltafen.jazzcode.components.JWebComponent;
import org.weltafen.jazzcode.internal.processors.DefaultJCILProcessor;
import org.weltafen.rats.ConnectiveHTTPServer;
import org.weltafen.rats.HttpRequest;
import org.weltafen.rats.HttpResponse;
import org.weltafen.rats.http.ProviderContext;

public class DocumentController {

    private String path;
    private ConnectiveHTTPServer server;
    private String contextRoot;
    private Socket client;
    private HashMap<String, String> variables;
    private HttpRequest request;
    private HttpResponse response;
    private ProviderContext context;

    /**
     * Once this is true, addComponent registers only public methods. Methods registered earlier
     * stay registered.
     */
    private boolean secure = false;
    private ArrayList<JWebComponent> components = new ArrayList<JWebComponent>();
    /**
     * Functions are keyed by method name alone, so a later component with the same name replaces
     * the earlier one in both maps.
     */
    private HashMap<String, Method> functions = new HashMap<String, Method>();
    private HashMap<String, JWebComponent> functionOwners = new HashMap<String, JWebComponent>();

    private HttpResponse targetResponse;
    private BiConsumer<String, InputStream> target;

    // Processor that delivers its post-processed result to the attached output
    private DefaultJCILProcessor processor = new DefaultJCILProcessor() {
        @Override
        public void process() throws InvocationTargetException {
            super.process();
            // The media type comes from the attached response's Content-Type header, or text/html
            // when that header is absent.
            String mediaType = targetResponse.headers.getOrDefault("Content-Type", "text/html");
            // Placeholders are filled only after every command has run. So in "${name} ... set
            // name Ann", the earlier text still becomes "Ann".
            String result = getDocumentPostProcessor().apply(getResult());
            target.accept(mediaType, new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));
        }
    };

    public static DocumentController getNewController() {
        return new DocumentController();
    }

    public void connectServer(String path, ConnectiveHTTPServer server, String contextRoot, Socket client,
            HashMap<String, String> variables, HttpRequest request, HttpResponse response, ProviderContext context) {
        this.path = path;
        this.server = server;
        this.contextRoot = contextRoot;
        this.client = client;
        this.variables = variables;
        this.request = request;
        this.response = response;
        this.context = context;
    }

    public DefaultJCILProcessor getProcessor() {
        return processor;
    }

    public void attachReader(IntSupplier reader) {
        // Read the document
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        // The whole page is buffered before it is decoded. This keeps multi-byte UTF-8 characters
        // such as é whole, since each one spans two or more of the single bytes read here.
        for (int b = reader.getAsInt(); b != -1; b = reader.getAsInt())
            document.write(b);

        // Hand it to the processor
        processor.writeInput(new String(document.toByteArray(), StandardCharsets.UTF_8));
        try {
            processor.flushInput();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void attachResponse(HttpResponse response, BiConsumer<String, InputStream> target) {
        this.targetResponse = response;
        this.target = target;
    }

    public void addDefaultCommands() {
        // Arguments are joined by one space, so "echo one  two" outputs "one two".
        processor.addCommand("echo", (args, out) -> out.accept(String.join(" ", args)));
        // set needs at least two arguments. Any arguments beyond the first two are ignored.
        processor.addCommand("set", (args, out) -> variables.put(args[0], args[1]));
        processor.addCommand("component", (args, out) -> {
            try {
                // Only web components may be instantiated
                JWebComponent component = Class.forName(args[0], false, DocumentController.class.getClassLoader())
                        .asSubclass(JWebComponent.class).getConstructor().newInstance();
                component.setup(server, context, contextRoot, path, request, response, client, components);
                addComponent(component);
            } catch (ReflectiveOperationException e) {
                // Checked reflective failures are wrapped, because command lambdas cannot throw
                // them.
                throw new RuntimeException(e);
            }
        });
        processor.addCommand("call", (args, out) -> {
            try {
                // The first argument names the function and the rest become its arguments, so
                // "call shout hi you" runs shout with [hi, you].
                runFunction(args[0], Arrays.copyOfRange(args, 1, args.length), out);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
    }

    public void secureFunctions() {
        secure = true;
    }

    public void addComponent(JWebComponent component) {
        components.add(component);

        // Register its functions, only the public ones once secured
        for (Method method : component.getClass().getDeclaredMethods()) {
            // Only methods declared by the component's own class count, not inherited ones. The
            // parameter types must be exactly (String[], Consumer); the return type is ignored.
            if (Arrays.equals(method.getParameterTypes(), new Class<?>[] { String[].class, Consumer.class })
                    && (!secure || Modifier.isPublic(method.getModifiers()))) {
                // Making the method accessible lets package-private functions such as whisper run
                // while functions are not secured.
                method.setAccessible(true);
                functions.put(method.getName(), method);
                functionOwners.put(method.getName(), component);
            }
        }
    }

    public void runFunction(String function, String[] args, Consumer<String> output)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Query variables
        int query = function.indexOf("?");
        if (query != -1) {
            for (String pair : function.substring(query + 1).split("&")) {
                String[] entry = pair.split("=", 2);
                variables.put(entry[0], entry.length > 1 ? entry[1] : "");
            }
            function = function.substring(0, query);
        }

        // Run
        Method method = functions.get(function);
        if (method == null)
            throw new NoSuchMethodException(function);
        // Any exception thrown by the function arrives wrapped in an InvocationTargetException.
        method.invoke(functionOwners.get(function), args, output);
    }

    public Function<String, String> getDocumentPostProcessor() {
        return document -> {
            for (String name : variables.keySet())
                document = document.replace("${" + name + "}", variables.get(name));
            return document;
        };
    }

}
