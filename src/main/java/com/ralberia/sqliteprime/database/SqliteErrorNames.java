/*
 * Static lookup table from SQLite numeric result codes to lowercase names, filled once when the
 * class loads. Callers read it with errorNames.get(code), which returns null for a code not
 * listed. Primary codes are entered as plain numbers; extended codes are built from their primary
 * code in the low 8 bits plus a subtype number shifted left by 8.
 */
package com.ralberia.sqliteprime.database;

import android.util.SparseArray;

public class SqliteErrorNames {

    /**
     * Names of the SQLite primary and extended result codes, keyed by code
     * (don't change numbers)
     */
    public final static SparseArray<String> errorNames = new SparseArray<>();

    static {
        // Primary codes cover every value from 0 through 28 plus 100 and 101, all in the low byte,
        // so none collides with an extended code, each of which is at least 256.
        errorNames.put(4, "abort");
        errorNames.put(23, "auth");
        errorNames.put(5, "busy");
        errorNames.put(14, "cantopen");
        errorNames.put(19, "constraint");
        errorNames.put(11, "corrupt");
        errorNames.put(101, "done");
        errorNames.put(16, "empty");
        errorNames.put(1, "error");
        errorNames.put(24, "format");
        errorNames.put(13, "full");
        errorNames.put(2, "internal");
        errorNames.put(9, "interrupt");
        errorNames.put(10, "ioerr");
        errorNames.put(6, "locked");
        errorNames.put(20, "mismatch");
        errorNames.put(21, "misuse");
        errorNames.put(22, "nolfs");
        errorNames.put(7, "nomem");
        errorNames.put(26, "notadb");
        errorNames.put(12, "notfound");
        errorNames.put(27, "notice");
        errorNames.put(0, "ok");
        errorNames.put(3, "perm");
        errorNames.put(15, "protocol");
        errorNames.put(25, "range");
        errorNames.put(8, "readonly");
        errorNames.put(100, "row");
        errorNames.put(17, "schema");
        errorNames.put(18, "toobig");
        errorNames.put(28, "warning");
        // For example 8 | (3 << 8) is 8 + 768 = 776, readonly_rollback, and 776 & 0xFF gives back
        // 8, the key of readonly. Masking any extended key here with 0xFF yields its primary key.
        errorNames.put((4 | (2 << 8)), "abort_rollback");
        errorNames.put((5 | (2 << 8)), "busy_snapshot");
        errorNames.put((6 | (1 << 8)), "locked_sharedcache");
        errorNames.put((8 | (1 << 8)), "readonly_recovery");
        errorNames.put((8 | (2 << 8)), "readonly_cantlock");
        errorNames.put((8 | (3 << 8)), "readonly_rollback");
        errorNames.put((8 | (4 << 8)), "readonly_dbmoved");
        // The ioerr subtypes run from 1 through 26 without gaps; the last, 10 | (26 << 8), is 6656
        // + 10 = 6666.
        errorNames.put((10 | (1 << 8)), "ioerr_read");
        errorNames.put((10 | (2 << 8)), "ioerr_short_read");
        errorNames.put((10 | (3 << 8)), "ioerr_write");
        errorNames.put((10 | (4 << 8)), "ioerr_fsync");
        errorNames.put((10 | (5 << 8)), "ioerr_dir_fsync");
        errorNames.put((10 | (6 << 8)), "ioerr_truncate");
        errorNames.put((10 | (7 << 8)), "ioerr_fstat");
        errorNames.put((10 | (8 << 8)), "ioerr_unlock");
        errorNames.put((10 | (9 << 8)), "ioerr_rdlock");
        errorNames.put((10 | (10 << 8)), "ioerr_delete");
        errorNames.put((10 | (11 << 8)), "ioerr_blocked");
        errorNames.put((10 | (12 << 8)), "ioerr_nomem");
        errorNames.put((10 | (13 << 8)), "ioerr_access");
        errorNames.put((10 | (14 << 8)), "ioerr_checkreservedlock");
        errorNames.put((10 | (15 << 8)), "ioerr_lock");
        errorNames.put((10 | (16 << 8)), "ioerr_close");
        errorNames.put((10 | (17 << 8)), "ioerr_dir_close");
        errorNames.put((10 | (18 << 8)), "ioerr_shmopen");
        errorNames.put((10 | (19 << 8)), "ioerr_shmsize");
        errorNames.put((10 | (20 << 8)), "ioerr_shmlock");
        errorNames.put((10 | (21 << 8)), "ioerr_shmmap");
        errorNames.put((10 | (22 << 8)), "ioerr_seek");
        errorNames.put((10 | (23 << 8)), "ioerr_delete_noent");
        errorNames.put((10 | (24 << 8)), "ioerr_mmap");
        errorNames.put((10 | (25 << 8)), "ioerr_gettemppath");
        errorNames.put((10 | (26 << 8)), "ioerr_convpath");
        errorNames.put((11 | (1 << 8)), "corrupt_vtab");
        errorNames.put((14 | (1 << 8)), "cantopen_notempdir");
        errorNames.put((14 | (2 << 8)), "cantopen_isdir");
        errorNames.put((14 | (3 << 8)), "cantopen_fullpath");
        errorNames.put((14 | (4 << 8)), "cantopen_convpath");
        // The constraint subtypes run from 1 through 10; 19 | (3 << 8) = 787 is
        // constraint_foreignkey.
        errorNames.put((19 | (1 << 8)), "constraint_check");
        errorNames.put((19 | (2 << 8)), "constraint_commithook");
        errorNames.put((19 | (3 << 8)), "constraint_foreignkey");
        errorNames.put((19 | (4 << 8)), "constraint_function");
        errorNames.put((19 | (5 << 8)), "constraint_notnull");
        errorNames.put((19 | (6 << 8)), "constraint_primarykey");
        errorNames.put((19 | (7 << 8)), "constraint_trigger");
        errorNames.put((19 | (8 << 8)), "constraint_unique");
        errorNames.put((19 | (9 << 8)), "constraint_vtab");
        errorNames.put((19 | (10 << 8)), "constraint_rowid");
        errorNames.put((27 | (1 << 8)), "notice_recover_wal");
        errorNames.put((27 | (2 << 8)), "notice_recover_rollback");
        errorNames.put((28 | (1 << 8)), "warning_autoindex");
        // Primary 0 with subtype 1 gives 256, the smallest key in the table, because OR with 0
        // leaves 1 << 8 unchanged.
        errorNames.put((0 | (1 << 8)), "ok_load_permanently");
        // Entries need not be grouped: busy_recovery is added last, and SparseArray keeps its keys
        // sorted whatever the put order.
        errorNames.put((5 | (1 << 8)), "busy_recovery");
    }

}
