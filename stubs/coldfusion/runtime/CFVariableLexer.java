// Stand-in for the host server's page runtime: the check of variable names.
package coldfusion.runtime;

public final class CFVariableLexer {

    /** A letter, _ or $ first, then letters, digits, _ or $; dotted parts ("a.b") allowed. */
    public static boolean isValidVariableName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        for (String part : name.split("\\.", -1)) {
            if (part.isEmpty() || !isStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                char c = part.charAt(i);
                if (!isStart(c) && !Character.isDigit(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '$';
    }
}
