// Stand-in for the planning base module's task import dialogs and template task picker: only what the callers read.
package kd.pccs.placs.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.utils.task.AbstractEntryImpAndExpUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

/**
 * "btnexport" fills "sheet" with the opener's rows as its "impExpUtil" exports them. On "btnok": an Excel dialog
 * (...impdialog) imports the sheet in "sheet" with the opener's "impExpUtil" and returns the opener's rows followed by
 * the rows kept, showing one error line per rejected row; the template task picker (...plantemplatef7) returns the
 * plantpltask ids in "rows" as a list of Long; the other pickers return {"entryRowList": the picked rows (ids in
 * "rows") of bill "bill", "billId": bill}: ...importprotask the task rows of a project plan, ...importothertemp those
 * of another template. Then the dialog closes.
 */
public class TaskImportDialogPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(java.util.EventObject e) {
        this.addClickListeners("btnok", "btnexport");
    }

    @Override
    public void click(java.util.EventObject evt) {
        IFormView parent = this.getView().getParentView();
        String formId = this.getView().getEntityId();
        AbstractEntryImpAndExpUtil util = (AbstractEntryImpAndExpUtil) parent.getFormShowParameter().getCustomParam("impExpUtil");
        if ("btnexport".equals(((kd.bos.form.control.Control) evt.getSource()).getKey())) {
            this.getModel().setValue("sheet", util.exportData().toJSONString());
            return;
        }
        if (formId.endsWith("impdialog") || formId.endsWith("taskimpdialog")) {
            List<String> errorLines = new ArrayList<>();
            DynamicObjectCollection rows = util.importData(JSON.parseArray(String.valueOf(this.getModel().getValue("sheet"))), errorLines);
            // an import appends: the opener's own rows (a plan's or a template's entry) come back first
            rows.addAll(0, new ArrayList<>(parent.getModel().getEntryEntity(formId.endsWith("taskimpdialog") ? "taskentity" : "taskentry")));
            if (!errorLines.isEmpty()) {
                this.getView().showTipNotification(String.join("\n", errorLines));
            }
            this.getView().returnDataToParent(rows);
        } else if (formId.endsWith("plantemplatef7")) {
            List<Long> ids = new ArrayList<>();
            for (String id : String.valueOf(this.getModel().getValue("rows")).split(",")) {
                ids.add(Long.valueOf(id.trim()));
            }
            this.getView().returnDataToParent(ids);
        } else {
            boolean plan = formId.endsWith("importprotask");
            Object billId = this.getModel().getValue("bill");
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId,
                    plan ? MetaDataUtil.getEntityId(this.getView().getFormShowParameter().getAppId(), "masterplan") : parent.getEntityId());
            List<String> ids = Arrays.asList(String.valueOf(this.getModel().getValue("rows")).split(","));
            List<DynamicObject> picked = new ArrayList<>();
            for (DynamicObject row : bill.getDynamicObjectCollection(plan ? "taskentity" : "taskentry")) {
                if (ids.contains(String.valueOf(row.getPkValue()))) {
                    picked.add(row);
                }
            }
            HashMap<String, Object> result = new HashMap<>();
            result.put("entryRowList", picked);
            result.put("billId", billId);
            this.getView().returnDataToParent(result);
        }
        this.getView().close();
    }
}
