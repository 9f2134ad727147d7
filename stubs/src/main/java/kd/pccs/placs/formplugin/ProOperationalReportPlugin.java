// Stand-in for the planning base module's operational report plug-in: only the members this project calls.
package kd.pccs.placs.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;

/**
 * Base of the project operational report form: the project picker offers only enabled, checked
 * projects. Subclasses may replace beforeF7Select.
 */
public class ProOperationalReportPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit project = getControl("project");
        project.addBeforeF7SelectListener(this);
    }

    /** The project picker is narrowed to the projects a picker may offer (enabled and checked). */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if (event.getProperty() != null && "project".equals(event.getProperty().getName())) {
            addPickerFilter(event, ProjectF7FilterHelper.getProjectQFilter());
        }
    }

    /** Adds the filter to the picker's list (its list filter parameter). */
    protected static void addPickerFilter(BeforeF7SelectEvent event, QFilter filter) {
        if (event.getFormShowParameter() instanceof ListShowParameter) {
            ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
        } else {
            event.addCustomQFilter(filter);
        }
    }
}
