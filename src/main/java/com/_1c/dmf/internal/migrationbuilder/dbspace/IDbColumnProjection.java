package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.sql.SqlIdentifier;

/**
 * A column as it stands at one position.
 */
public interface IDbColumnProjection
{
    SqlIdentifier getName();
}
