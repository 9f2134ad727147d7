// Stand-in for the host platform's tree node: only the members this project calls.
package kd.bos.entity.tree;

import java.util.List;

/**
 * A node of a tree view: id, text, parent id, colour and children. Children null means a leaf; an
 * empty list means an expandable node whose children are not loaded yet.
 */
public class TreeNode {
    private String id;
    private String text;
    private String parentid;
    private String color;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }
}
