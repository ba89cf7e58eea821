/*
 * Mutable index at one position: a name fixed at creation, flags set later, and key and non-key
 * column lists that only grow.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public class DbIndexProjection
    implements IDbIndexProjection
{
    private final SqlIdentifier name;
    private final List<IDbColumn> columns = Lists.newArrayList();
    private final List<IDbColumn> nonKeyColumns = Lists.newArrayList();
    /**
     * Both flags start false until a setter is called.
     */
    private boolean unique;
    private boolean clustered;

    public DbIndexProjection(SqlIdentifier name)
    {
        Preconditions.checkNotNull(name, "name must not be null");
        this.name = name;
    }

    @Override
    public SqlIdentifier getName()
    {
        return name;
    }

    @Override
    public boolean isUnique()
    {
        return unique;
    }

    @Override
    public void setUnique(boolean unique)
    {
        this.unique = unique;
    }

    @Override
    public boolean isClustered()
    {
        return clustered;
    }

    @Override
    public void setClustered(boolean clustered)
    {
        this.clustered = clustered;
    }

    @Override
    public void add(IDbColumn column)
    {
        // Appended in call order; duplicates are kept.
        columns.add(column);
    }

    @Override
    public void addAll(List<IDbColumn> columns)
    {
        // Copies the given list's elements in order; the caller's list itself is not kept.
        this.columns.addAll(columns);
    }

    @Override
    public void addNonKeyColumns(List<IDbColumn> columns)
    {
        // Non-key columns go to their own list and never mix with key columns.
        nonKeyColumns.addAll(columns);
    }

    @Override
    public List<IDbColumn> getColumns()
    {
        // Returns the live list, so changes to it change this projection.
        return columns;
    }

    @Override
    public List<IDbColumn> getNonKeyColumns()
    {
        return nonKeyColumns;
    }
}
