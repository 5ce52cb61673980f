/*
 * Splits a name ending in a " (n)" copy suffix into its base and its number; a name without that
 * suffix is its own base, with number 0.
 */
package cz.evrovo.ogi.world;

public final class Names {
    private Names() {}

    public static String base(String name) {
        int start = copyStart(name);
        // Cuts before the space that precedes '(', so "Bot (2)" gives "Bot".
        return start < 0 ? name : name.substring(0, start - 1);
    }

    public static int number(String name) {
        int start = copyStart(name);
        // Parses the digits between '(' and ')', so "Bot (2)" gives 2.
        return start < 0 ? 0 : Integer.parseInt(name.substring(start + 1, name.length() - 1));
    }

    /** Index of the '(' of a trailing " (n)" copy suffix, or -1 if there is none. */
    private static int copyStart(String name) {
        int closing = name.length() - 1;
        if (closing < 3 || name.charAt(closing) != ')') return -1;
        int i = closing - 1;
        while (i >= 0 && Character.isDigit(name.charAt(i))) i--;
        // Rejects the suffix if there are no digits, or if '(' is not preceded by a space.
        return i == closing - 1 || i < 1 || name.charAt(i) != '(' || name.charAt(i - 1) != ' '
            ? -1
            : i;
    }
}
