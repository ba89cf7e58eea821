package com._1c.dmf.internal.migrationbuilder.dbspacebuilders.naming;

import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.entities.Index;
import com._1c.dmf.sql.SqlIdentifier;

import java.util.List;

/**
 * Names the DB indexes of an entity's table.
 */
public interface IIndexNamesService
{
    SqlIdentifier internalKeyIndex(Entity entity, CompatibilityMode compatibilityMode);

    SqlIdentifier hashIndex(Entity entity, CompatibilityMode compatibilityMode);

    SqlIdentifier hashRefIndex(Entity entity, CompatibilityMode compatibilityMode);

    /**
     * Names the entity index with the given number in the entity's index list.
     */
    SqlIdentifier index(Entity entity, int number);

    /**
     * Names one DB index of an entity index, by the data type kind chosen for each of its attributes.
     */
    SqlIdentifier index(Index index, List<DataTypeKind> kinds);
}
