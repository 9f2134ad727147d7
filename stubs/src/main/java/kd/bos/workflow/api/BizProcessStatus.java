// Stand-in for the host platform's workflow process status: only the members this project calls.
package kd.bos.workflow.api;

/** One running process entry of a business object: current node, its participant and the process status. */
public class BizProcessStatus {
    private String currentNodeName;
    private String participantName;
    private String processStatus;

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public void setCurrentNodeName(String currentNodeName) {
        this.currentNodeName = currentNodeName;
    }

    public String getParticipantName() {
        return participantName;
    }

    public void setParticipantName(String participantName) {
        this.participantName = participantName;
    }

    /** "1" running, "2" suspended (the project shows the suspended label for "2"). */
    public String getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(String processStatus) {
        this.processStatus = processStatus;
    }
}
