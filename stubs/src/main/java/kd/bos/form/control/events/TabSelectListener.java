// Stand-in for the host platform's tab select listener: only the members this project calls.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
