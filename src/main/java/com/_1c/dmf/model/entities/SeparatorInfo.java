/*
 * Wraps the single Attribute used as a separator, rejecting null at construction so getAttribute
 * never returns null.
 */
package com._1c.dmf.model.entities;

import com.google.common.base.Preconditions;

public class SeparatorInfo
{
    private final Attribute attribute;

    public SeparatorInfo(Attribute attribute)
    {
        Preconditions.checkNotNull(attribute, "attribute must not be null");
        this.attribute = attribute;
    }

    public Attribute getAttribute()
    {
        return attribute;
    }
}
