// Stand-in for the host platform's control style: only the members this project calls.
package kd.bos.form;

/** Inline style settings; they are taken and not kept. */
public class StyleCss {
    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
