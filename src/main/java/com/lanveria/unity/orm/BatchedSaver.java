/*
 * Gathers the rows that make up one saved job in one list per entity class, then writes them to
 * the database class by class. Callers fill the public lists and call batchSave, which passes each
 * non-empty list to batchSaveList. batchSaveList inserts every object of one class inside a single
 * DAO batch task, getting the shared open helper and releasing it on each call. A separate type
 * flag records whether the container holds a job.
 */
package com.lanveria.unity.orm;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to do batched saves of a job
 */
public class BatchedSaver {
    /**
     * Type codes for the container. setType turns any other value into TYPE_NONE, so type only
     * ever holds one of these two.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_JOB = 1;

    /**
     * Each list holds new objects of one entity class waiting to be inserted by batchSave. Nothing
     * here clears them after saving.
     */
    public List<JobStep> jobSteps = new ArrayList<>();
    public List<Item> items = new ArrayList<>();
    public List<Attachment> attachments = new ArrayList<>();
    public List<WorkflowValue> workflowValues = new ArrayList<>();
    public List<WorkflowValueRow> workflowValueRows = new ArrayList<>();
    public List<Formula> formulas = new ArrayList<>();
    public List<Function> functions = new ArrayList<>();
    public List<Parameter> parameters = new ArrayList<>();
    public List<KassetGroup> kassetGroups = new ArrayList<>();
    public List<Case> cases = new ArrayList<>();
    public List<Kasset> kassets = new ArrayList<>();
    public List<CaseKasset> caseKassets = new ArrayList<>();
    public List<KassetTemplate> kassetTemplates = new ArrayList<>();
    public List<KassetField> kassetFields = new ArrayList<>();
    /**
     * Keyed by Integer, so putting a template under a key already present replaces it. Only the
     * values are saved, one row per key.
     */
    public Map<Integer, KassetFieldTemplate> kassetFieldTemplates = new HashMap<>();
    public List<JobKasset> jobKassets = new ArrayList<>();
    public ArrayList<KassetStatus> kassetStatuses = new ArrayList<>();
    protected static Logger log = LoggerFactory.getLogger(Job.class);

    @SuppressWarnings("unchecked")
    public static void batchSaveList(Context context, final Class c, final List<?> objectsToPersist)
            throws SQLException {
        // The helper is released in finally, so each getHelper is matched by releaseHelper even
        // when the batch throws.
        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {

            final Dao dao = helper.getDao(c);
            // All inserts for the class run inside one DAO batch task rather than one DAO call per
            // object.
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws SQLException {
                    for (Object o : objectsToPersist) {
                        // create always inserts a new row, unlike the createOrUpdate used by the
                        // single-entity save methods.
                        dao.create(o);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            // Any exception, including a non-SQL one thrown from the callable, is logged and
            // wrapped, so callers only ever see SQLException.
            log.error("Error saving {} {} - bailing out", c, e);
            throw new SQLException(e);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

    }

    /**
     * Do a batch save of all of the items in this container.
     *
     * @param context valid android content
     */
    public void batchSave(Context context) throws SQLException {
        // Classes are written one at a time in this fixed order. An exception from any batch
        // propagates at once, so earlier classes stay written and later ones are not saved. Empty
        // lists are skipped, so no helper or DAO is fetched for them.
        if (!workflowValueRows.isEmpty()) {
            batchSaveList(context, WorkflowValueRow.class, workflowValueRows);
        }

        if (!jobSteps.isEmpty()) {
            batchSaveList(context, JobStep.class, jobSteps);
        }

        if (!cases.isEmpty()) {
            batchSaveList(context, Case.class, cases);
        }

        if (!caseKassets.isEmpty()) {
            batchSaveList(context, CaseKasset.class, caseKassets);
        }

        if (!kassets.isEmpty()) {
            batchSaveList(context, Kasset.class, kassets);
        }

        if (!jobKassets.isEmpty()) {
            batchSaveList(context, JobKasset.class, jobKassets);
        }

        if (!kassetStatuses.isEmpty()) {
            batchSaveList(context, KassetStatus.class, kassetStatuses);
        }

        if (!kassetTemplates.isEmpty()) {
            batchSaveList(context, KassetTemplate.class, kassetTemplates);
        }
        if (!kassetFields.isEmpty()) {
            batchSaveList(context, KassetField.class, kassetFields);
        }

        if (!kassetFieldTemplates.isEmpty()) {
            // The map values are copied into a new list because batchSaveList takes a List.
            batchSaveList(context, KassetFieldTemplate.class,
                    new ArrayList<>(kassetFieldTemplates.values()));
        }


        if (!kassetGroups.isEmpty()) {
            batchSaveList(context, KassetGroup.class, kassetGroups);
        }

        if (!items.isEmpty()) {
            batchSaveList(context, Item.class, items);
        }

        if (!attachments.isEmpty()) {
            batchSaveList(context, Attachment.class, attachments);
        }

        if (!workflowValues.isEmpty()) {
            batchSaveList(context, WorkflowValue.class, workflowValues);
        }

        if (!formulas.isEmpty()) {
            batchSaveList(context, Formula.class, formulas);
        }

        if (!functions.isEmpty()) {
            batchSaveList(context, Function.class, functions);
        }

        if (!parameters.isEmpty()) {
            batchSaveList(context, Parameter.class, parameters);
        }
    }

    /**
     * Holds TYPE_NONE until setType is called.
     */
    private int type = TYPE_NONE;

    public boolean isJob() {
        return type == TYPE_JOB;
    }

    /**
     * For example, setType(1) makes isJob return true, while setType(0) and setType(5) both store
     * TYPE_NONE.
     */
    public void setType(int type) {
        if (type == TYPE_JOB) {
            this.type = TYPE_JOB;
        } else {
            this.type = TYPE_NONE;
        }
    }
}
