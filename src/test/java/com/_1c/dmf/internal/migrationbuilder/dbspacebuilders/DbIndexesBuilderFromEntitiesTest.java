/*
 * Checks which index rows the builder yields for entities under each compatibility mode, driving
 * it through DbIndexesBuilderExample. Each test starts a fresh example, declares entities,
 * attributes, separators, indexes and tables, then calls build and compares the returned strings,
 * in order, with the expected list. A row reads: entity, index name, optional unique and clustered
 * markers, key columns in brackets, then included columns. The same sample produces different rows
 * in the 8.3.7 and 8.3.10 modes, so the mode passed to build decides which rules apply.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.Entity;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the builder through the example, which joins the project's classes as their caller does.
 */
public class DbIndexesBuilderFromEntitiesTest
{
    /**
     * Single-position set for tables present only on the NEW side; because it is immutable, every
     * test can share it.
     */
    private static final Set<DbPosition> NEW = ImmutableSet.of(DbPosition.NEW);

    @Test
    public void buildsIndexesBefore8310()
    {
        DbIndexesBuilderExample example = new DbIndexesBuilderExample(true);
        example.addSample();

        // Before 8.3.10 the Owner index is one row holding all four Owner columns and stays unique
        // clustered, and Document's Hash and HashRef rows come after its numbered indexes.
        assertEquals(Arrays.asList(
            "Document IX_Document_0 unique clustered (Area, Branch, Owner_TYPE, Owner_REF_TABLE_ID, Owner_REF_ID, "
                + "Owner_STRING, Date) include (Number)",
            "Document IX_Document_1 unique (Area, Number, Date) include ()",
            "Document IX_Document_Hash unique clustered (Area, Branch, Ref) include ()",
            "Document IX_Document_HashRef unique (Area, Ref) include ()",
            "Goods IX_Goods_InternalKey unique clustered (Area, ParentRef, InternalKey) include ()",
            "Goods IX_Goods_0 (Area, ParentRef, Product) include ()"),
            example.build(CompatibilityMode.VERSION_8_3_7));
    }

    @Test
    public void buildsIndexesFrom8310()
    {
        DbIndexesBuilderExample example = new DbIndexesBuilderExample(true);
        example.addSample();

        // From 8.3.10 the Owner index splits into one row per type variant, named by its columns'
        // kinds: the REF variant keeps the reference columns and the clustering, the STRING
        // variant keeps Owner_STRING, and neither stays unique; Goods_0 also gains Branch and the
        // Hash rows now lead.
        assertEquals(Arrays.asList(
            "Document IX_Document_Hash unique clustered (Area, Branch, Ref) include ()",
            "Document IX_Document_HashRef unique (Area, Ref) include ()",
            "Document IX_Document_0_REF_DATE_STRING clustered (Area, Branch, Owner_TYPE, Owner_REF_TABLE_ID, "
                + "Owner_REF_ID, Date) include (Number)",
            "Document IX_Document_0_STRING_DATE_STRING (Area, Branch, Owner_TYPE, Owner_STRING, Date) include (Number)",
            "Document IX_Document_1_STRING_DATE unique (Area, Number, Date) include ()",
            "Goods IX_Goods_InternalKey unique clustered (Area, ParentRef, InternalKey) include ()",
            "Goods IX_Goods_0_REF_REF (Area, Branch, ParentRef, Product) include ()"),
            example.build(CompatibilityMode.VERSION_8_3_10));
    }

