// Stand-in for the host platform's work calendar control: only the members this project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A year calendar. The user selects dates ("yyyy-MM-dd") and a date type; the plug-ins read the
 * selection and colour dates by type. The control keeps the selection and every date's marked type.
 */
public class WorkCalendar extends Control {
    private List<String> dateList = new ArrayList<>();
    private String dateType;
    private final Map<String, String> markedDates = new TreeMap<>();

    /** The selected dates, "yyyy-MM-dd", in the order selected. */
    public List<String> getDateList() {
        return dateList;
    }

    public void setDateList(List<String> dateList) {
        this.dateList = dateList == null ? new ArrayList<>() : new ArrayList<>(dateList);
    }

    /** The date type chosen for the selection. */
    public String getDateType() {
        return dateType;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    /** Shows the dates with the colour of the date type. */
    public void setDateTypeCallBack(List<String> dates, String type) {
        if (dates == null) {
            return;
        }
        for (String date : dates) {
            if (date != null) {
                markedDates.put(date, type);
            }
        }
    }

    /** Date type shown per date, sorted by date. */
    public Map<String, String> getMarkedDates() {
        return markedDates;
    }
}
