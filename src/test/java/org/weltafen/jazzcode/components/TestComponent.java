/*
 * Supplies a public function shout, which uppercases its arguments after a ${name} placeholder,
 * and a package-private function whisper, which lowercases them.
 */
package org.weltafen.jazzcode.components;

import java.util.function.Consumer;

// Component used by the page and URL tests
public class TestComponent extends JWebComponent {

    public void shout(String[] args, Consumer<String> output) {
        output.accept("${name}: " + String.join(" ", args).toUpperCase());
    }

    void whisper(String[] args, Consumer<String> output) {
        output.accept(String.join(" ", args).toLowerCase());
    }

}
