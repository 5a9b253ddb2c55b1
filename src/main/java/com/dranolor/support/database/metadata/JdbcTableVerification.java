/*
 * Reads a native table's structure through JDBC DatabaseMetaData queries only and returns it as a
 * fastjson2 JSONObject. resolveIdentity finds the table by its exact name and, where the driver
 * folds unquoted identifiers, by the folded name. tableExists and read both start from that
 * result. read then uses the resolved name, schema and catalog to collect columns, primary keys,
 * indexes, and imported and exported foreign keys, checking each row against that identity. Facts
 * the metadata cannot establish go into an "unverified" list, while a missing identity, a
 * duplicate column or a broken key sequence raises SQLException instead of returning partial data.
 */
package com.dranolor.support.database.metadata;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.dranolor.support.database.utils.DBType;
import com.dranolor.support.database.utils.FieldType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * 读取原生数据库表的 JDBC 元数据。
 * 方法仅执行 DatabaseMetaData 查询，不返回样例数据。
 */
public final class JdbcTableVerification {

    private JdbcTableVerification() {}

    /** 检查 schema 中是否存在指定原生表。 */
    public static boolean tableExists(Connection connection, String schema, String tableName)
            throws SQLException {
        // True only when exactly one table matches; several matches throw from findTable rather
        // than returning false.
        return resolveIdentity(connection, schema, tableName) != null;
    }

    /**
     * 解析原生表身份，不读取表数据。先按原名查找，再按未加引号标识符的大小写规则查找；
     * 两者同时存在时视为歧义并抛出异常。
     */
    public static JSONObject resolveIdentity(Connection connection, String schema, String tableName)
            throws SQLException {
        if (StringUtils.isBlank(tableName)) {
            throw new SQLException("A native table name is required");
        }

        DatabaseMetaData metadata = connection.getMetaData();
        // When the driver does not support catalogs in table definitions, catalog stays null, so
        // getTables is not narrowed by catalog and findTable skips the catalog comparison.
        String catalog = metadata.supportsCatalogsInTableDefinitions() ? connection.getCatalog() : null;
        boolean upper = metadata.storesUpperCaseIdentifiers();
        boolean lower = metadata.storesLowerCaseIdentifiers();
        // A driver reporting both upper- and lower-case storage gives no single folding rule, so
        // resolution stops instead of picking one.
        if (upper && lower) {
            throw new SQLException("Conflicting JDBC identifier case rules");
        }
        String identifierCase = upper ? "upper" : lower ? "lower" : "preserved";
        // For example, "orders" on an upper-case driver becomes "ORDERS". On a case-preserving
        // driver the name is unchanged and no second lookup happens.
        String normalizedName = upper ? tableName.toUpperCase(Locale.ROOT)
                : lower ? tableName.toLowerCase(Locale.ROOT) : tableName;

        JSONObject table = findTable(metadata, catalog, schema, tableName);
        // The folded lookup runs only when folding changes the name. If a quoted "orders" and an
        // unquoted ORDERS both exist, neither is chosen.
        if (!tableName.equals(normalizedName)) {
            JSONObject normalizedTable = findTable(metadata, catalog, schema, normalizedName);
            if (table != null && normalizedTable != null) {
                throw new SQLException("Ambiguous exact and unquoted native table identities");
            }
            if (table == null) {
                table = normalizedTable;
            }
        }
        if (table == null) return null;
        table.put("requestedTableName", tableName);
        table.put("unquotedIdentifierCase", identifierCase);
        // Compares against the table actually found, so a match reached only through folding is
        // reported as "unquoted-case-fold".
        table.put("identityResolution", tableName.equals(table.getString("tableName"))
                ? "exact" : "unquoted-case-fold");
        return table;
    }

