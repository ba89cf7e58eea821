/*
 * Describes one index of an entity: the entity, the ordered key attributes and non-key attributes,
 * and four flags fixed at creation.
 */
package com._1c.dmf.model.entities;

import com.google.common.base.Preconditions;

import java.util.List;

public class Index
{
    private final Entity entity;
    /**
     * Both attribute lists are held as passed, not copied, so changes by the caller show through;
     * either may be empty but not null.
     */
    private final List<Attribute> attributes;
    private final List<Attribute> nonKeyAttributes;
    private final boolean unique;
    private final boolean clustered;
    /**
     * A key index whose entity has a parent is what the IMessagesList message reports.
     */
    private final boolean key;
    private final boolean additional;

    public Index(Entity entity, List<Attribute> attributes, List<Attribute> nonKeyAttributes, boolean unique,
        boolean clustered, boolean key, boolean additional)
    {
        Preconditions.checkNotNull(entity, "entity must not be null");
        Preconditions.checkNotNull(attributes, "attributes must not be null");
        Preconditions.checkNotNull(nonKeyAttributes, "nonKeyAttributes must not be null");

        this.entity = entity;
        this.attributes = attributes;
        this.nonKeyAttributes = nonKeyAttributes;
        this.unique = unique;
        this.clustered = clustered;
        this.key = key;
        this.additional = additional;
    }

    /**
     * The entity given here is the one IndexNamesService searches for the index's position.
     */
    public Entity getEntity()
    {
        return entity;
    }

    public List<Attribute> getAttributes()
    {
        return attributes;
    }

    public List<Attribute> getNonKeyAttributes()
    {
        return nonKeyAttributes;
    }

    public boolean isUnique()
    {
        return unique;
    }

    public boolean isClustered()
    {
        return clustered;
    }

    public boolean isKey()
    {
        return key;
    }

    public boolean isAdditional()
    {
        return additional;
    }
}
