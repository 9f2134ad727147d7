// Stand-in for the host platform's multilingual text contract: only the members this project calls.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    /** Text of the current locale (falls back to zh_CN, then to any non-empty text). */
    String getLocaleValue();
}
