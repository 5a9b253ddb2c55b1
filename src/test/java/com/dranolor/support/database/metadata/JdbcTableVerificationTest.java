/*
 * Runs JdbcTableVerification against a fresh H2 in-memory database holding customer and orders.
 * The tables include a default, a decimal, an identity key, a two-column unique constraint and a
 * foreign key between them. The tests cover existence checks, how an unquoted name is folded, the
 * JSON shape that read returns, and errors for blank, missing and ambiguous names.
 */
package com.dranolor.support.database.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JdbcTableVerificationTest {
    private Connection connection;

    @BeforeEach
    void createTables() throws SQLException {
        // Each test opens a new connection, and the named in-memory database lasts until its last
        // connection closes. So the close in @AfterEach drops both tables, and the next create
        // table succeeds.
        connection = DriverManager.getConnection("jdbc:h2:mem:verification");
        try (Statement statement = connection.createStatement()) {
            statement.execute("create table customer (id bigint primary key)");
            statement.execute("create table orders (id bigint auto_increment primary key,"
                + " code varchar(20) not null default 'x', amount decimal(10,2), note varchar(100),"
                + " customer_id bigint references customer(id),"
                + " constraint uk_orders unique (code, customer_id))");
        }
    }

    @AfterEach
    void close() throws SQLException {
        connection.close();
    }

    @Test
    void tableExists() throws SQLException {
        // H2 stores unquoted names in upper case, so ORDERS is the stored name.
        assertTrue(JdbcTableVerification.tableExists(connection, "PUBLIC", "ORDERS"));
        assertFalse(JdbcTableVerification.tableExists(connection, "PUBLIC", "MISSING"));
    }

    @Test
    void resolveIdentityFoldsAnUnquotedName() throws SQLException {
        JSONObject identity = JdbcTableVerification.resolveIdentity(connection, "PUBLIC", "orders");
        assertEquals("ORDERS", identity.getString("tableName"));
        assertEquals("orders", identity.getString("requestedTableName"));
        assertEquals("upper", identity.getString("unquotedIdentifierCase"));
        assertEquals("unquoted-case-fold", identity.getString("identityResolution"));
    }

    @Test
    void readGivesColumnsKeysIndexesAndForeignKeys() throws SQLException {
        JSONObject table = JdbcTableVerification.read(connection, "PUBLIC", "orders");
        JSONArray columns = table.getJSONArray("columns");
        // Columns come back sorted by name, not in the order the table declares them.
        assertEquals(List.of("AMOUNT", "CODE", "CUSTOMER_ID", "ID", "NOTE"),
            columns.stream().map(column -> ((JSONObject) column).getString("columnName")).toList());
        JSONObject amount = columns.getJSONObject(0);
        JSONObject code = columns.getJSONObject(1);
        JSONObject id = columns.getJSONObject(3);
        assertEquals("decimal", amount.getString("fieldType"));
        assertEquals(2, amount.getIntValue("scale"));
        assertFalse(amount.getBooleanValue("mandatory"));
        // A column with no default reports present as false rather than omitting
        // defaultDefinition.
        assertFalse(amount.getJSONObject("defaultDefinition").getBooleanValue("present"));
        assertEquals("string", code.getString("fieldType"));
        assertTrue(code.getBooleanValue("mandatory"));
        // The default expression keeps its SQL quotes, and the auto_increment key below reports
        // identity rather than long.
        assertEquals("'x'", code.getJSONObject("defaultDefinition").getString("expression"));
        assertEquals("identity", id.getString("fieldType"));
        assertTrue(id.getBooleanValue("primaryKey"));
        assertFalse(code.getBooleanValue("primaryKey"));
        assertEquals("ID", table.getJSONArray("primaryKeys").getJSONObject(0).getString("columnName"));
        // Each index entry holds one column, so the two-column unique constraint appears as two
        // entries; matching on the name prefix and the unique flag picks them out from other
        // indexes.
        assertEquals(List.of("CODE", "CUSTOMER_ID"), table.getJSONArray("indexes").stream()
            .map(index -> (JSONObject) index)
            .filter(index -> index.getString("name").startsWith("UK_ORDERS") && index.getBooleanValue("unique"))
            .map(index -> index.getString("columnName")).toList());
        JSONObject imported = table.getJSONArray("importedKeys").getJSONObject(0);
        assertEquals("CUSTOMER", imported.getString("parentTable"));
        assertEquals("CUSTOMER_ID", imported.getString("childColumn"));
        // The foreign key appears on both sides, imported on orders and exported on CUSTOMER,
        // under the same constraint name.
        JSONArray exported = JdbcTableVerification.read(connection, "PUBLIC", "CUSTOMER")
            .getJSONArray("exportedKeys");
        assertEquals(imported.getString("name"), exported.getJSONObject(0).getString("name"));
        assertEquals("jdbc-verification", table.getString("source"));
    }

    @Test
    void blankMissingAndAmbiguousNamesThrow() throws SQLException {
        assertThrows(SQLException.class, () -> JdbcTableVerification.resolveIdentity(connection, "PUBLIC", " "));
        assertThrows(SQLException.class, () -> JdbcTableVerification.read(connection, "PUBLIC", "missing"));
        try (Statement statement = connection.createStatement()) {
            // A quoted lower-case orders now sits beside the unquoted ORDERS, so orders matches
            // one table exactly and another after folding; tableExists reports this as an error
            // rather than picking one.
            statement.execute("create table \"orders\" (id int)");
        }
        SQLException error = assertThrows(SQLException.class,
            () -> JdbcTableVerification.tableExists(connection, "PUBLIC", "orders"));
        assertEquals("Ambiguous exact and unquoted native table identities", error.getMessage());
    }
}
