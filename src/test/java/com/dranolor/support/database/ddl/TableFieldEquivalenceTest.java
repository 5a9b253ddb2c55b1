/*
 * Checks when TableFieldEquivalence.sameDatabaseType treats two column definitions as the same
 * native type.
 */
package com.dranolor.support.database.ddl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranolor.support.database.ddl.DdlTestSupport.Field;
import com.dranolor.support.database.utils.DBType;

import org.junit.jupiter.api.Test;

class TableFieldEquivalenceTest {
    @Test
    void sameDatabaseTypeComparesLengthOnlyWhereItMatters() {
        assertFalse(TableFieldEquivalence.sameDatabaseType(new Field("c", "string", "varchar").length(20, null),
            new Field("c", "string", "varchar").length(30, null), DBType.MySql));
        // int with length 10 and int4 with length 32 match on PostgreSQL, because both are integer
        // and length is ignored.
        assertTrue(TableFieldEquivalence.sameDatabaseType(new Field("c", "integer", "int").length(10, 0),
            new Field("c", "integer", "int4").length(32, null), DBType.PostgreSql));
        // Binary lengths count, just as string lengths do.
        assertFalse(TableFieldEquivalence.sameDatabaseType(new Field("c", "binary", "varbinary").length(16, null),
            new Field("c", "binary", "varbinary").length(32, null), DBType.MySql));
        // A PostgreSQL numeric with length 131089 and scale 0 matches one with no length.
        assertTrue(TableFieldEquivalence.sameDatabaseType(new Field("c", "decimal", "numeric").length(131089, 0),
            new Field("c", "decimal", "numeric"), DBType.PostgreSql));
        // A decimal with no length matches one with length 24 on H2.
        assertTrue(TableFieldEquivalence.sameDatabaseType(new Field("c", "decimal", "decimal"),
            new Field("c", "decimal", "decimal").length(24, null), DBType.H2));
    }
}
