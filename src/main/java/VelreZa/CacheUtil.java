/*
 * Reads a Hashtable where either the table or the key may be null, giving null instead of
 * throwing.
 */
package VelreZa;

import java.util.Hashtable;

/**
 * Lookups in tables that may not exist yet.
 */
class CacheUtil {

    /**
     * Null when the table or the key is null, or the key is absent.
     */
    static Object get(Hashtable table, Object key) {
        // Hashtable.get throws on a null key, so the key check is what lets callers pass null.
        return table == null || key == null ? null : table.get(key);
    }
}
