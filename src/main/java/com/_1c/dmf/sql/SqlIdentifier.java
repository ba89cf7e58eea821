/*
 * Wraps a non-null SQL name so that identifiers compare, hash and print by that string alone.
 */
package com._1c.dmf.sql;

import com.google.common.base.Preconditions;

/**
 * An SQL name; two identifiers with the same name are equal.
 */
public final class SqlIdentifier
{
    private final String name;

    public SqlIdentifier(String name)
    {
        Preconditions.checkNotNull(name, "name must not be null");
        this.name = name;
    }

    @Override
    public boolean equals(Object other)
    {
        // String.equals is case-sensitive, so "Name" and "NAME" give different identifiers.
        return other instanceof SqlIdentifier && name.equals(((SqlIdentifier)other).name);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        return name;
    }
}
