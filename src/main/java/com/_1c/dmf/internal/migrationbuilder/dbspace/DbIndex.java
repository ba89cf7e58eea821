/*
 * Each position maps to at most one projection, and the constructor fills the first one through
 * replaceProjection, so its null checks hold from the start.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import com.google.common.base.Preconditions;

import java.util.EnumMap;
import java.util.Map;

/**
 * A DB index, with one projection per position it is present in.
 */
public class DbIndex
    implements IDbIndex
{
    private final Map<DbPosition, IDbIndexProjection> projections = new EnumMap<>(DbPosition.class);

    public DbIndex(DbPosition position, IDbIndexProjection projection)
    {
        replaceProjection(position, projection);
    }

    @Override
    public boolean presentIn(DbPosition position)
    {
        return projections.containsKey(position);
    }

    @Override
    public IDbIndexProjection projectOn(DbPosition position)
    {
        // Null when the index is not present at that position; presentIn tells which case applies.
        return projections.get(position);
    }

    @Override
    public void replaceProjection(DbPosition position, IDbIndexProjection projection)
    {
        Preconditions.checkNotNull(position, "position must not be null");
        Preconditions.checkNotNull(projection, "projection must not be null");

        // Replaces any projection already at the position.
        projections.put(position, projection);
    }
}
