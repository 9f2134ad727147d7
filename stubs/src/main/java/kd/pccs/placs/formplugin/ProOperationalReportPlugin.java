// Stand-in for the planning base module's operational report plug-in: only the members this project calls.
package kd.pccs.placs.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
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
            event.addCustomQFilter(ProjectF7FilterHelper.getProjectQFilter());
        }
    }
}
