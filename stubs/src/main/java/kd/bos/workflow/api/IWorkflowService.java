// Stand-in for the host platform's workflow service: only the members this project calls.
package kd.bos.workflow.api;

import java.util.List;
import java.util.Map;

public interface IWorkflowService {
    /** Business key -> its process entries; keys with no running process are absent from the map. */
    Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys);
}
