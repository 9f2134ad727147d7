// The start: seeds the in-memory store from a JSON data file and does the host's part for each step, printing what changed.
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.BasedataRef;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListRuntime;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;

/**
 * {@code FormHost DATA.json STEPS...}. Steps: {@code open FORMID [pk=ID]}, {@code list FORMID}, {@code show} (opens
 * the last form the current view showed), {@code back}, {@code set FIELD[ROW]=VALUE}, {@code rows ENTRY R,R},
 * {@code click KEY}, {@code item KEY}, {@code op KEY}, {@code f7 FIELD[ROW]} (on a list: a filter column's picker), {@code detail FIELD[ROW]},
 * {@code link FIELD ROW}, {@code confirm CALLBACKID Yes|No}, {@code close ACTIONID VALUE} (JSON, text, or
 * {@code rows:ENTITY:ID,ID} for the rows a picker returns), {@code tab KEY}, {@code search KEY TEXT},
 * {@code node KEY ID}, {@code dates KEY TYPE:D1,D2} (work calendar selection), {@code open FORMID param:KEY=VALUE[&KEY=VALUE]} (custom params), {@code select ID,ID} and {@code filter JSON} on lists. A VALUE is JSON when it parses, else text.
 */
public final class FormHost {
    private static FormView view;
    private static Map<String, String> store = new LinkedHashMap<>();
    private static Map<String, String> shown = new LinkedHashMap<>();

    private FormHost() {
    }

