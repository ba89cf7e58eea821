/*
 * Ties a type list to its entity; both are required, and the constructor does not add the
 * attribute to the entity's list, so callers do that.
 */
package com._1c.dmf.model.entities;

import com.google.common.base.Preconditions;

public class Attribute
{
    private final Entity entity;
    private final DataTypeList types;

    public Attribute(Entity entity, DataTypeList types)
    {
        Preconditions.checkNotNull(entity, "entity must not be null");
        Preconditions.checkNotNull(types, "types must not be null");

        this.entity = entity;
        this.types = types;
    }

    public Entity getEntity()
    {
        return entity;
    }

    public DataTypeList getTypes()
    {
        return types;
    }
}
