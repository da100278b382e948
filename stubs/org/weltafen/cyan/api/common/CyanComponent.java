// Stand-in for the host framework's CyanComponent: only the members that JazzCode calls.
package org.weltafen.cyan.api.common;

public abstract class CyanComponent {

    protected void error(String message, Throwable e) {
        System.err.println(message);
        e.printStackTrace();
    }

}
