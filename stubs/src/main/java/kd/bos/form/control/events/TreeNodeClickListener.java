// Stand-in for the host platform's tree node click listener: only the members this project calls.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent e);
}