    public static JSONObject read(Connection connection, String schema, String tableName) throws SQLException {
        JSONObject table = resolveIdentity(connection, schema, tableName);
        if (table == null) throw new SQLException("Native table identity was not found");

        DatabaseMetaData metadata = connection.getMetaData();
        DBType dbType = DBType.mapDBType(connection);
        // Later queries use the stored identity rather than the caller's arguments, so a
        // case-folded match and the driver's actual schema and catalog are what get queried.
        tableName = table.getString("tableName");
        schema = table.getString("schema");
        String catalog = table.getString("catalog");
        List<String> unverified = new ArrayList<>();
        // Seeded every time, because DatabaseMetaData exposes none of these items.
        unverified.add("check constraints, triggers and runtime behavior");

        JSONArray columns = new JSONArray();
        Set<String> names = new HashSet<>();
        // The name patterns may still match other tables: "_" and "%" are escaped, but pattern
        // returns null when the driver has no escape string. The exact comparisons below filter
        // out foreign rows.
        try (ResultSet rows = metadata.getColumns(catalog, pattern(metadata, schema),
                pattern(metadata, tableName), null)) {
            // Read once before iterating, so the optional IS_AUTOINCREMENT and IS_GENERATEDCOLUMN
            // columns are only requested when the driver's result set has them.
            Set<String> availableColumnLabels = columnLabels(rows.getMetaData());
            while (rows.next()) {
                if (tableName.equals(rows.getString("TABLE_NAME")) &&
                        Objects.equals(schema, rows.getString("TABLE_SCHEM")) &&
                        Objects.equals(catalog, rows.getString("TABLE_CAT"))) {
                    JSONObject column = new JSONObject();
                    String name = required(rows, "COLUMN_NAME");
                    // The same column name twice for one table means the identity filter did not
                    // isolate a single table, so reading stops.
                    if (!names.add(name)) throw new SQLException("Duplicate native column identity");
                    String type = required(rows, "TYPE_NAME");
                    Integer length = nullableInt(rows, "COLUMN_SIZE");
                    Integer scale = nullableInt(rows, "DECIMAL_DIGITS");
                    column.put("columnName", name);
                    column.put("columnType", type);
                    column.put("jdbcType", nullableInt(rows, "DATA_TYPE"));
                    column.put("maxLength", length);
                    column.put("scale", scale);
                    if (length == null) unverified.add("column length or precision: " + name);
                    Integer nullable = nullableInt(rows, "NULLABLE");
                    // Only columnNoNulls and columnNullable give a definite answer.
                    // columnNullableUnknown or SQL NULL leaves "mandatory" unset and records the
                    // column as unverified.
                    if (nullable == null || (nullable != DatabaseMetaData.columnNoNulls
                            && nullable != DatabaseMetaData.columnNullable)) {
                        unverified.add("column nullability: " + name);
                    } else {
                        column.put("mandatory", nullable == DatabaseMetaData.columnNoNulls);
                    }
                    String defaultValue = rows.getString("COLUMN_DEF");
                    JSONObject definition = new JSONObject();
                    // The "present" flag separates "no default" from a default whose text the
                    // driver returns. The expression is kept as the raw driver text.
                    definition.put("present", defaultValue != null);
                    if (defaultValue != null) definition.put("expression", defaultValue);
                    column.put("defaultDefinition", definition);
                    column.put("columnOrder", nullableInt(rows, "ORDINAL_POSITION"));
                    readGenerationFlag(rows, availableColumnLabels, "IS_AUTOINCREMENT",
                            "autoIncrement", name, column, unverified);
                    // Depends on readGenerationFlag having run just above. When the label is
                    // unavailable, autoIncrement is absent, getString gives null, and the type
                    // falls to FieldType mapping.
                    String autoIncrement = column.getString("autoIncrement");
                    column.put("fieldType", "YES".equalsIgnoreCase(autoIncrement)
                            ? "identity" : FieldType.mapToFieldType(type, dbType));
                    readGenerationFlag(rows, availableColumnLabels, "IS_GENERATEDCOLUMN",
                            "generatedColumn", name, column, unverified);
                    columns.add(column);
                }
            }
        }
        if (columns.isEmpty()) throw new SQLException("Native columns are unavailable");
        // The output is ordered by name, so driver order does not matter; the ordinal position
        // stays available in columnOrder.
        columns.sort(Comparator.comparing(value -> ((JSONObject) value).getString("columnName")));
        // The column-name set lets primaryKeys reject a key column that was not read above.
        JSONArray primaryKeys = primaryKeys(metadata, catalog, schema, tableName, names);
        Set<String> primaryColumns = new HashSet<>();
        for (Object value : primaryKeys) {
            primaryColumns.add(((JSONObject) value).getString("columnName"));
        }
        for (Object value : columns) {
            JSONObject column = (JSONObject) value;
            column.put("primaryKey", primaryColumns.contains(column.getString("columnName")));
        }
        table.put("columns", columns);
        table.put("primaryKeys", primaryKeys);
        table.put("indexes", indexes(metadata, catalog, schema, tableName, names, unverified));
        table.put("importedKeys", foreignKeys(metadata, catalog, schema, tableName, true));
        table.put("exportedKeys", foreignKeys(metadata, catalog, schema, tableName, false));
        table.put("unverified", unverified);
        table.put("source", "jdbc-verification");
        return table;
    }

