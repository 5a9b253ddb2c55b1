/*
 * Checks TableDdlDefaults against a RecordingDDL. Wrapped column SQL gains the model's DEFAULT
 * ahead of COMMENT, and equivalent old and new defaults are aligned before a modify.
 * appendChangeSqls adds only the missing key and column statements for the table. Default text
 * from each database is reduced to a kind and a value.
 */
package com.dranolor.support.database.ddl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dranolor.support.database.ddl.DdlTestSupport.Field;
import com.dranolor.support.database.ddl.DdlTestSupport.RecordingDDL;
import com.dranolor.support.database.metadata.TableInfo;
import com.dranolor.support.database.utils.DBType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TableDdlDefaultsTest {
    @Test
    void wrapPutsDefaultsIntoColumnSql() throws SQLException {
        RecordingDDL ddl = new RecordingDDL();
        DDLOperations mysql = TableDdlDefaults.wrap(ddl, DBType.MySql);
        Field counter = new Field("c", "integer", "int").defaultValue("0").comment("x");
        // The inner generator writes no defaults here, so default 0 comes from the wrapper, placed
        // before the comment.
        assertEquals("alter table T add column c int default 0 comment 'x'", mysql.makeAddColumnSql("T", counter));
        // On PostgreSQL a numeric with length 131089 and scale 0 is written with no length, while
        // numeric(10,2) below keeps its length.
        assertEquals("alter table T add column amount numeric", TableDdlDefaults.wrap(ddl, DBType.PostgreSql)
            .makeAddColumnSql("T", new Field("amount", "decimal", "numeric").length(131089, 0)));
        assertEquals("create table T (big_amount numeric(10,2), amount numeric)", TableDdlDefaults.wrap(ddl, DBType.PostgreSql)
            .makeCreateTableSql(new TableInfo("T", List.of(new Field("big_amount", "decimal", "numeric").length(10, 2),
                new Field("amount", "decimal", "numeric").length(131089, 0)))));
        // A comment containing the word default is left alone rather than taken for a DEFAULT
        // clause.
        assertEquals("alter table T add column rate int default 5 comment 'default rate'",
            mysql.makeAddColumnSql("T", new Field("rate", "integer", "int").defaultValue("5").comment("default rate")));
        // addColumn goes through to the inner generator's own SQL, so the executed statement lacks
        // the default that the make method showed.
        mysql.addColumn("T", counter);
        assertEquals(List.of("alter table T add column c int comment 'x'"), ddl.executed);

        // Once the inner generator writes its own DEFAULT after COMMENT, the wrapper moves it
        // ahead without adding a second one, in CREATE TABLE as well.
        ddl.writesDefault = true;
        assertEquals("alter table T add column flag int default 1 comment 'y'",
            mysql.makeAddColumnSql("T", new Field("flag", "integer", "int").defaultValue("1").comment("y")));
        assertEquals("create table T (c int default 0 comment 'x')",
            mysql.makeCreateTableSql(new TableInfo("T", List.of(counter))));
    }

    @Test
    void wrapModifyAlignsAnEquivalentOldDefault() {
        RecordingDDL ddl = new RecordingDDL();
        List<String> sqls = TableDdlDefaults.wrap(ddl, DBType.MySql).makeModifyColumnSqls("T",
            new Field("c", "integer", "int").defaultValue("'1'"), new Field("c", "integer", "int").defaultValue("1"));
        // The old '1' and new 1 are equivalent for an integer, so the inner generator receives an
        // old column whose default text equals the new one.
        assertEquals("1", ddl.modifiedOldColumn.getDefaultValue());
        assertEquals(List.of("alter table T modify column c int default 1"), sqls);
    }

    @Test
    void appendChangeSqlsBringsTheTableToTheModel() {
        RecordingDDL ddl = new RecordingDDL();
        TableInfo model = new TableInfo("T", List.of(new Field("ID", "long", "bigint").primaryKey(),
            new Field("CODE", "string", "varchar").length(20, null).primaryKey(),
            new Field("QTY", "integer", "int").defaultValue("0"),
            new Field("NOTE", "string", "varchar").length(30, null)));
        TableInfo table = new TableInfo("T", List.of(new Field("id", "long", "BIGINT"),
            new Field("code", "string", "VARCHAR").length(20, null),
            new Field("qty", "integer", "INT").defaultValue("1"),
            new Field("note", "string", "VARCHAR").length(20, null)));
        // The list already holds a modify for NOTE, so appendChangeSqls must not add another.
        List<String> sqls = new ArrayList<>(List.of("alter table T modify column NOTE varchar(30)"));
        TableDdlDefaults.appendChangeSqls(sqls, model, table, ddl, DBType.MySql);
        // The table has no primary key, so one over ID and CODE is added. QTY's default differs (1
        // against 0), so QTY is modified in whatever text the inner generator writes. Names match
        // ignoring case.
        assertEquals(List.of("alter table T modify column NOTE varchar(30)",
            "alter table T add primary key (ID, CODE)", "alter table T modify column QTY int"), sqls);

        ((Field) table.getColumns().get(0)).primaryKey();
        sqls.clear();
        TableDdlDefaults.appendChangeSqls(sqls, model, table, ddl, DBType.MySql);
        // With the list empty, NOTE's length change from 20 to 30 is appended too, after QTY in
        // model order; a null table adds nothing.
        assertEquals(List.of("alter table T modify column QTY int", "alter table T modify column NOTE varchar(30)"), sqls);
        TableDdlDefaults.appendChangeSqls(sqls, model, null, ddl, DBType.MySql);
        assertEquals(2, sqls.size());

        // A statement for another table that merely mentions QTY does not count as an existing
        // change to T.
        sqls = new ArrayList<>(List.of("alter table NOTES add column QTY_OLD int"));
        TableDdlDefaults.appendChangeSqls(sqls, model, table, ddl, DBType.MySql);
        assertEquals(List.of("alter table NOTES add column QTY_OLD int", "alter table T modify column QTY int",
            "alter table T modify column NOTE varchar(30)"), sqls);
    }

    @Test
    void normalizeDefaultBeforeInlineComment() {
        // Moves DEFAULT ahead of COMMENT and writes both keywords in upper case; in a list, each
        // column is handled on its own, even with commas inside quotes.
        assertEquals("c int DEFAULT 0 COMMENT 'x'",
            TableDdlDefaults.normalizeDefaultBeforeInlineComment("c int COMMENT 'x' DEFAULT 0"));
        assertEquals("(c datetime DEFAULT now() COMMENT 'x', d char(3) DEFAULT 'a,b' COMMENT 'y')",
            TableDdlDefaults.normalizeDefaultBeforeInlineComment(
                "(c datetime COMMENT 'x' DEFAULT now(), d char(3) COMMENT 'y' DEFAULT 'a,b')"));
    }

    @Test
    void normalizeDefaultValueFollowsEachDatabasesRules() {
        // Results read kind:value; a string default gives the bare literal whether or not it is
        // quoted.
        assertEquals("literal:abc", TableDdlDefaults.normalizeDefaultValue("abc", "string", DBType.MySql, true));
        assertEquals("literal:abc", TableDdlDefaults.normalizeDefaultValue("'abc'", "string", DBType.MySql, false));
        // A PostgreSQL ::type cast is dropped.
        assertEquals("literal:abc", TableDdlDefaults.normalizeDefaultValue("'abc'::character varying", "string",
            DBType.PostgreSql, true));
        // PostgreSQL now() on a timestamp becomes the CURRENT_TIMESTAMP expression, and a MySQL
        // boolean true becomes expression 1.
        assertEquals("expression:CURRENT_TIMESTAMP", TableDdlDefaults.normalizeDefaultValue("now()", "timestamp",
            DBType.PostgreSql, true));
        assertEquals("expression:1", TableDdlDefaults.normalizeDefaultValue("true", "boolean", DBType.MySql, false));
        // A PostgreSQL U& escape string is decoded into its plain literal.
        assertEquals("literal:dat", TableDdlDefaults.normalizeDefaultValue("U&'d\\0061t'", "string",
            DBType.PostgreSql, true));
        // Decimal defaults compare by value, so 1E+2 and 100.00 both give number:100, while a
        // string keeps its leading zero.
        assertEquals("number:100", TableDdlDefaults.normalizeDefaultValue("1E+2", "decimal", DBType.MySql, false));
        assertEquals("number:100", TableDdlDefaults.normalizeDefaultValue("100.00", "decimal", DBType.MySql, true));
        assertEquals("literal:01", TableDdlDefaults.normalizeDefaultValue("01", "string", DBType.H2, false));
        // NULL is an expression, and blank input gives an empty result.
        assertEquals("expression:NULL", TableDdlDefaults.normalizeDefaultValue("NULL", "integer", DBType.H2, true));
        assertEquals("", TableDdlDefaults.normalizeDefaultValue(" ", "integer", DBType.H2, false));
    }
}
