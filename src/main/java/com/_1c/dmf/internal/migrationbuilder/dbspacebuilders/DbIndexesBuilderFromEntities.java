/*
 * Creates the database indexes for each table that exists only in the builder's position, based on
 * the entity model that the mapping links to that table. `build` picks the tables and hands each
 * one to `buildIndexesForEntity`. That method takes one of two paths, depending on whether
 * `compatibilityMode.checkCompatibility(VERSION_8_3_10)` holds. Both paths add fixed internal-key,
 * hash and hash-ref indexes, then turn each model `Index` into one or more database indexes capped
 * at `MAX_COLUMN_IN_INDEX` columns. The compatible path also splits multi-typed attributes into
 * per-type column groups, keeps the total number of generated indexes within `REAL_INDEXES_MAX`,
 * and merges duplicates against indexes already on the table.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.IDataTypeMapper;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.naming.IIndexNamesService;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.entities.Index;
import com._1c.dmf.model.entities.SeparatorInfo;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Keeps only immutable configuration, so one instance can build several spaces; per-table state
 * such as the column-group cache is created inside each call.
 */
public class DbIndexesBuilderFromEntities
    implements IDbSpaceBuilder
{

    /**
     * Cap on key plus non-key columns in one index; indexes built over it are truncated and lose
     * their unique flag.
     */
    private static final int MAX_COLUMN_IN_INDEX = 16;
    /**
     * Budget for the summed number of type combinations over all of an entity's indexes;
     * `attributeIndexLimit` stops adding attributes to an index once the sum would go past it.
     */
    private static final int REAL_INDEXES_MAX = 128;
    /**
     * Side of the db space whose tables are indexed; every index is added to, projected on and
     * compared within this position.
     */
    private final DbPosition position;
    /**
     * Chooses between the two build paths and, in the compatible path, whether multi-typed
     * attributes are split into per-type indexes (`VERSION_8_3_7`).
     */
    private final CompatibilityMode compatibilityMode;
    private final IDataTypeMapper dataTypeMapper;
    private final IIndexNamesService nameService;
    private final IDbObjectFactory dbObjectFactory;

    /**
     * Every argument is required; a null one makes `Preconditions.checkNotNull` throw a
     * `NullPointerException` with the given message.
     */
    public DbIndexesBuilderFromEntities(DbPosition position, CompatibilityMode compatibilityMode,
        IDataTypeMapper dataTypeMapper, IIndexNamesService nameService, IDbObjectFactory dbObjectFactory)
    {
        Preconditions.checkNotNull(position, "position must not be null");
        Preconditions.checkNotNull(compatibilityMode, "compatibilityMode must not be null");
        Preconditions.checkNotNull(dataTypeMapper, "dataTypeMapper must not be null");
        Preconditions.checkNotNull(nameService, "nameService must not be null");
        Preconditions.checkNotNull(dbObjectFactory, "dbObjectFactory must not be null");

        this.position = position;
        this.compatibilityMode = compatibilityMode;
        this.dataTypeMapper = dataTypeMapper;
        this.nameService = nameService;
        this.dbObjectFactory = dbObjectFactory;
    }

    @Override
    public void build(IDbSpace dbSpace, IChangesModelMapping mapping)
    {
        Preconditions.checkNotNull(dbSpace, "dbSpace must not be null");
        Preconditions.checkNotNull(mapping, "mapping must not be null");

        // Tables also present in the other position get no indexes here; temporary tables are
        // skipped as well.
        List<IDbTable> dbTables = dbSpace.getTables().stream()
            .filter(table -> table.presentOnlyIn(position))
            .filter(table -> !table.isTemporary())
            .collect(Collectors.toList());

        for (IDbTable dbTable : dbTables)
        {
            if (!dbTable.isTemporary())
            {
                buildIndexesForEntity(position, dbTable, mapping);
            }
        }
    }

    /**
     * Dispatches to `buildIndexesCompatibleMode` when the mode is compatible with
     * `VERSION_8_3_10`. Otherwise it builds the internal-key index, then the entity's indexes
     * without repeats, then the self-reference hash indexes, in that order, so that `wasClustered`
     * reflects the earlier ones.
     */
    private void buildIndexesForEntity(DbPosition position, IDbTable dbTable, IChangesModelMapping mapping)
    {
        if (compatibilityMode.checkCompatibility(CompatibilityMode.VERSION_8_3_10))
        {
            buildIndexesCompatibleMode(position, dbTable, mapping);
            return;
        }

        Entity entity = mapping.getEntityByTable(dbTable);
        // Records whether a clustered index has been assigned, so the hash-ref index only takes
        // clustering when nothing before it did.
        boolean wasClustered = false;
        if (entity.hasParent())
        {
            // Child entities get a unique index on independent separators, parent reference and
            // internal key, which identifies a row within its parent.
            IDbIndexProjection dbIndex = dbObjectFactory.createDbIndex(nameService.internalKeyIndex(entity, compatibilityMode));
            dbIndex.setUnique(true);

            // Clustering goes to this index only if none of the entity's own indexes is marked
            // clustered, so a model-declared clustered index keeps that role.
            if (entity.getIndexes().stream().noneMatch(Index::isClustered))
            {
                dbIndex.setClustered(true);
                wasClustered = true;
            }

            // SEPARATOR1, SEPARATOR2, ..., SEPARATORn
            dbIndex.addAll(mapping.getIndependentSeparatorColumns(dbTable));
            // PARENTREF (ParentRef_Tabname)
            dbIndex.add(mapping.getParentReferenceColumn(dbTable));
            // INTERNALKEY (InternalKey)
            dbIndex.add(mapping.getInternalKeyColumn(dbTable));

            dbTable.addIndex(position, dbIndex);
        }

        // additional indexes
        List<Index> entityIndexes = getIndexes(entity);
        // The loop position is passed to `nameService.index`, so names follow the order of the
        // filtered list, and a skipped duplicate still uses up its number.
        for (int indexesIdx = 0; indexesIdx < entityIndexes.size(); indexesIdx++)
        {
            Index entityIndex = entityIndexes.get(indexesIdx);
            // Compares only with earlier entries, so the first of several indexes with the same
            // key and non-key attribute lists is kept. Example: `[A(x,y), B(x,y)]` builds A and
            // skips B.
            if (entityIndexes.stream().limit(indexesIdx)
                .anyMatch(compare -> entityIndex.getAttributes().equals(compare.getAttributes())
                    && entityIndex.getNonKeyAttributes().equals(compare.getNonKeyAttributes())))
            {
                // index with such field already exists, skip it
                continue;
            }

            dbTable.addIndex(position, makeDbIndex(nameService.index(entity, indexesIdx), entityIndex, dbTable, mapping));
        }

        // INDREFSELF
        if (entity.hasRefSelf())
        {
            // SEPARATOR1, SEPARATOR2, ..., SEPARATORn
            List<IDbColumn> hashDef = mapping.getSeparatorColumns(dbTable);

            // Without any separator columns no hash index is made, and `wasClustered` stays as it
            // was.
            if (!hashDef.isEmpty())
            {
                IDbIndexProjection dbIndex = dbObjectFactory
                    .createDbIndex(nameService.hashIndex(entity, compatibilityMode));
                dbIndex.setUnique(true);
                dbIndex.setClustered(true);
                wasClustered = true;
                dbIndex.addAll(hashDef);

                // REF (RefSelf)
                dbIndex.add(mapping.getRefSelfColumn(dbTable));

                dbTable.addIndex(position, dbIndex);
            }

            // independent separators
            List<IDbColumn> hashRefDef = mapping.getIndependentSeparatorColumns(dbTable);
            // A hash-ref index is needed when there are separators but no independent ones, or
            // when both exist and their counts differ. Example: 2 separators and 1 independent
            // separator give sizes 2 and 1, so the index is made; no separators at all never make
            // it.
            if (hashRefDef.isEmpty() && !hashDef.isEmpty()
                || (!hashDef.isEmpty() && !hashRefDef.isEmpty() && hashDef.size() != hashRefDef.size()))
            {
                // create independent index
                IDbIndexProjection dbIndex = dbObjectFactory
                    .createDbIndex(nameService.hashRefIndex(entity, compatibilityMode));
                dbIndex.setUnique(true);

                // The hash index above already sets `wasClustered`, so this index is clustered
                // only when no separators produced a hash index and no earlier index was
                // clustered.
                if (!wasClustered)
                {
                    dbIndex.setClustered(true);
                    wasClustered = true;
                }

                // SEPARATOR1, SEPARATOR2, ..., SEPARATORn
                if (!hashRefDef.isEmpty())
                {
                    dbIndex.addAll(hashRefDef);
                }

                // REF (RefSelf)
                dbIndex.add(mapping.getRefSelfColumn(dbTable));

                dbTable.addIndex(position, dbIndex);
            }
        }
    }

    /**
     * Leading columns are the independent separators for child entities and key indexes, and all
     * separator columns otherwise, followed by the attribute columns. Over 16 columns, the list is
     * cut to 16, uniqueness is dropped and non-key columns are omitted. At exactly 16, non-key
     * columns are omitted too. Below 16, non-key columns fill the rest. Example: 3 separators plus
     * 10 key columns leave room for 3 non-key columns.
     */
    private IDbIndexProjection makeDbIndex(SqlIdentifier sqlIndexName, Index index, IDbTable dbTable,
        IChangesModelMapping mapping)
    {
        IDbIndexProjection dbIndex = dbObjectFactory.createDbIndex(sqlIndexName);
        dbIndex.setUnique(index.isUnique());
        dbIndex.setClustered(index.isClustered());

        // additional indexes
        List<IDbColumn> indexColumns = Lists.newArrayList();
        if (index.getEntity().hasParent())
        {
            // SEPARATOR1, SEPARATOR2, ..., SEPARATORn
            indexColumns.addAll(mapping.getIndependentSeparatorColumns(dbTable));
        }
        else if (index.isKey())
        {
            // SEPARATOR1, SEPARATOR2, ..., SEPARATORn
            indexColumns.addAll(mapping.getIndependentSeparatorColumns(dbTable));
        }
        else
        {
            // SEPARATOR+REF
            indexColumns.addAll(mapping.getSeparatorColumns(dbTable));
        }
        indexColumns.addAll(attributesToColumns(index.getAttributes(), index, dbTable, mapping));
        // A truncated key no longer covers all of the index's attributes, so it cannot enforce the
        // model's uniqueness.
        if (indexColumns.size() > MAX_COLUMN_IN_INDEX)
        {
            // skip unique
            dbIndex.setUnique(false);
            indexColumns = indexColumns.subList(0, MAX_COLUMN_IN_INDEX);
        }
        else if (indexColumns.size() < MAX_COLUMN_IN_INDEX)
        {
            List<IDbColumn> nonKeyColumns = attributesToColumns(index.getNonKeyAttributes(), index, dbTable, mapping);
            // Example: 14 key columns and 5 non-key columns give 19, so only the first 2 non-key
            // columns are kept.
            if (indexColumns.size() + nonKeyColumns.size() > MAX_COLUMN_IN_INDEX)
            {
                nonKeyColumns = nonKeyColumns.subList(0, MAX_COLUMN_IN_INDEX - indexColumns.size());
            }
            dbIndex.addNonKeyColumns(nonKeyColumns);
        }

        dbIndex.addAll(indexColumns);

        return dbIndex;
    }

    /**
     * An attribute of the index's own entity expands to all columns the mapping gives it, possibly
     * several. An attribute of another entity becomes this table's parent reference column, one
     * column per such attribute.
     */
    private List<IDbColumn> attributesToColumns(Collection<Attribute> attributes, Index index, IDbTable dbTable,
        IChangesModelMapping mapping)
    {
        List<IDbColumn> result = Lists.newArrayList();
        for (Attribute attr : attributes)
        {
            if (attr.getEntity().equals(index.getEntity()))
            {
                result.addAll(mapping.getColumnsForAttribute(attr));
            }
            else
            {
                result.add(mapping.getParentReferenceColumn(dbTable));
            }
        }
        return result;
    }

    /**
     * Adds the fixed indexes first, then builds the attribute-to-column map and a group manager
     * shared by all entity indexes. Each entity index becomes one or more definitions, which are
     * prefixed, capped, and then added or merged with an existing duplicate. If the table still
     * has no indexes, a separator hash index is added last.
     */
    private void buildIndexesCompatibleMode(DbPosition position, IDbTable dbTable, IChangesModelMapping mapping)
    {
        Entity entity = mapping.getEntityByTable(dbTable);

        // Here the internal-key index of a child entity is always clustered, whatever its own
        // indexes declare.
        if (entity.hasParent())
        {
            IDbIndexProjection dbIndex = dbObjectFactory
                .createDbIndex(nameService.internalKeyIndex(entity, compatibilityMode));
            dbIndex.setUnique(true);
            dbIndex.setClustered(true);

            // SEPARATOR1, SEPARATOR2, ..., SEPARATORn
            dbIndex.addAll(mapping.getIndependentSeparatorColumns(dbTable));
            // PARENTREF (ParentRef_Tabname)
            dbIndex.add(mapping.getParentReferenceColumn(dbTable));
            // INTERNALKEY (InternalKey)
            dbIndex.add(mapping.getInternalKeyColumn(dbTable));

            dbTable.addIndex(position, dbIndex);
        }
        else if (entity.hasRefSelf() && !entity.getSeparators().isEmpty())
        {
            IDbIndexProjection hashIndex = dbObjectFactory.createDbIndex(nameService.hashIndex(entity,
                compatibilityMode));
            hashIndex.setUnique(true);
            hashIndex.setClustered(true);

            // SEPARATOR1, SEPARATOR2, ..., SEPARATORn
            hashIndex.addAll(mapping.getSeparatorColumns(dbTable));
            // REF (RefSelf)
            hashIndex.add(mapping.getRefSelfColumn(dbTable));

            dbTable.addIndex(position, hashIndex);

            // independent separators
            List<SeparatorInfo> independentSeparators = entity.getIndependentSeparators();
            // The extra non-clustered hash-ref index is made when there are no independent
            // separators, or when they differ from the full separator list. When both lists are
            // equal, the hash index already covers the same columns.
            if (independentSeparators.isEmpty() || !independentSeparators.equals(entity.getSeparators()))
            {
                // create independent index
                IDbIndexProjection hashRefIndex = dbObjectFactory.createDbIndex(nameService.hashRefIndex(entity,
                    compatibilityMode));
                hashRefIndex.setUnique(true);

                // SEPARATOR1, SEPARATOR2, ..., SEPARATORn
                hashRefIndex.addAll(mapping.getIndependentSeparatorColumns(dbTable));
                // REF (RefSelf)
                hashRefIndex.add(mapping.getRefSelfColumn(dbTable));

                dbTable.addIndex(position, hashRefIndex);
            }
        }

        // Maps each attribute to its columns by column kind, so column groups and separator
        // columns can be looked up by attribute.
        Map<Attribute, Map<DataTypeColumnKind, IDbColumn>> columnIndex = createColumnIndex(position, entity, dbTable,
            mapping);
        // Caches per-type column groups for each attribute of this table; every entity index in
        // the loop below shares it.
        IndexColumnGroupManager manager = new IndexColumnGroupManager(columnIndex);

        // additional indexes
        List<Index> entityIndexes = getIndexes(entity);
        // Per entity index, the number of leading attributes (key, then non-key) that may take
        // part in the combinations, so the total number of generated indexes stays within the
        // budget.
        int[] attributeIndexLimit = attributeIndexLimit(compatibilityMode, entityIndexes, manager);
        for (int indexCnt = 0; indexCnt < entityIndexes.size(); indexCnt++)
        {
            Index entityIndex = entityIndexes.get(indexCnt);

            List<IndexDef> dbIndexDefs = Lists.newArrayList();

            // With 8.3.7 compatibility, an index over multi-typed attributes turns into one
            // definition per combination of the attributes' per-type column groups.
            if (compatibilityMode.checkCompatibility(CompatibilityMode.VERSION_8_3_7))
            {
                // one index definition per combination of column groups
                int[] groupsCount = manager.getColumnGroupsCount(Iterables.limit(
                    Iterables.concat(entityIndex.getAttributes(), entityIndex.getNonKeyAttributes()),
                    attributeIndexLimit[indexCnt]));

                // Number of combinations. Example: group counts `[2,3]` give 6 index definitions.
                int indexCount = 1;
                for (int gc : groupsCount)
                {
                    indexCount *= gc;
                }

                for (int[] groupIndex : generateAllColumnsGroups(groupsCount))
                {
                    List<IndexColumnGroup> groups = Lists.newArrayList();

                    // Key attributes come first in `groups`; positions at or past this count hold
                    // non-key attributes.
                    int keyColumnsCount = entityIndex.getAttributes().size();

                    for (int i = 0; i < attributeIndexLimit[indexCnt]; i++)
                    {
                        Attribute attribute = i < keyColumnsCount ? entityIndex.getAttributes().get(i)
                            : entityIndex.getNonKeyAttributes().get(i - keyColumnsCount);
                        groups.add(manager.getColumnGroup(attribute, groupIndex[i]));
                    }

                    // The name encodes the data type kind chosen for each attribute. An index can
                    // be clustered if it is the only combination or if every varying attribute
                    // uses its REF group.
                    dbIndexDefs.add(new IndexDef(nameService.index(entityIndex, groups.stream()
                        .map(icg -> icg.type.getKind()).collect(Collectors.toList())),
                        groups.stream().limit(keyColumnsCount)
                            .flatMap(g -> g.columns.stream()).collect(Collectors.toList()),
                        groups.stream().skip(keyColumnsCount)
                            .flatMap(g -> g.columns.stream()).collect(Collectors.toList()),
                        indexCount <= 1 || canClustered(groupsCount, groups)));
                }
            }
            else
            {
                // without 8.3.7 compatibility
                dbIndexDefs.add(new IndexDef(
                    nameService.index(entityIndex, Collections.emptyList()),
                    entityIndex.getAttributes().stream().flatMap((Attribute attribute) ->
                {
                    // Without 8.3.7 there is a single definition: all key attributes' columns, no
                    // non-key columns, clusterable, and no attribute limit applied.
                    if (attribute.getEntity().equals(entityIndex.getEntity()))
                    {
                        return mapping.getColumnsForAttribute(attribute).stream();
                    }
                    else
                    {
                        return Stream.of(mapping.getParentReferenceColumn(dbTable));
                    }
                }).collect(Collectors.toList()), Collections.emptyList(), true));
            }

            for (IndexDef indexDef : dbIndexDefs)
            {
                IDbIndexProjection dbIndex = dbObjectFactory.createDbIndex(indexDef.indexName);
                // Uniqueness is kept only when the entity index produced exactly one definition
                // and the model index is unique.
                dbIndex.setUnique(dbIndexDefs.size() == 1 && entityIndex.isUnique());
                dbIndex.setClustered(entityIndex.isClustered() && indexDef.canBeClustered);

                // Child tables get all separator columns as the leading prefix of every index.
                if (entity.hasParent())
                {
                    dbIndex.addAll(mapping.getSeparatorColumns(dbTable));
                }

                // SEPARATOR1, SEPARATOR2, ..., SEPARATORn
                if (entityIndex.isKey())
                {
                    if (entity.hasParent())
                    {
                        // A key index is not allowed on an entity that has a parent; the builder
                        // fails rather than produce one.
                        throw new MigrationBuilderException(IMessagesList.Messages.index_for_entity_with_parent_must_not_be_key(entityIndex, entity));
                    }
                    dbIndex.addAll(mapping.getIndependentSeparatorColumns(dbTable));
                }
                else if (mapping.hasHashColumn(dbTable))
                {
                    // When the table has a hash column, that column is the prefix instead of
                    // separators, and the index cannot stay unique.
                    dbIndex.setUnique(false);
                    dbIndex.add(mapping.getHashColumn(dbTable));
                }
                else if (!entity.hasParent() && entity.getSeparators().size() > 0)
                {
                    // Separator attributes are looked up in `columnIndex`, and all columns of each
                    // attribute are taken, whatever their kind.
                    dbIndex.addAll(entity.getSeparators().stream().map(SeparatorInfo::getAttribute)
                        .map(columnIndex::get).map(Map::values).flatMap(Collection::stream)
                        .collect(Collectors.toList()));
                }

                // additional indexes

                List<IDbColumn> indexColumns = Lists.newArrayList(indexDef.columns);
                List<IDbColumn> indexNonKeyColumns = Lists.newArrayList(indexDef.nonKeyColumns);
                // Example: a 3-column prefix and 15 key columns exceed 16, so the key is cut to
                // 13, non-key columns are dropped and uniqueness is removed.
                if (dbIndex.getColumns().size() + indexColumns.size() > MAX_COLUMN_IN_INDEX)
                {
                    indexColumns = indexColumns.stream().limit(MAX_COLUMN_IN_INDEX - dbIndex.getColumns().size())
                        .collect(Collectors.toList());
                    indexNonKeyColumns.clear();
                    dbIndex.setUnique(false);
                }
                else if (dbIndex.getColumns().size() + dbIndex.getNonKeyColumns().size() + indexColumns.size()
                    + indexNonKeyColumns.size() > MAX_COLUMN_IN_INDEX)
                {
                    // Room left for non-key columns once prefix and key columns are counted.
                    // Example: prefix 2, key 10 and non-key 6 give 18, so capacity 4 keeps 4
                    // non-key columns.
                    int capacity = MAX_COLUMN_IN_INDEX - dbIndex.getColumns().size()
                        - dbIndex.getNonKeyColumns().size()
                        - indexColumns.size();
                    if (capacity > 0)
                    {
                        indexNonKeyColumns = indexNonKeyColumns.stream().limit(capacity).collect(Collectors.toList());
                    }
                    else
                    {
                        indexNonKeyColumns.clear();
                    }
                }

                dbIndex.addAll(indexColumns);
                dbIndex.addNonKeyColumns(indexNonKeyColumns);

                // When an equivalent index already exists, the new one replaces it only if it has
                // more columns and at least one of the two is under 16. Example: an existing
                // 5-column match is replaced by an 8-column one; otherwise the new index is
                // discarded.
                IDbIndex duplicate = findDuplicate(dbTable, position, dbIndex);
                if (duplicate == null)
                {
                    dbTable.addIndex(position, dbIndex);
                }
                else
                {
                    IDbIndexProjection projection = duplicate.projectOn(position);
                    int size1 = dbIndex.getColumns().size() + dbIndex.getNonKeyColumns().size();
                    int size2 = projection.getColumns().size() + projection.getNonKeyColumns().size();
                    if (size1 > size2 && (size1 < MAX_COLUMN_IN_INDEX || size2 < MAX_COLUMN_IN_INDEX))
                    {
                        duplicate.replaceProjection(position, dbIndex);
                    }
                }
            }
        }

        // Tables with separators that ended up without any index get a clustered, non-unique index
        // on the separator columns.
        if (!entity.getSeparators().isEmpty() && dbTable.getIndexes().isEmpty())
        {
            IDbIndexProjection hashIndex = dbObjectFactory.createDbIndex(nameService.hashIndex(entity,
                compatibilityMode));
            hashIndex.setClustered(true);

            // SEPARATOR1, SEPARATOR2, ..., SEPARATORn
            hashIndex.addAll(mapping.getSeparatorColumns(dbTable));

            dbTable.addIndex(position, hashIndex);
        }
    }

    /**
     * Returns, per index, how many leading attributes to use. Attribute positions are processed
     * round by round across all indexes. In 8.3.7 mode, an index's combination count is multiplied
     * by the next attribute's group count, and the attribute is accepted while the sum over all
     * indexes stays at or under 128. The first rejection freezes that index. Without 8.3.7 every
     * count stays 1. Example: indexes with group counts `[2,2]` and `[1]` reach counts 2 and 1 in
     * round one (sum 3), then 4 in round two (sum 5), so the result is `[2,1]`.
     */
    private int[] attributeIndexLimit(CompatibilityMode compatibilityMode, List<Index> indexes,
        IndexColumnGroupManager manager)
    {
        int[] result = new int[indexes.size()];
        List<int[]> indexesColumnGroupsCount = indexes.stream().map(index -> manager.getColumnGroupsCount(
            Iterables.concat(index.getAttributes(), index.getNonKeyAttributes()))).collect(Collectors.toList());
        int[] indexesMax = new int[indexes.size()];
        // Each index starts at 1, so every index counts toward the budget even before any
        // attribute is added.
        Arrays.fill(indexesMax, 1);
        boolean[] allowedToAdd = new boolean[indexes.size()];
        Arrays.fill(allowedToAdd, true);

        int[] indexesColumnCount = indexes.stream()
            .mapToInt(index -> index.getAttributes().size() + index.getNonKeyAttributes().size())
            .toArray();
        // Number of rounds: the longest attribute list; 0 when there are no indexes, giving an
        // empty result.
        int attrMax = Arrays.stream(indexesColumnCount).max().orElse(0);

        for (int attrCnt = 0; attrCnt < attrMax; attrCnt++)
        {
            for (int indexCnt = 0; indexCnt < indexes.size(); indexCnt++)
            {
                if (attrCnt < indexesColumnCount[indexCnt] && allowedToAdd[indexCnt])
                {
                    if (compatibilityMode.checkCompatibility(CompatibilityMode.VERSION_8_3_7))
                    {
                        indexesMax[indexCnt] *= indexesColumnGroupsCount.get(indexCnt)[attrCnt];
                    }

                    if (Arrays.stream(indexesMax).sum() <= REAL_INDEXES_MAX)
                    {
                        result[indexCnt]++;
                    }
                    else
                    {
                        allowedToAdd[indexCnt] = false;
                        // cancel count this attr
                        if (compatibilityMode.checkCompatibility(CompatibilityMode.VERSION_8_3_7))
                        {
                            // Undoes the multiplication, so the rejected attribute does not use up
                            // budget that other indexes could still use.
                            indexesMax[indexCnt] /= indexesColumnGroupsCount.get(indexCnt)[attrCnt];
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Scans indexes present in the position and returns the first whose projection matches by
     * `equalIndexProjection`. Such a match is treated as a duplicate if either index exceeds 16
     * columns, both have the same total size, or both share the clustered flag. Returns null when
     * none qualifies.
     */
    private IDbIndex findDuplicate(IDbTable dbTable, DbPosition position, IDbIndexProjection indexProjection)
    {
        for (IDbIndex index : dbTable.getIndexes())
        {
            if (index.presentIn(position))
            {
                IDbIndexProjection currentProjection = index.projectOn(position);

                if (equalIndexProjection(position, indexProjection, currentProjection))
                {
                    int size1 = indexProjection.getColumns().size() + indexProjection.getNonKeyColumns().size();
                    int size2 = currentProjection.getColumns().size() + currentProjection.getNonKeyColumns().size();
                    if (size1 > MAX_COLUMN_IN_INDEX || size2 > MAX_COLUMN_IN_INDEX || size1 == size2
                        || indexProjection.isClustered() == currentProjection.isClustered())
                    {
                        return index;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Compares projected column names over the common prefix of the key columns (at most 16), then
     * over the common prefix of the non-key columns within the remaining budget. An index that is
     * a prefix of another therefore counts as equal. Example: keys `(A,B)` and `(A,B,C)` match on
     * `A,B`, and then only the non-key columns decide.
     */
    private boolean equalIndexProjection(DbPosition position, IDbIndexProjection index1, IDbIndexProjection index2)
    {
        int prefixKeys = Math.min(MAX_COLUMN_IN_INDEX,
            Math.min(index1.getColumns().size(), index2.getColumns().size()));

        for (int i = 0; i < prefixKeys; i++)
        {
            SqlIdentifier keyColumn1 = index1.getColumns().get(i).projectOn(position).getName();
            SqlIdentifier keyColumn2 = index2.getColumns().get(i).projectOn(position).getName();

            if (!keyColumn1.equals(keyColumn2))
            {
                return false;
            }
        }

        // Sixteen matching key columns fill the whole budget, so non-key columns cannot make a
        // difference.
        if (prefixKeys == MAX_COLUMN_IN_INDEX)
        {
            return true;
        }

        int prefixNonKeys = Math.min(MAX_COLUMN_IN_INDEX - prefixKeys,
            Math.min(index1.getNonKeyColumns().size(), index2.getNonKeyColumns().size()));

        for (int i = 0; i < prefixNonKeys; i++)
        {
            SqlIdentifier nonKeyColumn1 = index1.getNonKeyColumns().get(i).projectOn(position).getName();
            SqlIdentifier nonKeyColumn2 = index2.getNonKeyColumns().get(i).projectOn(position).getName();

            if (!nonKeyColumn1.equals(nonKeyColumn2))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the Cartesian product of group choices recursively, with the first position varying
     * fastest. Example: `[2,3]` gives `[0,0],[1,0],[0,1],[1,1],[0,2],[1,2]`. Expects at least one
     * entry; any zero count yields no combinations.
     */
    private List<int[]> generateAllColumnsGroups(int[] groupsCount)
    {
        if (groupsCount.length == 1)
        {
            List<int[]> result = Lists.newArrayList();
            for (int i = 0; i < groupsCount[0]; i++)
            {
                result.add(new int[]
                {i});
            }
            return result;
        }
        List<int[]> result = Lists.newArrayList();

        List<int[]> shorter = generateAllColumnsGroups(Arrays.copyOfRange(groupsCount, 0, groupsCount.length - 1));

        for (int i = 0; i < groupsCount[groupsCount.length - 1]; i++)
        {
            for (int[] prefix : shorter)
            {
                int[] extended = Arrays.copyOf(prefix, groupsCount.length);
                extended[groupsCount.length - 1] = i;
                result.add(extended);
            }
        }
        return result;
    }

    /**
     * True only if every attribute with more than one group is using its REF-kind group in this
     * combination. Example: counts `[1,2]` with a REF group at position 1 give true, and a non-REF
     * group there gives false.
     */
    private boolean canClustered(int[] groupsCount, List<IndexColumnGroup> indexColumnGroups)
    {
        for (int i = 0; i < groupsCount.length; i++)
        {
            if (groupsCount[i] > 1 && !indexColumnGroups.get(i).type.getKind().equals(DataTypeKind.REF))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * `Collectors.toMap` throws `IllegalStateException` if two columns of one attribute map to the
     * same kind. The copy into a `HashMap` allows the later `put`.
     */
    private Map<Attribute, Map<DataTypeColumnKind, IDbColumn>> createColumnIndex(DbPosition position, Entity entity,
        IDbTable dbTable, IChangesModelMapping mapping)
    {

        Map<Attribute, Map<DataTypeColumnKind, IDbColumn>> result = Maps.newHashMap(entity.getAttributes().stream()
            .collect(Collectors.toMap(Function.identity(),
                a -> mapping.getColumnsForAttribute(a).stream()
                    .collect(Collectors.toMap(mapping::getDataTypeColumnKind, Function.identity())))));

        if (entity.hasParent())
        {
            Attribute parentId = entity.getParent().getRefSelf();
            // For child tables, the parent's self-reference attribute maps to this table's parent
            // reference column, so indexes over parent attributes resolve to it.
            result.put(parentId, ImmutableMap.of(DataTypeColumnKind.REF_ID, mapping.getParentReferenceColumn(dbTable)));
        }

        return result;
    }

    /**
     * Excludes indexes flagged as additional unless the model enables their use; index numbers in
     * the callers refer to this filtered list.
     */
    private List<Index> getIndexes(Entity entity)
    {
        if (entity.getModel().isAdditionalIndexesUsage())
        {
            return entity.getIndexes();
        }
        return entity.getIndexes().stream().filter(index -> !index.isAdditional()).collect(Collectors.toList());
    }

    /**
     * Per-table helper that splits each attribute into one column group per data type and caches
     * the result.
     */
    private class IndexColumnGroupManager
    {

        private final Map<Attribute, Map<DataTypeColumnKind, IDbColumn>> columnIndex;
        private final Map<Attribute, List<IndexColumnGroup>> attributeColumnGroup = Maps.newHashMap();

        public IndexColumnGroupManager(Map<Attribute, Map<DataTypeColumnKind, IDbColumn>> columnIndex)
        {
            this.columnIndex = columnIndex;
        }

        /**
         * Columns of all of the attribute's type groups, in type order.
         */
        public List<IDbColumn> getColumns(Attribute attribute)
        {
            return getIndexColumnsGroups(attribute).stream()
                .flatMap(indexColumnGroup -> indexColumnGroup.columns.stream())
                .collect(Collectors.toList());
        }

        /**
         * The group index follows the order of `attribute.getTypes()`, with any skipped UNDEFINED
         * type removed.
         */
        public IndexColumnGroup getColumnGroup(Attribute attribute, int index)
        {
            return getIndexColumnsGroups(attribute).get(index);
        }

        /**
         * Result positions line up with the iteration order of `attributes`.
         */
        public int[] getColumnGroupsCount(Iterable<Attribute> attributes)
        {
            int[] result = new int[Iterables.size(attributes)];
            int i = 0;
            for (Attribute attr : attributes)
            {
                result[i] = getIndexColumnsGroups(attr).size();
                i++;
            }
            return result;
        }

        /**
         * Lazily builds and caches the groups, so every later lookup for an attribute returns the
         * same list.
         */
        private List<IndexColumnGroup> getIndexColumnsGroups(Attribute attribute)
        {
            if (!attributeColumnGroup.containsKey(attribute))
            {
                attributeColumnGroup.put(attribute, createIndexColumnsGroups(attribute));
            }

            return attributeColumnGroup.get(attribute);
        }

        /**
         * One group per data type, skipping UNDEFINED when the attribute has other types. Each
         * group starts with the shared type column if the mapper says there is one, then holds the
         * optional table-id and ref-id columns for REF types, or the single column mapped for
         * other types. Example: types STRING and REF with a type column give `[TYPE, string
         * column]` and `[TYPE, REF_TABLE_ID?, REF_ID]`. `getOnlyElement` throws unless the mapping
         * yields exactly one column kind.
         */
        private List<IndexColumnGroup> createIndexColumnsGroups(Attribute attribute)
        {
            Map<DataTypeColumnKind, IDbColumn> columns = columnIndex.get(attribute);
            List<IndexColumnGroup> result = Lists.newArrayList();
            for (DataType type : attribute.getTypes())
            {
                if (type.getKind().equals(DataTypeKind.UNDEFINED) && attribute.getTypes().size() > 1)
                {
                    continue;
                }
                List<IDbColumn> columnsGroup = Lists.newArrayList();
                if (dataTypeMapper.hasTypeColumn(attribute.getTypes()))
                {
                    columnsGroup.add(columns.get(DataTypeColumnKind.TYPE));
                }
                if (type.getKind().equals(DataTypeKind.REF))
                {
                    if (columns.containsKey(DataTypeColumnKind.REF_TABLE_ID))
                    {
                        columnsGroup.add(columns.get(DataTypeColumnKind.REF_TABLE_ID));
                    }
                    columnsGroup.add(columns.get(DataTypeColumnKind.REF_ID));
                }
                else
                {
                    columnsGroup.add(columns.get(Iterables.getOnlyElement(dataTypeMapper.getTypesMapping(DataTypeList
                        .typeList(type)))));
                }
                result.add(new IndexColumnGroup(columnsGroup, type));
            }
            return result;
        }

    }

    /**
     * Columns storing one data type of an attribute; the type kind feeds index naming and the
     * clustering check.
     */
    private static class IndexColumnGroup
    {

        private final List<IDbColumn> columns;
        private final DataType type;

        public IndexColumnGroup(List<IDbColumn> columns, DataType type)
        {
            this.columns = columns;
            this.type = type;
        }

    }

    /**
     * A planned index from one combination of column groups, before the separator or hash prefix
     * and the 16-column cap are applied.
     */
    private static class IndexDef
    {
        private final SqlIdentifier indexName;
        private final List<IDbColumn> columns;
        private final List<IDbColumn> nonKeyColumns;
        /**
         * Combined with the model index's clustered flag when the database index is built.
         */
        private final boolean canBeClustered;

        private IndexDef(SqlIdentifier indexName, List<IDbColumn> columns, List<IDbColumn> nonKeyColumns,
            boolean canBeClustered)
        {
            this.indexName = indexName;
            this.columns = columns;
            this.nonKeyColumns = nonKeyColumns;
            this.canBeClustered = canBeClustered;
        }
    }


}
