/*
 * Splits one JCIL command into arguments, shell style. Whitespace ends an argument, single or
 * double quotes group text that includes spaces, and a backslash takes the next character
 * literally. hasArg records that an argument has begun, so "" still yields an empty argument while
 * runs of whitespace yield none. An unclosed quote runs to the end of the command.
 */
package org.weltafen.jazzcode.util;

import java.util.ArrayList;
import java.util.List;

public class CommandUtil {

    public static List<String> parseCommand(String command) {
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder arg = new StringBuilder();
        boolean hasArg = false;
        char quote = 0;

        // Read
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            // A backslash as the last character has nothing to escape, so it is kept as a literal.
            if (c == '\\' && i + 1 < command.length()) {
                // Escaped character
                arg.append(command.charAt(++i));
                hasArg = true;
            } else if (quote != 0) {
                // Quoted text
                if (c == quote)
                    quote = 0;
                else
                    arg.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
                hasArg = true;
            } else if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                // End of argument
                if (hasArg)
                    args.add(arg.toString());
                arg.setLength(0);
                hasArg = false;
            } else if (!hasArg && command.startsWith(">>", i)) {
                // Raw text until an unescaped !EOF
                int end = command.indexOf("!EOF", i + 2);
                while (end != -1 && command.charAt(end - 1) == '\\')
                    end = command.indexOf("!EOF", end + 1);
                if (end == -1)
                    end = command.length();

                // Strip the line break after >> and the last line break before !EOF
                arg.append(command.substring(i + 2, end).replace("\\!EOF", "!EOF")
                        .replaceFirst("^\\r?\\n", "").replaceFirst("\\r?\\n[ \\t]*$", ""));
                hasArg = true;
                // After the loop's increment, i lands just past "!EOF", which is end + 4. When end
                // is the command's length, the loop simply exits.
                i = end + 3;
            } else {
                arg.append(c);
                hasArg = true;
            }
        }
        if (hasArg)
            args.add(arg.toString());
        return args;
    }

}
