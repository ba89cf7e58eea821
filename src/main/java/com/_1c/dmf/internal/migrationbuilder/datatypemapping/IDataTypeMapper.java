package com._1c.dmf.internal.migrationbuilder.datatypemapping;

import com._1c.dmf.model.entities.DataTypeList;

import java.util.Set;

/**
 * Tells which columns store a value of a type list.
 */
public interface IDataTypeMapper
{
    boolean hasTypeColumn(DataTypeList types);

    Set<DataTypeColumnKind> getTypesMapping(DataTypeList types);
}
