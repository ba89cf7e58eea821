/*
 * A column whose name can differ per position.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

public interface IDbColumn
{
    IDbColumnProjection projectOn(DbPosition position);
}
