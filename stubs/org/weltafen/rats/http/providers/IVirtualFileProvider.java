// Stand-in for the HTTP host's IVirtualFileProvider interface: the methods that JazzCode's providers override.
package org.weltafen.rats.http.providers;

import java.net.Socket;

import org.weltafen.rats.HttpRequest;
import org.weltafen.rats.HttpResponse;

public interface IVirtualFileProvider {

    public boolean supportsUpload();

    public boolean match(String path, HttpRequest request);

    public IVirtualFileProvider newInstance();

    public void process(String path, String uploadMediaType, HttpRequest request, HttpResponse response, Socket client,
            String method);

}
