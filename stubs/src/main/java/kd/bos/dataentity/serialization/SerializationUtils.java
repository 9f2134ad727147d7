// Stand-in for the host platform's JSON serialization helpers: only the members this project calls.
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return json == null ? null : JSON.parseObject(json, clazz);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> clazz) {
        return json == null ? null : JSON.parseArray(json, clazz);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> fromJsonStringToMap(String json) {
        return json == null ? null : JSON.parseObject(json, Map.class);
    }
}
