// Stand-in for the host platform's tree view control: only the members this project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/**
 * A lazily filled tree. Added nodes hang under the node named by their parent id (they are appended
 * to that node's children list), or become roots when the parent is not in the tree. The control
 * keeps the focused and expanded nodes. queryTreeNodeChildren asks the listeners for the
 * children of a node, as the host does when a node is expanded.
 */
public class TreeView extends Control {
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        addListener(listener);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addListener(listener);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** Adds one node (with any children it already has). */
    public void addNode(TreeNode node) {
        if (node == null) {
            return;
        }
        List<TreeNode> one = new ArrayList<>(1);
        one.add(node);
        addNodes(one);
    }

    /** Adds the nodes under their parents; a node whose id is already in the tree replaces it. */
    public void addNodes(List<TreeNode> newNodes) {
        if (newNodes == null) {
            return;
        }
        for (TreeNode node : newNodes) {
            if (node == null || node.getId() == null) {
                continue;
            }
            TreeNode old = nodes.get(node.getId());
            if (old != null) {
                detach(old);
            }
            TreeNode parent = node.getParentid() == null ? null : nodes.get(node.getParentid());
            if (parent != null && parent != node) {
                if (parent.getChildren() == null) {
                    parent.setChildren(new ArrayList<>());
                }
                parent.getChildren().add(node);
            }
            index(node);
        }
    }

    private void detach(TreeNode node) {
        TreeNode parent = node.getParentid() == null ? null : nodes.get(node.getParentid());
        if (parent != null && parent.getChildren() != null) {
            parent.getChildren().remove(node);
        }
    }

    private void index(TreeNode node) {
        nodes.put(node.getId(), node);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                if (child != null && child.getId() != null) {
                    index(child);
                }
            }
        }
    }

    /** Removes every node and clears the focus. */
    public void deleteAllNodes() {
        nodes.clear();
        treeState.setFocusNode(null);
        treeState.getExpandedNodeIds().clear();
    }

    /** The node gets the focus (the tree state then reports its id, parent id and text). */
    public void focusNode(TreeNode node) {
        if (node == null) {
            return;
        }
        Map<String, Object> focus = new LinkedHashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", node.getParentid());
        focus.put("text", node.getText());
        treeState.setFocusNode(focus);
    }

    /** The user clicks the node of the id: it gets the focus. */
    public void focusNode(String nodeId) {
        TreeNode node = nodes.get(nodeId);
        if (node == null) {
            node = new TreeNode();
            node.setId(nodeId);
        }
        focusNode(node);
    }

    /** Scrolls the node of the id into sight. */
    public void showNode(String nodeId) {
    }

    /** Expands the node of the id. */
    public void expand(String nodeId) {
        if (nodeId != null && !treeState.getExpandedNodeIds().contains(nodeId)) {
            treeState.getExpandedNodeIds().add(nodeId);
        }
    }

    /** Asks the query listeners for the children of nodeId (whose parent is parentId), as on expand. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this);
        e.setParentNodeId(parentId);
        e.setNodeId(nodeId);
        for (Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof TreeNodeQueryListener) {
                ((TreeNodeQueryListener) listener).queryTreeNodeChildren(e);
            }
        }
    }

    /** Parent id of a node in the tree, null when the node is unknown or a root without parent. */
    public String getParentNodeId(String nodeId) {
        TreeNode node = nodes.get(nodeId);
        return node == null ? null : node.getParentid();
    }

    /** The node of the id, null when not in the tree. */
    public TreeNode getNode(String nodeId) {
        return nodes.get(nodeId);
    }

    /** Every node in the tree, by id. */
    public Collection<TreeNode> getAllNodes() {
        return nodes.values();
    }
}
