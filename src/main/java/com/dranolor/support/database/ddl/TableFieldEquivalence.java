/*
 * Decides whether two column descriptions amount to the same physical database type, so that
 * modify statements are skipped for columns that differ only in spelling or in sizes treated as
 * equal. Columns are compared first by the field type mapped from the column type, then by
 * bounded-binary status, then by length and scale after adjustments for PostgreSQL unbounded
 * numerics and H2 decimals.
 */
package com.dranolor.support.database.ddl;

import com.dranolor.support.database.metadata.TableField;
import com.dranolor.support.database.utils.DBType;
import com.dranolor.support.database.utils.FieldType;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class TableFieldEquivalence {
    private TableFieldEquivalence() {}

    private static final Set<String> BINARY_TYPES = Set.of("BINARY", "VARBINARY", "BINARY VARYING");
    private static String key(String name) {
        return name == null ? "" : name.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * identity fields keep that name; every other field is classified from its column type for the
     * given database.
     */
    public static String physicalFieldType(TableField column, DBType dbType) {
        return "identity".equals(column.getFieldType())
            ? "identity" : FieldType.mapToFieldType(column.getColumnType(), dbType);
    }

    public static boolean postgresUnboundedNumber(TableField column, DBType dbType) {
        if (dbType != DBType.PostgreSql
            || !"decimal".equals(physicalFieldType(column, dbType))) return false;
        int length = column.getMaxLength() == null ? 0 : column.getMaxLength();
        int scale = column.getScale() == null ? 0 : column.getScale();
        // Only decimal columns on PostgreSQL qualify: scale -127, or scale 0 with length 0 or
        // 131089; a null length or scale counts as 0.
        return scale == -127 || scale == 0 && (length == 0 || length == 131089);
    }

    private static boolean h2Decimal(TableField column, DBType dbType) {
        return dbType == DBType.H2
            && "decimal".equals(physicalFieldType(column, dbType));
    }

    public static int targetLength(TableField column, DBType dbType) {
        if (postgresUnboundedNumber(column, dbType)) return 0;
        int length = column.getMaxLength() == null ? 0 : column.getMaxLength();
        // An H2 decimal with no positive length is compared as length 24, and one with a negative
        // scale is compared as scale 0.
        return h2Decimal(column, dbType) && length <= 0 ? 24 : length;
    }

    public static int targetScale(TableField column, DBType dbType) {
        if (postgresUnboundedNumber(column, dbType)) return 0;
        int scale = column.getScale() == null ? 0 : column.getScale();
        return h2Decimal(column, dbType) && scale < 0 ? 0 : scale;
    }

    /**
     * True for BINARY, VARBINARY or BINARY VARYING of any size, but false for a (MAX) size or, on
     * SQL Server, a maxLength of Integer.MAX_VALUE; VARBINARY(16) strips to VARBINARY and counts.
     */
    public static boolean boundedBinary(TableField field, DBType dbType) {
        String type = key(field.getColumnType());
        if (type.matches(".*\\(\\s*MAX\\s*\\).*")) return false;
        if (dbType == DBType.SqlServer
            && Objects.equals(field.getMaxLength(), Integer.MAX_VALUE)) return false;
        return BINARY_TYPES.contains(type.replaceFirst("\\(.*\\)", "").trim());
    }

    public static boolean sameDatabaseType(TableField left, TableField right, DBType dbType) {
        String type = physicalFieldType(left, dbType);
        if (!Objects.equals(type, physicalFieldType(right, dbType))) return false;
        boolean binary = boundedBinary(left, dbType);
        if (binary != boundedBinary(right, dbType)) return false;
        // Length and scale are compared only for types whose precision matters or for bounded
        // binaries; otherwise a matching type and binary status are enough.
        return !FieldType.precisionMatters(type) && !binary
            || targetLength(left, dbType) == targetLength(right, dbType)
            && targetScale(left, dbType) == targetScale(right, dbType);
    }
}
