// Stand-in for the host platform's tree view state: only the members this project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What the user sees of a tree: the focused node (id, parentid, text) and the expanded node ids. */
public class TreeState {
    private Map<String, Object> focusNode = new LinkedHashMap<>();
    private final List<String> expandedNodeIds = new ArrayList<>();

    /** The focused node as a map with "id", "parentid" and "text"; empty when no node has the focus. */
    public Map<String, Object> getFocusNode() {
        return focusNode;
    }

    public void setFocusNode(Map<String, Object> focusNode) {
        this.focusNode = focusNode == null ? new LinkedHashMap<>() : focusNode;
    }

    /** Id of the focused node, null when none. */
    public String getFocusNodeId() {
        Object id = focusNode.get("id");
        return id == null ? null : id.toString();
    }

    public List<String> getExpandedNodeIds() {
        return expandedNodeIds;
    }
}
