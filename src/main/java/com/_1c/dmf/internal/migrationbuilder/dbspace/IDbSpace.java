/*
 * The tables of a DB space, handed to IDbSpaceBuilder.build.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import java.util.List;

public interface IDbSpace
{
    List<IDbTable> getTables();
}
