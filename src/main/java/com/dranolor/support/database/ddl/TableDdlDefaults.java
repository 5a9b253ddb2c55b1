/*
 * Generates and adjusts DDL for schema sync. appendChangeSqls compares a pending table with the
 * table read from the database and adds primary-key and modify-column statements to a list. wrap
 * decorates a DDLOperations so that the SQL it returns gains missing DEFAULT clauses, has DEFAULT
 * placed before an inline COMMENT, and keeps PostgreSQL unbounded numerics free of precision.
 * Defaults on both sides are compared through normalizeDefaultValue, which turns each one into a
 * tagged key (literal:, number: or expression:) so that equivalent spellings compare equal. Column
 * types are compared through TableFieldEquivalence. The decorator only rewrites the strings it
 * returns, and its execution methods call the delegate directly.
 */
package com.dranolor.support.database.ddl;

import com.dranolor.support.database.metadata.TableField;
import com.dranolor.support.database.metadata.TableInfo;
import com.dranolor.support.database.utils.DBType;
import com.dranolor.support.database.utils.FieldType;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 表DDL 相关工具类
 */
public final class TableDdlDefaults {
    private TableDdlDefaults() {}

    /**
     * Matches DEFAULT only as a whole word in any case, so an identifier such as default_flag is
     * not taken as a clause.
     */
    private static final Pattern DEFAULT_KEYWORD_PATTERN =
        Pattern.compile("\\bDEFAULT\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a COMMENT '...' clause only at the very end of the statement; a doubled quote inside
     * the text stays part of the literal, so 'it''s' is one string.
     */
    private static final Pattern TRAILING_INLINE_COMMENT_PATTERN =
        Pattern.compile("\\s+COMMENT\\s+'(?:''|[^'])*'\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the COMMENT clause and group 2 the DEFAULT that follows it. The DEFAULT text
     * stops at the first comma, line break or closing parenthesis outside quotes and parentheses.
     */
    private static final Pattern COMMENT_BEFORE_DEFAULT_PATTERN =
        Pattern.compile("(\\s+COMMENT\\s+'(?:''|[^'])*')\\s+(DEFAULT\\s+(?:'(?:''|[^'])*'|\\([^()]*\\)|[^,\\r\\n()'])+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Returns a decorator over delegate; dbType selects the database-specific default and numeric
     * rules applied to the rewritten statements.
     */
    public static DDLOperations wrap(DDLOperations delegate, DBType dbType) {
        return new DefaultValueDDLOperations(delegate, dbType);
    }

    /**
     * Appends the statements that bring metaTable in line with pendingTable. Nothing is added when
     * either table or the pending column list is null. A column absent from metaTable is skipped
     * here, and a column already named by an add, modify or alter column statement in sqlList gets
     * no second statement.
     */
    public static void appendChangeSqls(List<String> sqlList, TableInfo pendingTable,
                                        TableInfo metaTable, DDLOperations ddlOpt, DBType dbType) {
        if (pendingTable == null || metaTable == null || pendingTable.getColumns() == null) {
            return;
        }
        // Runs before the column loop, so any add primary key statement comes ahead of the modify
        // statements in the list.
        appendPrimaryKeySql(sqlList, pendingTable, metaTable);
        for (TableField pendingColumn : pendingTable.getColumns()) {
            TableField metaColumn = metaTable.findFieldByColumn(pendingColumn.getColumnName());
            // A column is modified when its default differs after normalization or its physical
            // type, length or scale differs; a null metaColumn means the column is new to the
            // table and is left alone here.
            if (metaColumn != null
                && (isDefaultValueChanged(metaColumn, pendingColumn, dbType)
                || !TableFieldEquivalence.sameDatabaseType(metaColumn, pendingColumn, dbType))
                && !hasColumnDefinitionSql(sqlList, pendingColumn.getColumnName())) {
                sqlList.addAll(ddlOpt.makeModifyColumnSqls(pendingTable.getTableName(), metaColumn, pendingColumn));
            }
        }
    }

    /**
     * Adds one statement listing every pending key column in order, but only when the pending
     * table has keys and no column of metaTable is a primary key; an existing but different key is
     * left unchanged. For example, keys id and tenant on a keyless table t give alter table t add
     * primary key (id, tenant).
     */
    private static void appendPrimaryKeySql(List<String> sqlList, TableInfo pendingTable, TableInfo metaTable) {
        List<String> pendingKeys = new ArrayList<>();
        boolean metaHasPrimaryKey = false;
        for (TableField column : pendingTable.getPkFields()) {
            pendingKeys.add(column.getColumnName());
        }
        if (pendingKeys.isEmpty()) {
            return;
        }
        if (metaTable.getColumns() != null) {
            for (TableField column : metaTable.getColumns()) {
                if (column.isPrimaryKey()) {
                    metaHasPrimaryKey = true;
                    break;
                }
            }
        }
        if (!metaHasPrimaryKey) {
            sqlList.add("alter table " + pendingTable.getTableName()
                + " add primary key (" + String.join(", ", pendingKeys) + ")");
        }
    }

    /**
     * Moves each DEFAULT clause that directly follows a COMMENT clause so that it stands before
     * it, and keeps the rest of the text. For example, col int COMMENT 'x' DEFAULT 0, becomes col
     * int DEFAULT 0 COMMENT 'x',. Null or blank input is returned unchanged.
     */
    public static String normalizeDefaultBeforeInlineComment(String sql) {
        if (StringUtils.isBlank(sql)) {
            return sql;
        }
        Matcher matcher = COMMENT_BEFORE_DEFAULT_PATTERN.matcher(sql);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            // quoteReplacement stops $ and backslash in comments or defaults from being read as
            // group references; the trim drops any space the DEFAULT text picked up before the
            // comma.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(
                " " + matcher.group(2).trim() + matcher.group(1)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * The meta column is normalized with physicalDefault true and the pending one with false, so
     * the MySQL rules in normalizeDefaultValue treat the two sides differently.
     */
    private static boolean isDefaultValueChanged(TableField oldColumn, TableField newColumn, DBType dbType) {
        return !Objects.equals(normalizeDefaultValue(oldColumn.getDefaultValue(),
                oldColumn.getFieldType(), dbType, true),
            normalizeDefaultValue(newColumn.getDefaultValue(), newColumn.getFieldType(), dbType, false));
    }

    /**
     * Reduces a default to a comparable key: an empty string for none, literal:text for quoted or
     * character values, number:canonical for numeric types, and expression:text otherwise.
     * physicalDefault marks a value read from the database.
     */
    public static String normalizeDefaultValue(String value, String fieldType, DBType dbType,
                                                boolean physicalDefault) {
        String type = FieldType.normalizeFieldType(fieldType);
        boolean character = "string".equals(type) || "text".equals(type);
        // On MySQL a physical character default is taken as raw text, untrimmed and unquoted,
        // unless it starts with a parenthesis; for example, abc gives literal:abc, the same key as
        // the declared 'abc'.
        if (value != null && physicalDefault && dbType == DBType.MySql && character
            && !value.trim().startsWith("(")) {
            return "literal:" + value;
        }
        // Apart from the MySQL case above, null, empty and all-space values all become the empty
        // key, so no default and a blank one compare equal.
        String trimmed = StringUtils.trimToEmpty(value);
        if (trimmed.isEmpty()) {
            return "";
        }
        if (dbType == DBType.PostgreSql) {
            if (character) {
                // Drops a trailing text-type cast from a quoted literal, so 'abc'::character
                // varying(20) becomes 'abc'.
                trimmed = trimmed.replaceFirst("(?i)^(('(?:''|[^'])*'))::(?:character varying|varchar|character|bpchar|text)(?:\\(\\d+\\))?$", "$1");
            }
            // now(), CURRENT_TIMESTAMP and CURRENT_TIMESTAMP() on a datetime or timestamp column
            // all map to one expression key.
            if (("datetime".equals(type) || "timestamp".equals(type))
                && trimmed.matches("(?i)(?:now\\(\\)|CURRENT_TIMESTAMP(?:\\(\\))?)")) {
                return "expression:CURRENT_TIMESTAMP";
            }
        }
        // Only declared MySQL values are mapped, so a declared true compares equal to a stored 1.
        if (dbType == DBType.MySql && !physicalDefault
            && StringUtils.equalsAnyIgnoreCase(trimmed, "true", "false")) {
            trimmed = "true".equalsIgnoreCase(trimmed) ? "1" : "0";
        }
        // U&'...' literals are decoded first, so U&'\0041' and 'A' both end as literal:A.
        String decoded = decodeUnicodeLiteral(trimmed);
        boolean quoted = trimmed.matches("'(?:''|[^'])*'")
            || trimmed.matches("(?i)U&'(?:''|[^'])*'");
        String literal = quoted ? unquoteLiteral(decoded) : trimmed;
        // Numeric text is made canonical only for numeric types: '10.50' and 10.5 on a decimal
        // column both give number:10.5, and 1E+1 gives number:10. On a character column the text
        // stays literal, and other types fall through to the checks below.
        if (literal.matches("[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][-+]?\\d+)?")) {
            if (character) {
                return "literal:" + literal;
            }
            // A null normalized type skips this branch.
            if (type != null && Set.of("integer", "long", "decimal",
                "double", "float", "money").contains(type.toLowerCase(Locale.ROOT))) {
                return "number:" + new BigDecimal(literal).stripTrailingZeros().toPlainString();
            }
        }
        if (quoted) {
            return "literal:" + literal;
        }
        // Unquoted NULL in any case becomes one key, so null and NULL match, while the quoted
        // 'null' stays literal:null.
        if ("null".equalsIgnoreCase(trimmed)) {
            return "expression:NULL";
        }
        return "expression:" + trimmed;
    }

    /**
     * Decodes a U&'...' literal: a doubled backslash becomes one backslash, a backslash with four
     * hex digits becomes that UTF-16 unit, and any other backslash is kept. The result is
     * requoted, and a value not shaped as U&'...' comes back unchanged.
     */
    private static String decodeUnicodeLiteral(String value) {
        if (value.length() < 4 || !value.regionMatches(true, 0, "U&'", 0, 3)
            || value.charAt(value.length() - 1) != '\'') {
            return value;
        }
        String body = value.substring(3, value.length() - 1);
        StringBuilder decoded = new StringBuilder(body.length());
        for (int i = 0; i < body.length(); i++) {
            char current = body.charAt(i);
            if (current != '\\') {
                decoded.append(current);
            } else if (i + 1 < body.length() && body.charAt(i + 1) == '\\') {
                decoded.append('\\');
                i++;
            } else if (i + 5 <= body.length()
                && body.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
                decoded.append((char) Integer.parseInt(body.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                decoded.append(current);
            }
        }
        // Doubled quotes in the body are left as they are, so unquoteLiteral still collapses them
        // afterwards.
        return "'" + decoded + "'";
    }

    /**
     * Strips one pair of outer quotes and turns each doubled quote into one, so 'it''s' gives
     * it's; any other input is returned as is.
     */
    private static String unquoteLiteral(String value) {
        if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'') {
            return value.substring(1, value.length() - 1).replace("''", "'");
        }
        return value;
    }

    /**
     * Adds " default <value>" only when the column has a default and the statement has no DEFAULT
     * word outside its quoted text. The clause goes before a trailing COMMENT, otherwise at the
     * end. The normalized statement is returned in every case.
     */
    private static String appendDefaultValueSql(String sql, TableField column) {
        // Normalizing first means the DEFAULT check and the comment split below see the clause
        // order this class produces.
        String normalizedSql = normalizeDefaultBeforeInlineComment(sql);
        if (column == null || StringUtils.isBlank(column.getDefaultValue())
            || DEFAULT_KEYWORD_PATTERN.matcher(normalizedSql.replaceAll("'(?:''|[^'])*'", "''")).find()) {
            return normalizedSql;
        }
        // The column's default is inserted as written apart from trimming, for example default 0
        // or default 'x'.
        String defaultClause = " default " + column.getDefaultValue().trim();
        Matcher matcher = TRAILING_INLINE_COMMENT_PATTERN.matcher(normalizedSql);
        if (matcher.find()) {
            return normalizedSql.substring(0, matcher.start())
                + defaultClause
                + normalizedSql.substring(matcher.start());
        }
        return normalizedSql + defaultClause;
    }

    /**
     * A statement counts when it contains add column, modify column or alter column with a space
     * on each side, in any case.
     */
    private static boolean isColumnDefinitionSql(String sql) {
        if (StringUtils.isBlank(sql)) {
            return false;
        }
        String lowerSql = sql.toLowerCase(Locale.ROOT);
        return lowerSql.contains(" add column ")
            || lowerSql.contains(" modify column ")
            || lowerSql.contains(" alter column ");
    }

    private static boolean isModifyColumnSql(String sql) {
        return StringUtils.isNotBlank(sql)
            && sql.toLowerCase(Locale.ROOT).contains(" modify column ");
    }

    /**
     * Null or empty lists and blank names give false.
     */
    private static boolean hasColumnDefinitionSql(List<String> sqlList, String columnName) {
        if (sqlList == null || sqlList.isEmpty() || StringUtils.isBlank(columnName)) {
            return false;
        }
        // Matching is case-insensitive, and the whole name must be the column that an add, modify
        // or alter column clause names, quoted or not.
        Pattern columnClausePattern = Pattern.compile("\\s(?:add|modify|alter)\\s+column\\s+(?:if\\s+not\\s+exists\\s+)?[`\"\\[]?"
            + Pattern.quote(columnName) + "(?![\\w$])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS);
        // The pattern is built on each call and quotes the name, so characters such as $ in it
        // match literally.
        for (String sql : sqlList) {
            if (isColumnDefinitionSql(sql)
                && columnClausePattern.matcher(sql).find()) {
                return true;
            }
        }
        return false;
    }

    /** 字段的可修改副本，用于在生成修改语句前调整旧字段的属性。 */
    private static final class CopyOfField implements TableField {
        private String propertyName;
        private String fieldType;
        private String columnName;
        private String columnType;
        private String fieldLabelName;
        private String columnComment;
        private boolean mandatory;
        private boolean primaryKey;
        private boolean lazyFetch;
        private Integer maxLength;
        private Integer scale;
        private String defaultValue;

        /**
         * Copies every TableField property into a new instance; makeModifyColumnSqls then
         * overwrites the copy's fields directly and leaves the source untouched.
         */
        private static CopyOfField of(TableField source) {
            CopyOfField copy = new CopyOfField();
            copy.propertyName = source.getPropertyName();
            copy.fieldType = source.getFieldType();
            copy.columnName = source.getColumnName();
            copy.columnType = source.getColumnType();
            copy.fieldLabelName = source.getFieldLabelName();
            copy.columnComment = source.getColumnComment();
            copy.mandatory = source.isMandatory();
            copy.primaryKey = source.isPrimaryKey();
            copy.lazyFetch = source.isLazyFetch();
            copy.maxLength = source.getMaxLength();
            copy.scale = source.getScale();
            copy.defaultValue = source.getDefaultValue();
            return copy;
        }

        @Override public String getPropertyName() { return propertyName; }

        @Override public String getFieldType() { return fieldType; }

        @Override
        public Class<?> getJavaType() {
            // The Java type is derived from fieldType and scale rather than copied, so it follows
            // any scale set after copying; a null scale counts as 0.
            return FieldType.mapToJavaType(fieldType, scale == null ? 0 : scale);
        }

        @Override public String getColumnName() { return columnName; }

        @Override public String getColumnType() { return columnType; }

        @Override public String getFieldLabelName() { return fieldLabelName; }

        @Override public String getColumnComment() { return columnComment; }

        @Override public boolean isMandatory() { return mandatory; }

        @Override public boolean isPrimaryKey() { return primaryKey; }

        @Override public boolean isLazyFetch() { return lazyFetch; }

        @Override public Integer getMaxLength() { return maxLength; }

        @Override public Integer getScale() { return scale; }

        @Override public String getDefaultValue() { return defaultValue; }
    }

    /** 包装 DDL，尽量在不改动底层数据库 SQL 生成策略的情况下补齐遗漏的默认值。 */
    private static class DefaultValueDDLOperations implements DDLOperations {
        /**
         * Receives every call; this class only adjusts the SQL strings the delegate returns.
         */
        private final DDLOperations delegate;
        private final DBType dbType;

        private DefaultValueDDLOperations(DDLOperations delegate, DBType dbType) {
            this.delegate = delegate;
            this.dbType = dbType;
        }

        /**
         * On PostgreSQL an unbounded numeric must stay precision-free. The first decimal(...) or
         * numeric(...) after the whole column name is rewritten, whether the name is quoted or not
         * and with or without TYPE or SET DATA TYPE. For example, amount numeric(38,0) becomes
         * amount numeric.
         */
        private String preserveUnboundedNumber(String sql, TableField column) {
            if (!TableFieldEquivalence.postgresUnboundedNumber(column, dbType)) return sql;
            // The lookbehind keeps a name such as amount from matching inside total_amount; the
            // quote on each side of the name is optional.
            String identifier = "(?<![\\w$])(?:\"?" + Pattern.quote(column.getColumnName()) + "\"?)";
            return sql.replaceFirst("(?iU)(" + identifier
                + "\\s+(?:(?:type|set data type)\\s+)?)"
                + "(?:decimal|numeric)\\s*\\([^)]*\\)", "$1numeric");
        }

        /**
         * Applies the rewrite once per column of the table; a null column list leaves sql
         * unchanged.
         */
        private String preserveUnboundedNumbers(String sql, TableInfo table) {
            if (table.getColumns() != null) {
                for (TableField column : table.getColumns()) sql = preserveUnboundedNumber(sql, column);
            }
            return sql;
        }

        @Override public String makeCreateSequenceSql(String sequenceName) { return delegate.makeCreateSequenceSql(sequenceName); }

        @Override
        public String makeCreateTableSql(TableInfo tableInfo) {
            return preserveUnboundedNumbers(normalizeDefaultBeforeInlineComment(delegate.makeCreateTableSql(tableInfo)), tableInfo);
        }

        @Override
        public String makeCreateTableSql(TableInfo tableInfo, boolean comment) {
            return preserveUnboundedNumbers(normalizeDefaultBeforeInlineComment(
                delegate.makeCreateTableSql(tableInfo, comment)), tableInfo);
        }

        @Override public List<String> makeTableColumnComments(TableInfo tableInfo, int index) {
            return delegate.makeTableColumnComments(tableInfo, index);
        }

        @Override public String makeDropTableSql(String tableName) { return delegate.makeDropTableSql(tableName); }

        @Override
        public String makeAddColumnSql(String tableName, TableField column) {
            // A new column gets its default appended if the delegate left it out, and the numeric
            // rewrite then runs on the result.
            return preserveUnboundedNumber(appendDefaultValueSql(delegate.makeAddColumnSql(tableName, column), column), column);
        }

        @Override
        public List<String> makeModifyColumnSqls(String tableName, TableField oldColumn, TableField newColumn) {
            // Before delegating, the old column is rebuilt so the delegate does not see
            // differences of spelling alone: with an equivalent type it takes the new column type,
            // length and scale, and with an equivalent but differently written default it takes
            // the new default.
            boolean sameType = TableFieldEquivalence.sameDatabaseType(oldColumn, newColumn, dbType);
            boolean sameDefault = !isDefaultValueChanged(oldColumn, newColumn, dbType);
            // The condition reads sameType or (sameDefault and the raw strings differ). Example:
            // old default 0 and new '0' on an integer column both give number:0, so the copy
            // receives '0' and only a type change can remain.
            if (sameType || sameDefault && !StringUtils.equals(oldColumn.getDefaultValue(), newColumn.getDefaultValue())) {
                CopyOfField normalizedOld = CopyOfField.of(oldColumn);
                // When the types differ the old length is kept, so only an equivalent type adopts
                // the new size.
                normalizedOld.maxLength = sameType ? newColumn.getMaxLength() : oldColumn.getMaxLength();
                if (sameType) {
                    normalizedOld.columnType = newColumn.getColumnType();
                    normalizedOld.scale = newColumn.getScale();
                }
                if (sameDefault) normalizedOld.defaultValue = newColumn.getDefaultValue();
                oldColumn = normalizedOld;
            }
            List<String> sqlList = delegate.makeModifyColumnSqls(tableName, oldColumn, newColumn);
            // A null or empty result is returned as it came, without copying.
            if (sqlList == null || sqlList.isEmpty()) {
                return sqlList;
            }
            List<String> fixedSqlList = new ArrayList<>(sqlList.size());
            for (String sql : sqlList) {
                // Only modify column statements get the missing default appended; every statement
                // gets the numeric rewrite for the new column.
                fixedSqlList.add(preserveUnboundedNumber(isModifyColumnSql(sql)
                    ? appendDefaultValueSql(sql, newColumn) : sql, newColumn));
            }
            return fixedSqlList;
        }

        @Override
        public String makeDropColumnSql(String tableName, String columnName) {
            return delegate.makeDropColumnSql(tableName, columnName);
        }

        @Override
        public String makeRenameColumnSql(String tableName, String oldColumnName, TableField newColumn) {
            // A rename gets DEFAULT reordered and the numeric rewrite, but no default is appended.
            return preserveUnboundedNumber(normalizeDefaultBeforeInlineComment(
                delegate.makeRenameColumnSql(tableName, oldColumnName, newColumn)), newColumn);
        }

        @Override public void createSequence(String sequenceName) throws SQLException { delegate.createSequence(sequenceName); }

        @Override public String makeCreateViewSql(String viewName, String querySql) { return delegate.makeCreateViewSql(viewName, querySql); }

        @Override public void createTable(TableInfo tableInfo) throws SQLException { delegate.createTable(tableInfo); }

        @Override public void dropTable(String tableName) throws SQLException { delegate.dropTable(tableName); }

        @Override public void addColumn(String tableName, TableField column) throws SQLException { delegate.addColumn(tableName, column); }

        @Override public void modifyColumn(String tableName, TableField oldColumn, TableField newColumn) throws SQLException { delegate.modifyColumn(tableName, oldColumn, newColumn); }

        @Override public void dropColumn(String tableName, String columnName) throws SQLException { delegate.dropColumn(tableName, columnName); }

        @Override public void renameColumn(String tableName, String oldColumnName, TableField newColumn) throws SQLException { delegate.renameColumn(tableName, oldColumnName, newColumn); }
    }

}
