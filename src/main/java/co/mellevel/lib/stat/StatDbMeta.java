/*
 * Names the database file and its schema version, plus the single STAT table. The table has an
 * integer _id key and text columns for the event id and the serialized event value. Raising
 * DB_VERSION triggers StatDbHelper.onUpgrade.
 */
package co.mellevel.lib.stat;

class StatDbMeta {
    static final String DB_NAME = "QYMini20170624-db.db";

    //Db version. If changed, upgrade the db.
    static final int DB_VERSION = 4;

    static class TableStatCache {

        static final String TABLE_NAME = "STAT";

        /**
         * INTEGER PRIMARY KEY makes _id the SQLite rowid. New rows normally get the largest id
         * plus one, which gives the oldest-first order used when listing.
         */
        static final String COLUMN_ID = "_id";

        static final String COLUMN_EVENT_ID = "event_id";

        static final String COLUMN_EVENT_VALUE = "event_value";

        static final String CREATE_TABLE = "CREATE TABLE '" + TABLE_NAME + "' ("
                + "'" + StatDbMeta.TableStatCache.COLUMN_ID + "' INTEGER PRIMARY KEY ,"
                + "'" + StatDbMeta.TableStatCache.COLUMN_EVENT_ID + "' TEXT ,"
                + "'" + StatDbMeta.TableStatCache.COLUMN_EVENT_VALUE + "' TEXT );";

        static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
}
