/*
 * Tests the page rewrite end to end. The helper configures a JazzCodeFileExtension in the same
 * order as the example host, puts the page on the response body, and returns the response after
 * rewrite.
 */
package org.weltafen.jazzcode.internal.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.weltafen.rats.ConnectiveHTTPServer;
import org.weltafen.rats.HttpRequest;
import org.weltafen.rats.HttpResponse;
import org.weltafen.rats.http.ProviderContext;

public class JazzCodeFileExtensionTest {

    private static HttpResponse rewrite(String page) {
        JazzCodeFileExtension extension = new JazzCodeFileExtension();
        extension.provide(new ConnectiveHTTPServer());
        extension.provide("/page.java.html");
        extension.provideVirtualRoot("/");
        extension.provide(new ProviderContext());
        HttpResponse response = new HttpResponse();
        response.body = new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8));
        extension.rewrite(response, new HttpRequest());
        return response;
    }

    @Test
    public void rendersPage() throws Exception {
        // set name Ann fills ${name} both in the heading and in shout's output. Command outputs
        // follow one another with no separator, and whisper, which is not public, still runs on a
        // page.
        HttpResponse response = rewrite("<h1>${name} é</h1>\n <?jcil\n    set name Ann\n    echo one  two\n"
                + "    component org.weltafen.jazzcode.components.TestComponent\n"
                + "    call shout hi you; call whisper OK\n ?>\n<p>end</p>");
        // The status stays at the response's default of 200.
        assertEquals(200, response.status);
        assertEquals("text/html", response.headers.get("Content-Type"));
        assertEquals("<h1>Ann é</h1>\n one twoAnn: HI YOUok\n <p>end</p>",
                new String(response.body.readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void failingCommandAnswers500() {
        // An unknown function and a class that is not a JWebComponent both end in 500 with the
        // body dropped; no exception escapes rewrite.
        for (String command : new String[] { "call missing", "component java.lang.String" }) {
            HttpResponse response = rewrite(" <?jcil " + command + " ?>");
            assertEquals(500, response.status);
            assertNull(response.body);
        }
    }

}
