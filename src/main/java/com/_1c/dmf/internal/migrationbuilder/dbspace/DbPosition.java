package com._1c.dmf.internal.migrationbuilder.dbspace;

/**
 * The two states of the DB that a migration compares: before it and after it.
 */
public enum DbPosition
{
    OLD,
    NEW
}
