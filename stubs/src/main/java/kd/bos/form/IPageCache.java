// Stand-in for the host platform's form page cache: only the members this project calls.
package kd.bos.form;

import java.util.Map;

/** A per-view string cache. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    Map<String, String> getAll();
}
