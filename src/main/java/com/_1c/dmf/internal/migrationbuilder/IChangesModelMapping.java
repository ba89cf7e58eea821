/*
 * Read-only lookups from DB tables and columns back to the model, which IDbSpaceBuilder.build
 * receives; filling them is left to the implementing class.
 */
package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.Entity;

import java.util.List;

/**
 * Maps the entities of the model to the tables and columns that store them.
 */
public interface IChangesModelMapping
{
    Entity getEntityByTable(IDbTable table);

    List<IDbColumn> getSeparatorColumns(IDbTable table);

    List<IDbColumn> getIndependentSeparatorColumns(IDbTable table);

    IDbColumn getParentReferenceColumn(IDbTable table);

    IDbColumn getInternalKeyColumn(IDbTable table);

    IDbColumn getRefSelfColumn(IDbTable table);

    /**
     * In ChangesModelMapping this is true exactly when getHashColumn returns a non-null column.
     */
    boolean hasHashColumn(IDbTable table);

    IDbColumn getHashColumn(IDbTable table);

    /**
     * Columns come in the order they were added.
     */
    List<IDbColumn> getColumnsForAttribute(Attribute attribute);

    DataTypeColumnKind getDataTypeColumnKind(IDbColumn column);
}
