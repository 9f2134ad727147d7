// Stand-in for the host platform's property changed event: only the members this project calls.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field's value changed (the source is the model): the field and the changes, one per row. */
public class PropertyChangedArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private IDataEntityProperty property;
    private ChangeData[] changeSet = new ChangeData[0];

    public PropertyChangedArgs(Object source) {
        super(source);
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }

    public void setChangeSet(ChangeData[] changeSet) {
        this.changeSet = changeSet == null ? new ChangeData[0] : changeSet;
    }
}
