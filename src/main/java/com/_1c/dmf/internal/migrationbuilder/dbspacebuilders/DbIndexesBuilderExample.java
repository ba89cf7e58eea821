/*
 * Builds a two-entity model by hand, recording tables and attribute columns in a
 * ChangesModelMapping, then hands both to DbIndexesBuilderFromEntities and reads back each table's
 * index list. Attribute columns are named from the kinds DataTypeMapper picks, so one attribute
 * may get several columns. Attributes, the RefSelf link and separators must exist before addTable,
 * which reads their columns from the mapping, and build comes last.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.ChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeMapper;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.naming.IndexNamesService;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.entities.Index;
import com._1c.dmf.model.entities.Model;
import com._1c.dmf.model.entities.SeparatorInfo;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Example: does the caller's part for DbIndexesBuilderFromEntities. It builds a small model and
 * the new tables that store it, as the tables builder of the larger program does, runs the builder
 * in each compatibility mode and prints the indexes of each table.
 */
public class DbIndexesBuilderExample
{
    private final Model model;
    private final DataTypeMapper dataTypeMapper = new DataTypeMapper();
    /**
     * Filled by attribute and addTable and then read by the builder, so one mapping serves a whole
     * run.
     */
    private final ChangesModelMapping mapping = new ChangesModelMapping();
    private final List<DbTable> tables = Lists.newArrayList();

    DbIndexesBuilderExample(boolean additionalIndexesUsage)
    {
        model = new Model(additionalIndexesUsage);
    }

    public static void main(String[] args)
    {
        // Modes run oldest first, in the order CompatibilityMode declares them.
        for (CompatibilityMode mode : CompatibilityMode.values())
        {
            System.out.println(mode);
            // A fresh example per mode gives each run new tables, whose index lists only grow, and
            // a new mapping.
            DbIndexesBuilderExample example = new DbIndexesBuilderExample(true);
            example.addSample();
            example.build(mode).forEach(line -> System.out.println("    " + line));
        }
    }

    /**
     * A document separated by area and branch, with a composite-type owner, a key index that is
     * additional, and its goods, whose table repeats the separators.
     */
    void addSample()
    {
        // A null parent makes Document a top entity, so its table gets no ParentRef or InternalKey
        // column.
        Entity document = entity("Document", null);
        Attribute ref = attribute(document, "Ref", DataTypeKind.REF);
        // Set before addTable, which takes the first column of the RefSelf attribute, here the
        // single column Ref.
        document.setRefSelf(ref);
        // Area is both a separator and an independent separator; Branch is only a separator.
        separator(document, attribute(document, "Area", DataTypeKind.NUMBER), true);
        separator(document, attribute(document, "Branch", DataTypeKind.STRING), false);
        // Two refs and a string: DataTypeMapper gives TYPE, REF_TABLE_ID, REF_ID and STRING, so
        // the columns are Owner_TYPE, Owner_REF_TABLE_ID, Owner_REF_ID and Owner_STRING.
        Attribute owner = attribute(document, "Owner", DataTypeKind.REF, DataTypeKind.REF, DataTypeKind.STRING);
        Attribute number = attribute(document, "Number", DataTypeKind.STRING);
        Attribute date = attribute(document, "Date", DataTypeKind.DATE);
        // Unique and clustered, keyed on Owner and Date, with Number as a non-key column.
        index(document, Arrays.asList(owner, date), Collections.singletonList(number), true, true, false, false);
        index(document, Arrays.asList(number, date), Collections.emptyList(), true, false, true, true);

        // Goods has Document as parent, so its table gets ParentRef and InternalKey columns and no
        // RefSelf column.
        Entity goods = entity("Goods", document);
        separator(goods, attribute(goods, "Area", DataTypeKind.NUMBER), true);
        separator(goods, attribute(goods, "Branch", DataTypeKind.STRING), false);
        Attribute product = attribute(goods, "Product", DataTypeKind.REF);
        // Keys on Document's Ref attribute, not one of Goods' own, and has no flags set.
        index(goods, Arrays.asList(ref, product), Collections.emptyList(), false, false, false, false);

        // Both tables exist only at NEW, are not temporary and have no hash column.
        addTable(document, ImmutableSet.of(DbPosition.NEW), false, false);
        addTable(goods, ImmutableSet.of(DbPosition.NEW), false, false);
    }

