// Stand-in for the project-management base module's task completion status enum: only the members this project calls.
package kd.pmgt.pmbs.common.enums;

/** Completion status of a finished task: on time when the actual end is on or before the planned end. */
public enum CompletionStatusEnum {
    ONTIMECOMPLETE("ontimecomplete"), OVERDUECOMPLETE("overduecomplete");

    private final String value;

    CompletionStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
