package com._1c.dmf.internal.migrationbuilder.dbspace;

import java.util.List;

public interface IDbTable
{
    boolean presentOnlyIn(DbPosition position);

    boolean isTemporary();

    /**
     * Adds an index that is present at the position only, with the given projection.
     */
    void addIndex(DbPosition position, IDbIndexProjection projection);

    List<IDbIndex> getIndexes();
}
