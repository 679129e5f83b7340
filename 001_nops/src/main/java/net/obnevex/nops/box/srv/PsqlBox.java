/*
 * Manages PostgreSQL databases with psql, pg_dump and pg_restore, each connecting as postgres to
 * localhost. download dumps a database on the remote host in custom format, fetches it, and keeps
 * a copy under the plain database name. resetDbFromBackup then drops and recreates the local
 * database, installs three extensions, and restores that copy; pullDb and pullDbAs chain these two
 * steps. Identifiers placed in SQL go through quoteId, and every psql call goes through the
 * private psql method, which prepends the connection arguments.
 */
package net.obnevex.nops.box.srv;

import net.obnevex.nops.NOps;
import net.obnevex.nops.api.NOpsBox;
import net.obnevex.nops.box.sys.ShBox;
import net.obnevex.nops.box.sys.SshBox;
import net.obnevex.nops.util.CommonDateFormat;
import net.obnevex.nuts.util.NAssert;
import net.obnevex.nuts.util.NBlankable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PsqlBox implements NOpsBox {

    /**
     * Optional text inserted between the database name and the timestamp of a dump file; a blank
     * value means no suffix.
     */
    private String backupNameSuffix;

    public PsqlBox(
    ) {
        NOps.of().set("LOCAL_BACKUP_PSQL", "$HOME/workspace/backup/db/psql");
        NOps.of().set("REMOTE_BACKUP_PSQL", "$REMOTE_HOME/backup/db");
    }

    public String getBackupNameSuffix() {
        return backupNameSuffix;
    }

    public PsqlBox setBackupNameSuffix(String backupNameSuffix) {
        this.backupNameSuffix = backupNameSuffix;
        return this;
    }

    private void checkConfig() {
    }

    public void download(String... names) {
        SshBox ssh = new SshBox();
        ShBox sh = new ShBox();
        for (String name : names) {
            if (!NBlankable.isBlank(name)) {
                NOps.of().set("dbname", name);
                // Example: name app with suffix nightly gives app-nightly-<timestamp>; without a
                // suffix it gives app-<timestamp>.
                String dbfilename = name;
                if (!NBlankable.isBlank(getBackupNameSuffix())) {
                    dbfilename = dbfilename + "-" + getBackupNameSuffix();
                }
                dbfilename = dbfilename + "-" + NOps.of().formatInstant(CommonDateFormat.CURR_DATETIME_ZIPPED);
                NOps.of().set("dbfilename", dbfilename);
                sh.mkdirs("$LOCAL_BACKUP_PSQL");
                ssh.mkdirs("$REMOTE_BACKUP_PSQL");
                ssh.rm("$REMOTE_BACKUP_PSQL/$dbfilename");
                // The command is given as one expression string, so the > redirection writes the
                // custom-format (-Fc) dump to a file on the remote host.
                ssh.execExpr("pg_dump -h localhost -U postgres -Fc $dbname > $REMOTE_BACKUP_PSQL/$dbfilename");
                sh.rm("$LOCAL_BACKUP_PSQL/$dbfilename", "$LOCAL_BACKUP_PSQL/$dbname");
                ssh.downloadFile("$REMOTE_BACKUP_PSQL/$dbfilename", "$LOCAL_BACKUP_PSQL/$dbfilename");
                // This copy under the bare database name is what resetDbFromBackup later restores
                // from, as $LOCAL_BACKUP_PSQL/<backupName>.
                sh.cp("$LOCAL_BACKUP_PSQL/$dbfilename", "$LOCAL_BACKUP_PSQL/$dbname");
            }
        }
    }

    /**
     * reset local db from a fresh remote backup :  clear/drop/recreate db  + run all required extensions + restore the downloaded backup locally
     */
    public void pullDb(String... names) {
        for (String name : names) {
            if (!NBlankable.isBlank(name)) {
                download(name);
                resetDbFromBackup(name, name);
            }
        }
    }

    /**
     * same as pullDb, restoring the remote database backup under a different local name
     */
    public void pullDbAs(String remoteName, String localName) {
        // A blank side takes the other side's value; if both are blank, the requireNonBlank checks
        // below fail before anything is downloaded.
        if (NBlankable.isBlank(localName)) {
            localName = remoteName;
        } else if (NBlankable.isBlank(remoteName)) {
            remoteName = localName;
        }
        NAssert.requireNonBlank(localName, "localName");
        NAssert.requireNonBlank(remoteName, "remoteName");
        download(remoteName);
        // The backup file is looked up by remoteName, because download stored it under that name,
        // while the database that is recreated and restored is localName.
        resetDbFromBackup(localName, remoteName);
    }

    public PsqlBox resetDbFromBackup(String name, String backupName) {
        // The three extensions are created in the fresh database before pg_restore runs, so dump
        // objects that rely on them can be restored.
        recreateDb(name);
        psql("-d", name, "-c", "CREATE EXTENSION IF NOT EXISTS " + quoteId("pg_trgm"),
                "-c", "CREATE EXTENSION IF NOT EXISTS " + quoteId("pgcrypto"), "-c", "CREATE EXTENSION IF NOT EXISTS " + quoteId("uuid-ossp"));
        pgrestore(name, "$LOCAL_BACKUP_PSQL/" + backupName);
        return this;
    }

    public String quoteId(String id) {
        // double embedded quotes so the identifier cannot break out of the quoting
        String escaped = id == null ? null : id.replace("\"", "\"\"");
        // A null id becomes "null" in quotes because string concatenation turns null into that
        // text. Example: a"b becomes "a""b".
        return "\"" + escaped + "\"";
    }

    public PsqlBox pgrestore(String name, String file) {
        ShBox sh = new ShBox();
        sh.exec("pg_restore", "-h", "localhost", "-U", "postgres",
                "--dbname=" + name,
                file
        );
        return this;
    }

    /**
     * psqlc passes no -d, so each extension is created in the database psql connects to by
     * default, not in a named one.
     */
    public PsqlBox createExtensionIfNotExists(String... names) {
        for (String name : names) {
            if (!NBlankable.isBlank(name)) {
                psqlc("CREATE EXTENSION IF NOT EXISTS " + quoteId(name));
            }
        }
        return this;
    }

    public PsqlBox updateCollation(String... names) {
        for (String name : names) {
            if (!NBlankable.isBlank(name)) {
                // Each database is also the connection target (-d name), and the reindex runs
                // before the collation version is refreshed.
                psql("-d", name, "-c", "REINDEX DATABASE " + quoteId(name),
                        "-c", "ALTER DATABASE " + quoteId(name) + " REFRESH COLLATION VERSION");
            }
        }
        return this;
    }

    public PsqlBox recreateDb(String... names) {
        for (String name : names) {
            // Blank names reach this loop, but dropDbIfExists and createDb each skip them.
            dropDbIfExists(name);
            createDb(name);
        }
        return this;
    }

    public PsqlBox createDb(String... names) {
        for (String name : names) {
            if (!NBlankable.isBlank(name)) {
                psqlc("CREATE DATABASE  " + quoteId(name));
            }
        }
        return this;
    }

    public PsqlBox showDatabaseSize() {
        psqlc("select t1.datname AS db_name, pg_size_pretty(pg_database_size(t1.datname)) as db_size from pg_database t1 order by pg_database_size(t1.datname) desc");
        return this;
    }

    /**
     * show the size of the tables of the given databases
     */
    public PsqlBox showTableSize(String... names) {
        for (String name : names) {
            if (!NBlankable.isBlank(name)) {
                psql("-d", name, "-c",
                        "select relnamespace::regnamespace as schema_name, relname as table_name, pg_size_pretty(pg_total_relation_size(oid)) as table_size from pg_class"
                                + " where relkind in ('r','p','m') and relnamespace not in ('pg_catalog'::regnamespace, 'information_schema'::regnamespace, 'pg_toast'::regnamespace)"
                                + " order by pg_total_relation_size(oid) desc");
            }
        }
        return this;
    }

    public PsqlBox dropDbIfExists(String... names) {
        for (String name : names) {
            if (!NBlankable.isBlank(name)) {
                // WITH (FORCE) ends other sessions on the database, so the drop does not fail
                // while connections are open.
                psqlc("DROP DATABASE IF EXISTS " + quoteId(name) + " WITH (FORCE)");
            }
        }
        return this;
    }

    public PsqlBox psqlc(String cmd) {
        psql("-c", cmd);
        return this;
    }

    /** runs psql as postgres on localhost with the given arguments */
    private void psql(String... args) {
        // The connection options come first, followed by the caller's arguments in order. For
        // example, psqlc("select 1") runs psql -h localhost -U postgres -c "select 1".
        List<String> cmd = new ArrayList<>(List.of("psql", "-h", "localhost", "-U", "postgres"));
        cmd.addAll(Arrays.asList(args));
        new ShBox().exec(cmd.toArray(new String[0]));
    }
}
