/*
 * Stores field templates in the kasset_field_templates table, keyed by an integer id that the
 * caller assigns and grouped by the kassetTemplateId they belong to. Static lookups find templates
 * by id, by kasset template, or by kasset template plus tag, which KassetField uses to map a tag
 * to the template id of a kasset's field. Each method gets an ORMLite helper, logs SQLException
 * instead of throwing and releases the helper in finally, so failures surface as null, zero or an
 * empty list.
 */
package com.lanveria.unity.orm;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "kasset_field_templates")
public class KassetFieldTemplate{

    public static Logger log = LoggerFactory.getLogger(Kasset.class);

    public static final String ID_FIELD_NAME = "id";
    /**
     * Primary key without generation, so the id must be set before save, and two saves with the
     * same id write one row.
     */
    @DatabaseField(id = true, canBeNull = false)
    public int id;

    public static final String KASSET_TEMPLATE_ID_FIELD_NAME = "kassetTemplateId";
    /**
     * Compared with Kasset.kassetTemplateId by getByTemplateIdAndTag; many templates can share one
     * value.
     */
    @DatabaseField
    public int kassetTemplateId;

    public static final String NAME_FIELD_NAME = "name";
    @DatabaseField
    public String name;

    public static final String DESCRIPTION_FIELD_NAME = "description";
    @DatabaseField
    public String description;

    public static final String DEFAULT_VALUE_FIELD_NAME = "defaultValue";
    @DatabaseField
    public String defaultValue;

    public static final String TAG_FIELD_NAME = "tag";
    /**
     * Together with kassetTemplateId it selects a template in getByTemplateIdAndTag; nothing in
     * this class enforces that the pair is unique.
     */
    @DatabaseField
    public String tag;

    public static final String FIELD_TYPE_FIELD_NAME = "fieldType";
    @DatabaseField
    public String fieldType;

    public static final String OPTIONS_FIELD_NAME = "options";
    @DatabaseField
    public String options;

    public static final String WORKFLOW_VALUE_TAG_FIELD_NAME = "workflowValueTag";
    @DatabaseField
    public String workflowValueTag;

    public static final String GROUP_FIELD_NAME = "group";
    @DatabaseField
    public String group;

    // Standard Time Fields

    public static final String CREATED_AT_FIELD_NAME = "createdAt";
    /**
     * None of the three timestamps is set in this class, and no query here filters on deletedAt,
     * so templates with deletedAt set are still returned by every lookup.
     */
    @DatabaseField
    public Date createdAt;

    public static final String UPDATED_AT_FIELD_NAME = "updatedAt";
    @DatabaseField
    public Date updatedAt;

    public static final String DELETED_AT_FIELD_NAME = "deletedAt";
    @DatabaseField
    public Date deletedAt;

    /**
     * ORMLite builds rows through this no-argument constructor, leaving every field at its default
     * until the columns are filled in.
     */
    public KassetFieldTemplate(){

    }

