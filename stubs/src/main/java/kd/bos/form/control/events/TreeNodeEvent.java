// Stand-in for the host platform's tree node event: only the members this project calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A node of a tree view (the source) was expanded or clicked: its id and its parent's id. */
public class TreeNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private Object parentNodeId;
    private Object nodeId;

    public TreeNodeEvent(Object source) {
        super(source);
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public void setParentNodeId(Object parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public void setNodeId(Object nodeId) {
        this.nodeId = nodeId;
    }
}