    /**
     * Labels are upper-cased so the upper-case constants passed to readGenerationFlag match
     * whatever case the driver reports.
     */
    private static Set<String> columnLabels(ResultSetMetaData metadata) throws SQLException {
        if (metadata == null) throw new SQLException("JDBC columns result metadata is unavailable");
        Set<String> labels = new HashSet<>();
        for (int index = 1; index <= metadata.getColumnCount(); index++) {
            String label = metadata.getColumnLabel(index);
            if (StringUtils.isNotBlank(label)) labels.add(label.toUpperCase(Locale.ROOT));
        }
        return labels;
    }

    /**
     * Stores the driver's value under the property even when it is neither YES nor NO. For
     * example, an empty string is kept and also listed as "JDBC value unknown".
     */
    private static void readGenerationFlag(ResultSet rows, Set<String> availableColumnLabels,
            String label, String property, String columnName, JSONObject column,
            List<String> unverified) throws SQLException {
        if (!availableColumnLabels.contains(label)) {
            unverified.add("column " + property + " (JDBC metadata label unavailable): "
                    + columnName);
            return;
        }
        String value = rows.getString(label);
        column.put(property, value);
        if (!"YES".equals(value) && !"NO".equals(value)) {
            unverified.add("column " + property + " (JDBC value unknown): " + columnName);
        }
    }

    /**
     * A null schema or catalog accepts any value in that position. The same name found in two
     * schemas is therefore ambiguous and throws rather than returning the first row.
     */
    private static JSONObject findTable(DatabaseMetaData metadata, String catalog, String schema,
            String name)
            throws SQLException {
        JSONObject table = null;
        try (ResultSet rows = metadata.getTables(catalog, pattern(metadata, schema),
                pattern(metadata, name), null)) {
            while (rows.next()) {
                String actualSchema = rows.getString("TABLE_SCHEM");
                String actualCatalog = rows.getString("TABLE_CAT");
                if (name.equals(rows.getString("TABLE_NAME")) &&
                        (schema == null || schema.equals(actualSchema)) &&
                        (catalog == null || catalog.equals(actualCatalog))) {
                    if (table != null) throw new SQLException("Ambiguous native table identity");
                    table = new JSONObject();
                    table.put("tableName", name);
                    table.put("schema", actualSchema);
                    table.put("catalog", actualCatalog);
                    // A row without a table type counts as an incomplete identity and aborts the
                    // lookup.
                    table.put("tableType", required(rows, "TABLE_TYPE"));
                }
            }
        }
        return table;
    }

