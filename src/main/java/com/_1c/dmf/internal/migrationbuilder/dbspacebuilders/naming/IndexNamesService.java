/*
 * Builds every name as IX_, the entity name, an underscore and a suffix, through the private name
 * method.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders.naming;

import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.entities.Index;
import com._1c.dmf.sql.SqlIdentifier;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Names an index by its entity and its kind: IX_Entity_InternalKey, IX_Entity_Hash,
 * IX_Entity_HashRef, IX_Entity_2 for the entity index number 2 and IX_Entity_2_REF_STRING for one
 * of its variants.
 */
public class IndexNamesService
    implements IIndexNamesService
{
    @Override
    public SqlIdentifier internalKeyIndex(Entity entity, CompatibilityMode compatibilityMode)
    {
        return name(entity, "InternalKey");
    }

    @Override
    public SqlIdentifier hashIndex(Entity entity, CompatibilityMode compatibilityMode)
    {
        return name(entity, "Hash");
    }

    @Override
    public SqlIdentifier hashRefIndex(Entity entity, CompatibilityMode compatibilityMode)
    {
        return name(entity, "HashRef");
    }

    @Override
    public SqlIdentifier index(Entity entity, int number)
    {
        // Number 0 for entity Goods gives IX_Goods_0.
        return name(entity, String.valueOf(number));
    }

    @Override
    public SqlIdentifier index(Index index, List<DataTypeKind> kinds)
    {
        Entity entity = index.getEntity();
        // The number is the index's position in its own entity's list, found by identity since
        // Index does not override equals; each kind then adds an underscore and its name. For the
        // second index of Document with kinds [NUMBER] the name is IX_Document_1_NUMBER, and with
        // no kinds it is IX_Document_1.
        return name(entity, entity.getIndexes().indexOf(index)
            + kinds.stream().map(kind -> "_" + kind).collect(Collectors.joining()));
    }

    private SqlIdentifier name(Entity entity, String kind)
    {
        return new SqlIdentifier("IX_" + entity.getName() + "_" + kind);
    }
}