    public static void main(String[] args) throws Exception {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
            Feature.OrderedField);
        for (String entity : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                MemoryStore.seed(entity, (JSONObject) row);
            }
        }
        store = storeValues();
        for (int i = 1; i < args.length; i++) {
            String step = args[i];
            String arg = i + 1 < args.length ? args[i + 1] : "";
            String arg2 = i + 2 < args.length ? args[i + 2] : "";
            boolean two = takesTwo(step) || "open".equals(step) && arg2.matches("(pk=|param:).*");
            Map<String, String> before = view == null ? new LinkedHashMap<>() : values(view);
            int messages = view == null ? 0 : view.messages.size();
            System.out.println("> " + step + ("show".equals(step) || "back".equals(step) ? "" : " " + arg)
                + (two ? " " + arg2 : ""));
            i += "show".equals(step) || "back".equals(step) ? 0 : two ? 2 : 1;
            FormView acted = view;
            run(step, arg, arg2);
            if (acted != view) {
                before = new LinkedHashMap<>();
                messages = 0;
            }
            print(before, values(view), "  ");
            view.messages.stream().skip(messages).forEach(m -> System.out.println("  message " + m));
            printShown();
            Map<String, String> now = storeValues();
            print(store, now, "  store ");
            store = now;
        }
    }

    private static boolean takesTwo(String step) {
        return "link".equals(step) || "confirm".equals(step) || "close".equals(step) || "search".equals(step)
            || "node".equals(step) || "rows".equals(step) || "dates".equals(step);
    }

    private static void run(String step, String arg, String arg2) {
        String field = arg.replaceAll("\\[.*", "").replaceAll("=.*", "");
        int row = arg.matches("[^=\\[]*\\[\\d+\\].*") ? Integer.parseInt(arg.replaceAll("^[^\\[]*\\[(\\d+)\\].*", "$1")) : 0;
        switch (step) {
            case "open":
                if (arg2.startsWith("param:")) { // open FORMID param:KEY=VALUE: a custom param, as an opener gives it
                    FormShowParameter fp = new FormShowParameter();
                    fp.setFormId(field);
                    for (String kv : arg2.substring(6).split("&")) { // several: param:K1=V1&K2=V2
                        fp.setCustomParam(kv.substring(0, kv.indexOf('=')), value(kv.substring(kv.indexOf('=') + 1)));
                    }
                    view = FormRuntime.open(fp);
                    break;
                }
                view = FormRuntime.open(field, arg2.startsWith("pk=") ? value(arg2.substring(3)) : null);
                break;
            case "list":
                view = ListRuntime.openList(arg);
                break;
            case "show":
                FormShowParameter p = view.shownForms.get(view.shownForms.size() - 1);
                view = p instanceof ListShowParameter ? ListRuntime.openList((ListShowParameter) p) : FormRuntime.open(p);
                break;
            case "back":
                view = (FormView) view.getParentView();
                break;
            case "set":
                FormRuntime.setValue(view, field, row, value(arg.substring(arg.indexOf('=') + 1)));
                break;
            case "rows":
                FormRuntime.selectRows(view, arg, ints(arg2));
                break;
            case "click":
                FormRuntime.click(view, arg);
                break;
            case "item":
                FormRuntime.item(view, arg);
                break;
            case "op":
                System.out.println("  op " + arg + (FormRuntime.op(view, arg) ? " done" : " not done"));
                break;
            case "f7":
                if (view instanceof ListView) { // a filter panel column's picker
                    ListRuntime.filterF7((ListView) view, arg);
                    break;
                }
                FormRuntime.f7(view, field, row);
                break;
            case "detail":
                FormRuntime.viewDetail(view, field, row);
                break;
            case "link":
                if (view instanceof ListView) {
                    ListRuntime.hyperLink((ListView) view, arg, Integer.parseInt(arg2));
                } else {
                    FormRuntime.link(view, arg, Integer.parseInt(arg2));
                }
                break;
            case "confirm":
                FormRuntime.confirm(view, arg, MessageBoxResult.valueOf(arg2));
                break;
            case "close":
                String[] rows = arg2.split(":", 3);
                FormRuntime.close(view, arg, arg2.startsWith("rows:")
                    ? ListRuntime.selectedRows(rows[1], (Object[]) rows[2].split(",")) : value(arg2));
                break;
            case "tab":
                FormRuntime.tab(view, arg);
                break;
            case "search":
                FormRuntime.search(view, arg, arg2);
                break;
            case "node":
                FormRuntime.treeNode(view, arg, arg2);
                break;
            case "select":
                ListRuntime.select((ListView) view, (Object[]) arg.split(","));
                break;
            case "dates": // dates KEY TYPE:D1,D2: the user selects days of a work calendar and a date type
                kd.bos.form.control.WorkCalendar wc = view.getControl(arg);
                wc.setDateType(arg2.split(":")[0]);
                wc.setDateList(java.util.Arrays.asList(arg2.substring(arg2.indexOf(':') + 1).split(",")));
                break;
            case "filter":
                ListRuntime.searchClick((ListView) view, JSON.parseObject(arg));
                break;
            default:
                throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    private static int[] ints(String text) {
        return java.util.Arrays.stream(text.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    private static Object value(String text) {
        try {
            return JSON.parse(text, Feature.OrderedField);
        } catch (RuntimeException e) {
            return text;
        }
    }

    private static void printShown() {
        Map<String, String> now = new LinkedHashMap<>();
        for (int i = 0; i < view.shownForms.size(); i++) {
            now.put(view.getPageId() + "#" + i, String.valueOf(view.shownForms.get(i)));
        }
        now.forEach((k, v) -> {
            if (!shown.containsKey(k)) {
                System.out.println("  shown " + v);
            }
        });
        shown.putAll(now);
    }

    private static void print(Map<String, String> before, Map<String, String> after, String prefix) {
        after.forEach((k, v) -> {
            if (!v.equals(before.get(k))) {
                System.out.println(prefix + k + " = " + v);
            }
        });
        before.keySet().stream().filter(k -> !after.containsKey(k)).forEach(k -> System.out.println(prefix + k + " removed"));
    }

    private static Map<String, String> values(FormView v) {
        Map<String, String> out = new LinkedHashMap<>();
        if (v instanceof ListView) {
            List<DynamicObject> rows = new ArrayList<>(((ListView) v).getRows());
            for (int i = 0; i < rows.size(); i++) {
                flatten(rows.get(i), "row[" + i + "].", out);
            }
        } else if (v != null && v.getModel() != null && v.getModel().getDataEntity() != null) {
            flatten(v.getModel().getDataEntity(true), "", out);
        }
        if (v != null) {
            v.getPageCache().getAll().forEach((k, c) -> out.put("cache." + k, String.valueOf(c)));
            v.visibility.forEach((k, b) -> out.put("visible." + k, String.valueOf(b)));
            if (v.closed || v.returnedData != null) {
                out.put("closed", v.closed + (v.returnedData == null ? "" : ", returned " + v.returnedData));
            }
            for (int i = 0; i < v.downloads.size(); i++) {
                out.put("download[" + i + "]", v.downloads.get(i));
            }
            v.controlMetadata.forEach((k, m) -> out.put("meta." + k, String.valueOf(m)));
            v.getControls().forEach((k, c) -> {
                if (c instanceof CustomControl && ((CustomControl) c).getData() != null) {
                    out.put("control." + k + ".data", JSON.toJSONString(((CustomControl) c).getData()));
                }
                if (c instanceof kd.bos.form.control.TreeView) {
                    kd.bos.form.control.TreeView t = (kd.bos.form.control.TreeView) c;
                    t.getAllNodes().forEach(n -> out.put("tree." + k + "." + n.getId(), n.getText() + " under " + n.getParentid()));
                    out.put("tree." + k + ".focus", String.valueOf(t.getTreeState().getFocusNodeId()));
                    out.put("tree." + k + ".expanded", String.valueOf(t.getTreeState().getExpandedNodeIds()));
                }
                if (c instanceof kd.bos.form.control.Html && ((kd.bos.form.control.Html) c).getContent() != null) {
                    out.put("control." + k + ".html", ((kd.bos.form.control.Html) c).getContent());
                }
                if (c instanceof kd.bos.form.control.WorkCalendar) {
                    out.put("control." + k + ".marked", String.valueOf(((kd.bos.form.control.WorkCalendar) c).getMarkedDates()));
                }
                if (c instanceof kd.bos.form.control.EntryGrid) { // column properties set by the plug-ins
                    ((kd.bos.form.control.EntryGrid) c).getColumnProperties().forEach((col, m) -> out.put("column." + col, String.valueOf(m)));
                }
            });
        }
        return out;
    }

    private static Map<String, String> storeValues() {
        Map<String, String> out = new LinkedHashMap<>();
        for (String entity : MemoryStore.entities()) {
            for (DynamicObject row : MemoryStore.rows(entity)) {
                flatten(row, entity + "#" + row.getPkValue() + ".", out);
            }
        }
        return out;
    }

    private static void flatten(DynamicObject obj, String prefix, Map<String, String> out) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof Collection) {
                int i = 0;
                for (Object r : (Collection<?>) v) {
                    if (r instanceof DynamicObject) {
                        flatten((DynamicObject) r, prefix + e.getKey() + "[" + i++ + "].", out);
                    }
                }
            } else if (v != null && !"".equals(v)) {
                out.put(prefix + e.getKey(), v instanceof BasedataRef ? String.valueOf(((BasedataRef) v).getId())
                    : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue())
                    : v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(v) : String.valueOf(v));
            }
        }
    }
}
