/*
 * Ten constants whose ordinals follow this declaration order, so reordering them changes
 * ordinal().
 */
package com.wellato.sdkcommons.Database.Contants;

/**
 * Data types of an object's attributes; the name goes into CREATE TABLE as the column type.
 */
public enum ObjectAttributeDataType {
    INTEGER, NUMBER, BOOLEAN, NUMERIC, REAL, TEXT, STRING, DATE, BLOB, BINARY
}
