// Stand-in for the HTTP host's IContextRootProviderExtension interface: the methods that JazzCode's providers override.
package org.weltafen.rats.http.providers;

public interface IContextRootProviderExtension {

    public void provideVirtualRoot(String virtualRoot);

}
