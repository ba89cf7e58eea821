package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

import java.util.Map;

public class DbColumn
    implements IDbColumn
{
    private final Map<DbPosition, SqlIdentifier> names;

    /**
     * @param names the column's name at each position it is present in
     */
    public DbColumn(Map<DbPosition, SqlIdentifier> names)
    {
        Preconditions.checkNotNull(names, "names must not be null");
        this.names = names;
    }

    @Override
    public IDbColumnProjection projectOn(DbPosition position)
    {
        return () -> names.get(position);
    }
}
