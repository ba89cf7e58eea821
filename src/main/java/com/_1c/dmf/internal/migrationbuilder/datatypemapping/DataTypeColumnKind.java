package com._1c.dmf.internal.migrationbuilder.datatypemapping;

/**
 * What a column of an attribute stores: the chosen type, a reference's table and id, or a value of
 * the plain data type kind of the same name.
 */
public enum DataTypeColumnKind
{
    TYPE,
    REF_TABLE_ID,
    REF_ID,
    BOOLEAN,
    NUMBER,
    STRING,
    DATE
}
