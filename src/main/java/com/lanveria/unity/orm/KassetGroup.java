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

/**
 * Table "kasset_groups". Groups form a tree through parentId, a String holding the parent's int
 * id. Root groups have an empty parentId.
 */
@DatabaseTable(tableName = "kasset_groups")
public class KassetGroup{

    public static Logger log = LoggerFactory.getLogger(KassetGroup.class);

    public static final String ID_NAME_FIELD = "id";
    @DatabaseField(id = true, canBeNull = false)
    public int id;

    public static final String PARENT_ID_NAME_FIELD = "parentId";
    @DatabaseField
    public String parentId;

    public static final String NAME_NAME_FIELD = "name";
    @DatabaseField
    public String name;

    public static final String CUSTOMER_ID_NAME_FIELD = "customerId";
    @DatabaseField
    public int customerId;

    // Standard Time Fields

    public static final String CREATED_AT_NAME_FIELD = "createdAt";
    @DatabaseField
    public Date createdAt = null;

    public static final String UPDATED_AT_NAME_FIELD = "updatedAt";
    @DatabaseField
    public Date updatedAt;

    private static final boolean orderDescending = false;

    public KassetGroup(){

    }

    /**
     * Returns a list of all KassetGroups which are children of the passed group.
     * @param context a reference to the application context
     * @param parentId the id of the group whose children are to be matched
     * @return a list of children of the passed group
     */
    public static List<KassetGroup> GetAllChildren(Context context, int parentId) {
        List<KassetGroup> immediateChildren = GetImmediateChildren(context, parentId);
        ArrayList<KassetGroup> allChildren = new ArrayList<>();

        // Deep or cyclic parentId chains end in StackOverflowError. It is caught, and the partial
        // list gathered so far is returned.
        try {
            recurseThroughChildren(context, allChildren, immediateChildren);
        }catch (StackOverflowError stackOverflowError){
            log.error("Error KassetGroup hierarchy to deep: {}", stackOverflowError);
        }
        return allChildren;
    }

    /**
     * Returns the KassetGroup corresponding to the supplied id
     * @param context a reference to the application context
     * @param id the id of the KassetGroup
     * @return the KassetGroup corresponding to the supplied id
     */
    public static KassetGroup GetById(Context context, int id) {
        // Returns null both for no match and for a query error.
        KassetGroup kassetGroup = null;
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<KassetGroup,Integer> dao = databaseHelper.getDao(KassetGroup.class);
            QueryBuilder<KassetGroup,Integer> queryBuilder = dao.queryBuilder();
            Where<KassetGroup,Integer> where = queryBuilder.where();
            where = where.eq(KassetGroup.ID_NAME_FIELD, id);
            queryBuilder.setWhere(where);
            kassetGroup = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            log.error("Error getting KassetGroup: {}", e);
        }finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return kassetGroup;
    }

    /**
     * Returns the KassetGroup count.
     * @param context a reference to the application context
     * @return the KassetGroup count.
     */
    public static long GetCount(Context context){
        // Returns 0 on error, which cannot be told apart from an empty table.
        long count = 0;
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<KassetGroup,String> dao = databaseHelper.getDao(KassetGroup.class);
            QueryBuilder<KassetGroup,String> queryBuilder = dao.queryBuilder();
            count = queryBuilder.countOf();
        } catch (SQLException e) {
            log.error("Error getting KassetGroup count: {}", e);
        } catch (Exception e){
            log.error("Another error occurred: {}", e);
        }finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return count;
    }

    /**
     * Returns a list of immediate children of the passed group.
     * @param context a reference to the application context
     * @param parentId the id of the group whose immediate children are to be matched
     * @return a list of immediate children of the passed group
     */
    public static List<KassetGroup> GetImmediateChildren(Context context, int parentId) {
        // Returns null, not an empty list, when the query throws. Callers must handle null.
        List<KassetGroup> kassetGroups = null;
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<KassetGroup,Integer> dao = databaseHelper.getDao(KassetGroup.class);
            QueryBuilder<KassetGroup,Integer> queryBuilder = dao.queryBuilder();
            Where<KassetGroup,Integer> where = queryBuilder.where();
            where = where.eq(KassetGroup.PARENT_ID_NAME_FIELD, parentId);
            queryBuilder.setWhere(where);
            kassetGroups = queryBuilder.query();
        } catch (SQLException e) {
            log.error("Error getting KassetGroups: {}", e);
        }finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return kassetGroups;
    }

    /**
     * Returns a list of KassetGroups with an empty parentId
     * @param context a reference to the application context
     * @return a list of KassetGroups with an empty parentId
     */
    public static List<KassetGroup> GetRootGroups(Context context) {
        // Only rows whose parentId is exactly "" match. Rows with a NULL parentId are not treated
        // as roots, since SQL = '' never matches NULL. Returns null on error.
        List<KassetGroup> kassetGroups = null;
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<KassetGroup,Integer> dao = databaseHelper.getDao(KassetGroup.class);
            QueryBuilder<KassetGroup,Integer> queryBuilder = dao.queryBuilder();
            Where<KassetGroup,Integer> where = queryBuilder.where();
            where = where.eq(KassetGroup.PARENT_ID_NAME_FIELD, "");
            queryBuilder.setWhere(where);
            kassetGroups = queryBuilder.query();
        } catch (SQLException e) {
            log.error("Error getting KassetGroups: {}", e);
        }finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return kassetGroups;
    }

    /**
     * The searched groups always include groupId itself. With searchChilds, every descendant found
     * by GetAllChildren is added as well. page is passed through unchanged.
     */
    public static List<Kasset> SearchKassetsForGroup(Context context, int groupId, String name, String identifier, String address, String orderColumn, boolean orderUp, boolean searchChilds, int page){
        List<Integer> destinationGroups = new ArrayList<>();
        destinationGroups.add(groupId);

        if(searchChilds){
            List<KassetGroup> childGroups = GetAllChildren(context, groupId);
            for(KassetGroup childGroup : childGroups){
                destinationGroups.add(childGroup.id);
            }
        }

        return Kasset.searchByGroup(context, destinationGroups, name, identifier, address, orderColumn, orderUp, page);
    }

    public static void deleteAll(Context context){
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            ConnectionSource connectionSource = databaseHelper.getConnectionSource();
            TableUtils.clearTable(connectionSource, KassetGroup.class);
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
     * Recursively gets children of the supplied KassetGroup.
     * This method manipulates the supplied lists until the bottom of
     * the KassetGroup hierarchy is reached.
     * @param context a reference to the application context
     * @param result the resultant list which stores the results of the recursion
     * @param children the list which stores the children to be analysed
     */
    private static void recurseThroughChildren(Context context, List<KassetGroup> result, List<KassetGroup> children) {

        // For each child
        if( children != null ) {
            for (KassetGroup child : children) {
                // Add current child to the result
                result.add(child);

                // Get List of grandchildren and recurse
                List<KassetGroup> grandchildren = GetImmediateChildren(context, child.id);

                recurseThroughChildren(context, result, grandchildren);
            }

        }
    }

    /**
     * Inserts or updates by id. Unlike the other tables, nothing is deleted first.
     */
    public void save(Context context) {
        OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<KassetGroup, Integer> dao = databaseHelper.getDao(KassetGroup.class);
            dao.createOrUpdate(this);
            log.debug("Saved to DB {}, id:{} ", getClass().getSimpleName(), this.id );
        } catch (SQLException e) {
            log.error("Error saving KassetGroup: {}", e);
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
