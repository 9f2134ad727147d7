// Stand-in for the project-management base module's filter list builder: only the members this project calls.
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BuildCommonFilterList {
    private BuildCommonFilterList() {
    }

    /** One combo item per row of the entity matching the filter: value and id = the row id, caption = its name. */
    public static List<ComboItem> buildComboItem(String entity, QFilter filter) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,name", filter == null ? null : new QFilter[]{filter})) {
            ComboItem item = new ComboItem();
            String id = String.valueOf(row.getLong("id"));
            item.setId(id);
            item.setValue(id);
            item.setCaption(new LocaleString(row.getString("name")));
            items.add(item);
        }
        return items;
    }
}
