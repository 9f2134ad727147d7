/*
 * Shows a custom gantt control whose data comes from the form that opens this one. After data
 * binding, the ganttData custom parameter is passed to the control as it is, and customEvent
 * ignores every event the control raises.
 */
package kd.pmgt.pmpt.formplugin.gantt;

import java.util.EventObject;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GanttFormPlugin extends AbstractFormPlugin {

    private static final String GANTT_CONTROL = "gantt";
    private static final String GANTT_DATA = "ganttData";

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object ganttData = customParams.get(GANTT_DATA);

        CustomControl control = this.getControl(GANTT_CONTROL);
        control.setData(ganttData);
    }

    public void customEvent(CustomEventArgs evt) {
    }
}
