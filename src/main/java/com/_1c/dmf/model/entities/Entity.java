package com._1c.dmf.model.entities;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * An entity of the model. Its attributes belong to it, so the caller creates the entity first and
 * then fills the lists that the getters return and sets its RefSelf attribute.
 */
public class Entity
{
    private final String name;
    private final Model model;
    private final Entity parent;
    private final List<Attribute> attributes = Lists.newArrayList();
    private final List<Index> indexes = Lists.newArrayList();
    private final List<SeparatorInfo> separators = Lists.newArrayList();
    private final List<SeparatorInfo> independentSeparators = Lists.newArrayList();
    private Attribute refSelf;

    /**
     * @param parent the owning entity of a child entity, or null for a top one
     */
    public Entity(String name, Model model, Entity parent)
    {
        Preconditions.checkNotNull(name, "name must not be null");
        Preconditions.checkNotNull(model, "model must not be null");

        this.name = name;
        this.model = model;
        this.parent = parent;
    }

    public String getName()
    {
        return name;
    }

    public Model getModel()
    {
        return model;
    }

    public boolean hasParent()
    {
        return parent != null;
    }

    public Entity getParent()
    {
        return parent;
    }

    public List<Attribute> getAttributes()
    {
        return attributes;
    }

    public List<Index> getIndexes()
    {
        return indexes;
    }

    /**
     * All separators, the independent ones among them.
     */
    public List<SeparatorInfo> getSeparators()
    {
        return separators;
    }

    public List<SeparatorInfo> getIndependentSeparators()
    {
        return independentSeparators;
    }

    public boolean hasRefSelf()
    {
        return refSelf != null;
    }

    public Attribute getRefSelf()
    {
        return refSelf;
    }

    public void setRefSelf(Attribute refSelf)
    {
        this.refSelf = refSelf;
    }
}
