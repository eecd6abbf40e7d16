// Text substitution: %0s, %1s, ... placeholders, and replace-all.
public final class MessageFormatter {
    public static String format(String pattern, String[] args) {
        for (int i = 0; i < args.length; i++) {
            pattern = format(pattern, "%" + i + "s", args[i]);
        }
        return pattern;
    }

    // Replaces every occurrence of target; a null text or replacement counts as "".
    public static String format(String text, String target, String replacement) {
        if (text == null) {
            text = "";
        }
        if (replacement == null) {
            replacement = "";
        }
        StringBuffer sb = new StringBuffer();
        int from = 0;
        for (int i; (i = text.indexOf(target, from)) != -1; from = i + target.length()) {
            sb.append(text.substring(from, i)).append(replacement);
        }
        return sb.append(text.substring(from)).toString();
    }
}
