/*
 * Decides which columns are needed to store a value of a type list, from the list's size and the
 * kinds in it.
 */
package com._1c.dmf.internal.migrationbuilder.datatypemapping;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;

import java.util.EnumSet;
import java.util.Set;

public class DataTypeMapper
    implements IDataTypeMapper
{
    @Override
    public boolean hasTypeColumn(DataTypeList types)
    {
        // Any list of two or more types, even two of the same kind, needs a type column.
        return types.size() > 1;
    }

    /**
     * TYPE where the list has a type column or holds UNDEFINED, one kind per plain type,
     * REF_TABLE_ID for more than one REF and REF_ID for any REF.
     */
    @Override
    public Set<DataTypeColumnKind> getTypesMapping(DataTypeList types)
    {
        Set<DataTypeColumnKind> result = EnumSet.noneOf(DataTypeColumnKind.class);
        if (hasTypeColumn(types))
        {
            result.add(DataTypeColumnKind.TYPE);
        }
        int refCount = 0;
        for (DataType type : types)
        {
            if (type.getKind() == DataTypeKind.UNDEFINED)
            {
                result.add(DataTypeColumnKind.TYPE);
            }
            else if (type.getKind() == DataTypeKind.REF)
            {
                refCount++;
            }
            else
            {
                // Only BOOLEAN, NUMBER, STRING and DATE reach here; their names match
                // DataTypeColumnKind constants, so valueOf finds one.
                result.add(DataTypeColumnKind.valueOf(type.getKind().name()));
            }
        }
        // For REF, REF, STRING: size 3 gives TYPE, refCount 2 gives REF_TABLE_ID and REF_ID, and
        // the string adds STRING.
        if (refCount > 1)
        {
            result.add(DataTypeColumnKind.REF_TABLE_ID);
        }
        if (refCount > 0)
        {
            result.add(DataTypeColumnKind.REF_ID);
        }
        return result;
    }
}
