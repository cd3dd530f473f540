/*
 * Wraps one boxed value with the type tag chosen by the constructor overload, and reads it back
 * through typed accessors.
 */
package com.lanteza.gocoder.sdk.api.data;

import java.util.Date;

/**
 * A single value; the numeric accessors convert between number types.
 */
public class WOWZDataItem extends WOWZData {

    private final Object mValue;
    private final DataType mType;

    public WOWZDataItem(int value) { this(value, DataType.INTEGER); }

    public WOWZDataItem(long value) { this(value, DataType.LONG); }

    public WOWZDataItem(short value) { this(value, DataType.SHORT); }

    public WOWZDataItem(boolean value) { this(value, DataType.BOOLEAN); }

    public WOWZDataItem(double value) { this(value, DataType.DOUBLE); }

    public WOWZDataItem(float value) { this(value, DataType.FLOAT); }

    public WOWZDataItem(String value) { this(value, DataType.STRING); }

    public WOWZDataItem(Date value) { this(value, DataType.DATE); }

    /**
     * Every public constructor ends here, so mType always matches the overload called: a long
     * argument gives LONG even when its value is small.
     */
    private WOWZDataItem(Object value, DataType type) {
        mValue = value;
        mType = type;
    }

    @Override
    public DataType getDataType() {
        return mType;
    }

    /**
     * The numeric accessors cast to Number and convert, e.g. an item of 3.7 gives intValue 3; on a
     * string, boolean or date item they throw ClassCastException.
     */
    public int intValue() { return ((Number) mValue).intValue(); }

    public long longValue() { return ((Number) mValue).longValue(); }

    public short shortValue() { return ((Number) mValue).shortValue(); }

    public double doubleValue() { return ((Number) mValue).doubleValue(); }

    public float floatValue() { return ((Number) mValue).floatValue(); }

    public boolean booleanValue() { return (Boolean) mValue; }

    public String stringValue() { return String.valueOf(mValue); }

    public Date dateValue() { return (Date) mValue; }

    public String toString() {
        // Only strings print in quotes, so the text "5" and the number 5 look different in map and
        // list output.
        return mType == DataType.STRING ? "\"" + mValue + "\"" : String.valueOf(mValue);
    }
}
