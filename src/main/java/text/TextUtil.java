package text;

public final class TextUtil {
    private TextUtil() {
    }

    /**
     * True when text is empty or holds only white space.
     */
    public static boolean isBlank(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
