package com._1c.dmf.model.entities;

/**
 * Compatibility modes, from the oldest to the newest.
 */
public enum CompatibilityMode
{
    VERSION_8_3_7,
    VERSION_8_3_10;

    /**
     * True when this mode is the given version or a later one.
     */
    public boolean checkCompatibility(CompatibilityMode version)
    {
        return compareTo(version) >= 0;
    }
}
