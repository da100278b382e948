// Stand-in for the HTTP host's ProviderContext: nothing is called on it.
package org.weltafen.rats.http;

public class ProviderContext {
}
