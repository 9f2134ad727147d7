// Stand-in for the host platform's list plug-in base: only the members this project calls.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of every list plug-in: the form events plus one no-op method per list event. The list runtime
 * (kd.bos.mvc.list.ListRuntime) calls them in the host's order.
 */
public abstract class AbstractListPlugin extends AbstractFormPlugin {
    /** The filter panel is being built (columns, options, defaults). */
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    /** The user pressed search in the filter panel. */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    /** The user opens the picker of a filter panel column. */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    /** The list is about to load: change its query filters, main-org filter and order. */
    public void setFilter(SetFilterEvent e) {
    }

    /** The list is about to create its data provider. */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    /** A loaded page of rows is about to be shown. */
    public void beforePackageData(BeforePackageDataEvent e) {
    }

    /** A hyperlink cell of a row was clicked. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
