/*
 * Holds the message texts of the DB space builders as one lambda constant.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.entities.Index;

/**
 * Messages of the DB space builders.
 */
interface IMessagesList
{
    /**
     * indexOf gives the index's place in its entity's list, found by identity.
     */
    IMessagesList Messages = (index, entity) -> String.format(
        "Index %d of entity %s must not be a key: the entity has a parent", entity.getIndexes().indexOf(index),
        entity.getName());

    String index_for_entity_with_parent_must_not_be_key(Index index, Entity entity);
}
