/*
 * Holds a table name and its ordered columns, with lookups that tolerate a null column list.
 */
package com.dranolor.support.database.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * 表模型：表名与按顺序排列的字段。
 */
public class TableInfo {
    private final String tableName;
    private final List<TableField> columns;

    public TableInfo(String tableName, List<TableField> columns) {
        this.tableName = tableName;
        // The list is stored as passed, not copied, so later changes to it show through getColumns
        // and both lookups.
        this.columns = columns;
    }

    public String getTableName() { return tableName; }

    public List<TableField> getColumns() { return columns; }

    /** The column whose name equals columnName ignoring case, else null. */
    public TableField findFieldByColumn(String columnName) {
        if (columns == null) return null;
        for (TableField column : columns) {
            // Columns without a name are skipped, and a null columnName never matches because
            // equalsIgnoreCase(null) is false; when names repeat, the first in list order wins.
            if (column.getColumnName() != null && column.getColumnName().equalsIgnoreCase(columnName)) {
                return column;
            }
        }
        return null;
    }

    /** The primary key columns in column order; empty when there are none. */
    public List<TableField> getPkFields() {
        List<TableField> keys = new ArrayList<>();
        if (columns != null) {
            for (TableField column : columns) {
                if (column.isPrimaryKey()) keys.add(column);
            }
        }
        return keys;
    }
}