    @Test
    public void buildsOnlyNewPersistentTablesAndAdditionalIndexesOnlyWhenUsed()
    {
        // With false, the index declared with its last flag set (on Y) yields no row.
        DbIndexesBuilderExample example = new DbIndexesBuilderExample(false);
        Entity entity = example.entity("New", null);
        example.index(entity, Collections.singletonList(example.attribute(entity, "X", DataTypeKind.NUMBER)),
            Collections.emptyList(), false, false, false, false);
        example.index(entity, Collections.singletonList(example.attribute(entity, "Y", DataTypeKind.NUMBER)),
            Collections.emptyList(), false, false, false, true);
        // Of these three tables for one entity, only the first (NEW alone, both flags false)
        // yields a row, so the expected list has a single entry.
        example.addTable(entity, NEW, false, false);
        example.addTable(entity, ImmutableSet.of(DbPosition.OLD, DbPosition.NEW), false, false);
        example.addTable(entity, NEW, true, false);

        assertEquals(Collections.singletonList("New IX_New_0 (X) include ()"),
            example.build(CompatibilityMode.VERSION_8_3_7));
    }

    @Test
    public void before8310ChildKeyIndexYieldsClusteringAndRepeatedIndexIsSkipped()
    {
        DbIndexesBuilderExample example = new DbIndexesBuilderExample(true);
        Entity child = example.entity("Child", example.entity("Parent", null));
        Attribute x = example.attribute(child, "X", DataTypeKind.NUMBER);
        example.index(child, Collections.singletonList(x), Collections.emptyList(), false, true, false, false);
        // This repeats the index on X and is skipped, yet it still takes number 1, so Y's index
        // becomes IX_Child_2.
        example.index(child, Collections.singletonList(x), Collections.emptyList(), true, false, false, false);
        example.index(child, Collections.singletonList(example.attribute(child, "Y", DataTypeKind.NUMBER)),
            Collections.emptyList(), false, false, false, false);
        example.addTable(child, NEW, false, false);

        // Because X's index already holds the clustering, the child's InternalKey index is unique
        // but not clustered, unlike Goods in the sample.
        assertEquals(Arrays.asList(
            "Child IX_Child_InternalKey unique (ParentRef, InternalKey) include ()",
            "Child IX_Child_0 clustered (X) include ()",
            "Child IX_Child_2 (Y) include ()"),
            example.build(CompatibilityMode.VERSION_8_3_7));
    }

    @Test
    public void before8310CutsIndexesToSixteenColumns()
    {
        DbIndexesBuilderExample example = new DbIndexesBuilderExample(true);
        Entity entity = example.entity("T", null);
        List<Attribute> attributes = Lists.newArrayList();
        for (int i = 0; i < 18; i++)
        {
            attributes.add(example.attribute(entity, "A" + i, DataTypeKind.NUMBER));
        }
        example.index(entity, attributes.subList(0, 17), attributes.subList(17, 18), true, false, false, false);
        example.index(entity, attributes.subList(0, 12), attributes.subList(12, 18), true, false, false, false);
        example.addTable(entity, NEW, false, false);

        // The first index has 17 keys, so it is cut to A0..A15 and loses both A17 and the unique
        // marker. The second has 12 keys plus 6 included columns, 18 in all, so its includes are
        // cut to A12..A15 for a total of 16, and it stays unique.
        assertEquals(Arrays.asList(
            "T IX_T_0 (A0, A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, A11, A12, A13, A14, A15) include ()",
            "T IX_T_1 unique (A0, A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, A11) include (A12, A13, A14, A15)"),
            example.build(CompatibilityMode.VERSION_8_3_7));
    }

    @Test
    public void buildsHashRefIndexOnlyWhenIndependentSeparatorsAreFewer()
    {
        // Every compatibility mode must give the same three rows.
        for (CompatibilityMode mode : CompatibilityMode.values())
        {
            DbIndexesBuilderExample example = new DbIndexesBuilderExample(true);
            for (String name : Arrays.asList("Independent", "Dependent", "Unseparated"))
            {
                Entity entity = example.entity(name, null);
                entity.setRefSelf(example.attribute(entity, "Ref", DataTypeKind.REF));
                if (!name.equals("Unseparated"))
                {
                    // Only "Independent" passes true as the last argument.
                    example.separator(entity, example.attribute(entity, "Area", DataTypeKind.NUMBER),
                        name.equals("Independent"));
                }
                example.addTable(entity, NEW, false, false);
            }

            // Dependent has one separator but no independent one, so it also gets a HashRef row
            // keyed by Ref alone. Independent gets only its Hash row, and Unseparated gets no row
            // at all.
            assertEquals(mode.toString(), Arrays.asList(
                "Independent IX_Independent_Hash unique clustered (Area, Ref) include ()",
                "Dependent IX_Dependent_Hash unique clustered (Area, Ref) include ()",
                "Dependent IX_Dependent_HashRef unique (Ref) include ()"),
                example.build(mode));
        }
    }

