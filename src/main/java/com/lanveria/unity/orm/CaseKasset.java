/*
 * Stores links between a case and a kasset in the case_kassets table, keyed by a String UUID and
 * carrying per-link quantity, duration, pricing and notes. Each database method gets the shared
 * DatabaseHelper and releases it in finally. The two case queries build a subquery of one case's
 * kassetGuid values and match Kasset ids against it, to count or to list those kassets. toXml
 * resolves the owning Case to write its guid, and send broadcasts that XML as a new or an updated
 * link.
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
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlSerializer;

@DatabaseTable(tableName = "case_kassets")
public class CaseKasset {
    public static Logger log = LoggerFactory.getLogger(Kasset.class);

    /**
     * Column names used in the query builders; each matches the name of the field OrmLite maps.
     */
    public static final String ID_FIELD_NAME = "id";
    @DatabaseField(id = true, canBeNull = false)
    public String id;

    /**
     * Matched against Kasset ids in the case queries and written out as kasset_guid.
     */
    public static final String KASSET_GUID_FIELD_NAME= "kassetGuid";
    @DatabaseField
    public String kassetGuid;

    public static final String NAME_FIELD_NAME= "name";
    @DatabaseField
    public String name;

    /**
     * Holds a Case id: toXml resolves it with Case.getById, and getAllByCaseId and the case
     * queries filter on it.
     */
    public static final String CASE_ID_FIELD_NAME= "caseId";
    @DatabaseField
    public String caseId;

    @DatabaseField
    public String guid;

    public static final String IDENTIFIER_FIELD_NAME = "identifier";
    @DatabaseField
    public String identifier;

    public static final String LOCATION_FIELD_NAME = "location";
    @DatabaseField
    public String location;

    public static final String DESCRIPTION_FIELD_NAME= "description";
    @DatabaseField
    public String description;

    /**
     * Defaults to -1, which toXml writes as -1.0 through String.valueOf; unitPrice and unitCost
     * use the same default.
     */
    public static final String DURATION_FIELD_NAME= "duration";
    @DatabaseField
    public double duration = -1;

    public static final String QUANTITY_FIELD_NAME= "quantity";
    /**
     * Defaults to 1, written as 1.0 in the XML.
     */
    @DatabaseField
    public double quantity = 1;

    public static final String UNIT_PRICE_FIELD_NAME = "unitPrice";
    @DatabaseField
    public double unitPrice = -1;

    public static final String UNIT_COST_FIELD_NAME = "unitCost";
    @DatabaseField
    public double unitCost = -1;

    public static final String DISCOUNT_PERCENTAGE_FIELD_NAME= "discountPercentage";
    @DatabaseField
    public double discountPercentage;

    @DatabaseField
    public String mobileUserNotes;

    @DatabaseField
    public Date createdAt;

    public static final String KASSET_ID_FIELD_NAME = "kassetGuid";
    @DatabaseField
    public String kassetId;

    /**
     * id and guid start as the same new UUID.
     */
    public CaseKasset()
    {
        this.guid = this.id = StreamUtils.newUuid();
    }

    public static void AddKassetToCase(Context context,Case c,Kasset kasset)
    {
    }

    /**
     * Counts the Kasset rows linked to case c; returns -1 on SQLException, so a failure can be
     * told apart from a case with no links.
     */
    public static long CountKassetsForCase(Context context,Case c)
    {
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CaseKasset,Integer> caseKassetDao = databaseHelper.getDao(CaseKasset.class);
            QueryBuilder<CaseKasset, Integer> caseKassetQb = caseKassetDao.queryBuilder();
            // Only kassetGuid is selected, because an IN subquery must yield a single column.
            caseKassetQb.selectColumns(KASSET_GUID_FIELD_NAME);
            caseKassetQb.where().eq(CASE_ID_FIELD_NAME, c.id);

            Dao<Kasset,Integer> kassetDao = databaseHelper.getDao(Kasset.class);
            QueryBuilder<Kasset, Integer> kassetQb = kassetDao.queryBuilder();
            // Keeps Kasset rows whose id equals any selected guid: links to kassets A and B give a
            // count of 2, and duplicate links to A still count A once.
            kassetQb.where().in(ID_FIELD_NAME, caseKassetQb);
            return kassetQb.countOf();
        } catch (SQLException e) {
            log.error("Error retrieving Kassets for case: {}",e);
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return -1;
    }
    /**
     * Same join as CountKassetsForCase but returns the Kasset rows; on SQLException it returns an
     * empty list rather than null.
     */
    public static List<Kasset> GetKassetsForCase(Context context,Case c)
    {
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CaseKasset,Integer> caseKassetDao = databaseHelper.getDao(CaseKasset.class);
            QueryBuilder<CaseKasset, Integer> caseKassetQb = caseKassetDao.queryBuilder();
            caseKassetQb.selectColumns(KASSET_GUID_FIELD_NAME);
            caseKassetQb.where().eq(CASE_ID_FIELD_NAME, c.id);

            Dao<Kasset,Integer> kassetDao = databaseHelper.getDao(Kasset.class);
            QueryBuilder<Kasset, Integer> kassetQb = kassetDao.queryBuilder();
            kassetQb.where().in(ID_FIELD_NAME, caseKassetQb);
            return kassetQb.query();
        } catch (SQLException e) {
            log.error("Error retrieving Kassets for case: {}",e);
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return new ArrayList<Kasset>();
    }

    /**
     * Returns the link with this id, or null when none matches or on SQLException.
     */
    public static CaseKasset getById(Context context, String id)
    {
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CaseKasset,Integer> caseKassetDao = databaseHelper.getDao(CaseKasset.class);
            QueryBuilder<CaseKasset, Integer> qb = caseKassetDao.queryBuilder();
            qb.where().eq(CaseKasset.ID_FIELD_NAME, id);
            return qb.queryForFirst();
        } catch (SQLException e) {
            log.error("Error getting CaseKasset: {}", e);
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return null;
    }

    public static boolean Delete(Context context,Case _case,Kasset kasset)
    {
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CaseKasset,Integer> caseKassetDao = databaseHelper.getDao(CaseKasset.class);
            return caseKassetDao.queryBuilder().where().eq(KASSET_GUID_FIELD_NAME,kasset).
                    and().eq(CASE_ID_FIELD_NAME, _case).queryForFirst().delete(context);
        } catch (SQLException e) {
            log.error("Error deleting CaseKasset: {}", e);
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return false;
    }

    /**
     * Returns every link of one case, an empty list when there are none, and null on SQLException;
     * Case.delete iterates this result.
     */
    public static List<CaseKasset> getAllByCaseId(Context context, String id)
    {
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CaseKasset,Integer> caseKassetDao = databaseHelper.getDao(CaseKasset.class);
            QueryBuilder<CaseKasset, Integer> qb = caseKassetDao.queryBuilder();
            qb.where().eq(CASE_ID_FIELD_NAME, id);
            return qb.query();
        } catch (SQLException e) {
            log.error("Error getting CaseKasset: {}",e);
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return null;
    }

    /**
     * Reloads the row, then deletes it by id; true on success, false on SQLException.
     */
    public boolean delete(Context context)
    {
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CaseKasset,Integer> caseKassetDao = databaseHelper.getDao(CaseKasset.class);
            caseKassetDao.refresh(this);
            caseKassetDao.delete(this);
            return true;
        } catch (SQLException e) {
            log.error("Error deleting CaseKasset: {}", e);
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return false;
    }

    /**
     * Inserts when no row has this id, otherwise updates it.
     */
    public void save(Context context, boolean update)
    {
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try
        {
            Dao<CaseKasset,Integer> caseKassetDao = databaseHelper.getDao(CaseKasset.class);
            caseKassetDao.createOrUpdate(this);
            log.debug("Saved to DB {}, id:{} ",this.getClass().getSimpleName(),this.id);
        } catch (SQLException e) {
            log.error("Error saving Kasset: {}", e);
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * isNew picks the new or the update action; returns false without broadcasting when toXml
     * yields null or an empty string.
     */
    public boolean send(Context context,boolean isNew)
    {
        String xml = toXml(context);
        if(xml == null || xml.length() ==0)
            return false;
        Intent intent = new Intent(isNew?"com.lanveria.unity.inventory.ACTION_NEW_CASE_KASSET" :"com.lanveria.unity.inventory.ACTION_UPDATE_CASE_KASSET" );
        intent.putExtra("com.lanveria.unity.inventory.EXTRA_XML",xml);
        UnityApplication.getBroadcastManager().sendBroadcast(intent);
        return true;
    }

    /**
     * Builds a case_kasset element and returns it as a string, or null on any exception.
     */
    public String toXml(Context context)
    {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startTag("", "case_kasset");

            serializer.startTag("", "guid");
            serializer.text(guid);
            serializer.endTag("", "guid");

            serializer.startTag("", "mobile_user_notes");
            // A null note is written as an empty element.
            serializer.text(mobileUserNotes == null ? "" : mobileUserNotes);
            serializer.endTag("", "mobile_user_notes");

            serializer.startTag("", "quantity");
            serializer.text(String.valueOf(quantity));
            serializer.endTag("", "quantity");

            serializer.startTag("", "duration");
            serializer.text(String.valueOf(duration));
            serializer.endTag("", "duration");

            serializer.startTag("", "unit_price");
            serializer.text(String.valueOf(unitPrice));
            serializer.endTag("", "unit_price");

            serializer.startTag("", "case_guid");
            // Needs the owning Case row; when it is missing, reading _case.guid throws and toXml
            // returns null.
            Case _case = Case.getById(context, caseId);
            serializer.text(_case.guid);
            serializer.endTag("", "case_guid");

            serializer.startTag("", "kasset_guid");
            serializer.text(kassetGuid);
            serializer.endTag("", "kasset_guid");

            // Empty while id is set, as it is after construction; the current epoch-millisecond
            // time is written only when id is null.
            String timestamp = id != null ? "" : String.valueOf(Calendar.getInstance().getTimeInMillis());
            serializer.startTag("", "deleted_at_milliseconds");
            serializer.text(timestamp);
            serializer.endTag("", "deleted_at_milliseconds");

            serializer.endTag("", "case_kasset");
            serializer.flush();
            return writer.toString();
        } catch (Exception e) {
            log.error("Couldn't build Kasset XML: {}",e);
            return null;
        }
    }
}
