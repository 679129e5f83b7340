/*
 * Exercises PsqlBox against the local PostgreSQL as user postgres: admin covers create, recreate,
 * extension and drop, and pullThroughSsh copies a database through the local sshd into new names
 * and from its backup file. Backups go to a run folder set as LOCAL_BACKUP_PSQL, and every
 * database the tests may make is dropped after each test.
 */
package net.obnevex.nops.box.srv;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.obnevex.nops.NOps;
import net.obnevex.nops.box.TestHosts;
import net.obnevex.nuts.command.NExec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PsqlBoxTest {
    /**
     * Stays null when the assumption aborts the setup, which is why the cleanup checks it.
     */
    PsqlBox pg;
    Path backup;

    @BeforeEach
    void hosts() {
        assumeTrue(TestHosts.psql(), "no local PostgreSQL");
        pg = new PsqlBox();
        backup = TestHosts.tmp("psql-backup");
        NOps.of().set("LOCAL_BACKUP_PSQL", backup.toString());
    }

    @AfterEach
    void drop() {
        if (pg != null) {
            pg.dropDbIfExists("nops_t1", "nops_src", "nops_copy", "nops_copy2");
        }
    }

    static String sql(String db, String sql) {
        // -tA prints bare unaligned values, so a count comes back as just 1 after trim.
        return NExec.of("psql", "-h", "localhost", "-U", "postgres", "-d", db, "-tAc", sql).failFast().grabOut().run().grabbedOut().trim();
    }

    @Test
    void admin() {
        pg.createDb("nops_t1");
        assertThrows(RuntimeException.class, () -> pg.createDb("nops_t1"));
        pg.recreateDb("nops_t1");
        pg.updateCollation("nops_t1");
        sql("nops_t1", "create table t(x int)");
        pg.createExtensionIfNotExists("pgcrypto").showDatabaseSize().showTableSize("nops_t1");
        assertEquals("1", sql("postgres", "select count(*) from pg_extension where extname='pgcrypto'"));
        pg.psqlc("comment on database nops_t1 is 'psqlc'");
        assertEquals("psqlc", sql("postgres", "select shobj_description(oid, 'pg_database') from pg_database where datname='nops_t1'"));
        pg.dropDbIfExists("nops_t1");
        assertEquals("0", sql("postgres", "select count(*) from pg_database where datname='nops_t1'"));
    }

    @Test
    void pullThroughSsh() throws Exception {
        assumeTrue(TestHosts.ssh(), "no sshd");
        pg.createDb("nops_src");
        sql("nops_src", "create table t(x int); insert into t values (42)");
        pg.setBackupNameSuffix("t");
        pg.pullDbAs("nops_src", "nops_copy");
        assertEquals("42", sql("nops_copy", "select x from t"));
        // The pull leaves a backup file named after the source database in the backup folder.
        assertTrue(Files.isRegularFile(backup.resolve("nops_src")));
        pg.pullDb("nops_src");
        assertEquals("42", sql("nops_src", "select x from t"));
        pg.resetDbFromBackup("nops_copy2", "nops_src");
        assertEquals("42", sql("nops_copy2", "select x from t"));
        // This test never creates pgcrypto in nops_src, yet the restored database is expected to
        // have it.
        assertEquals("1", sql("nops_copy2", "select count(*) from pg_extension where extname='pgcrypto'"));
    }
}
