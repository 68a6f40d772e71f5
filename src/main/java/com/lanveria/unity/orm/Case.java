/*
 * Maps the cases table through OrmLite, and each database method gets the shared DatabaseHelper
 * and releases it in a finally block. Static finders and counters query by id, kassetId or name,
 * while instance methods save, delete and serialize one case. Deleting a case first deletes its
 * CaseKasset link rows. save with update set deletes the stored copy, links included, before
 * writing. send builds XML from the fields plus the linked Kasset's guid and broadcasts it, and
 * updateKassetId moves every case of one kasset id to another by saving each again.
 */
package com.lanveria.unity.orm;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.StreamUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlSerializer;

@DatabaseTable(tableName = "cases")
public class Case {
    public static Logger log = LoggerFactory.getLogger(Case.class);

    /**
     * Column names passed to the query builders below; each must equal its field's name, because
     * OrmLite names a column after its field when no columnName is given.
     */
    public static final String ID_NAME_FIELD = "id";
    /**
     * String primary key; the constructor fills it with a fresh UUID, so createOrUpdate inserts a
     * new row unless id is replaced with a stored one.
     */
    @DatabaseField(id = true, canBeNull = false)
    public String id;

    public static final String NAME_NAME_FIELD = "name";
    @DatabaseField
    public String name;

    /**
     * Starts equal to id; toXml writes guid, not id, into the XML sent out.
     */
    @DatabaseField
    public String guid;

    public static final String DESCRIPTION_NAME_FIELD = "description";
    @DatabaseField
    public String description;

    public static final String LINK_JOB_STATUS_NAME_FIELD = "linkJobStatus";
    @DatabaseField
    public boolean linkJobStatus;

    public static final String AUTO_CREATES_JOB_NAME_FIELD = "autoCreatesJob";
    @DatabaseField
    public boolean autoCreatesJob;

    public static final String REPEATS_NAME_FIELD = "repeats";
    @DatabaseField
    public boolean repeats;

    public static final String REPEATING_FREQUENCY_NAME_FIELD = "repeatingFrequency";
    @DatabaseField
    public String repeatingFrequency;

    public static final String REPEATING_ASSET_ID_NAME_FIELD = "repeatingAssetId";
    @DatabaseField
    public int repeatingAssetId;

    public static final String REPEATING_ADVANCE_NAME_FIELD = "repeatingAdvance";
    @DatabaseField
    public int repeatingAdvance;

    public static final String REPEATING_EVERY_NAME_FIELD = "repeatingEvery";
    @DatabaseField
    public String repeatingEvery;

    public static final String REPEATING_AT_NAME_FIELD = "repeatingAt";
    @DatabaseField
    public Date repeatingAt;

    public static final String REPEATING_START_NAME_FIELD = "repeatingStart";
    @DatabaseField
    public Date repeatingStart;

    public static final String REPEATING_END_NAME_FIELD = "repeatingEnd";
    @DatabaseField
    public Date repeatingEnd;

    public static final String STATUS_NAME_FIELD = "status";
    @DatabaseField
    public String status;

    /**
     * Must be non-null before toXml, which writes dueBy.getTime(); a null here makes toXml return
     * null and send return false.
     */
    public static final String DUE_BY_NAME_FIELD = "dueBy";
    @DatabaseField
    public Date dueBy;

    public static final String CREATED_AT_NAME_FIELD = "createdAt";
    @DatabaseField
    public Date createdAt;

    public static final String UPDATED_AT_NAME_FIELD = "updatedAt";
    @DatabaseField
    public Date updatedAt;

    public static final String CASE_TYPE_NAME_FIELD = "caseType";
    @DatabaseField
    public String caseType;

    public static final String USER_ID_NAME_FIELD = "userId";
    @DatabaseField
    public int userId;

    public static final String PARENT_ID_NAME_FIELD = "parentId";
    @DatabaseField
    public int parentId;

    public static final String JOB_ID_NAME_FIELD = "jobId";
    @DatabaseField
    public int jobId;

    public static final String WORKFLOW_ID_NAME_FIELD = "workflowId";
    @DatabaseField
    public int workflowId;

    public static final String CUSTOMER_ID_NAME_FIELD = "customerId";
    @DatabaseField
    public int customerId;

