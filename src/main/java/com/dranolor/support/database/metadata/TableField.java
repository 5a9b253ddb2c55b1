/*
 * Describes one table column for DDL and comparison: its logical and native types, key, default
 * and comment.
 */
package com.dranolor.support.database.metadata;

/**
 * 表字段模型：逻辑字段与其数据库列定义。
 */
public interface TableField {
    String getPropertyName();

    /** The logical field type, such as string, decimal or identity. */
    String getFieldType();

    Class<?> getJavaType();

    String getColumnName();

    /** The native column type, such as varchar(20) or int4. */
    String getColumnType();

    String getFieldLabelName();

    String getColumnComment();

    boolean isMandatory();

    boolean isPrimaryKey();

    boolean isLazyFetch();

    /**
     * Also serves as a numeric precision: the tests' generator writes numeric(10,2) from a length
     * of 10 and a scale of 2.
     */
    Integer getMaxLength();

    Integer getScale();

    /** The default as SQL text, such as 0, 'abc' or CURRENT_TIMESTAMP; null when there is none. */
    String getDefaultValue();
}
