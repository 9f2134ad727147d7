/*
 * Resets the form runtime, the memory store and the request context before every test, then seeds
 * each entity's rows from stubs/data/example.json into MemoryStore.
 */
package kd.pmgt.pmpt;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.form.FormRuntime;
import kd.bos.orm.MemoryStore;

/** Base of the tests: a fresh host with the README's example data, as FormHost seeds it. */
public abstract class HostTest {
    @BeforeEach
    void seedExampleData() throws Exception {
        // Clearing comes first so that no view, row or user left over from an earlier test leaks
        // in.
        FormRuntime.clear();
        MemoryStore.clear();
        RequestContext.reset();
        // OrderedField keeps the file's key order, so entities and their rows are seeded in file
        // order.
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/data/example.json")),
            StandardCharsets.UTF_8), Feature.OrderedField);
        for (String entity : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                MemoryStore.seed(entity, (JSONObject) row);
            }
        }
    }
}
