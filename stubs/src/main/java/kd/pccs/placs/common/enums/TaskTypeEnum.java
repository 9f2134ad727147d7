// Stand-in for the planning base module's task source / task type number enum: only the members this project calls.
package kd.pccs.placs.common.enums;

/** Numbers of the task source (assigned task) and task type (key node) basedata records. */
public enum TaskTypeEnum {
    ASSIGNTASK("assigntask"), KEYNODE("keynode");

    private final String value;

    TaskTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
