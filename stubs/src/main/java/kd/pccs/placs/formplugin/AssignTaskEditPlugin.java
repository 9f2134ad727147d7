// Stand-in for the planning base module's assigned task edit plug-in: only the members this project calls.
package kd.pccs.placs.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.formplugin.base.PlacsPluginHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

/**
 * Base of the assigned task edit form (one task issued outside a plan). It narrows the project picker
 * to the projects the user may see, keeps the result document grid ("taskresultdocentry") shown only
 * for tasks whose transaction types include the result type, and keeps the responsible person out of
 * the cooperation persons.
 */
public class AssignTaskEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit project = getControl("project");
        project.addBeforeF7SelectListener(this);
    }

    /** The project picker gets the filters of setProjectListFilter; other pickers are left as they are. */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        if (arg.getProperty() == null || !"project".equals(arg.getProperty().getName())) {
            return;
        }
        for (QFilter filter : setProjectListFilter().getQFilters()) {
            addPickerFilter(arg, filter);
        }
    }

    /**
     * Filter of the project picker: enabled, checked projects that the user may view through the orgs
     * where the user holds the view permission on this form.
     */
    protected ListFilterParameter setProjectListFilter() {
        ListFilterParameter parameter = new ListFilterParameter();
        parameter.getQFilters().add(ProjectF7FilterHelper.getProjectQFilter());
        parameter.getQFilters().add(new QFilter("id", "in",
                ProjectF7FilterHelper.loadHasPermProjectList(getView(), getAllPermOrgs())));
        return parameter;
    }

    /** Orgs where the current user may view this form. */
    protected List<Long> getAllPermOrgs() {
        return ProjectPermissionHelper.getAllPermOrgs(RequestContext.get().getUserId(), getAppId(),
                getView().getEntityId(), "view");
    }

    /** Shows the result document grid as the transaction types require once the data is bound. */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setTransactionEntryEnable();
    }

    /**
     * The responsible person may not be one of the cooperation persons: when the change of field makes
     * them overlap, a tip is shown and the change is undone (the responsible person is cleared, or the
     * person is taken out of the cooperation persons).
     */
    protected void checkResponsiblePerson(String field) {
        DynamicObject responsible = (DynamicObject) getModel().getValue("responsibleperson");
        DynamicObjectCollection cooperations = (DynamicObjectCollection) getModel().getValue("multicooperationperson");
        if (responsible == null || cooperations == null || cooperations.isEmpty()) {
            return;
        }
        long responsibleId = PlacsPluginHelper.pk(responsible);
        boolean overlap = false;
        for (DynamicObject row : cooperations) {
            if (PlacsPluginHelper.pk(row.get("fbasedataid")) == responsibleId) {
                overlap = true;
            }
        }
        if (!overlap) {
            return;
        }
        getView().showTipNotification(ResManager.loadKDString("责任人不能同时为参与人。", "AssignTaskEditPlugin_0",
                "pccs-placs-formplugin", new Object[0]));
        getModel().beginInit();
        if ("responsibleperson".equals(field)) {
            getModel().setValue("responsibleperson", null);
        } else {
            cooperations.removeIf(row -> PlacsPluginHelper.pk(row.get("fbasedataid")) == responsibleId);
        }
        getModel().endInit();
        getView().updateView(field);
    }

    /** Without the result transaction type the task carries no result documents: the rows are removed. */
    protected void deleteResultDocEntry() {
        if (!hasResultType() && getModel().getEntryRowCount("taskresultdocentry") > 0) {
            getModel().deleteEntryData("taskresultdocentry");
            getView().updateView("taskresultdocentry");
        }
    }

    /** The result document grid is shown only when the transaction types include the result type. */
    protected void setTransactionEntryEnable() {
        getView().setVisible(hasResultType(), "taskresultdocentry");
    }

    /** Whether one of the task's transaction types has the result number. */
    protected boolean hasResultType() {
        Object value = getModel().getValue("transactiontype");
        if (!(value instanceof DynamicObjectCollection)) {
            return false;
        }
        for (DynamicObject row : (DynamicObjectCollection) value) {
            DynamicObject type = row.getDynamicObject("fbasedataid");
            if (type != null && TransactionTypeEnum.RESULT.getValue().equals(type.getString("number"))) {
                return true;
            }
        }
        return false;
    }

    public String getAppId() {
        return null;
    }

    /** Adds the filter to the picker's list (its list filter parameter). */
    protected static void addPickerFilter(BeforeF7SelectEvent event, QFilter filter) {
        ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
    }
}
