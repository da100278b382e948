// Stand-in for the HTTP host's HttpRequest: nothing is called on it.
package org.weltafen.rats;

public class HttpRequest {
}
