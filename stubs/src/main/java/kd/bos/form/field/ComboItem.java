// Stand-in for the host platform's combo option: only the members this project calls.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** One option of a combo or filter column: id, stored value and caption. */
public class ComboItem {
    private String id;
    private String value;
    private LocaleString caption;

    public ComboItem() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        return value + "=" + (caption == null ? null : caption.getLocaleValue());
    }
}
