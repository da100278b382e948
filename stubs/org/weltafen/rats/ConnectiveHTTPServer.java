// Stand-in for the HTTP host's ConnectiveHTTPServer: nothing is called on it.
package org.weltafen.rats;

public class ConnectiveHTTPServer {
}
