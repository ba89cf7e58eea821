/*
 * Names other than UNDEFINED and REF match DataTypeColumnKind constants.
 */
package com._1c.dmf.model.entities;

public enum DataTypeKind
{
    UNDEFINED,
    BOOLEAN,
    NUMBER,
    STRING,
    DATE,
    REF
}
