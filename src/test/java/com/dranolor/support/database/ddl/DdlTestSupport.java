/*
 * Supplies two test doubles: Field, a TableField built with fluent setters, and RecordingDDL, a
 * DDLOperations whose make methods return simple MySQL-style text. RecordingDDL's addColumn keeps
 * the statement it would have run. Tests wrap a RecordingDDL or pass it to TableDdlDefaults, then
 * read executed and modifiedOldColumn to see what reached the inner generator. They toggle
 * writesDefault to see how a generator that writes defaults is handled.
 */
package com.dranolor.support.database.ddl;

import com.dranolor.support.database.metadata.TableField;
import com.dranolor.support.database.metadata.TableInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Test helpers: a caller's column model and a caller's MySQL-style DDL generator. */
final class DdlTestSupport {
    private DdlTestSupport() {}

    /**
     * Column whose property and label names repeat the column name, whose Java type is always
     * Object and which is never mandatory or lazy; only name, both types, length, scale, default,
     * comment and key vary.
     */
    static final class Field implements TableField {
        private final String columnName;
        private final String fieldType;
        private final String columnType;
        private Integer maxLength;
        private Integer scale;
        private String defaultValue;
        private String columnComment;
        private boolean primaryKey;

        Field(String columnName, String fieldType, String columnType) {
            this.columnName = columnName;
            this.fieldType = fieldType;
            this.columnType = columnType;
        }

        /**
         * Sets length and scale together, so length(20, null) also clears any earlier scale.
         */
        Field length(Integer maxLength, Integer scale) {
            this.maxLength = maxLength;
            this.scale = scale;
            return this;
        }

        Field defaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        Field comment(String columnComment) {
            this.columnComment = columnComment;
            return this;
        }

        Field primaryKey() {
            this.primaryKey = true;
            return this;
        }

        @Override public String getPropertyName() { return columnName; }
        @Override public String getFieldType() { return fieldType; }
        @Override public Class<?> getJavaType() { return Object.class; }
        @Override public String getColumnName() { return columnName; }
        @Override public String getColumnType() { return columnType; }
        @Override public String getFieldLabelName() { return columnName; }
        @Override public String getColumnComment() { return columnComment; }
        @Override public boolean isMandatory() { return false; }
        @Override public boolean isPrimaryKey() { return primaryKey; }
        @Override public boolean isLazyFetch() { return false; }
        @Override public Integer getMaxLength() { return maxLength; }
        @Override public Integer getScale() { return scale; }
        @Override public String getDefaultValue() { return defaultValue; }
    }

    /**
     * Writes plain MySQL-style statements and records the old column it is asked to modify and the
     * columns it is asked to add. With writesDefault it writes a column's DEFAULT after its
     * COMMENT; without it, no DEFAULT at all.
     */
    static final class RecordingDDL implements DDLOperations {
        /**
         * Filled only by addColumn; every other execute method does nothing.
         */
        final List<String> executed = new ArrayList<>();
        /**
         * Overwritten on each makeModifyColumnSqls call, so it shows only the old column of the
         * latest call, exactly as its caller handed it in.
         */
        TableField modifiedOldColumn;
        /**
         * False by default, so definition leaves DEFAULT out unless a test turns it on.
         */
        boolean writesDefault;

        /**
         * Writes name, type, an optional (length[,scale]), an optional inline comment and an
         * optional default, in that order. A numeric column with length 10, scale 2 and comment x
         * gives amount numeric(10,2) comment 'x'. A scale appears only inside a length, and
         * DEFAULT always follows COMMENT.
         */
        private String definition(TableField column) {
            return column.getColumnName() + " " + column.getColumnType()
                + (column.getMaxLength() == null ? "" : "(" + column.getMaxLength()
                    + (column.getScale() == null ? "" : "," + column.getScale()) + ")")
                + (column.getColumnComment() == null ? "" : " comment '" + column.getColumnComment() + "'")
                + (writesDefault && column.getDefaultValue() != null ? " default " + column.getDefaultValue() : "");
        }

        @Override public String makeCreateSequenceSql(String sequenceName) { return "create sequence " + sequenceName; }
        @Override public String makeCreateTableSql(TableInfo tableInfo) { return makeCreateTableSql(tableInfo, true); }

        @Override
        public String makeCreateTableSql(TableInfo tableInfo, boolean comment) {
            // The comment flag has no effect: comments always come inline from definition, and
            // column order follows the model's list.
            return "create table " + tableInfo.getTableName() + " ("
                + tableInfo.getColumns().stream().map(this::definition).collect(Collectors.joining(", ")) + ")";
        }

        /**
         * Returns no separate comment statements, since comments are written inline.
         */
        @Override public List<String> makeTableColumnComments(TableInfo tableInfo, int index) { return List.of(); }
        @Override public String makeDropTableSql(String tableName) { return "drop table " + tableName; }

        @Override
        public String makeAddColumnSql(String tableName, TableField column) {
            return "alter table " + tableName + " add column " + definition(column);
        }

        @Override
        public List<String> makeModifyColumnSqls(String tableName, TableField oldColumn, TableField newColumn) {
            modifiedOldColumn = oldColumn;
            return List.of("alter table " + tableName + " modify column " + definition(newColumn));
        }

        @Override
        public String makeDropColumnSql(String tableName, String columnName) {
            return "alter table " + tableName + " drop column " + columnName;
        }

        @Override
        public String makeRenameColumnSql(String tableName, String oldColumnName, TableField newColumn) {
            // A MySQL-style CHANGE COLUMN restates the whole new definition after the old name.
            return "alter table " + tableName + " change column " + oldColumnName + " " + definition(newColumn);
        }

        @Override public String makeCreateViewSql(String viewName, String querySql) { return "create view " + viewName + " as " + querySql; }
        /**
         * Calls this object's own makeAddColumnSql, so the recorded text is exactly what this
         * generator writes, untouched by any wrapper.
         */
        @Override public void addColumn(String tableName, TableField column) { executed.add(makeAddColumnSql(tableName, column)); }
        @Override public void createSequence(String sequenceName) {}
        @Override public void createTable(TableInfo tableInfo) {}
        @Override public void dropTable(String tableName) {}
        @Override public void modifyColumn(String tableName, TableField oldColumn, TableField newColumn) {}
        @Override public void dropColumn(String tableName, String columnName) {}
        @Override public void renameColumn(String tableName, String oldColumnName, TableField newColumn) {}
    }
}
