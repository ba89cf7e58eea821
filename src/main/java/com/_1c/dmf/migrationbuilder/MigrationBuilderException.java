/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com._1c.dmf.migrationbuilder;

public class MigrationBuilderException
    extends RuntimeException
{
    public MigrationBuilderException(String message)
    {
        super(message);
    }
}
