// Stand-in for Brigadier's CommandSyntaxException: the members the mod and the host call, not the real class.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

/** A command line that can't be parsed or run; the message shows where in the line it went wrong. */
public class CommandSyntaxException extends Exception {
    private final int cursor;

    public CommandSyntaxException(String message) {
        super(message);
        this.cursor = -1;
    }

    /** The message ends with the last ten characters before the reader's cursor and a {@code <--[HERE]} mark. */
    public CommandSyntaxException(String message, StringReader reader) {
        super(message + " at position " + reader.getCursor() + ": "
                + (reader.getCursor() > 10 ? "..." : "")
                + reader.getString().substring(Math.max(0, reader.getCursor() - 10), Math.min(reader.getString().length(), reader.getCursor()))
                + "<--[HERE]");
        this.cursor = reader.getCursor();
    }

    /** Where in the input the fault is, or -1 where no input was given. */
    public int getCursor() {
        return cursor;
    }
}
