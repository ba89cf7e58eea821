package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;

/**
 * Builds a part of a migration's DB space.
 */
public interface IDbSpaceBuilder
{
    void build(IDbSpace dbSpace, IChangesModelMapping mapping);
}
