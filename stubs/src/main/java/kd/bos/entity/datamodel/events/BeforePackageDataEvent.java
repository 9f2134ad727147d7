// Stand-in for the host platform's before-package-data event: only the members this project calls.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** A loaded page of list rows is about to be shown; the plug-ins see (and may change) the rows. */
public class BeforePackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private DynamicObjectCollection pageData;

    public BeforePackageDataEvent(Object source, DynamicObjectCollection pageData) {
        super(source);
        this.pageData = pageData;
    }

    public DynamicObjectCollection getPageData() {
        return pageData;
    }
}
