/*
 * An index whose projection can differ per position and be replaced.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

public interface IDbIndex
{
    boolean presentIn(DbPosition position);

    IDbIndexProjection projectOn(DbPosition position);

    void replaceProjection(DbPosition position, IDbIndexProjection projection);
}
