/*
 * Inserts, deletes and lists queued statistic rows through the shared StatDbHelper. All three
 * methods are static synchronized, so calls from different threads run one at a time. Each gets
 * the database from StatDbHelper.getInstance, which must already be initialized.
 */
package co.mellevel.lib.stat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class StatDbUtils {
    private static ContentValues getStatContentValues(String id, String value) {
        ContentValues values = new ContentValues();
        values.put(StatDbMeta.TableStatCache.COLUMN_EVENT_ID, id);
        values.put(StatDbMeta.TableStatCache.COLUMN_EVENT_VALUE, value);
        return values;
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert. The caller's item is not updated
     * with that id.
     */
    static synchronized long insertStatItem(String id, String value) {
        SQLiteDatabase db = StatDbHelper.getInstance().getWritableDatabase();
        return db.insert(StatDbMeta.TableStatCache.TABLE_NAME, null, getStatContentValues(id, value));
    }

    /**
     * Matches on item.id, which only items read back by getStatItemList carry from the table.
     */
    static synchronized void deleteStatItem(StatItem item) {
        SQLiteDatabase db = StatDbHelper.getInstance().getWritableDatabase();
        db.delete(StatDbMeta.TableStatCache.TABLE_NAME, StatDbMeta.TableStatCache.COLUMN_ID + "=?", new String[]{String.valueOf(item.id)});
    }

    static synchronized List<StatItem> getStatItemList() {
        SQLiteDatabase db = StatDbHelper.getInstance().getReadableDatabase();
        List<StatItem> list = new ArrayList<>();
        // Returns every row ordered by _id ascending. An exception during reading keeps the rows
        // read so far, and the cursor is closed either way.
        Cursor cursor = db.query(StatDbMeta.TableStatCache.TABLE_NAME, null, null, null, null, null, StatDbMeta.TableStatCache.COLUMN_ID + " ASC");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        StatItem item = new StatItem();
                        int id = cursor.getInt(cursor.getColumnIndex(StatDbMeta.TableStatCache.COLUMN_ID));
                        String eventId = cursor.getString(cursor.getColumnIndex(StatDbMeta.TableStatCache.COLUMN_EVENT_ID));
                        String eventValue = cursor.getString(cursor.getColumnIndex(StatDbMeta.TableStatCache.COLUMN_EVENT_VALUE));
                        item.id = id;
                        item.eventId = eventId;
                        item.eventValue = eventValue;
                        list.add(item);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return list;
    }
}
