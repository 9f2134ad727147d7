// Stand-in for the host platform's date field editor: only the members this project calls.
package kd.bos.form.field;

import java.util.Date;

/** A date editor; the earliest and latest date the user may pick are taken and not kept. */
public class DateEdit extends FieldEdit {
    public void setMinDate(Date minDate) {
    }

    public void setMaxDate(Date maxDate) {
    }
}
