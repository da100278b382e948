// Stand-in for the HTTP host's FileContext: puts a rewritten file on the response.
package org.weltafen.rats.http;

import java.io.InputStream;

import org.weltafen.rats.HttpResponse;

public class FileContext {

    public static FileContext create(HttpResponse response, String mediaType, InputStream stream) {
        response.headers.put("Content-Type", mediaType);
        response.body = stream;
        return new FileContext();
    }

}
