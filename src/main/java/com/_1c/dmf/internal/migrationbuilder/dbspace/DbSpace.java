/*
 * Fixed, ordered list of a DB space's tables.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

public class DbSpace
    implements IDbSpace
{
    private final List<IDbTable> tables;

    public DbSpace(Collection<? extends IDbTable> tables)
    {
        // copyOf takes a snapshot, so later changes to the passed collection are not seen.
        this.tables = ImmutableList.copyOf(tables);
    }

    @Override
    public List<IDbTable> getTables()
    {
        return tables;
    }
}
