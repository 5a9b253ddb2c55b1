/*
 * Builds two related tables in an in-memory H2 database, prints the JSON that
 * JdbcTableVerification.read returns for orders, then prints what tableExists reports for a table
 * that was never created.
 */
package com.dranolor.support.database;

import com.alibaba.fastjson2.JSONWriter;
import com.dranolor.support.database.metadata.JdbcTableVerification;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Example, not a test: reads two small H2 tables' metadata and prints it as JSON.
 * Run with: mvn -B -q test-compile exec:java
 */
public final class JdbcTableVerificationExample {
    public static void main(String[] args) throws Exception {
        // An H2 in-memory database lasts only while a connection to it is open, so all the work
        // happens inside this try.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:example");
             Statement statement = connection.createStatement()) {
            statement.execute("create table customer (id bigint auto_increment primary key,"
                + " name varchar(40))");
            statement.execute("create table orders (id bigint auto_increment primary key,"
                + " code varchar(20) not null default 'x', amount decimal(10,2), note varchar(100),"
                + " customer_id bigint references customer(id),"
                + " constraint uk_orders_code unique (code, customer_id))");
            // The table name is passed in lower case, as written in the DDL; PUBLIC is the default
            // schema in H2.
            System.out.println(JdbcTableVerification.read(connection, "PUBLIC", "orders")
                .toJSONString(JSONWriter.Feature.PrettyFormat));
            System.out.println("tableExists(missing): "
                + JdbcTableVerification.tableExists(connection, "PUBLIC", "missing"));
        }
    }
}
