// Stand-in (ours) for the host platform's workflow engine: answers from the in-memory store.
package kd.bos.workflow.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StoreRefs;

/**
 * Running processes are rows of entity "wf_bizprocessstatus": businesskey (string, the bill id as text),
 * currentnode (string), participantname (string), processstatus (string, "1" running / "2" suspended, blank = "1").
 * A business object is "in workflow" when at least one such row exists for its key.
 */
public class StoreWorkflowService implements IWorkflowService {
    public static final String ENTITY = "wf_bizprocessstatus";

    @Override
    public Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> result = new LinkedHashMap<>();
        if (businessKeys == null || businessKeys.length == 0) {
            return result;
        }
        Set<String> keys = new HashSet<>();
        for (String k : businessKeys) {
            if (k != null) {
                keys.add(k.trim());
            }
        }
        for (DynamicObject row : StoreRefs.rows(ENTITY)) {
            String key = StoreRefs.text(row, "businesskey").trim();
            if (!keys.contains(key)) {
                continue;
            }
            BizProcessStatus s = new BizProcessStatus();
            s.setCurrentNodeName(StoreRefs.text(row, "currentnode"));
            s.setParticipantName(StoreRefs.text(row, "participantname"));
            String status = StoreRefs.text(row, "processstatus");
            s.setProcessStatus(status.isEmpty() ? "1" : status);
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(s);
        }
        return result;
    }
}
