package me.welretor.lazyjson;

/**
 * The kinds of JSON values.
 */
public enum LazyType {
    OBJECT, ARRAY, STRING, INTEGER, FLOAT, BOOLEAN, NULL
}
