/*
 * Translates native column types into the library's logical field types, and logical types into
 * Java classes. mapToFieldType folds each dialect's spellings into one vocabulary, and
 * normalizeFieldType yields the trimmed, lower-case form that the other methods compare against.
 * precisionMatters and mapToJavaType both normalize first, so a type written with odd case or
 * spaces still matches.
 */
package com.dranolor.support.database.utils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * 原生列类型与逻辑字段类型之间的映射。
 */
public final class FieldType {
    private FieldType() {}

    /**
     * Maps a native column type, as JDBC reports it or as a model writes it, to a logical field
     * type. Case, any (...) part and UNSIGNED are ignored, so INT UNSIGNED and int4 both give
     * integer and timestamp(6) with time zone gives timestamp. An unknown name comes back as its
     * lower-cased base name.
     */
    public static String mapToFieldType(String columnType, DBType dbType) {
        if (columnType == null) return null;
        // Each (...) group becomes a space, a standalone unsigned word is removed, and runs of
        // whitespace collapse to one space. So timestamp(6) with time zone becomes timestamp with
        // time zone, and INT UNSIGNED becomes int.
        String name = columnType.toLowerCase(Locale.ROOT).replaceAll("\\([^)]*\\)", " ")
            .replaceAll("\\bunsigned\\b", " ").trim().replaceAll("\\s+", " ");
        switch (name) {
            case "varchar": case "char": case "character varying": case "character": case "bpchar":
            case "nvarchar": case "nchar": case "national character varying":
            case "national character": case "varchar_ignorecase":
                return "string";
            case "text": case "tinytext": case "mediumtext": case "longtext": case "ntext": case "clob":
            case "character large object": case "national character large object":
                return "text";
            case "int": case "integer": case "int2": case "int4": case "smallint": case "tinyint":
            case "mediumint": case "serial": case "smallserial":
                return "integer";
            case "bigint": case "int8": case "bigserial":
                return "long";
            case "decimal": case "numeric": case "dec":
                return "decimal";
            case "double": case "double precision": case "float8":
                return "double";
            // FLOAT is single precision only on MySQL; PostgreSQL, H2 and SQL Server read it as
            // double precision.
            case "float":
                // Any dbType other than MySql, null included, gives double.
                return dbType == DBType.MySql ? "float" : "double";
            case "real": case "float4":
                return "float";
            case "money": case "smallmoney":
                return "money";
            case "datetime": case "datetime2": case "smalldatetime": case "datetimeoffset":
                return "datetime";
            case "timestamp": case "timestamptz": case "timestamp with time zone":
            case "timestamp without time zone":
                return "timestamp";
            case "date":
                return "date";
            case "time": case "timetz": case "time with time zone": case "time without time zone":
                return "time";
            case "boolean": case "bool": case "bit":
                return "boolean";
            case "binary": case "varbinary": case "binary varying": case "bytea": case "blob":
            case "tinyblob": case "mediumblob": case "longblob": case "image": case "binary large object":
                return "binary";
            default:
                // Unlisted types pass through normalized, so UUID on PostgreSQL comes back as
                // uuid, and callers must cope with values outside the list above.
                return name;
        }
    }

    /** Trimmed and lower-cased; null or blank gives null. */
    public static String normalizeFieldType(String fieldType) {
        // isBlank is true for null, so neither null nor whitespace-only input reaches trim.
        return StringUtils.isBlank(fieldType) ? null : fieldType.trim().toLowerCase(Locale.ROOT);
    }

    /** Length or scale is part of the type only for string and decimal. */
    public static boolean precisionMatters(String fieldType) {
        // Compares after normalizing, so String or DECIMAL with surrounding spaces still counts.
        String type = normalizeFieldType(fieldType);
        return "string".equals(type) || "decimal".equals(type);
    }

    /** A decimal with scale 0 holds a Long; any other decimal a BigDecimal. */
    public static Class<?> mapToJavaType(String fieldType, int scale) {
        String type = normalizeFieldType(fieldType);
        // A null or blank type maps to Object.class, as does any type not listed below.
        if (type == null) return Object.class;
        switch (type) {
            case "string": case "text": return String.class;
            case "integer": return Integer.class;
            case "long": case "identity": return Long.class;
            // scale is read only for decimal: decimal(10,0) gives Long and decimal(10,2) gives
            // BigDecimal, so any non-zero scale picks BigDecimal.
            case "decimal": return scale == 0 ? Long.class : BigDecimal.class;
            case "money": return BigDecimal.class;
            case "double": return Double.class;
            case "float": return Float.class;
            case "boolean": return Boolean.class;
            case "datetime": case "timestamp": return LocalDateTime.class;
            case "date": return LocalDate.class;
            case "time": return LocalTime.class;
            case "binary": return byte[].class;
            default: return Object.class;
        }
    }
}
