// Stand-in for the host platform's hyperlink click listener: only the members this project calls.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
