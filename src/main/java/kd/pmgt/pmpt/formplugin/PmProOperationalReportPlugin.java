/*
 * Adds two behaviors on top of the operational report form. Viewing project details opens the
 * project detail form when the project has an approval record. An empty organization is filled
 * with the current request's organization before a save.
 */
package kd.pmgt.pmpt.formplugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.formplugin.ProOperationalReportPlugin;
import kd.pmgt.pmbs.business.helper.ProjectHelper;

/**
 * 经营报告
 */
public class PmProOperationalReportPlugin extends ProOperationalReportPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit project = this.getControl("project");
        // The project pk is looked up in pmas_pro_approval through its "pro" field. If a record is
        // found, the default detail view is cancelled and ProjectHelper's project detail form is
        // shown instead. Otherwise the default view opens.
        project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            DynamicObject[] approvals = BusinessDataServiceHelper.load("pmas_pro_approval","id",new QFilter[]{new QFilter("pro","=",beforeF7ViewDetailEvent.getPkId())});
            if (approvals.length>0){
                beforeF7ViewDetailEvent.setCancel(true);
                this.getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
            }
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // This runs after the parent's checks. An empty org is set to the organization id of the
        // current request context, so the save proceeds with it.
        if (StringUtils.equals(operateKey,"save")){
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if(org == null){
                long orgId = RequestContext.get().getOrgId();
                getModel().setValue("org", orgId);
            }
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        System.out.println();
    }
}
