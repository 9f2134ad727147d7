// Stand-in for the host platform's HTML control: only the members this project calls.
package kd.bos.form.control;

/** Shows the HTML text the plug-in gives it. */
public class Html extends Control {
    private String content;

    /** Sets the HTML shown (the host's method name is spelled this way). */
    public void setConent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
