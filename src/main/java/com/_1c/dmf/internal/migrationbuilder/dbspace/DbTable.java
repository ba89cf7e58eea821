/*
 * Table of a DB space: a name, the positions it exists at, a temporary flag, and indexes that
 * callers add one by one.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

public class DbTable
    implements IDbTable
{
    private final SqlIdentifier name;
    private final Set<DbPosition> positions;
    private final boolean temporary;
    private final List<IDbIndex> indexes = Lists.newArrayList();

    public DbTable(SqlIdentifier name, Set<DbPosition> positions, boolean temporary)
    {
        Preconditions.checkNotNull(name, "name must not be null");
        Preconditions.checkNotNull(positions, "positions must not be null");

        this.name = name;
        this.positions = positions;
        this.temporary = temporary;
    }

    public SqlIdentifier getName()
    {
        return name;
    }

    @Override
    public boolean presentOnlyIn(DbPosition position)
    {
        // True only for an exact one-element match: {NEW} gives true for NEW, while {OLD, NEW}
        // gives false for both.
        return positions.equals(ImmutableSet.of(position));
    }

    @Override
    public boolean isTemporary()
    {
        return temporary;
    }

    @Override
    public void addIndex(DbPosition position, IDbIndexProjection projection)
    {
        // Each call wraps the projection in a new DbIndex present at that position only, even when
        // an equal one is already there.
        indexes.add(new DbIndex(position, projection));
    }

    @Override
    public List<IDbIndex> getIndexes()
    {
        // The live list, in the order added.
        return indexes;
    }
}
