/*
 * Manages MongoDB databases by running mongosh, mongodump and mongorestore, locally through ShBox
 * or remotely through SshBox. The constructor registers the backup folder variables in the NOps
 * context. Each operation writes dbname (and dbfilename) there before running a command, so the
 * $-placeholders in its arguments refer to the current database. pull chains download, drop and
 * restore for each name, while reset skips the download. Blank names are skipped in every method.
 */
package net.obnevex.nops.box.srv;

import net.obnevex.nops.NOps;
import net.obnevex.nops.api.NOpsBox;
import net.obnevex.nops.box.sys.ShBox;
import net.obnevex.nops.box.sys.SshBox;
import net.obnevex.nops.util.CommonDateFormat;
import net.obnevex.nuts.util.NBlankable;

public class MongoBox implements NOpsBox {

    public MongoBox(
    ) {
        // The values still hold $HOME and $REMOTE_HOME placeholders; later command strings refer
        // to these variables as $LOCAL_BACKUP_MONGO and $REMOTE_BACKUP_PSQL.
        NOps.of().set("LOCAL_BACKUP_MONGO", "$HOME/workspace/backup/db/mongo");
        NOps.of().set("REMOTE_BACKUP_PSQL", "$REMOTE_HOME/backup/db/mongo");
    }

    private void checkConfig() {
    }

    /**
     * drop the given databases on the remote server
     */
    public void remoteDrop(String... names) {
        SshBox ssh = new SshBox();
        for (String name : names) {
            if (!NBlankable.isBlank(name)) {
                // dbname lives in the shared NOps context and is overwritten on every iteration,
                // so it has to be set right before the exec that uses $dbname.
                NOps.of().set("dbname", name);
                // The two --eval scripts run in order: first switch to the database, then drop it.
                ssh.exec("/usr/bin/mongosh",
                        "--eval",
                        "use $dbname",
                        "--eval",
                        "db.dropDatabase()"
                );
            }
        }
    }

    /**
     * drop the given local databases
     */
    public void drop(String... names) {
        ShBox sh = new ShBox();
        for (String name : names) {
            if (!NBlankable.isBlank(name)) {
                NOps.of().set("dbname", name);
                sh.exec("/usr/bin/mongosh",
                        "--eval",
                        "use $dbname",
                        "--eval",
                        "db.dropDatabase()"
                );
            }
        }
    }

    /**
     * restore the given local databases from the local backup folder
     */
    public void restore(String... names) {
        ShBox sh = new ShBox();
        for (String name : names) {
            if (!NBlankable.isBlank(name)) {
                NOps.of().set("dbname", name);
                // --drop makes mongorestore replace existing collections with those from the dump
                // folder named after the database, the folder that download fills.
                sh.exec("/usr/bin/mongorestore",
                        "--drop",
                        "$LOCAL_BACKUP_MONGO/$dbname");
            }
        }
    }

    /**
     * download the remote backup, then drop and restore the given local databases
     */
    public void pull(String... names) {
        for (String name : names) {
            if (!NBlankable.isBlank(name)) {
                // Each name goes through download, drop and restore completely before the next
                // name starts.
                download(name);
                drop(name);
                restore(name);
            }
        }
    }

    /**
     * drop the given local databases and restore them from the local backup folder
     */
    public void reset(String... names) {
        for (String name : names) {
            if (!NBlankable.isBlank(name)) {
                drop(name);
                restore(name);
            }
        }
    }

    /**
     * dump the given databases on the remote server and download the dumps to the local backup folder
     */
    public void download(String... names) {
        SshBox ssh = new SshBox();
        ShBox sh = new ShBox();
        for (String name : names) {
            if (!NBlankable.isBlank(name)) {
                NOps.of().set("dbname", name);
                // A timestamp is appended, e.g. shop becomes shop-<formatted instant>, so each
                // remote dump gets its own folder.
                NOps.of().set("dbfilename", name + "-" + NOps.of().formatInstant(CommonDateFormat.CURR_DATETIME_ZIPPED));
                ssh.mkdirs("$REMOTE_BACKUP_PSQL");
                ssh.rm("$REMOTE_BACKUP_PSQL/$dbfilename");
                ssh.exec("/usr/bin/mongodump",
                        "--out=$REMOTE_BACKUP_PSQL/$dbfilename",
                        "--db=$dbname"
                );
                // Both the timestamped local copy and the plain-named folder are removed first.
                // The fresh dump is then downloaded and copied to $LOCAL_BACKUP_MONGO/$dbname, the
                // path restore reads.
                sh.rm("$LOCAL_BACKUP_MONGO/$dbfilename", "$LOCAL_BACKUP_MONGO/$dbname");
                ssh.downloadFolder("$REMOTE_BACKUP_PSQL/$dbfilename", "$LOCAL_BACKUP_MONGO/$dbfilename");
                sh.cp("$LOCAL_BACKUP_MONGO/$dbfilename", "$LOCAL_BACKUP_MONGO/$dbname");


            }
        }
    }
}
