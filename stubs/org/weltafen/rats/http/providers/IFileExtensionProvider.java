// Stand-in for the HTTP host's IFileExtensionProvider interface: the methods that JazzCode's providers override.
package org.weltafen.rats.http.providers;

import org.weltafen.rats.HttpRequest;
import org.weltafen.rats.HttpResponse;
import org.weltafen.rats.http.FileContext;

public interface IFileExtensionProvider {

    public IFileExtensionProvider newInstance();

    public String fileExtension();

    public FileContext rewrite(HttpResponse input, HttpRequest request);

}
