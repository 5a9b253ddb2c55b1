/*
 * Names the databases the library distinguishes and maps a live JDBC connection to one of them by
 * its reported product name.
 */
package com.dranolor.support.database.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

/**
 * 库支持的数据库类型。
 */
public enum DBType {
    MySql, PostgreSql, H2, SqlServer;

    /**
     * Maps the connection's database product name. MariaDB counts as MySql; any other product
     * throws.
     */
    public static DBType mapDBType(Connection connection) throws SQLException {
        String product = connection.getMetaData().getDatabaseProductName();
        // A null product name becomes empty and so reaches the throw; Locale.ROOT keeps
        // lower-casing independent of the JVM default locale.
        String name = product == null ? "" : product.trim().toLowerCase(Locale.ROOT);
        if (name.startsWith("mysql") || name.startsWith("mariadb")) return MySql;
        if (name.startsWith("postgresql")) return PostgreSql;
        if (name.equals("h2")) return H2;
        if (name.startsWith("microsoft sql server")) return SqlServer;
        throw new SQLException("Unsupported database product: " + product);
    }
}
