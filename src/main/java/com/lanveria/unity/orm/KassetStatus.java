/*
 * Stores status rows in the kasset_statuses table through ORMLite, with static lookups and an
 * instance save. Every method borrows the shared DatabaseHelper from OpenHelperManager, runs one
 * DAO or TableUtils call, and releases the helper in a finally block, so each getHelper is matched
 * by one releaseHelper. Database errors are logged and turned into a fallback result (nothing, an
 * empty list, null or 0) instead of being thrown.
 */
package com.lanveria.unity.orm;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "kasset_statuses")
public class KassetStatus {
    /**
     * These strings are passed to eq() as column names, so each must match the column ORMLite
     * stores its field under.
     */
    public static final String ID_NAME_FIELD = "id";
    public static final String STATUS_NAME_FIELD = "status";
    public static final String PRECENDENCE_NAME_FIELD = "precendence";

    public static Logger log = LoggerFactory.getLogger(KassetStatus.class);

    /**
     * The primary key is not generated, so callers set it before save; createOrUpdate uses it to
     * choose between insert and update.
     */
    @DatabaseField(id = true, canBeNull = false)
    public int id;

    @DatabaseField
    public String status;

    @DatabaseField
    public int precendence;

    /**
     * Delete all kasset statuses.
     *
     * @param context
     */
    public static void DeleteAll(Context context) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            // clearTable removes every row but keeps the table, so later calls return an empty
            // list and a count of 0.
            TableUtils.clearTable(helper.getConnectionSource(), KassetStatus.class);
        } catch (SQLException e) {
            log.error("Error clearing KassetStatus table: {}", e);
        } catch (Exception e) {
            log.error("Another error occured: {}", e);
        } finally {
            // The null check guards the release so that the manager's usage count stays balanced
            // with the getHelper call above.
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Get all kasset statuses.
     *
     * @param context
     * @return
     */
    public static List<KassetStatus> GetAll(Context context) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        try {
            // The query has no filter and no ordering, so rows come back in whatever order the
            // database yields; precendence is not applied here.
            return helper
                    .getDao(KassetStatus.class)
                    .queryBuilder()
                    .query();
        } catch (SQLException e) {
            log.error("Error getting KassetStatus count: {}", e);
            // A failure yields a fresh empty list, so callers cannot tell an error from an empty
            // table.
            return new ArrayList<>();
        } catch (Exception e) {
            log.error("Another error occurred: {}", e);
            return new ArrayList<>();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Return a kasset status by its id.
     *
     * @param context
     * @param id
     * @return
     */
    public static KassetStatus GetById(Context context, int id) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        try {
            // queryForFirst gives null when no row has this id; only SQLException is caught, so
            // other runtime exceptions propagate after the helper is released.
            return helper
                    .getDao(KassetStatus.class)
                    .queryBuilder()
                    .where()
                    .eq(ID_NAME_FIELD, id)
                    .queryForFirst();
        } catch (SQLException e) {
            log.error("Error getting KassetStatus: {}", e);
            return null;
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Return a kasset status by its status name.
     *
     * @param context
     * @param statusName
     * @return
     */
    public static KassetStatus GetByStatusName(Context context, String statusName) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        try {
            // If several rows share a status name, the first row the database returns wins; an
            // unknown name gives null.
            return helper
                    .getDao(KassetStatus.class)
                    .queryBuilder()
                    .where()
                    .eq(KassetStatus.STATUS_NAME_FIELD, statusName)
                    .queryForFirst();
        } catch (SQLException e) {
            log.error("Error getting KassetStatus: {}", e);
            return null;
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Return the amount of kasset statuses.
     *
     * @param context
     * @return
     */
    public static long GetCount(Context context) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        try {
            // countOf runs a COUNT query without loading rows; a failure returns 0, the same as an
            // empty table.
            return helper
                    .getDao(KassetStatus.class)
                    .queryBuilder()
                    .countOf();
        } catch (SQLException e) {
            log.error("Error getting KassetStatus count: {}", e);
            return 0;
        } catch (Exception e) {
            log.error("Another error occurred: {}", e);
            return 0;
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Insert or update the database record of this kasset status.
     *
     * @param context
     */
    public void save(Context context) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            // For example, if id 3 is already stored this updates that row, otherwise a new row
            // with id 3 is inserted.
            helper.getDao(KassetStatus.class)
                    .createOrUpdate(this);

            log.debug("Saved to DB {}, id:{} ", getClass().getSimpleName(), this.id);
        } catch (SQLException e) {
            log.error("Error saving KassetStatus: {}", e);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }


}
