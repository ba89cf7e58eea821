package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.sql.SqlIdentifier;

public interface IDbObjectFactory
{
    /**
     * Creates an empty index projection with the given name.
     */
    IDbIndexProjection createDbIndex(SqlIdentifier name);
}