    @Test
    public void from8310VariantBudgetStopsAnIndexRefusedAnAttribute()
    {
        DbIndexesBuilderExample example = new DbIndexesBuilderExample(true);
        Entity entity = example.entity("T", null);
        List<Attribute> attributes = Lists.newArrayList();
        for (String name : Arrays.asList("First", "Second", "Third", "Fourth"))
        {
            attributes.add(example.attribute(entity, name, DataTypeKind.BOOLEAN, DataTypeKind.NUMBER,
                DataTypeKind.STRING, DataTypeKind.DATE));
        }
        attributes.add(example.attribute(entity, "Last", DataTypeKind.NUMBER));
        example.index(entity, attributes, Collections.emptyList(), false, false, false, false);
        example.addTable(entity, NEW, false, false);

        List<String> indexes = example.build(CompatibilityMode.VERSION_8_3_10);

        // First, Second and Third each have four type kinds, giving 4 × 4 × 4 = 64 variant rows.
        // Fourth would raise that to 256 and is refused. Last has one kind but is dropped too,
        // because the index stops at the first refused attribute.
        assertEquals(64, indexes.size());
        assertTrue(indexes.stream().noneMatch(index -> index.contains("Fourth") || index.contains("Last")));
    }

    @Test
    public void from8310HashColumnPrefixIndexesAndSeparatorFallback()
    {
        DbIndexesBuilderExample example = new DbIndexesBuilderExample(true);
        Entity hashed = example.entity("Hashed", null);
        Attribute x = example.attribute(hashed, "X", DataTypeKind.NUMBER);
        Attribute y = example.attribute(hashed, "Y", DataTypeKind.NUMBER);
        example.index(hashed, Arrays.asList(x, y), Collections.emptyList(), false, false, false, false);
        example.index(hashed, Collections.singletonList(x), Collections.emptyList(), false, false, false, false);
        example.index(hashed, Arrays.asList(x, y, example.attribute(hashed, "Z", DataTypeKind.NUMBER)),
            Collections.emptyList(), true, false, false, false);
        // With the last flag true, every row for this table begins with a Hash column.
        example.addTable(hashed, NEW, false, true);
        Entity separated = example.entity("Separated", null);
        example.separator(separated, example.attribute(separated, "Area", DataTypeKind.NUMBER), true);
        example.addTable(separated, NEW, false, false);

        // (X, Y) and (X) are prefixes of (X, Y, Z), so they yield no rows. Separated has no Ref,
        // so its Hash index falls back to Area alone and is not unique.
        assertEquals(Arrays.asList(
            "Hashed IX_Hashed_2_NUMBER_NUMBER_NUMBER (Hash, X, Y, Z) include ()",
            "Separated IX_Separated_Hash clustered (Area) include ()"),
            example.build(CompatibilityMode.VERSION_8_3_10));
    }

    @Test(expected = MigrationBuilderException.class)
    public void from8310KeyIndexOnChildEntityThrows()
    {
        DbIndexesBuilderExample example = new DbIndexesBuilderExample(true);
        Entity child = example.entity("Child", example.entity("Parent", null));
        example.index(child, Collections.singletonList(example.attribute(child, "X", DataTypeKind.NUMBER)),
            Collections.emptyList(), true, false, true, false);
        example.addTable(child, NEW, false, false);

        // From 8.3.10 an index on a child entity with its third flag set cannot be built, so build
        // throws MigrationBuilderException.
        example.build(CompatibilityMode.VERSION_8_3_10);
    }
}
