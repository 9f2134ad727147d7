// Stand-in for the planning base module's work hours list constants: only the members this project calls.
package kd.pccs.placs.business.model;

/** Constants of the weekly work hours list. */
public final class WorkhoursListConstant {
    private WorkhoursListConstant() {
    }

    /** The week shown, as kept in the page cache entry "week": 1 last week, 2 this week, 3 next week. */
    public enum WeekParam {
        LASTWEEK("1"), THISWEEK("2"), NEXTWEEK("3");

        private final String value;

        WeekParam(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
