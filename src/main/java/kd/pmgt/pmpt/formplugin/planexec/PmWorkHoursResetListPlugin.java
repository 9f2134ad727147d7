/*
 * Clears leftover column background colours in the work hours grid when the refresh, last week or
 * next week button is clicked. registerListener attaches this plugin as the click listener of
 * those three buttons. click then resets the colour of the seven actual and seven effective day
 * columns, but only when the cached week is the last or the next one.
 */
package kd.pmgt.pmpt.formplugin.planexec;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.pccs.placs.business.model.WorkhoursListConstant.WeekParam;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtListPlugin;

public class PmWorkHoursResetListPlugin extends AbstractPmgtListPlugin implements ClickListener{
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button refreshButton = this.getView().getControl("buttonrefresh");
        refreshButton.addClickListener(this);
        Button lastWeekButton = this.getView().getControl("buttonlastweek");
        lastWeekButton.addClickListener(this);
        Button nextWeekButton = this.getView().getControl("buttonnextweek");
        nextWeekButton.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("buttonrefresh".equals(key)|| "buttonlastweek".equals(key)
                || "buttonnextweek".equals(key) ) {
            String week = getPageCache().get("week");
            // 切换周无法切换列颜色，需清除
            if(StringUtils.equals(WeekParam.LASTWEEK.getValue(), week)||StringUtils.equals(WeekParam.NEXTWEEK.getValue(), week)){


            EntryGrid grid = this.getView().getControl("entryentity");
            // Columns day_1 to day_7 each have an actual and an effective column. For example, i =
            // 1 sets bc to null on day_1_actual and day_1_effective.
            for (int i = 1; i <= 7; i++) {
                String columnPrefix = "day_" + i;
                String actualKey = columnPrefix + "_actual";
                String effectiveKey = columnPrefix + "_effective";
                grid.setColumnProperty(actualKey, "bc", null);
                grid.setColumnProperty(effectiveKey, "bc", null);
            }


            }
        }

    }
}
