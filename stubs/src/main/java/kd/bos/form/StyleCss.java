// Stand-in for the host platform's control style: only the members this project calls.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** Inline style settings; toMap() gives what a control reports after updates. */
public class StyleCss {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void setWidth(String width) {
        values.put("w", width);
    }

    public void setHeight(String height) {
        values.put("h", height);
    }

    public void setColor(String color) {
        values.put("fc", color);
    }

    public void setBackgroundColor(String color) {
        values.put("bc", color);
    }

    public Map<String, Object> toMap() {
        return values;
    }

    public String toString() {
        return values.toString();
    }
}
