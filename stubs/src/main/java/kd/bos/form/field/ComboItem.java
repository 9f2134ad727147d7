// Stand-in for the host platform's combo option: only the members this project calls.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** One option of a combo or filter column: stored value and caption. */
public class ComboItem {
    private String value;
    private LocaleString caption;

    public ComboItem() {
    }

    public void setId(String id) {
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        return value + "=" + (caption == null ? null : caption.getLocaleValue());
    }
}
