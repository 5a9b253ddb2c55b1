/*
 * Pairs each dialect DDL builder with an executor. Each make method turns a TableInfo, a
 * TableField or a plain name into statement text, and the matching void method applies the same
 * change to the database, reporting failure as SQLException. Tables are described once through the
 * metadata model, so that model serves any dialect that implements this.
 */
package com.dranolor.support.database.ddl;

import com.dranolor.support.database.metadata.TableField;
import com.dranolor.support.database.metadata.TableInfo;

import java.sql.SQLException;
import java.util.List;

/**
 * 数据库方言的 DDL 生成与执行，由调用方提供实现。make 方法只生成 SQL，其余方法执行它。
 */
public interface DDLOperations {
    String makeCreateSequenceSql(String sequenceName);

    String makeCreateTableSql(TableInfo tableInfo);

    String makeCreateTableSql(TableInfo tableInfo, boolean comment);

    List<String> makeTableColumnComments(TableInfo tableInfo, int index);

    String makeDropTableSql(String tableName);

    String makeAddColumnSql(String tableName, TableField column);

    /**
     * Returns a list because one column change can take several statements, and it receives both
     * the old and the new column so an implementation can compare them.
     */
    List<String> makeModifyColumnSqls(String tableName, TableField oldColumn, TableField newColumn);

    String makeDropColumnSql(String tableName, String columnName);

    String makeRenameColumnSql(String tableName, String oldColumnName, TableField newColumn);

    String makeCreateViewSql(String viewName, String querySql);

    void createSequence(String sequenceName) throws SQLException;

    void createTable(TableInfo tableInfo) throws SQLException;

    void dropTable(String tableName) throws SQLException;

    void addColumn(String tableName, TableField column) throws SQLException;

    void modifyColumn(String tableName, TableField oldColumn, TableField newColumn) throws SQLException;

    void dropColumn(String tableName, String columnName) throws SQLException;

    void renameColumn(String tableName, String oldColumnName, TableField newColumn) throws SQLException;
}