    private static JSONArray primaryKeys(DatabaseMetaData metadata, String catalog, String schema,
            String table, Set<String> columns) throws SQLException {
        JSONArray result = new JSONArray();
        // getPrimaryKeys takes plain names, not patterns, so the resolved identity is passed
        // unescaped.
        try (ResultSet rows = metadata.getPrimaryKeys(catalog, schema, table)) {
            while (rows.next()) {
                assertTable(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
                        catalog, schema, table);
                JSONObject key = new JSONObject();
                String column = required(rows, "COLUMN_NAME");
                if (!columns.contains(column)) {
                    throw new SQLException("Primary key refers to an unread column");
                }
                key.put("columnName", column);
                key.put("name", rows.getString("PK_NAME"));
                key.put("sequence", positiveInt(rows, "KEY_SEQ"));
                result.add(key);
            }
        }
        // Every row shares the identity "primary", so KEY_SEQ must run 1..n without gaps or
        // repeats. For example, 1,2,2 throws.
        orderAndValidate(result, value -> "primary");
        return result;
    }

    private static JSONArray indexes(DatabaseMetaData metadata, String catalog, String schema,
            String table, Set<String> columns, List<String> unverified) throws SQLException {
        JSONArray result = new JSONArray();
        // The false, false arguments request all indexes, not only unique ones, and ask for
        // accurate rather than approximate values.
        try (ResultSet rows = metadata.getIndexInfo(catalog, schema, table, false, false)) {
            while (rows.next()) {
                assertTable(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
                        catalog, schema, table);
                Integer type = nullableInt(rows, "TYPE");
                if (type == null) throw new SQLException("Index type is unknown");
                // Statistic rows describe the table rather than an index, so they are skipped
                // before the required index-name check.
                if (type == DatabaseMetaData.tableIndexStatistic) continue;
                JSONObject index = new JSONObject();
                index.put("name", required(rows, "INDEX_NAME"));
                boolean nonUnique = rows.getBoolean("NON_UNIQUE");
                // getBoolean returns false for SQL NULL, so wasNull is needed to tell "unknown"
                // apart from "unique".
                if (rows.wasNull()) throw new SQLException("Index uniqueness is unknown");
                index.put("unique", !nonUnique);
                index.put("type", type);
                index.put("sequence", positiveInt(rows, "ORDINAL_POSITION"));
                String column = rows.getString("COLUMN_NAME");
                // A null or unknown column name is treated as an expression index: the row is
                // kept, but it is listed as unverified.
                if (column == null || !columns.contains(column)) {
                    unverified.add("index expression: " + index.getString("name"));
                }
                index.put("columnName", column);
                index.put("direction", rows.getString("ASC_OR_DESC"));
                index.put("filter", rows.getString("FILTER_CONDITION"));
                result.add(index);
            }
        }
        // Rows are grouped by index name, so each index's ORDINAL_POSITION values must restart at
        // 1 and stay contiguous.
        orderAndValidate(result, value -> value.getString("name"));
        return result;
    }

    private static JSONArray foreignKeys(DatabaseMetaData metadata, String catalog, String schema,
            String table, boolean imported) throws SQLException {
        JSONArray result = new JSONArray();
        // Imported keys are this table's references to parent tables, so the child columns are
        // checked. Exported keys are other tables' references to this one, so the parent columns
        // are checked.
        try (ResultSet rows = imported ? metadata.getImportedKeys(catalog, schema, table)
                : metadata.getExportedKeys(catalog, schema, table)) {
            while (rows.next()) {
                assertTable(rows, imported ? "FKTABLE_CAT" : "PKTABLE_CAT",
                        imported ? "FKTABLE_SCHEM" : "PKTABLE_SCHEM",
                        imported ? "FKTABLE_NAME" : "PKTABLE_NAME",
                        catalog, schema, table);
                JSONObject key = new JSONObject();
                key.put("name", required(rows, "FK_NAME"));
                key.put("parentCatalog", rows.getString("PKTABLE_CAT"));
                key.put("parentSchema", rows.getString("PKTABLE_SCHEM"));
                key.put("parentTable", required(rows, "PKTABLE_NAME"));
                key.put("parentColumn", required(rows, "PKCOLUMN_NAME"));
                key.put("childCatalog", rows.getString("FKTABLE_CAT"));
                key.put("childSchema", rows.getString("FKTABLE_SCHEM"));
                key.put("childTable", required(rows, "FKTABLE_NAME"));
                key.put("childColumn", required(rows, "FKCOLUMN_NAME"));
                key.put("sequence", positiveInt(rows, "KEY_SEQ"));
                key.put("updateRule", nullableInt(rows, "UPDATE_RULE"));
                key.put("deleteRule", nullableInt(rows, "DELETE_RULE"));
                key.put("deferrability", nullableInt(rows, "DEFERRABILITY"));
                result.add(key);
            }
        }
        // Exported keys from different child tables may share a constraint name. The identity is a
        // JSON array of child catalog, schema, table and name, so, for example, two "fk_owner"
        // keys on tables A and B each get their own sequence starting at 1.
        orderAndValidate(result, value -> JSONArray.of(value.get("childCatalog"),
                value.get("childSchema"), value.get("childTable"), value.get("name"))
                .toJSONString());
        return result;
    }

