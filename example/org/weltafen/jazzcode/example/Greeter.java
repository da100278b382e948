/*
 * Its greet function sets 200 OK and outputs a greeting to its first argument, or to the ${name}
 * placeholder when no argument is given.
 */
package org.weltafen.jazzcode.example;

import java.util.function.Consumer;

import org.weltafen.jazzcode.components.JWebComponent;

public class Greeter extends JWebComponent {

    public void greet(String[] args, Consumer<String> output) {
        response.status = 200;
        response.message = "OK";
        output.accept("Hello " + (args.length > 0 ? args[0] : "${name}") + "!");
    }

}
