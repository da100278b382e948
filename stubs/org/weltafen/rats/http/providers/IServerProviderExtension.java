// Stand-in for the HTTP host's IServerProviderExtension interface: the methods that JazzCode's providers override.
package org.weltafen.rats.http.providers;

import org.weltafen.rats.ConnectiveHTTPServer;

public interface IServerProviderExtension {

    public void provide(ConnectiveHTTPServer server);

}