    /**
     * String key of a Kasset row: toXml looks that Kasset up by it, and the by-asset finders and
     * deleteAllByKassetId filter on it.
     */
    public static final String KASSET_ID_NAME_FIELD = "kassetId";
    @DatabaseField
    public String kassetId;

    /**
     * id and guid get the same new UUID, so they match until one is overwritten.
     */
    public Case()
    {
        this.guid = this.id = StreamUtils.newUuid();
    }

    /**
     * Returns the first row whose id equals id, or null when no row matches or the query throws
     * SQLException.
     */
    public static Case getById(Context context, String id)
    {
        // Each getHelper here is paired with releaseHelper in finally, so the helper's usage count
        // returns to its earlier value on success and on error.
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<Case,Integer> caseDao = databaseHelper.getDao(Case.class);
            QueryBuilder<Case, Integer> qb = caseDao.queryBuilder();
            qb.where().eq(ID_NAME_FIELD, id);
            return qb.queryForFirst();
        } catch (SQLException e) {
            log.error("Error getting Case: {}", e);
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return null;
    }

    public static long getAssetCount(Context context)
    {
        long count = 0;
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            throw new SQLException("Need to get assets through  case_assets");
        } catch (SQLException e) {
            log.error("Error getting ZZZ count: {}", e);
        } catch (Exception e) {
            log.error("Another error occured: {}", e);
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return count;
    }

    /**
     * Finds a case by kassetId and name together; null when none matches or on SQLException.
     */
    public static Case getByAssetIdAndName(Context context, String id, String name)
    {
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<Case,Integer> caseDao = databaseHelper.getDao(Case.class);
            QueryBuilder<Case, Integer> qb = caseDao.queryBuilder();
            // Sorting by id ascending makes queryForFirst pick the lowest id when several cases
            // share the same kassetId and name.
            qb.orderBy(Case.ID_NAME_FIELD, true);
            qb.where().eq(KASSET_ID_NAME_FIELD, id).and().eq(NAME_NAME_FIELD,name);
            return qb.queryForFirst();
        } catch (SQLException e) {
            log.error("Error getting Case: {}", e);
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return null;
    }

    /**
     * Returns true once the links and the row are deleted, false on SQLException.
     */
    public boolean delete(Context context)
    {
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<Case,Integer> caseDao = databaseHelper.getDao(Case.class);
            // Reloads the stored field values into this object before its links are removed.
            caseDao.refresh(this);

            // Link rows are removed one by one through CaseKasset.delete before the case row, so
            // no link is left pointing at a deleted case.
            List<CaseKasset> caseKassets = CaseKasset.getAllByCaseId(context,this.id);
            for (CaseKasset caseKasset:caseKassets) {
                caseKasset.delete(context);
            }

            caseDao.delete(this);
            return true;
        } catch (SQLException e) {
            log.error("Error deleting Case: {}", e);
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return false;
    }

    /**
     * Runs a single DELETE for every case with this kassetId and returns the number of rows
     * removed, 0 on SQLException; unlike delete, it leaves CaseKasset rows in place.
     */
    public static int deleteAllByKassetId(Context context, String id) {
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<Case,Integer> caseDao = databaseHelper.getDao(Case.class);
            DeleteBuilder<Case, Integer> deleteBuilder = caseDao.deleteBuilder();
            Where where = deleteBuilder.where();
            where.eq(KASSET_ID_NAME_FIELD, id);
            PreparedDelete preparedDelete = deleteBuilder.prepare();
            return caseDao.delete(preparedDelete);
        } catch (SQLException e) {
            log.error("Error deleting Items: {}", e);
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return 0;
    }

    /**
     * Returns all cases with this kassetId, an empty list when none match, and null on
     * SQLException.
     */
    public static List<Case> getAllByAssetId(Context context, String id)
    {
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<Case,Integer> caseDao = databaseHelper.getDao(Case.class);
            QueryBuilder<Case, Integer> qb = caseDao.queryBuilder();
            qb.where().eq(KASSET_ID_NAME_FIELD, id);
            return qb.query();
        } catch (SQLException e) {
            log.error("Error getting Case: {}",e);
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return null;
    }

