// Stand-in for the host platform's entity metadata cache: reads classpath resource metadata/<number>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Metadata JSON: {"number", "formType", "appId", "plugins": [...], "fields": {name: kind | {"type", "entity", "default"}},
 * "entries": {name: {"tree": bool, "fields": {...}, "entries": {...}}}}, and optionally "listPlugins": [...] (plug-ins
 * of the entity's list form), "controls": {key: "SimpleClassName"} (controls that are not fields) and
 * "operations": {key: "type" | "type:entry"} (operations the host runs). "id" (long) is always declared; entry rows
 * also get "seq" (int), tree entry rows "pid" (long), "isgroup" (boolean), "level" (int); mulbasedata rows have
 * "pkid" (long) and "fbasedataid" (basedata of the referenced entity). Unknown numbers give id, number, name.
 */
public final class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return CACHE.computeIfAbsent(number, EntityMetadataCache::load);
    }

    public static boolean exists(String number) {
        return resource(number) != null;
    }

    private static InputStream resource(String number) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = EntityMetadataCache.class.getClassLoader();
        }
        return cl.getResourceAsStream("metadata/" + number + ".json");
    }

    private static MainEntityType load(String number) {
        MainEntityType type = new MainEntityType(number);
        try (InputStream in = resource(number)) {
            if (in == null) {
                type.addProperty("id", "long");
                type.addProperty("number", "string");
                type.addProperty("name", "localestring");
                return type;
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            if (json.getString("formType") != null) {
                type.setFormType(json.getString("formType"));
            }
            type.setAppId(json.getString("appId"));
            type.setTable(json.getString("table"));
            JSONArray plugins = json.getJSONArray("plugins");
            if (plugins != null) {
                plugins.forEach(p -> type.getPlugins().add(String.valueOf(p)));
            }
            JSONArray listPlugins = json.getJSONArray("listPlugins");
            if (listPlugins != null) {
                listPlugins.forEach(p -> type.getListPlugins().add(String.valueOf(p)));
            }
            JSONObject controls = json.getJSONObject("controls");
            if (controls != null) {
                controls.forEach((k, v) -> type.getControls().put(k, String.valueOf(v)));
            }
            JSONObject operations = json.getJSONObject("operations");
            if (operations != null) {
                operations.forEach((k, v) -> type.getOperations().put(k, String.valueOf(v)));
            }
            type.addProperty("id", "long");
            fill(type, json);
            return type;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read metadata/" + number + ".json", e);
        }
    }

    private static void fill(DynamicObjectType type, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                String kind;
                String entity = null;
                if (f.getValue() instanceof JSONObject) {
                    JSONObject o = (JSONObject) f.getValue();
                    kind = o.getString("type");
                    entity = o.getString("entity");
                } else {
                    kind = String.valueOf(f.getValue());
                }
                kind = kind.toLowerCase();
                if ("mulbasedata".equals(kind)) {
                    DynamicObjectType item = new DynamicObjectType(f.getKey());
                    item.addProperty("pkid", "long");
                    item.addProperty("fbasedataid", "basedata", entity, null);
                    type.addProperty(f.getKey(), kind, entity, item);
                } else {
                    type.addProperty(f.getKey(), kind, entity, null);
                }
                if (f.getValue() instanceof JSONObject) {
                    type.getProperty(f.getKey()).setDefaultValue(((JSONObject) f.getValue()).get("default"));
                }
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                JSONObject def = (JSONObject) e.getValue();
                DynamicObjectType item = new DynamicObjectType(e.getKey());
                item.addProperty("id", "long");
                item.addProperty("seq", "int");
                if (def.getBooleanValue("tree")) {
                    item.setTree(true);
                    item.addProperty("pid", "long");
                    item.addProperty("isgroup", "boolean");
                    item.addProperty("level", "int");
                }
                fill(item, def);
                type.addProperty(e.getKey(), "entry", null, item);
            }
        }
    }
}
