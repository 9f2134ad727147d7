// Stand-in for the host platform's JSON serialization helpers: only the members this project calls.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> clazz) {
        return json == null ? null : JSON.parseArray(json, clazz);
    }
}
