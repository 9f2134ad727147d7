// Stand-in for the host platform's resource (translation) manager: only the members this project calls.
package kd.bos.dataentity.resource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ResManager {
    private static final Pattern INDEXED = Pattern.compile("\\{(\\d+)}");

    private ResManager() {
    }

    /** Returns the given (default-language) text; with args it is formatted ({0}-style or %s-style). */
    public static String loadKDString(String text, String key, String module, Object... args) {
        return format(text, args);
    }

    public static String loadKDStringExt(String text, String key, String module, Object... args) {
        return format(text, args);
    }

    static String format(String text, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        Matcher m = INDEXED.matcher(text);
        if (m.find()) {
            StringBuffer sb = new StringBuffer();
            m.reset();
            while (m.find()) {
                int i = Integer.parseInt(m.group(1));
                m.appendReplacement(sb, Matcher.quoteReplacement(i < args.length ? String.valueOf(args[i]) : m.group()));
            }
            m.appendTail(sb);
            return sb.toString();
        }
        try {
            return String.format(text, args);
        } catch (java.util.IllegalFormatException e) {
            return text;
        }
    }
}
