/*
 * Immutable, ordered list of data types, built only through typeList.
 */
package com._1c.dmf.model.entities;

import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

public final class DataTypeList
    implements Iterable<DataType>
{
    private final List<DataType> types;

    private DataTypeList(List<DataType> types)
    {
        this.types = types;
    }

    public static DataTypeList typeList(DataType... types)
    {
        // copyOf snapshots the array and rejects null elements, and the list's iterator cannot
        // remove.
        return new DataTypeList(ImmutableList.copyOf(types));
    }

    public int size()
    {
        return types.size();
    }

    @Override
    public Iterator<DataType> iterator()
    {
        return types.iterator();
    }
}
