// Stand-in for the host platform's multilingual text: only the members this project calls.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    public static final String DEFAULT_LOCALE = "zh_CN";
    /**
     * Fixed to zh_CN in this stub with no setter, while the platform takes the current locale from
     * the current user's language.
     */
    private static String currentLocale = DEFAULT_LOCALE;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(Map<String, String> values) {
        if (values != null) {
            putAll(values);
        }
    }

    public static String getCurrentLocale() {
        return currentLocale;
    }

    public String getLocaleValue() {
        String v = get(currentLocale);
        if (v == null || v.isEmpty()) {
            v = get(DEFAULT_LOCALE);
        }
        if (v == null || v.isEmpty()) {
            for (String s : values()) {
                if (s != null && !s.isEmpty()) {
                    return s;
                }
            }
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(currentLocale, value);
    }

    public LocaleString copy() {
        return new LocaleString(this);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
