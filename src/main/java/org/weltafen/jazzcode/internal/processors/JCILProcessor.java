/*
 * Scans text for command blocks that start with "<?jcil" and end with "?>". Text outside the
 * blocks is copied to the output, and each command inside a block is run against the registered
 * commands. Instances come from the static implementation prototype. Callers register commands,
 * write input (the default backend also needs flushInput), and then call process, which pulls
 * characters through the abstract backend methods. Each command receives its arguments and a
 * callback that writes into the output. A command that throws stops processing with an
 * InvocationTargetException.
 */
package org.weltafen.jazzcode.internal.processors;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.weltafen.jazzcode.util.CommandUtil;

public abstract class JCILProcessor {

    /**
     * Prototype object whose newInstance supplies every instance that create returns.
     */
    protected static JCILProcessor implementation = new DefaultJCILProcessor();

    public static JCILProcessor create() {
        return implementation.newInstance();
    }

    /**
     * The input is only written here, not flushed. With the default backend, flushInput must still
     * be called before process or the processor sees no input.
     */
    public static JCILProcessor create(String jcil) throws IOException {
        JCILProcessor proc = implementation.newInstance();
        proc.writeInput(jcil);
        return proc;
    }

    protected abstract JCILProcessor newInstance();

    public abstract void writeInput(String jcil) throws IOException;

    public abstract void flushInput() throws IOException;

    // Commands
    protected HashMap<String, BiConsumer<String[], Consumer<String>>> commands = new HashMap<>();

    /**
     * Command names are stored with their case intact. Registering the same exact name again
     * replaces the earlier handler.
     */
    public JCILProcessor addCommand(String name, BiConsumer<String[], Consumer<String>> command) {
        commands.put(name, command);
        return this;
    }

    public JCILProcessor addCommands(Map<String, BiConsumer<String[], Consumer<String>>> commands) {
        this.commands.putAll(commands);
        return this;
    }

    // Result
    public abstract String getResult();

