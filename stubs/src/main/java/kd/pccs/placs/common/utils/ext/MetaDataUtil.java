// Stand-in for the planning base module's metadata helper: only the members this project calls.
package kd.pccs.placs.common.utils.ext;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * The planning entities exist once per application that uses them; the entity number is the application id, an
 * underscore and the short name, so ("pmpt", "task") gives "pmpt_task". A name that already carries the prefix, or a
 * blank application id, leaves the name as it is.
 */
public final class MetaDataUtil {
    private MetaDataUtil() {
    }

    public static String getEntityId(String appId, String name) {
        if (name == null) {
            return null;
        }
        if (appId == null || appId.trim().isEmpty()) {
            return name;
        }
        String prefix = appId.trim() + "_";
        return name.startsWith(prefix) ? name : prefix + name;
    }

    /** The data entity type of the application's entity (see {@link #getEntityId}). */
    public static MainEntityType getDT(String appId, String name) {
        return EntityMetadataCache.getDataEntityType(getEntityId(appId, name));
    }
}