    /**
     * Objects.equals makes a null expected catalog or schema match only a null value in the row;
     * any mismatch aborts the whole read.
     */
    private static void assertTable(ResultSet rows, String catalogKey, String schemaKey,
            String tableKey, String catalog, String schema, String table) throws SQLException {
        if (!Objects.equals(catalog, rows.getString(catalogKey)) ||
                !Objects.equals(schema, rows.getString(schemaKey)) ||
                !table.equals(rows.getString(tableKey))) {
            throw new SQLException("Constraint belongs to a different native table");
        }
    }

    private static void orderAndValidate(JSONArray rows, Function<JSONObject, String> identity)
            throws SQLException {
        // Sorting by identity and then sequence puts each constraint's columns together in order,
        // which the single pass below relies on.
        rows.sort(Comparator.comparing((Object value) -> identity.apply((JSONObject) value))
                .thenComparingInt(value -> ((JSONObject) value).getIntValue("sequence")));
        String previous = null;
        int expected = 0;
        for (Object value : rows) {
            JSONObject row = (JSONObject) value;
            String current = identity.apply(row);
            // The expected sequence resets to 1 whenever the identity changes. For example, A:1,
            // A:2, B:1 passes, while A:1, A:3 throws on the second row.
            expected = Objects.equals(previous, current) ? expected + 1 : 1;
            if (row.getIntValue("sequence") != expected) {
                throw new SQLException("Constraint columns are duplicated or incomplete");
            }
            previous = current;
        }
    }

    /**
     * The escape character is doubled before "_" and "%" are escaped, so the inserted escapes are
     * not doubled again. For example, with escape "\", "my_tab" becomes "my\_tab". A null result
     * places no restriction on that argument, which callers handle with exact filtering.
     */
    private static String pattern(DatabaseMetaData metadata, String value) throws SQLException {
        String escape = metadata.getSearchStringEscape();
        if (value == null || StringUtils.isEmpty(escape)) return null;
        return value.replace(escape, escape + escape)
                .replace("_", escape + "_").replace("%", escape + "%");
    }

    private static String required(ResultSet rows, String key) throws SQLException {
        String value = rows.getString(key);
        // Blank values are rejected as well as null, because an empty name or type cannot identify
        // anything.
        if (StringUtils.isBlank(value)) {
            throw new SQLException("Missing JDBC identity or type: " + key);
        }
        return value;
    }

    private static Integer nullableInt(ResultSet rows, String key) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull is needed to separate a real 0 from a missing
        // value.
        int value = rows.getInt(key);
        return rows.wasNull() ? null : value;
    }

    private static int positiveInt(ResultSet rows, String key) throws SQLException {
        Integer value = nullableInt(rows, key);
        // JDBC sequences start at 1, so null, 0 or a negative value all count as missing.
        if (value == null || value < 1) {
            throw new SQLException("Missing JDBC column sequence: " + key);
        }
        return value;
    }
}