    public static void DeleteAll(Context context){
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            // The connection source comes straight from the helper, so no DAO is created for the
            // clear.
            ConnectionSource connectionSource = databaseHelper.getConnectionSource();
            // Removes every row from kasset_field_templates; the row count clearTable returns is
            // discarded, and any exception is logged.
            TableUtils.clearTable(connectionSource, KassetFieldTemplate.class);
        } catch (SQLException e) {
            log.error("Error clearing KassetGroup table: {}", e);
        } catch (Exception e){
            log.error("Another error occured: {}", e);
        }finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Returns a list of all Kasset Field Templates with the given templateId
     * @param context a reference to the application context
     * @param templateId the kassetTemplateId to be matched
     * @return a list of all Kasset Field Templates with the given templateId
     */
    public static List<KassetFieldTemplate> getAllByTemplateId(Context context, int templateId) {
        List<KassetFieldTemplate> kassetFieldTemplates = new ArrayList<>();
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<KassetFieldTemplate,Integer> dao = databaseHelper.getDao(KassetFieldTemplate.class);
            QueryBuilder<KassetFieldTemplate,Integer> queryBuilder = dao.queryBuilder();
            Where<KassetFieldTemplate,Integer> where = queryBuilder.where();
            where = where.eq(KASSET_TEMPLATE_ID_FIELD_NAME, templateId);
            queryBuilder.setWhere(where);
            // No match or a SQLException leaves an empty list, never null.
            kassetFieldTemplates = queryBuilder.query();
        } catch (SQLException e) {
            log.error("Error getting Kasset: {}", e);
        }finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return kassetFieldTemplates;
    }

    /**
     * Gets the Kasset Field Template corresponding to the supplied id
     * @param context a reference to the application context
     * @param id the id of the KassetFieldTemplate
     * @return the KassetFieldTemplate corresponding to the supplied id
     */
    public static KassetFieldTemplate getById(Context context, int id) {
        KassetFieldTemplate kassetFieldTemplate = null;
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<KassetFieldTemplate,Integer> dao = databaseHelper.getDao(KassetFieldTemplate.class);
            QueryBuilder<KassetFieldTemplate,Integer> queryBuilder = dao.queryBuilder();
            Where<KassetFieldTemplate,Integer> where = queryBuilder.where();
            where = where.eq(ID_FIELD_NAME, id);
            queryBuilder.setWhere(where);
            // Null means either no row with this id or a logged SQLException.
            kassetFieldTemplate = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            log.error("Error getting KassetFieldTemplate: {}", e);
        }finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return kassetFieldTemplate;
    }

    public static KassetFieldTemplate getByTemplateIdAndTag(Context context, int kassetTemplateId, String tag) {
        KassetFieldTemplate kassetFieldTemplate = null;
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<KassetFieldTemplate,Integer> dao = databaseHelper.getDao(KassetFieldTemplate.class);
            QueryBuilder<KassetFieldTemplate,Integer> queryBuilder = dao.queryBuilder();
            Where<KassetFieldTemplate,Integer> where = queryBuilder.where();
            where = where.eq(KASSET_TEMPLATE_ID_FIELD_NAME, kassetTemplateId).and().eq(TAG_FIELD_NAME, tag);
            queryBuilder.setWhere(where);
            // Several templates may match one template id and tag; with no ordering set,
            // queryForFirst returns whichever row the database yields first, or null.
            kassetFieldTemplate = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            log.error("Error getting Kasset: {}", e);
        }finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return kassetFieldTemplate;
    }

    public static long getCount(Context context){
        long count = 0;
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<KassetFieldTemplate,Integer> dao = databaseHelper.getDao(KassetFieldTemplate.class);
            QueryBuilder<KassetFieldTemplate,Integer> queryBuilder = dao.queryBuilder();
            // Counts every row; on any exception the method returns 0.
            count = queryBuilder.countOf();
        } catch (SQLException e) {
            log.error("Error getting KassetFieldTemplate count: {}", e);
        } catch (Exception e){
            log.error("Another error occured: {}", e);
        }finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return count;
    }

    // Instance Methods / Functions

    /**
     * Deletes the current Kasset Field Template.
     * @param context a reference to the application context
     * @return a boolean indicating the success of the operation
     */
    public boolean delete(Context context){
        boolean success = false;
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<KassetFieldTemplate,Integer> dao = databaseHelper.getDao(KassetFieldTemplate.class);
            // refresh reloads the stored row by id before delete removes it by id; success is
            // false only when a SQLException is thrown.
            dao.refresh(this);
            dao.delete(this);
            success = true;
        } catch (SQLException e) {
            log.error("Error deleting KassetFieldTemplate: {}", e);
        }finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return success;
    }

    // Save to Database
    public void save(Context context, boolean checkForDuplicate) {
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            if (checkForDuplicate) {
                // The duplicate check deletes the stored row with this id so createOrUpdate then
                // inserts afresh; a failed lookup returns null and the write goes ahead.
                KassetFieldTemplate kassetFieldTemplate = getById(context, id);
                if(kassetFieldTemplate != null){
                    kassetFieldTemplate.delete(context);
                }
            }
            Dao<KassetFieldTemplate, Integer> dao = databaseHelper.getDao(KassetFieldTemplate.class);
            // createOrUpdate inserts a new row or updates the one with the same id.
            dao.createOrUpdate(this);
            log.debug("Saved to DB {}, id:{} ", getClass().getSimpleName(), id );
        } catch (SQLException e) {
            log.error("Error saving KassetTemplate: {}", e);
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
