/*
 * Checks mapToFieldType on type names that drivers report and mapDBType on product names.
 * Connection and metadata are built as dynamic proxies, so no database is needed for the
 * product-name cases.
 */
package com.dranolor.support.database.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class FieldTypeTest {
    /** TYPE_NAME values as the PostgreSQL, MariaDB, H2 and SQL Server drivers report them. */
    @Test
    void mapsDriverTypeNames() {
        // UNSIGNED and any (...) part are dropped before matching.
        assertEquals("integer", FieldType.mapToFieldType("INT UNSIGNED", DBType.MySql));
        assertEquals("timestamp", FieldType.mapToFieldType("timestamp(6) with time zone", DBType.H2));
        // FLOAT is single precision on MySQL but double on SQL Server.
        assertEquals("float", FieldType.mapToFieldType("FLOAT", DBType.MySql));
        assertEquals("double", FieldType.mapToFieldType("float", DBType.SqlServer));
        // An unknown type comes back lower-cased.
        assertEquals("uuid", FieldType.mapToFieldType("UUID", DBType.PostgreSql));
        assertNull(FieldType.mapToFieldType(null, DBType.H2));
    }

    @Test
    void mapsDatabaseProductNames() throws SQLException {
        assertEquals(DBType.MySql, DBType.mapDBType(connection("MariaDB")));
        assertEquals(DBType.MySql, DBType.mapDBType(connection("MySQL")));
        assertEquals(DBType.PostgreSql, DBType.mapDBType(connection("PostgreSQL")));
        assertEquals(DBType.SqlServer, DBType.mapDBType(connection("Microsoft SQL Server")));
        // An unsupported product throws instead of falling back to a default type.
        assertThrows(SQLException.class, () -> DBType.mapDBType(connection("Oracle")));
    }

    private static Connection connection(String productName) {
        // Every method on this proxy returns productName, so getDatabaseProductName reports it.
        DatabaseMetaData metadata = (DatabaseMetaData) Proxy.newProxyInstance(FieldTypeTest.class.getClassLoader(),
            new Class<?>[] {DatabaseMetaData.class}, (proxy, method, args) -> productName);
        // Every method on the connection proxy returns the metadata proxy, and getMetaData is all
        // that mapDBType calls on it.
        return (Connection) Proxy.newProxyInstance(FieldTypeTest.class.getClassLoader(),
            new Class<?>[] {Connection.class}, (proxy, method, args) -> metadata);
    }
}
