package com.lanteza.gocoder.sdk.api.data;

/**
 * A value sent with a data event: an item, a map or a list.
 */
public abstract class WOWZData {

    public enum DataType {
        INTEGER, LONG, SHORT, BOOLEAN, DOUBLE, FLOAT, STRING, DATE, DATA_MAP, DATA_LIST
    }

    public abstract DataType getDataType();
}
