/*
 * Tests JCILProcessor directly. The run helper builds it from text, registers say, which brackets
 * its arguments joined by |, and fail. It then flushes the input, processes it and returns the
 * result. The cases cover mixed-case command names, ; and newline separators, escaped tags,
 * quoting, raw text and comment lines.
 */
package org.weltafen.jazzcode.internal.processors;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

public class JCILProcessorTest {

    private static String run(String text) throws Exception {
        JCILProcessor processor = JCILProcessor.create(text);
        processor.addCommand("say", (args, output) -> output.accept("[" + String.join("|", args) + "]"));
        processor.addCommand("fail", (args, output) -> {
            throw new IllegalStateException("failed");
        });
        // flushInput comes before process, the same order in which the controller's attachReader
        // feeds the page.
        processor.flushInput();
        processor.process();
        return processor.getResult();
    }

    @Test
    public void runsCommandsInTagsAndKeepsTheText() throws Exception {
        assertEquals("a [x]\n b", run("a <?jcil say x ?> b"));
        assertEquals("[y][z][w]\nc", run("<?jcil\n  SAY y; Say z\n  say w\n?>\nc"));
        // A backslash before <?jcil keeps the tag as plain text, with the backslash left in place.
        assertEquals("x\\<?jcil say y ?>", run("x\\<?jcil say y ?>"));
    }

    @Test
    public void quotesAndEscapesGroupArguments() throws Exception {
        // The empty quotes yield an empty argument, seen here as "||". The escaped ; and ? stay
        // inside their arguments.
        assertEquals("x [a b|c d||e;f|g?h]", run("x <?jcil say \"a b\" 'c d' \"\" e\\;f g\\?h ?>"));
    }

    @Test
    public void rawTextRunsUntilEofRelativeToTheTag() throws Exception {
        // The tag sits 2 spaces in, so each raw line loses 2 spaces: the 6 spaces before "one"
        // become 4.
        assertEquals("  [    one\n      two !EOF;]\n  end",
                run("  <?jcil\n    say >>\n      one\n        two \\!EOF;\n    !EOF\n  ?>\n  end"));
    }

    @Test
    public void commentLinesAreSkipped() throws Exception {
        assertEquals("[yes]", run("<?jcil\n // say no\n # say no\n say yes\n?>"));
    }

    @Test(expected = InvocationTargetException.class)
    public void failingCommandFailsTheProcess() throws Exception {
        // The exception thrown by fail surfaces from process wrapped in an
        // InvocationTargetException.
        run("<?jcil fail ?>");
    }

}
