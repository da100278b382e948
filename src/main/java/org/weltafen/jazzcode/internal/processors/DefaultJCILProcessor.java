/*
 * In-memory backend for JCILProcessor. Text passed to writeInput is only collected, and it becomes
 * readable once flushInput copies it into a string. A cursor advanced by getChar then consumes
 * that string, and the written output is collected for getResult.
 */
package org.weltafen.jazzcode.internal.processors;

import java.io.IOException;

public class DefaultJCILProcessor extends JCILProcessor {

    private StringBuilder outputTxt = new StringBuilder();
    private StringBuilder inputTxt = new StringBuilder();

    private int location = 0;
    private String input = "";

    @Override
    protected JCILProcessor newInstance() {
        return new DefaultJCILProcessor();
    }

    @Override
    public void writeInput(String jcil) {
        inputTxt.append(jcil);
    }

    /**
     * The copy replaces the readable text but keeps the cursor where it is. Text written after the
     * flush is not seen until the next flush, and before the first flush every read returns -1.
     */
    @Override
    public void flushInput() throws IOException {
        // Flush it
        this.input = inputTxt.toString();
    }

    @Override
    protected void write(int c) {
        outputTxt.append((char) c);
    }

    @Override
    protected void write(String str) {
        outputTxt.append(str);
    }

    @Override
    protected int getLastChar() {
        // The cursor sits one past the character that getChar just returned, so location - 2 is
        // the character before that one. For example, after "ab" is read the cursor is 2, so this
        // returns 'a'; after only one read it returns -1.
        if (location < 2)
            return -1;
        return input.charAt(location - 2);
    }

    @Override
    protected int getNextChar() {
        // Peeks at the upcoming character without moving the cursor.
        if (location < input.length())
            return input.charAt(location);
        return -1;
    }

    @Override
    protected int getChar() {
        if (location < input.length())
            return input.charAt(location++);
        return -1;
    }

    @Override
    public String getResult() {
        return outputTxt.toString();
    }

}
