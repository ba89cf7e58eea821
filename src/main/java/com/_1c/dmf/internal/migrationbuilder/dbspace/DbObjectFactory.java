/*
 * Creates each index projection as a new DbIndexProjection with the given name.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.sql.SqlIdentifier;

public class DbObjectFactory
    implements IDbObjectFactory
{
    @Override
    public IDbIndexProjection createDbIndex(SqlIdentifier name)
    {
        return new DbIndexProjection(name);
    }
}
