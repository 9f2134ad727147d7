// Stand-in for the host platform's form open style: only the members this project calls.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Default;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }
}
