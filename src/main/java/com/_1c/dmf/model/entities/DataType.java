/*
 * A single data type, defined only by its kind, which must not be null.
 */
package com._1c.dmf.model.entities;

import com.google.common.base.Preconditions;

public class DataType
{
    private final DataTypeKind kind;

    public DataType(DataTypeKind kind)
    {
        Preconditions.checkNotNull(kind, "kind must not be null");
        this.kind = kind;
    }

    public DataTypeKind getKind()
    {
        return kind;
    }
}
