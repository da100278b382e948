// Stand-in for the HTTP host's IClientSocketProvider interface: the methods that JazzCode's providers override.
package org.weltafen.rats.http.providers;

import java.net.Socket;

public interface IClientSocketProvider {

    public void provide(Socket client);

}