    Entity entity(String name, Entity parent)
    {
        return new Entity(name, model, parent);
    }

    /**
     * Adds an attribute to the entity, stored in one column per kind that the type list maps to.
     */
    Attribute attribute(Entity entity, String name, DataTypeKind... kinds)
    {
        DataTypeList types = DataTypeList.typeList(Arrays.stream(kinds).map(DataType::new).toArray(DataType[]::new));
        Attribute attribute = new Attribute(entity, types);
        entity.getAttributes().add(attribute);
        // EnumSet iterates in DataTypeColumnKind declaration order, which fixes the order of the
        // attribute's columns in the mapping.
        Set<DataTypeColumnKind> columnKinds = dataTypeMapper.getTypesMapping(types);
        for (DataTypeColumnKind kind : columnKinds)
        {
            // One kind keeps the plain name, as Date gives column Date; several add the kind, as
            // for Owner.
            mapping.addAttributeColumn(attribute, column(columnKinds.size() > 1 ? name + "_" + kind : name), kind);
        }
        return attribute;
    }

    void separator(Entity entity, Attribute attribute, boolean independent)
    {
        SeparatorInfo separator = new SeparatorInfo(attribute);
        entity.getSeparators().add(separator);
        if (independent)
        {
            entity.getIndependentSeparators().add(separator);
        }
    }

    void index(Entity entity, List<Attribute> attributes, List<Attribute> nonKeyAttributes, boolean unique,
        boolean clustered, boolean key, boolean additional)
    {
        entity.getIndexes().add(new Index(entity, attributes, nonKeyAttributes, unique, clustered, key, additional));
    }

    /**
     * Adds the table that stores the entity.
     */
    void addTable(Entity entity, Set<DbPosition> positions, boolean temporary, boolean hashColumn)
    {
        DbTable table = new DbTable(new SqlIdentifier(entity.getName()), positions, temporary);
        // Separator columns are gathered from the mapping, so the separator attributes must be
        // mapped first.
        mapping.addTable(table, entity, columns(entity.getSeparators()), columns(entity.getIndependentSeparators()),
            entity.hasParent() ? column("ParentRef") : null, entity.hasParent() ? column("InternalKey") : null,
            entity.hasRefSelf() ? mapping.getColumnsForAttribute(entity.getRefSelf()).get(0) : null,
            hashColumn ? column("Hash") : null);
        tables.add(table);
    }

    /**
     * Runs the builder on the tables and describes each index it built, table by table.
     */
    List<String> build(CompatibilityMode mode)
    {
        // The builder is set to the NEW position and the given mode, with names from
        // IndexNamesService and projections from DbObjectFactory.
        new DbIndexesBuilderFromEntities(DbPosition.NEW, mode, dataTypeMapper, new IndexNamesService(),
            new DbObjectFactory()).build(new DbSpace(tables), mapping);

        List<String> result = Lists.newArrayList();
        for (DbTable table : tables)
        {
            for (IDbIndex index : table.getIndexes())
            {
                IDbIndexProjection projection = index.projectOn(DbPosition.NEW);
                // Gives the table, the index name, unique and clustered when set, the key columns
                // and then the non-key columns; a key list of Number and Date prints (Number,
                // Date) and an empty non-key list prints include ().
                result.add(table.getName() + " " + projection.getName() + (projection.isUnique() ? " unique" : "")
                    + (projection.isClustered() ? " clustered" : "") + names(projection.getColumns()) + " include"
                    + names(projection.getNonKeyColumns()));
            }
        }
        return result;
    }

    private List<IDbColumn> columns(List<SeparatorInfo> separators)
    {
        // Flattens each separator's attribute columns in order, so a separator stored in several
        // columns adds all of them.
        return separators.stream().flatMap(separator -> mapping.getColumnsForAttribute(separator.getAttribute())
            .stream()).collect(Collectors.toList());
    }

    private static IDbColumn column(String name)
    {
        // A new DbColumn each call, named only at NEW; as DbColumn keeps identity equality, two
        // calls with the same name give different map keys.
        return new DbColumn(ImmutableMap.of(DbPosition.NEW, new SqlIdentifier(name)));
    }

    private static String names(List<IDbColumn> columns)
    {
        return columns.stream().map(column -> column.projectOn(DbPosition.NEW).getName().toString())
            .collect(Collectors.joining(", ", " (", ")"));
    }
}
