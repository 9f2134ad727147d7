/*
 * Adjusts the inherited plan template import and export for task rows. During import checks, a row
 * whose task number or task name was already used by an earlier row gets an error message. Every
 * path still ends in the inherited checkData, so the inherited checks always run as well. On
 * export, the column order is changed so that the task number and the task name always come first.
 */
package kd.pmgt.pmpt.formplugin.planexec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.pccs.placs.business.utils.task.PlanTemplateImpAndExpUtil;

public class PmPlanTemplateImpAndExpUtil extends PlanTemplateImpAndExpUtil{
    /**
     * Stores the view in the inherited view field; nothing else is set up here.
     */
    public PmPlanTemplateImpAndExpUtil(IFormView view){
        super.view = view;
    }

    protected String[] getHiddenColumnKey(){
        return new String[]{"disable","isleaf","achievementnode","pretaskid","relevantdoc"};
    }


    @Override
    public int checkData(int index, DynamicObject entry, ExportWriterFormat format, int offset, JSONArray column, JSONArray errorMsg, Map<String, Object> dataMap,
            JSONArray data) {
        // Both maps keep the index of the first row where each value appeared, so any later row
        // with the same value counts as a duplicate. The number and tasknumber columns share one
        // map.
        Map<String, Integer> numbers = new HashMap<>(16);
        Map<String, Integer> names = new HashMap<>(16);
        for(int i =0; i<data.size(); i++){
            JSONArray rowData = (JSONArray) data.get(i);
            for(int j =0; j<rowData.size();j++){
                JSONObject cellData = rowData.getJSONObject(j);
                String columnKey = cellData.getString("columnKey");
                if("number".equals(columnKey) || "tasknumber".equals(columnKey)){
                    String cellValue = cellData.getString("cellValue");
                    // Only the row being checked can get the error. Example: rows 0 and 2 both
                    // hold T1; checking index 2 reports the duplicate, while checking index 0 does
                    // not, because row 0 was recorded first. Two null cells also match, since
                    // HashMap accepts a null key.
                    if(!numbers.containsKey(cellValue)){
                        numbers.put(cellData.getString("cellValue"), i);
                    }else if(index == i){
                        errorMsg.add(ResManager.loadKDString("任务编码重复，请输入不重复的任务编码。", "PmPlanTemplateImpAndExpUtil_6", "pmgt-pmpt-formplugin", new Object[0]));
                        // Returns at once, so a row gets at most one duplicate message from this
                        // loop before the inherited checks run.
                        return super.checkData(index, entry, format, offset, column, errorMsg, dataMap, data);
                    }
                }else if("taskname".equals(columnKey)){
                    String cellValue = cellData.getString("cellValue");
                    if(!names.containsKey(cellValue)){
                        names.put(cellData.getString("cellValue"), i);
                    }else if(index == i){
                        errorMsg.add(ResManager.loadKDString("任务名称重复，请输入不同的任务名称。", "PmPlanTemplateImpAndExpUtil_7", "pmgt-pmpt-formplugin", new Object[0]));
                        return super.checkData(index, entry, format, offset, column, errorMsg, dataMap, data);
                    }
                }
            }
        }
        return super.checkData(index, entry, format, offset, column, errorMsg, dataMap, data);
    }

    @Override
    public ExportWriterFormat loadExportFormat() {
        ExportWriterFormat format = super.loadExportFormat();

        if (format == null){
            return null;
        }

        // Removing both fields and then inserting them at positions 0 and 1 puts tasknumber first
        // and taskname second wherever they were before. It also adds them when the inherited
        // format did not have them.
        format.fields.remove("taskname");
        format.fields.remove("tasknumber");

        format.fields.add(0, "tasknumber");
        format.fields.add(1, "taskname");

        return format;
    }

}
