// Stand-in for the host platform's database access: only the members this project calls (ids from MemoryStore).
package kd.bos.db;

import kd.bos.orm.MemoryStore;

public final class DB {
    private DB() {
    }

    /** count fresh ids (a count below one gives an empty array). */
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }
}
