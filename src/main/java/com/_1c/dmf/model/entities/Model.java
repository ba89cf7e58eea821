/*
 * Holds one immutable flag, set at construction, telling whether additional indexes are used.
 */
package com._1c.dmf.model.entities;

public class Model
{
    private final boolean additionalIndexesUsage;

    public Model(boolean additionalIndexesUsage)
    {
        this.additionalIndexesUsage = additionalIndexesUsage;
    }

    public boolean isAdditionalIndexesUsage()
    {
        return additionalIndexesUsage;
    }
}
