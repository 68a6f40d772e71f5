/*
 * Maps templates to the kasset_templates table through ORMLite, with static queries plus instance
 * delete and save. Each method takes the shared DatabaseHelper from OpenHelperManager and releases
 * it in finally; nested calls, such as save invoking getById and delete, acquire and release their
 * own helper while the outer one is still held. Deleting a template first deletes its
 * KassetFieldTemplate rows, and save with overwrite goes through that delete, so old field
 * templates are removed before the row is written again. Errors are logged and mapped to false,
 * null, 0 or an empty list.
 */
package com.lanveria.unity.orm;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "kasset_templates")
public class KassetTemplate {
    /**
     * Of these constants, only ID_NAME_FIELD is referenced in this class, by getById.
     */
    public static final String ID_NAME_FIELD = "id";
    public static final String CREATED_AT_NAME_FIELD = "created_at";
    public static final String UPDATED_AT_NAME_FIELD = "updated_at";
    public static final String NAME_NAME_FIELD = "name";
    public static final String DESCRIPTION_NAME_FIELD = "description";
    public static final String ICON_NAME_FIELD = "icon";
    public static final String CUSTOMER_IDNAME_FIELD = "customer_id";

    public static Logger log = LoggerFactory.getLogger(Kasset.class);

    /**
     * The primary key is supplied by the caller rather than generated; delete and save with
     * overwrite both key their cascade on it.
     */
    @DatabaseField(id = true, canBeNull = false)
    public int id;

    @DatabaseField
    public Date createdAt;

    @DatabaseField
    public Date updatedAt;

    @DatabaseField
    public String name;

    @DatabaseField
    public String description;

    @DatabaseField
    public String icon;

    @DatabaseField
    public int customerId;

    /**
     * Delete all kasset templates.
     *
     * @param context
     */
    public static void deleteAll(Context context) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        try {
            // Only this table is cleared; KassetFieldTemplate rows are left as they are, unlike
            // with the instance delete.
            TableUtils.clearTable(helper.getConnectionSource(), KassetTemplate.class);
        } catch (SQLException e) {
            log.error("Error clearing KassetGroup table: {}", e);
        } catch (Exception e) {
            log.error("Another error occured: {}", e);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Get all kasset templates from the local db.
     *
     * @param context
     * @param orderBy
     * @param ascending
     * @return
     */
    public static List<KassetTemplate> getAllOrderedBy(Context context, String orderBy, boolean ascending) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        try {
            // orderBy is handed to the query builder as a column name; for example, "name" with
            // ascending true sorts templates by name from A to Z.
            return helper
                    .getDao(KassetTemplate.class)
                    .queryBuilder().orderBy(orderBy, ascending).query();
        } catch (SQLException e) {
            log.error("Error getting KassetTemplates: {}", e);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        // This line is reached only after a SQLException, once finally has released the helper;
        // other exceptions propagate instead.
        return new ArrayList<>();
}

    /**
     * Return a kasset template by its id.
     *
     * @param context
     * @param id
     * @return
     */
    public static KassetTemplate getById(Context context, int id) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        try {
            // This returns null when no row has the id, which save relies on to skip the delete
            // for a template not yet stored.
            return helper
                    .getDao(KassetTemplate.class)
                    .queryBuilder()
                    .where()
                    .eq(ID_NAME_FIELD, id).queryForFirst();
        } catch (SQLException e) {
            log.error("Error getting KassetTemplate: {}", e);
            return null;
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Return the amount of kasset templates.
     *
     * @param context
     * @return
     */
    public static long getCount(Context context) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        try {
            // A failed count returns 0, so it cannot be told apart from an empty table.
            return helper
                    .getDao(KassetTemplate.class)
                    .queryBuilder()
                    .countOf();
        } catch (SQLException e) {
            log.error("Error getting KassetTemplate count: {}", e);
            return 0;
        } catch (Exception e) {
            log.error("Another error occured: {}", e);
            return 0;
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Delete this kasset template and dependencies of it from the db.
     *
     * @param context
     * @return
     */
    public boolean delete(Context context) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        try {
            Dao<KassetTemplate, Integer> dao = helper.getDao(KassetTemplate.class);
            // refresh reloads this object's columns from the stored row, so the cascade below
            // works on the persisted state rather than on unsaved edits.
            dao.refresh(this);

            // Field templates are deleted one by one before the parent row. No transaction wraps
            // these steps, so if dao.delete then throws, the field templates already removed stay
            // deleted and false is returned.
            for (KassetFieldTemplate field : KassetFieldTemplate.getAllByTemplateId(context, this.id)) {
                field.delete(context);
            }
            dao.delete(this);
        } catch (SQLException e) {
            log.error("Error deleting KassetTemplate: {}", e);
            return false;
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        // True means that no SQLException was thrown; the number of rows dao.delete removed is not
        // checked.
        return true;
    }

    /**
     * Insert or update the database record of this kasset template.
     *
     * @param context
     * @param overwrite
     */
    public void save(Context context, boolean overwrite) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        try {
            // For example, a stored id 7 with two field templates ends up as a newly written row 7
            // with neither of them.
            if (overwrite) {
                KassetTemplate existing = KassetTemplate.getById(context, this.id);
                if (existing != null) {
                    existing.delete(context);
                }
            }

            // Without overwrite, this updates the row with this id in place and leaves its field
            // templates untouched.
            helper.getDao(KassetTemplate.class).createOrUpdate(this);
            log.debug("Saved to DB {}, id:{} ", getClass().getSimpleName(), this.id);
        } catch (SQLException e) {
            log.error("Error saving KassetTemplate: {}", e);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
