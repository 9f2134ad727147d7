// Stand-in for the project-management base module's string utilities: only the members this project calls.
package kd.pmgt.pmbs.common.utils;

public final class StringUtils {
    private StringUtils() {
    }

    /** Each text parsed as a long (surrounding blanks ignored); blank or null entries are skipped. */
    public static Long[] stringArrToLongArr(String[] values) {
        if (values == null) {
            return new Long[0];
        }
        return java.util.Arrays.stream(values).filter(v -> v != null && !v.trim().isEmpty())
                .map(v -> Long.valueOf(v.trim())).toArray(Long[]::new);
    }
}
