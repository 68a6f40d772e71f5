/*
 * Stores one value of a kasset's field in the kasset_fields table, keyed by a UUID string and
 * linked to a kasset by its guid and to a field template by the template's integer id. Static
 * helpers each get an ORMLite helper, run one query or table operation, log any SQLException and
 * release the helper in finally, so failures surface as null, zero or an empty list rather than
 * exceptions. The tag-based helpers resolve a template through
 * KassetFieldTemplate.getByTemplateIdAndTag and then look up the kasset's field for that template.
 * Writes go through save and are then broadcast as XML by send.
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
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlSerializer;

@DatabaseTable(tableName = "kasset_fields")
public class KassetField {

    public static Logger log = LoggerFactory.getLogger(Kasset.class);

    /**
     * Named values for save's checkForDuplicate argument; true deletes any stored row with the
     * same id before writing.
     */
    public static final boolean DONT_CHECK_FOR_AND_DELETE_EXISTING_DUPLICATE_VALUE = false;
    public static final boolean CHECK_FOR_AND_DELETE_EXISTING_DUPLICATE_VALUE = true;


    public static final String ID_FIELD_NAME = "id";
    /**
     * Primary key; the constructor sets it equal to guid, and getById, save's duplicate check and
     * toXml's guid element all use this value.
     */
    @DatabaseField(id = true, canBeNull = false)
    public String id;

    public static final String KASSET_FIELD_GUID_FIELD_NAME = "guid";
    @DatabaseField
    public String guid;

    public static final String KASSET_FIELD_TEMPLATE_ID_FIELD_NAME = "kassetFieldTemplateId";
    /**
     * Holds KassetFieldTemplate.id; the lookups below that take a string compare it against text
     * such as "7".
     */
    @DatabaseField
    public int kassetFieldTemplateId;

    public static final String VALUE_FIELD_NAME = "value";
    @DatabaseField
    public String value;

    public static final String KASSET_GUID_FIELD_NAME = "kassetGuid";
    /**
     * Matches Kasset.guid; getAllByKassetGuid and the tag-based helpers filter on it.
     */
    @DatabaseField
    public String kassetGuid;

    // Standard Time Fields

    public static final String CREATED_AT_FIELD_NAME = "createdAt";
    /**
     * Neither timestamp is set by any code in this class.
     */
    @DatabaseField
    public Date createdAt;

    public static final String UPDATED_AT_FIELD_NAME = "updatedAt";
    @DatabaseField
    public Date updatedAt;

    /**
     * Each new instance takes its key from StreamUtils.newUuid and uses it as both guid and id, so
     * the two agree until one is reassigned.
     */
    public KassetField() {
        guid = StreamUtils.newUuid();
        id = guid;
    }

    public static int deleteAll(Context context){
        int rowsDeleted = 0;
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<Item,String> dao;
            ConnectionSource connectionSource;
            dao = databaseHelper.getDao(Item.class);
            connectionSource = dao.getConnectionSource();
            // clearTable removes every row of kasset_fields and its reported count is returned; on
            // SQLException the method returns 0.
            rowsDeleted = TableUtils.clearTable(connectionSource, KassetField.class);
        } catch (SQLException e) {
            log.error("Error deleting KassetField: {}", e);
        }finally {
            if (databaseHelper != null) {
                // releaseHelper balances the getHelper call above; OpenHelperManager counts these,
                // so each path that gets a helper must release it exactly once.
                OpenHelperManager.releaseHelper();
            }
        }
        return rowsDeleted;
    }

    public static List<KassetField> getAllByKassetGuid(Context context, String kassetGuid){
        List<KassetField> kassetFields = new ArrayList<>();
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<KassetField,String> dao = databaseHelper.getDao(KassetField.class);
            QueryBuilder<KassetField,String> queryBuilder = dao.queryBuilder();
            Where<KassetField,String> where = queryBuilder.where();
            where = where.eq(KassetField.KASSET_GUID_FIELD_NAME, kassetGuid);
            queryBuilder.setWhere(where);
            // No match yields an empty list, and after a SQLException the initial empty list is
            // returned, so callers cannot tell failure from no rows.
            kassetFields = queryBuilder.query();
        } catch (SQLException e) {
            log.error("Error getting Kasset Fields: {}", e);
        }finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return kassetFields;
    }

    /**
     * Gets the Kasset Field corresponding to the supplied id
     * @param context a reference to the application context
     * @param id the id of the Kasset Field
     * @return the Kasset Field corresponding to the supplied id
     */
    public static KassetField getById(Context context, String id) {
        KassetField kassetField = null;
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<KassetField,String> dao = databaseHelper.getDao(KassetField.class);
            QueryBuilder<KassetField,String> queryBuilder = dao.queryBuilder();
            Where<KassetField,String> where = queryBuilder.where();
            where = where.eq(ID_FIELD_NAME, id);
            queryBuilder.setWhere(where);
            // queryForFirst returns null when no row has this id, and null is also returned after
            // a logged SQLException.
            kassetField = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            log.error("Error getting KassetField: {}", e);
        }finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return kassetField;
    }

    /**
     * Gets the Kasset Fields corresponding to the supplied kassetFieldTemplateId
     * @param context a reference to the application context
     * @param id the kassetFieldTemplateId to be matched
     * @return the Kasset Fields corresponding to the supplied kassetFieldTemplateId
     */
    public static List<KassetField> getByKassetFieldTemplateId(Context context, String id) {
        List<KassetField> kassetFields = new ArrayList<>();
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<KassetField,String> dao = databaseHelper.getDao(KassetField.class);
            QueryBuilder<KassetField,String> queryBuilder = dao.queryBuilder();
            Where<KassetField,String> where = queryBuilder.where();
            where = where.eq(KASSET_FIELD_TEMPLATE_ID_FIELD_NAME, id);
            queryBuilder.setWhere(where);
            kassetFields = queryBuilder.query();
        } catch (SQLException e) {
            log.error("Error getting KassetField: {}", e);
        }finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return kassetFields;
    }

    public static KassetField getByKassetGuidAndKassetFieldTemplateId(Context context, String kassetGuid, String kassetFieldTemplateId){
        KassetField kassetField = null;
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<KassetField,String> dao = databaseHelper.getDao(KassetField.class);
            QueryBuilder<KassetField,String> queryBuilder = dao.queryBuilder();
            Where<KassetField,String> where = queryBuilder.where();
            where = where.eq(KASSET_FIELD_TEMPLATE_ID_FIELD_NAME, kassetFieldTemplateId).and().eq(KASSET_GUID_FIELD_NAME, kassetGuid);
            // The combined template-id AND kasset-guid filter runs directly on the Where and takes
            // the first row, or null if none matches or the query fails.
            kassetField = where.queryForFirst();
        } catch (SQLException e) {
            log.error("Error getting KassetField: {}", e);
        }finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return kassetField;
    }

    public static long getCount(Context context){
        long count = 0;
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<KassetField,String> dao = databaseHelper.getDao(KassetField.class);
            QueryBuilder<KassetField,String> queryBuilder = dao.queryBuilder();
            // countOf counts all rows; any exception leaves the result at 0.
            count = queryBuilder.countOf();
        } catch (SQLException e) {
            log.error("Error getting KassetField count: {}", e);
        } catch (Exception e){
            log.error("Another error occured: {}", e);
        }finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return count;
    }

    public static String getKassetFieldValueByKassetAndTag(Context context, Kasset kasset, String tag){
        // Defaults to "", which is returned when kasset is null, no template has this tag for the
        // kasset's template, or the kasset has no field for that template; a stored null value
        // comes back as null.
        String value = "";

        if(kasset != null){
            KassetFieldTemplate fieldTemplate = KassetFieldTemplate.getByTemplateIdAndTag(context, kasset.kassetTemplateId, tag);

            if(fieldTemplate != null){
                // The template's int id is turned into a string, so id 7 is passed as "7".
                KassetField kassetField = KassetField.getByKassetGuidAndKassetFieldTemplateId(context, kasset.guid, "" + fieldTemplate.id);
                if(kassetField != null){
                    value = kassetField.value;
                }
            }
        }
        return value;
    }

    public static void updateKassetFieldById(Context context, String id, String newValue){
        KassetField existingField = getById(context, id);
        if(existingField == null){
            return;
        }

        // The replacement gets a new id, so the field ends up under a different key than the id
        // passed in; the old row is deleted only after the new one has been saved and broadcast.
        KassetField newField = new KassetField();

        newField.kassetFieldTemplateId = existingField.kassetFieldTemplateId;
        newField.kassetGuid = existingField.kassetGuid;
        newField.value = newValue;

        newField.save(context, true);
        newField.send(context);

        existingField.delete(context);
    }
    
    /**
     * Finds or creates the kasset's field for the tagged template and writes only on change:
     * stored "A" with new "A" does nothing, while stored null or "A" with new "B" saves and
     * broadcasts. Nothing happens if kasset is null or no template matches.
     */
    public static void updateKassetFieldValueByKassetAndTag(Context context, Kasset kasset, String tag, String newValue){
        if(kasset != null){

            KassetFieldTemplate fieldTemplate = KassetFieldTemplate.getByTemplateIdAndTag(context, kasset.kassetTemplateId, tag);

            if(fieldTemplate != null){
                KassetField kassetField = KassetField.getByKassetGuidAndKassetFieldTemplateId(context, kasset.guid, "" + fieldTemplate.id);

                // A missing field is built in memory with a fresh id and linked to the template
                // and kasset; it reaches the database only through the save below.
                if(kassetField == null){
                    kassetField = new KassetField();
                    kassetField.kassetFieldTemplateId = fieldTemplate.id;
                    kassetField.kassetGuid = kasset.guid;
                }

                if(kassetField.value == null || !kassetField.value.equals(newValue)){
                    kassetField.value = newValue;
                    // true makes save delete any row with this id first, so an existing field's
                    // row is removed and rewritten under the same id.
                    kassetField.save(context, true);
                    kassetField.send(context);
                }
            }

        }
    }

    // Instance Methods / Functions

    /**
     * Deletes the current Kasset Field.
     * @param context a reference to the application context
     * @return a boolean indicating the success of the operation
     */
    public boolean delete(Context context){
        boolean success = false;
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<KassetField,String> dao = databaseHelper.getDao(KassetField.class);
            // refresh reloads this object's columns from the row with the same id before delete
            // removes it by that id; success is true unless either call throws SQLException.
            dao.refresh(this);
            dao.delete(this);
            success = true;
        } catch (SQLException e) {
            log.error("Error deleting KassetField: {}", e);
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
                // Deleting the stored row first means createOrUpdate below inserts; a failed
                // lookup just returns null and skips the delete.
                KassetField kassetField = getById(context, id);
                if(kassetField != null){
                    kassetField.delete(context);
                }
            }
            Dao<KassetField, String> dao = databaseHelper.getDao(KassetField.class);
            // createOrUpdate inserts when no row has this id and updates that row otherwise.
            dao.createOrUpdate(this);
            log.debug("Saved to DB {}, id:{} ", getClass().getSimpleName(), id );
        } catch (SQLException e) {
            log.error("Error saving KassetField: {}", e);
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Broadcasts the Kasset Field xml
     * @param context a reference to the application context
     * @return boolean indicating success or failure of the send operation
     */
    public boolean send(Context context) {
        boolean success = false;
        String xml = toXml(context);
        // toXml returns null when building fails, so no broadcast is sent then; the result reports
        // only whether XML was produced, not whether anyone received it.
        if (xml != null && xml.length() !=0) {
            success = true;
        }

        if (success) {
            // Receivers get the field as XML in the EXTRA_XML string extra, sent through the
            // application's broadcast manager.
            final Intent intent = new Intent("com.lanveria.unity.inventory.ACTION_NEW_KASSET_FIELD");
            intent.putExtra("com.lanveria.unity.inventory.EXTRA_XML", xml);
            UnityApplication.getBroadcastManager().sendBroadcast(intent);
        }

        return success;
    }

    public String toXml(Context context) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        String xmlString = null;

        try {
            // Build XML
            xmlSerializer.setOutput(stringWriter);
            // Produces kasset_field with guid, kasset_field_template_id, kasset_guid and value
            // children in that order; the guid element carries id, which equals guid unless
            // reassigned.
            xmlSerializer.startTag("", "kasset_field");

            xmlSerializer.startTag("", "guid");
            xmlSerializer.text(this.id);
            xmlSerializer.endTag("", "guid");

            xmlSerializer.startTag("", "kasset_field_template_id");
            // The int template id is written as decimal text, e.g. 12 becomes "12".
            xmlSerializer.text(String.valueOf(this.kassetFieldTemplateId));
            xmlSerializer.endTag("", "kasset_field_template_id");

            xmlSerializer.startTag("", "kasset_guid");
            xmlSerializer.text(this.kassetGuid);
            xmlSerializer.endTag("", "kasset_guid");

            xmlSerializer.startTag("", "value");
            xmlSerializer.text(this.value);
            xmlSerializer.endTag("", "value");

            xmlSerializer.endTag("", "kasset_field");
            xmlSerializer.flush();

            // Any exception while building leaves xmlString null.
            xmlString = stringWriter.toString();
        }catch (Exception e){
            log.error("Couldn't build Kasset Field XML: {}", e);
        }

        return xmlString;
    }

    public int compareTo(KassetField another) {
        return 1;
    }
}
