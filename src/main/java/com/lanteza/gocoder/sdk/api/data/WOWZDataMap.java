/*
 * Maps names to data values in the order they were first put; the primitive put overloads wrap
 * values in items.
 */
package com.lanteza.gocoder.sdk.api.data;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Named values, kept in the order they were put.
 */
public class WOWZDataMap extends WOWZData {

    private final LinkedHashMap<String, WOWZData> mMap = new LinkedHashMap<>();

    @Override
    public DataType getDataType() {
        return DataType.DATA_MAP;
    }

    /**
     * Putting an existing key replaces its value but keeps the key at its original position.
     */
    public void put(String key, WOWZData value) { mMap.put(key, value); }

    public void put(String key, String value) { put(key, new WOWZDataItem(value)); }

    public void put(String key, boolean value) { put(key, new WOWZDataItem(value)); }

    public void put(String key, int value) { put(key, new WOWZDataItem(value)); }

    public void put(String key, double value) { put(key, new WOWZDataItem(value)); }

    /**
     * Returns null for a key that was never put.
     */
    public WOWZData get(String key) { return mMap.get(key); }

    public Set<String> keySet() { return mMap.keySet(); }

    /**
     * A copy of the keys at call time, unlike keySet, which is a live view backed by the map.
     */
    public String[] keys() { return mMap.keySet().toArray(new String[0]); }

    public String toString() {
        return mMap.toString();
    }
}
