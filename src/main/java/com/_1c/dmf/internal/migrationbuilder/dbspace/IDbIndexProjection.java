package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.sql.SqlIdentifier;

import java.util.List;

/**
 * An index as it stands at one position: key columns and non-key columns, each in the order added.
 */
public interface IDbIndexProjection
{
    SqlIdentifier getName();

    boolean isUnique();

    void setUnique(boolean unique);

    boolean isClustered();

    void setClustered(boolean clustered);

    void add(IDbColumn column);

    void addAll(List<IDbColumn> columns);

    void addNonKeyColumns(List<IDbColumn> columns);

    List<IDbColumn> getColumns();

    List<IDbColumn> getNonKeyColumns();
}
