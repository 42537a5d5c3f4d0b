/*
 * Adds a lookup that returns a fallback value when the key is absent.
 */
package org.telrebex.fontts;

import java.util.HashMap;

public class MyHashMap<K, V> extends HashMap<K, V> {
    /**
     * A key that is present but mapped to null returns null, not def.
     */
    public V getDefault(K key, V def) {
        if (containsKey(key))
            return get(key);
        else
            return def;
    }
}
