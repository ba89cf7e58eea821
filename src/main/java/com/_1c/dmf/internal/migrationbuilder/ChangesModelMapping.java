/*
 * Holds, in memory, the links between the model and the DB space that a caller records while
 * building tables, and answers the IChangesModelMapping lookups from them. addTable records an
 * entity and its special columns for each table, and addAttributeColumn records attribute columns
 * and their kinds. Every getter is one map lookup with no checks. Keys are compared with equals
 * and hashCode, which DbTable, DbColumn and Attribute do not override, so each lookup must use the
 * very object that was recorded.
 */
package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.Entity;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * In-memory mapping, filled by its caller as the tables are built.
 */
public class ChangesModelMapping
    implements IChangesModelMapping
{
    /**
     * Every per-table map gets its entry together in addTable, so a table is either in all of them
     * or in none, and a table never added gives null from each getter.
     */
    private final Map<IDbTable, Entity> entities = Maps.newHashMap();
    private final Map<IDbTable, List<IDbColumn>> separatorColumns = Maps.newHashMap();
    private final Map<IDbTable, List<IDbColumn>> independentSeparatorColumns = Maps.newHashMap();
    private final Map<IDbTable, IDbColumn> parentReferenceColumns = Maps.newHashMap();
    private final Map<IDbTable, IDbColumn> internalKeyColumns = Maps.newHashMap();
    private final Map<IDbTable, IDbColumn> refSelfColumns = Maps.newHashMap();
    private final Map<IDbTable, IDbColumn> hashColumns = Maps.newHashMap();
    /**
     * Keeps an attribute's columns in the order added; adding an attribute again gives it more
     * columns rather than replacing the ones it has.
     */
    private final ListMultimap<Attribute, IDbColumn> attributeColumns = ArrayListMultimap.create();
    /**
     * One kind per column; adding the same column again replaces its kind.
     */
    private final Map<IDbColumn, DataTypeColumnKind> columnKinds = Maps.newHashMap();

    /**
     * Maps a table to the entity it stores and to its special columns. A column that the table
     * does not have is null.
     */
    public void addTable(IDbTable table, Entity entity, List<IDbColumn> separatorColumns,
        List<IDbColumn> independentSeparatorColumns, IDbColumn parentReferenceColumn, IDbColumn internalKeyColumn,
        IDbColumn refSelfColumn, IDbColumn hashColumn)
    {
        Preconditions.checkNotNull(table, "table must not be null");
        Preconditions.checkNotNull(entity, "entity must not be null");
        Preconditions.checkNotNull(separatorColumns, "separatorColumns must not be null");
        Preconditions.checkNotNull(independentSeparatorColumns, "independentSeparatorColumns must not be null");

        // put replaces, so adding a table twice keeps only the second call's values. The lists are
        // stored as passed, not copied, so the caller's later changes to them show through.
        entities.put(table, entity);
        this.separatorColumns.put(table, separatorColumns);
        this.independentSeparatorColumns.put(table, independentSeparatorColumns);
        parentReferenceColumns.put(table, parentReferenceColumn);
        internalKeyColumns.put(table, internalKeyColumn);
        refSelfColumns.put(table, refSelfColumn);
        hashColumns.put(table, hashColumn);
    }

    /**
     * Adds a column that stores the attribute, after those added before.
     */
    public void addAttributeColumn(Attribute attribute, IDbColumn column, DataTypeColumnKind kind)
    {
        Preconditions.checkNotNull(attribute, "attribute must not be null");
        Preconditions.checkNotNull(column, "column must not be null");
        Preconditions.checkNotNull(kind, "kind must not be null");

        attributeColumns.put(attribute, column);
        columnKinds.put(column, kind);
    }

    @Override
    public Entity getEntityByTable(IDbTable table)
    {
        return entities.get(table);
    }

    @Override
    public List<IDbColumn> getSeparatorColumns(IDbTable table)
    {
        return separatorColumns.get(table);
    }

    @Override
    public List<IDbColumn> getIndependentSeparatorColumns(IDbTable table)
    {
        return independentSeparatorColumns.get(table);
    }

    @Override
    public IDbColumn getParentReferenceColumn(IDbTable table)
    {
        return parentReferenceColumns.get(table);
    }

    @Override
    public IDbColumn getInternalKeyColumn(IDbTable table)
    {
        return internalKeyColumns.get(table);
    }

    @Override
    public IDbColumn getRefSelfColumn(IDbTable table)
    {
        return refSelfColumns.get(table);
    }

    @Override
    public boolean hasHashColumn(IDbTable table)
    {
        // False both for a table added with a null hash column and for a table never added.
        return hashColumns.get(table) != null;
    }

    @Override
    public IDbColumn getHashColumn(IDbTable table)
    {
        return hashColumns.get(table);
    }

    @Override
    public List<IDbColumn> getColumnsForAttribute(Attribute attribute)
    {
        // For an attribute never added this is an empty list, not null, as ArrayListMultimap
        // gives; the list is a live view of the multimap.
        return attributeColumns.get(attribute);
    }

    @Override
    public DataTypeColumnKind getDataTypeColumnKind(IDbColumn column)
    {
        return columnKinds.get(column);
    }
}
