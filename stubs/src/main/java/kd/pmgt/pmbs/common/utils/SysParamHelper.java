// Stand-in helper (ours) for the project-management base module's parameters: read from the in-memory store.
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StoreRefs;

/**
 * Parameters are rows of "pmbs_sysparam": paramkey (string), paramvalue (string), org (basedata bos_org; empty =
 * the value for every org). An org's own value wins over the general one; a missing parameter reads as "".
 */
public final class SysParamHelper {
    public static final String ENTITY = "pmbs_sysparam";

    private SysParamHelper() {
    }

    public static String get(long orgId, String key) {
        String general = "";
        for (DynamicObject row : StoreRefs.rows(ENTITY)) {
            if (!StoreRefs.text(row, "paramkey").equals(key)) {
                continue;
            }
            long org = StoreRefs.id(row, "org");
            if (org == 0L) {
                general = StoreRefs.text(row, "paramvalue");
            } else if (org == orgId) {
                return StoreRefs.text(row, "paramvalue");
            }
        }
        return general;
    }

    public static boolean isOn(long orgId, String key) {
        String v = get(orgId, key).trim();
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }
}