    /**
     * Counts every row in the table; returns 0 on any exception, so 0 can also mean a failed
     * query.
     */
    public static long getCount(Context context)
    {
        long count = 0;
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<Case,Integer> caseDao = databaseHelper.getDao(Case.class);
            count = caseDao.queryBuilder().countOf();
        } catch (SQLException e) {
            log.error("Error getting Case count: {}", e);
        } catch (Exception e) {
            log.error("Another error occured: {}", e);
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return count;
    }

    /**
     * Same as save with update false: a plain createOrUpdate that keeps this case's link rows.
     */
    public void save(Context context)
    {
        save(context,false);
    }

    /**
     * Broadcasts the XML through the application's broadcast manager under the new-case action;
     * returns false without broadcasting when toXml gives null or an empty string.
     */
    public boolean send(Context context)
    {
        String xml = toXml(context);
        if(xml == null || xml.length() ==0)
            return false;
        Intent intent = new Intent("com.lanveria.unity.inventory.ACTION_NEW_CASE");
        intent.putExtra("com.lanveria.unity.inventory.EXTRA_XML",xml);
        UnityApplication.getBroadcastManager().sendBroadcast(intent);
        return true;
    }

    /**
     * Writes a case element with guid, name, case_type, description, link_job_status, status,
     * due_by_milliseconds, kasset_guid and customer_id in that order, and returns the string or
     * null on any exception.
     */
    public String toXml(Context context)
    {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startTag("", "case");

            serializer.startTag("", "guid");
            serializer.text(guid);
            serializer.endTag("", "guid");

            serializer.startTag("", "name");
            serializer.text(name);
            serializer.endTag("", "name");

            serializer.startTag("", "case_type");
            serializer.text(caseType);
            serializer.endTag("", "case_type");

            serializer.startTag("", "description");
            serializer.text(description);
            serializer.endTag("", "description");

            serializer.startTag("", "link_job_status");
            // String.valueOf writes the boolean as the text true or false.
            serializer.text(String.valueOf(linkJobStatus));
            serializer.endTag("", "link_job_status");

            serializer.startTag("", "status");
            serializer.text(status);
            serializer.endTag("", "status");

            serializer.startTag("", "due_by_milliseconds");
            serializer.text(String.valueOf(dueBy.getTime()));
            serializer.endTag("", "due_by_milliseconds");

            serializer.startTag("", "kasset_guid");
            // Needs a Kasset row for kassetId; if none is found, reading kasset.guid throws, and
            // the catch below returns null.
            Kasset kasset = Kasset.getById(context,kassetId);
            serializer.text(kasset.guid);
            serializer.endTag("", "kasset_guid");

            serializer.startTag("", "customer_id");
            serializer.text(String.valueOf(customerId));
            serializer.endTag("", "customer_id");

            serializer.endTag("", "case");
            serializer.flush();
            return writer.toString();
        } catch (Exception e) {
            Case.log.error("Couldn't build Kasset XML: {}",e);
            return null;
        }
    }

    /**
     * With update true, an existing row with this id is deleted first through delete, which also
     * removes its CaseKasset links, and then this object is written.
     */
    public void save(Context context, boolean update)
    {
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try
        {
            if(update) // remove the stored copy before writing this one
            {
                // Looks up the stored copy by this object's id; when none exists, nothing is
                // deleted.
                Case item = Case.getById(context,id);
                if(item != null)
                    item.delete(context);
            }
            Dao<Case,Integer> caseDao = databaseHelper.getDao(Case.class);
            // Inserts when no row has this id, otherwise updates that row.
            caseDao.createOrUpdate(this);
            log.debug("Saved to DB {}, id:{} ",this.getClass().getSimpleName(),this.id);
        } catch (SQLException e) {
            log.error("Error saving Case: {}", e);
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Points every case of oldId at newId; does nothing when the lookup fails with null.
     */
    public static void updateKassetId(Context context, String oldId, String newId)
    {
        List<Case> cases = getAllByAssetId(context,oldId);
        if (cases == null)
            return;
        for (Case c : cases) {
            c.kassetId = newId;
            // Saving with update false keeps the same id, so each row is updated in place and its
            // links stay.
            c.save(context);
        }
    }
}