    // Run
    public void process() throws InvocationTargetException {
        // Holds the partly matched opening tag while in text mode, or a pending '?' of a closing
        // "?>" while inside a block.
        String jcilBuffer = "";
        // Spaces and tabs seen since the last other character of text. It supplies the indentation
        // that is stripped from command lines and restored after the block.
        String indentBuffer = "";
        // Counts how many characters of the tag currently being matched have been seen so far.
        int jcilC = 0;
        // Set after "<?jcil" is matched, so that whitespace right after the tag is skipped.
        boolean startJCil = false;
        // Set after "?>" is matched, so that whitespace after the block is dropped.
        boolean endJCil = false;
        boolean jcil = false;
        boolean ignorespaces = false;
        // Set after ">>": from then on every character, newlines included, becomes part of the
        // command until "!EOF".
        boolean tillEOF = false;
        // The text of the command currently being collected.
        String last = "";
        String eofBuffer = "";
        int eofC = 0;

        // Read
        while (true) {
            int ch = getChar();
            if (ch == -1)
                break;
            char c = (char) ch;

            // Check
            if (!jcil) {
                // An opening '<' only counts when it is the first character of the input or
                // follows a space or tab. After a newline or any other character it is copied as
                // plain text.
                if (jcilC == 0 && c == '<' && (getLastChar() == -1 || getLastChar() != '\\')
                        && (getLastChar() == -1 || getLastChar() == '\t' || getLastChar() == ' ')) {
                    jcilBuffer += c;
                    jcilC++;
                } else if (jcilC == 1 && c == '?') {
                    jcilBuffer += c;
                    jcilC++;
                } else if (jcilC == 2 && c == 'j') {
                    jcilBuffer += c;
                    jcilC++;
                } else if (jcilC == 3 && c == 'c') {
                    jcilBuffer += c;
                    jcilC++;
                } else if (jcilC == 4 && c == 'i') {
                    jcilBuffer += c;
                    jcilC++;
                } else if (jcilC == 5 && c == 'l') {
                    // The complete "<?jcil" tag is discarded and never written to the output.
                    jcilBuffer = "";
                    jcilC = 0;
                    startJCil = true;
                    jcil = true;
                } else {
                    // The match broke, so the buffered tag prefix and the current character are
                    // written as plain text. For example, "<?x" is output unchanged, and
                    // indentBuffer is not updated for that character.
                    if (!jcilBuffer.isEmpty()) {
                        jcilC = 0;
                        write(jcilBuffer);
                        write(c);
                        jcilBuffer = "";
                        continue;
                    } else if (c == ' ' || c == '\t')
                        indentBuffer += c;
                    else
                        indentBuffer = "";
                    // Also include indentation
                    write(c);
                }
            } else {
                // Scan JCIL

                // Ignore JCIL tag
                if (startJCil) {
                    // The first non-whitespace character after the tag starts the command text.
                    if (c != '\r' && c != '\n' && c != ' ' && c != '\t') {
                        last += c;
                        startJCil = false;
                    }
                } else if (endJCil) {
                    // End tag scanning
                    if (c != '\r' && c != '\n' && c != ' ' && c != '\t') {
                        // The first non-whitespace character after "?>" is written on a new line
                        // with the indentation that preceded the opening tag, and text mode
                        // resumes. If the input ends first, nothing more is written.
                        write("\n" + indentBuffer);
                        write(c);
                        endJCil = false;
                        jcil = false;
                    }
                } else if (tillEOF) {
                    if (eofC == 0 && c == '!' && (getLastChar() == -1 || getLastChar() != '\\')) {
                        eofBuffer += c;
                        eofC++;
                    } else if (eofC == 1 && c == 'E') {
                        eofBuffer += c;
                        eofC++;
                    } else if (eofC == 2 && c == 'O') {
                        eofBuffer += c;
                        eofC++;
                    } else if (eofC == 3 && c == 'F') {
                        // The "!EOF" marker stays in the command text, and the command is still
                        // ended by the next newline, ';' or '?'.
                        last += "!EOF";
                        eofBuffer = "";
                        eofC = 0;
                        tillEOF = false;

                        // End
                    } else if (!eofBuffer.isEmpty()) {
                        // A partial "!EO" followed by another character is kept literally,
                        // together with that character.
                        eofC = 0;
                        last += eofBuffer + c;
                        eofBuffer = "";
                        continue;
                    } else {
                        // Add
                        last += c;
                    }
                } else {
                    // Check tags
                    if (c == '>' && !ignorespaces && (getLastChar() == -1 || getLastChar() != '\\')
                            && getNextChar() != -1 && getNextChar() == '>') {
                        // Read until !EOF
                        tillEOF = true;
                        // Both '>' characters stay in the command text. The second one is read in
                        // till-EOF mode.
                        last += c;
                    } else if (c == ' ' && last.isEmpty()) {
                        // Ignore initial spaces
                    } else if (c == '\n' || ((c == ';' || (c == '?' && !last.isBlank()))
                            && (getLastChar() == -1 || getLastChar() != '\\'))) {
                        // Strip off indent
                        String cmd = "";
                        // The indentation in front of the opening tag is removed from every line
                        // of the command that starts with it. For example, with four spaces before
                        // the tag, a line of six spaces followed by "x" keeps two spaces before
                        // the trim. The trim then strips the ends.
                        for (String line : last.split("\n")) {
                            if (line.startsWith(indentBuffer))
                                line = line.substring(indentBuffer.length());
                            if (!cmd.isEmpty())
                                cmd += "\n";
                            cmd += line;
                        }
                        cmd = cmd.trim();

                        // Verify whether its not a comment
                        if (!cmd.startsWith("//") && !cmd.startsWith("#") && !cmd.isEmpty()) {
                            // Not a comment

                            // Parse the command
                            List<String> command = CommandUtil.parseCommand(cmd);

                            // Run the command
                            cmd = command.get(0);
                            // What remains after the name are the arguments passed to the handler.
                            command.remove(0);
                            // Names are matched without regard to case, and every matching key
                            // runs. For example, if both "Echo" and "echo" are registered, the
                            // command "ECHO" runs both handlers.
                            for (String id : commands.keySet()) {
                                if (id.equalsIgnoreCase(cmd)) {
                                    try {
                                        commands.get(id).accept(command.toArray(t -> new String[t]),
                                                msg -> write(msg));
                                    } catch (Exception e) {
                                        // Any exception from a handler stops the scan. The rest of
                                        // the input stays unread, and the output written so far
                                        // stays in the backend.
                                        throw new InvocationTargetException(e);
                                    }
                                }
                            }

                            // Check for new JCIL tag
                            if (c == '?' && jcilC == 0) {
                                jcilBuffer += c;
                                jcilC++;
                            }
                        }

                        // Prepare for next line
                        last = "";
                    } else if (c != '\r') {
                        // Carriage returns never reach this branch, so they are dropped from
                        // command text.
                        if (c == '?' && jcilC == 0) {
                            jcilBuffer += c;
                            jcilC++;
                        } else if (c == '>' && jcilC == 1) {
                            jcilBuffer = "";
                            jcilC = 0;
                            endJCil = true;
                        } else {
                            // Flush buffer
                            if (!jcilBuffer.isEmpty()) {
                                // A buffered '?' that is not followed by '>' goes back into the
                                // command text.
                                last += jcilBuffer;
                                jcilBuffer = "";
                                jcilC = 0;
                            }

                            // Append char
                            last += c;
                        }
                    }
                }
            }
        }
    }

    // Backends
    protected abstract void write(int c);

    protected abstract void write(String str);

    /**
     * Called after getChar, and expected to return the character before the one just read, or -1
     * if there is none. It is used to detect backslash escapes and the space or tab before '<'.
     */
    protected abstract int getLastChar();

    /**
     * Expected to peek at the following character without consuming it. It is used to spot the
     * second '>' of ">>".
     */
    protected abstract int getNextChar();

    /**
     * Expected to consume and return one character. A return of -1 ends process.
     */
    protected abstract int getChar();
}
