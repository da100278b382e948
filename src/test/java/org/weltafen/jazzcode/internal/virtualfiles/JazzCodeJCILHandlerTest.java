/*
 * Tests the virtual-file handler that runs a component function named in the URL. The request
 * helper configures a handler as the example host does, then processes a GET with no upload type
 * and no socket. The checks cover which paths match, how query variables reach the page, and which
 * failures give 500 with no body.
 */
package org.weltafen.jazzcode.internal.virtualfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.weltafen.rats.ConnectiveHTTPServer;
import org.weltafen.rats.HttpRequest;
import org.weltafen.rats.HttpResponse;
import org.weltafen.rats.http.ProviderContext;

public class JazzCodeJCILHandlerTest {

    /**
     * The path is one segment holding the class name, followed by the function name after "jz:".
     */
    private static final String COMPONENT = "/org.weltafen.jazzcode.components.TestComponent/jz:";

    private static HttpResponse request(String path) {
        JazzCodeJCILHandler handler = new JazzCodeJCILHandler();
        handler.provide(new ConnectiveHTTPServer());
        handler.provide(path);
        handler.provideVirtualRoot("/");
        handler.provide(new ProviderContext());
        HttpResponse response = new HttpResponse();
        handler.process(path, null, new HttpRequest(), response, null, "GET");
        return response;
    }

    @Test
    public void matchesComponentFunctionPaths() {
        JazzCodeJCILHandler handler = new JazzCodeJCILHandler();
        assertTrue(handler.match(COMPONENT + "shout", new HttpRequest()));
        assertFalse(handler.match("/index.java.html", new HttpRequest()));
        // A path with more segments before jz:, or one without jz: at all, is not matched.
        assertFalse(handler.match("/a/b/jz:shout", new HttpRequest()));
        assertFalse(handler.match("/a/shout", new HttpRequest()));
    }

    @Test
    public void publicFunctionAnswersWithQueryVariables() throws Exception {
        // %3F and %26 are the encoded ? and &. The query therefore sets name=Bob and x=1, and
        // shout with no arguments outputs "${name}: ", which becomes "Bob: ".
        HttpResponse response = request(COMPONENT + "shout%3Fname=Bob%26x=1");
        assertEquals(204, response.status);
        assertEquals("text/html", response.headers.get("Content-Type"));
        assertEquals("Bob: ", new String(response.body.readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void hiddenFunctionOrMissingClassAnswers500() {
        // whisper is not public, so a URL cannot reach it. It fails with 500 just like a class
        // that does not exist.
        for (String path : new String[] { COMPONENT + "whisper", "/org.example.Missing/jz:shout" }) {
            HttpResponse response = request(path);
            assertEquals(500, response.status);
            assertNull(response.body);
        }
    }

}
