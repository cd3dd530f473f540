/*
 * An ordered list of data values; the primitive add overloads wrap values in items, and toString
 * prints them in brackets, e.g. ["a", 1].
 */
package com.lanteza.gocoder.sdk.api.data;

import java.util.ArrayList;

public class WOWZDataList extends WOWZData {

    private final ArrayList<WOWZData> mList = new ArrayList<>();

    @Override
    public DataType getDataType() {
        return DataType.DATA_LIST;
    }

    /**
     * A long argument has no overload of its own and widens to add(double), so it is stored as a
     * DOUBLE item.
     */
    public void add(WOWZData value) { mList.add(value); }

    public void add(String value) { add(new WOWZDataItem(value)); }

    public void add(boolean value) { add(new WOWZDataItem(value)); }

    public void add(int value) { add(new WOWZDataItem(value)); }

    public void add(double value) { add(new WOWZDataItem(value)); }

    public WOWZData get(int index) { return mList.get(index); }

    public int size() { return mList.size(); }

    public String toString() {
        return mList.toString();
    }
}
