// Stand-in for the planning base module's work hours bill list plug-in: only the members this project calls.
package kd.pccs.placs.formplugin;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.pccs.placs.business.utils.task.WorkHoursUtils;
import kd.pmgt.pmbs.common.utils.BuildCommonFilterList;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtListPlugin;

/**
 * Base of the work hours bill list: builds the owner filter column ("owner.id", one option per user)
 * and hands out the helper that tells which projects and departments a user manages.
 */
public class WorkHoursBillListPlugin extends AbstractPmgtListPlugin {

    /** A new owner filter column on "owner.id" whose options are the users. */
    protected CommonFilterColumn buildOwnerFilterColumn() {
        CommonFilterColumn column = new CommonFilterColumn();
        column.setFieldName("owner.id");
        column.setCaption(new LocaleString(ResManager.loadKDString("负责人", "WorkHoursBillListPlugin_0",
                "pccs-placs-formplugin", new Object[0])));
        column.setComboItems(BuildCommonFilterList.buildComboItem("bos_user", null));
        return column;
    }

    /** The helper telling which projects and departments a user manages. */
    protected WorkHoursUtils getUtil() {
        return new WorkHoursUtils();
    }
}
