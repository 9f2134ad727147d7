/*
 * Plan task import and export of this module on top of the inherited utility. On import a row whose
 * task number or task name was already used by an earlier row of the sheet gets an error line; the
 * inherited checks always run as well. On export the task number and name columns come first.
 */
package pmgt.pmpt.business;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.pccs.placs.business.utils.task.PlanTaskImpAndExpUtil;

import org.apache.commons.lang3.StringUtils;

public class PmPlanTaskImpAndExpUtil extends PlanTaskImpAndExpUtil {

    public PmPlanTaskImpAndExpUtil(IFormView view) {
        super(view);
    }

    /**
     * Columns kept out of the sheet: tree flags, progress and the links that only exist in the plan.
     */
    @Override
    protected String[] getHiddenColumnKey() {
        return new String[]{"isleaf", "relatedwbs", "wbs", "percent", "completionstatus", "relationtask", "sourcetask"};
    }

    @Override
    public int checkData(int index, DynamicObject entry, ExportWriterFormat format, int offset, JSONArray column, JSONArray errorMsg,
            Map<String, Object> dataMap, JSONArray data) {
        String number = cellValue(data, index, "number");
        String name = cellValue(data, index, "name");
        boolean numberDup = false;
        boolean nameDup = false;
        for (int i = 0; i < index && i < data.size(); i++) {
            numberDup |= StringUtils.isNotBlank(number) && number.equals(cellValue(data, i, "number"));
            nameDup |= StringUtils.isNotBlank(name) && name.equals(cellValue(data, i, "name"));
        }
        if (numberDup) {
            errorMsg.add(ResManager.loadKDString("任务编码重复，请输入不重复的任务编码。", "PmPlanTaskImpAndExpUtil_0", "pmgt-pmpt-business", new Object[0]));
        }
        if (nameDup) {
            errorMsg.add(ResManager.loadKDString("任务名称重复，请输入不同的任务名称。", "PmPlanTaskImpAndExpUtil_1", "pmgt-pmpt-business", new Object[0]));
        }
        return super.checkData(index, entry, format, offset, column, errorMsg, dataMap, data);
    }

    @Override
    public ExportWriterFormat loadExportFormat() {
        ExportWriterFormat format = super.loadExportFormat();
        if (format != null) {
            format.fields.remove("number");
            format.fields.remove("name");
            format.fields.add(0, "number");
            format.fields.add(1, "name");
        }
        return format;
    }

    /** Value of the cell with columnKey key in sheet row rowIndex (a row is an array of {columnKey, cellValue}). */
    private static String cellValue(JSONArray data, int rowIndex, String key) {
        if (rowIndex >= data.size()) {
            return null;
        }
        JSONArray row = data.getJSONArray(rowIndex);
        for (int j = 0; j < row.size(); j++) {
            JSONObject cell = row.getJSONObject(j);
            if (key.equals(cell.getString("columnKey"))) {
                return cell.getString("cellValue");
            }
        }
        return null;
    }
}
