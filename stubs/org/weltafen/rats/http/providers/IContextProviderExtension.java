// Stand-in for the HTTP host's IContextProviderExtension interface: the methods that JazzCode's providers override.
package org.weltafen.rats.http.providers;

import org.weltafen.rats.http.ProviderContext;

public interface IContextProviderExtension {

    public void provide(ProviderContext context);

}
