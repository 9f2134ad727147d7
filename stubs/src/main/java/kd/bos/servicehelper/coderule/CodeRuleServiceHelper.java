// Stand-in for the host platform's coding-rule service: only the members this project calls.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StoreRefs;

/**
 * Coding rules are rows of "bos_coderule": bizobject (string form id), org (basedata bos_org, empty = every org),
 * prefix (string), length (int, digits of the serial part, default 4), modifiable (boolean). A number is
 * prefix + zero-padded serial; the rule row keeps its last serial in "currentserial", and serials whose number is
 * already used by a stored bill of the form (billno or number) are skipped.
 */
public final class CodeRuleServiceHelper {
    public static final String ENTITY = "bos_coderule";

    private CodeRuleServiceHelper() {
    }

    public static boolean isExist(String formId, DynamicObject bill, String orgId) {
        return rule(formId, orgId) != null;
    }

    /** Next number of the rule, or null when the form has no rule for the org. */
    public static synchronized String getNumber(String formId, DynamicObject bill, String orgId) {
        DynamicObject rule = rule(formId, orgId);
        if (rule == null) {
            return null;
        }
        String prefix = StoreRefs.text(rule, "prefix");
        int length = rule.containsProperty("length") && rule.getInt("length") > 0 ? rule.getInt("length") : 4;
        long serial = StoreRefs.toLong(rule.get("currentserial"));
        String number;
        do {
            serial++;
            number = prefix + String.format("%0" + length + "d", serial);
        } while (used(formId, number));
        rule.set("currentserial", serial);
        return number;
    }

    public static boolean isModifiable(String formId, DynamicObject bill, String orgId) {
        return StoreRefs.flag(rule(formId, orgId), "modifiable");
    }

    /** The rule for the org, an org-specific rule winning over a rule for every org. */
    private static DynamicObject rule(String formId, String orgId) {
        DynamicObject general = null;
        for (DynamicObject row : StoreRefs.rows(ENTITY)) {
            if (!StoreRefs.text(row, "bizobject").equals(formId)) {
                continue;
            }
            long org = StoreRefs.id(row, "org");
            if (org == 0L) {
                general = general == null ? row : general;
            } else if (String.valueOf(org).equals(orgId == null ? "" : orgId.trim())) {
                return row;
            }
        }
        return general;
    }

    private static boolean used(String formId, String number) {
        for (DynamicObject bill : StoreRefs.rows(formId)) {
            for (String f : new String[]{"billno", "number"}) {
                if (bill.containsProperty(f) && number.equals(StoreRefs.text(bill, f))) {
                    return true;
                }
            }
        }
        return false;
    }
}
