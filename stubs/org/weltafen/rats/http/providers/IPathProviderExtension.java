// Stand-in for the HTTP host's IPathProviderExtension interface: the methods that JazzCode's providers override.
package org.weltafen.rats.http.providers;

public interface IPathProviderExtension {

    public void provide(String path);

}
