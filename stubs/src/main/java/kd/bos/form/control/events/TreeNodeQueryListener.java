// Stand-in for the host platform's tree node query listener: only the members this project calls.
package kd.bos.form.control.events;

/** Loads the children of a node when it is expanded. */
public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent e);
}
