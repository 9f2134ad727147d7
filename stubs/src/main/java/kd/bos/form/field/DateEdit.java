// Stand-in for the host platform's date field editor: only the members this project calls.
package kd.bos.form.field;

import java.util.Date;

/** A date editor; it keeps the earliest and latest date the user may pick (null: no limit). */
public class DateEdit extends FieldEdit {
    private Date minDate;
    private Date maxDate;

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
}
