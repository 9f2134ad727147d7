/*
 * Asks the user to confirm a project calendar change and pick a priority, then returns a coded
 * answer to the parent form. afterBindData writes the warning into the htmlap control.
 * propertyChanged turns a changed value of "1" or "2" into the matching priority flag.
 * beforeDoOperation builds the reply string on save and closes the form.
 */
package kd.pmgt.pmpt.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 项目修改日历插件
 */
public class PmProjChangeCalendarPlugin extends AbstractFormPlugin {
    /**
     * Registers the cancel and save buttons for click handling.
     */
    public void initialize() {
        addClickListeners(new String[] { "btncancel", "btnsave" });
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // On save the reply starts with "1" for duration priority or "2" for end-time priority.
        // The caller's dateList and then dateType are appended only when both are non-empty.
        // Example: duration priority with dateList "x" and dateType "y" returns "1xy".
        if("save".equals(operateKey)){
            boolean durationpriority = (Boolean) this.getModel().getValue("durationpriority");
            boolean endtimepriority = (Boolean) this.getModel().getValue("endtimepriority");
            Object dateListParam = this.getView().getFormShowParameter().getCustomParam("dateList");
            Object dateTypeParam = this.getView().getFormShowParameter().getCustomParam("dateType");
            String dateList = "";
            String dateType = "";
            if(dateListParam != null){
                dateList = dateListParam.toString();
            }
            if(dateTypeParam != null){
                dateType = this.getView().getFormShowParameter().getCustomParam("dateType").toString();
            }
            // If both flags are set, both replies are sent, "1…" first and "2…" second. If neither
            // flag is set, the form stays open and shows an error.
            if ((durationpriority == true) || (endtimepriority == true)) {
                if (durationpriority) {
                    if (!StringUtils.isEmpty(dateList) && !StringUtils.isEmpty(dateType)) {
                        this.getView().returnDataToParent("1" + dateList + dateType);
                    } else {
                        this.getView().returnDataToParent("1");
                    }
                }
                if (endtimepriority) {
                    if (!StringUtils.isEmpty(dateList) && !StringUtils.isEmpty(dateType)) {
                        this.getView().returnDataToParent("2" + dateList + dateType);
                    } else {
                        this.getView().returnDataToParent("2");
                    }
                }
                this.getView().close();
            } else {
                this.getView().showErrorNotification(ResManager.loadKDStringExt("请选择优先级。", "PmProjChangeCalendarPlugin_0", "pmgt-pmpt-formplugin"));
            }
        }else{
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The changed field is read back by name. "1" sets durationpriority and "2" sets
        // endtimepriority; any other value changes nothing.
        String value = this.getModel().getValue(name).toString();
        if ("1".equals(value)) {
            this.getModel().setValue("durationpriority", true);
        }
        if ("2".equals(value)) {
            this.getModel().setValue("endtimepriority", true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Builds the warning as a small HTML page with the localized message centred in a styled
        // span, then puts it into htmlap.
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("<html>");
        sBuilder.append("<body>");
        sBuilder.append(
                "<span style=\"padding-top:50px;line-height:10px;text-align:center;font-size:large;\">");
        sBuilder.append(ResManager.loadKDString("修改日历会影响项目任务的计划时间和工期，是否确定要修改？",
                "PmProjChangeCalendarPlugin_1", "pmgt-pmpt-formplugin"));
        sBuilder.append("</span>");
        sBuilder.append("<br>");
        sBuilder.append("</body>");
        sBuilder.append("</html>");
        Html htmlap = this.getView().getControl("htmlap");
        htmlap.setConent(sBuilder.toString());
    }

}
