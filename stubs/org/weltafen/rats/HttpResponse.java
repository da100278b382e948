// Stand-in for the HTTP host's HttpResponse: only the members that JazzCode uses.
package org.weltafen.rats;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class HttpResponse {

    public int status = 200;
    public String message = "OK";
    public HashMap<String, String> headers = new HashMap<String, String>();
    public InputStream body;

    public void setContent(String type, String body) {
        headers.put("Content-Type", type);
        this.body = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
    }

}
