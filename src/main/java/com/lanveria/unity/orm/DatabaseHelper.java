/*
 * Creates and migrates the app's SQLite schema through ORMLite, and wipes job, workflow and kasset
 * data on demand. Android calls onCreate for a new database, which builds every table and then the
 * indexes, or onUpgrade when the stored version is below DATABASE_VERSION. onUpgrade runs the
 * numbered steps from 1 to 14 in order, and each step acts only if the stored version is below its
 * target: a database at version 12 gets steps 12, 13 and 14 and skips the rest. The steps use raw
 * ALTER TABLE statements and table creation, and step 8 copies item data into kassets.
 */
package com.lanveria.unity.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Class to help setup/upgrades for SQLite
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "ml.db";
	/**
	 * Raising this makes Android call onUpgrade on existing databases. The last step checks
	 * oldVersion < 15, so a new structure change needs both a higher number here and a new step
	 * guarded by the previous number.
	 */
	private static final int DATABASE_VERSION = 15; // This is incremented every time the database structure is
	// modified
	private static Logger log = LoggerFactory.getLogger(DatabaseHelper.class);
	/**
	 * Kept so the version 8 migration can pass it to Kasset.save.
	 */
	private Context context;

	public DatabaseHelper(Context context) {
		// The raw resource is handed to ORMLite as its table configuration file, and the null
		// cursor factory keeps SQLite's default.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// A SQLException is rethrown, so SQLite rolls the creation back and tries again on the next
		// open.
		try {
			TableUtils.createTable(connectionSource, MobiEvent.class);
			TableUtils.createTable(connectionSource, IdenticomSmsEvent.class);
			TableUtils.createTable(connectionSource, WiqEvent.class);
			TableUtils.createTable(connectionSource, Media.class);
			TableUtils.createTable(connectionSource, Job.class);
			TableUtils.createTable(connectionSource, JobStep.class);
			TableUtils.createTable(connectionSource, Item.class);
			TableUtils.createTable(connectionSource, WorkflowValue.class);
			TableUtils.createTable(connectionSource, Formula.class);
			TableUtils.createTable(connectionSource, Function.class);
			TableUtils.createTable(connectionSource, Parameter.class);
			TableUtils.createTable(connectionSource, Workflow.class);
			TableUtils.createTable(connectionSource, NestedPicklistElement.class);
			TableUtils.createTable(connectionSource, Attachment.class);
			TableUtils.createTable(connectionSource, CachedFile.class);
			TableUtils.createTable(connectionSource, WorkflowValueRow.class);
			TableUtils.createTable(connectionSource, Kasset.class);
			TableUtils.createTable(connectionSource, Case.class);
			TableUtils.createTable(connectionSource, JobKasset.class);
			TableUtils.createTable(connectionSource, CaseKasset.class);
			TableUtils.createTable(connectionSource, KassetGroup.class);
			TableUtils.createTable(connectionSource, KassetTemplate.class);
			TableUtils.createTable(connectionSource, KassetField.class);
			TableUtils.createTable(connectionSource, KassetFieldTemplate.class);
			TableUtils.createTable(connectionSource, KassetStatus.class);
			TableUtils.createTable(connectionSource, JobStatus.class);
			// The indexes name job_steps, parameters, formulas, workflows and workflow_values, so
			// this call must stay after those tables are created.
			createIndexes(database, connectionSource);
		} catch (SQLException e) {
			log.error("Error Creating SQLite Database {}", e.getMessage());
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The steps must stay in numeric order because later ones use tables earlier ones
			// create. For example, step 9 alters job_kassets and step 8 inserts into
			// kasset_groups, and both tables come from step 5.
			onUpgradeFromVersion1(database, connectionSource, oldVersion, newVersion);
			onUpgradeFromVersion2(database, connectionSource, oldVersion, newVersion);
			onUpgradeFromVersion3(database, connectionSource, oldVersion, newVersion);
			onUpgradeFromVersion4(database, connectionSource, oldVersion, newVersion);
			onUpgradeFromVersion5(database, connectionSource, oldVersion, newVersion);
			onUpgradeFromVersion6(database, connectionSource, oldVersion, newVersion);
			onUpgradeFromVersion7(database, connectionSource, oldVersion, newVersion);
			onUpgradeFromVersion8(database, connectionSource, oldVersion, newVersion);
			onUpgradeFromVersion9(database, connectionSource, oldVersion, newVersion);
			onUpgradeFromVersion10(database, connectionSource, oldVersion, newVersion);
			onUpgradeFromVersion11(database, connectionSource, oldVersion, newVersion);
			onUpgradeFromVersion12(database, connectionSource, oldVersion, newVersion);
			onUpgradeFromVersion13(database, connectionSource, oldVersion, newVersion);
			onUpgradeFromVersion14(database, connectionSource, oldVersion, newVersion);
		} catch (SQLException e) {
			// The exception is only logged and not rethrown, so the steps after the failing one
			// are skipped. Android then stores the new version, so the skipped steps do not run
			// again on the next open.
			log.error("Error upgrading database schema {}", e.getMessage());
		}
	}

	/**
	 * Clears the job, workflow and kasset tables, keeping the communication event tables.
	 * Item, Kasset, KassetGroup and KassetField are only cleared when the profile setting asks for it.
	 * Call with application context
	 */
	public static void clearTablesExceptForCommunication(Context context) {
		// getHelper returns ORMLite's shared helper and counts the use. The releaseHelper in the
		// finally block pairs with it on every path.
		DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			// The MobiEvent, IdenticomSmsEvent and WiqEvent tables are absent from this list, so
			// their rows survive.
			TableUtils.clearTable(databaseHelper.getConnectionSource(), Media.class);
			TableUtils.clearTable(databaseHelper.getConnectionSource(), Job.class);
			TableUtils.clearTable(databaseHelper.getConnectionSource(), JobStep.class);
			TableUtils.clearTable(databaseHelper.getConnectionSource(), WorkflowValue.class);
			TableUtils.clearTable(databaseHelper.getConnectionSource(), Formula.class);
			TableUtils.clearTable(databaseHelper.getConnectionSource(), Function.class);
			TableUtils.clearTable(databaseHelper.getConnectionSource(), Parameter.class);
			TableUtils.clearTable(databaseHelper.getConnectionSource(), Workflow.class);
			TableUtils.clearTable(databaseHelper.getConnectionSource(), NestedPicklistElement.class);
			TableUtils.clearTable(databaseHelper.getConnectionSource(), Attachment.class);
			TableUtils.clearTable(databaseHelper.getConnectionSource(), CachedFile.class);
			TableUtils.clearTable(databaseHelper.getConnectionSource(), WorkflowValueRow.class);
			TableUtils.clearTable(databaseHelper.getConnectionSource(), Case.class);
			TableUtils.clearTable(databaseHelper.getConnectionSource(), CaseKasset.class);
			TableUtils.clearTable(databaseHelper.getConnectionSource(), JobKasset.class);
			TableUtils.clearTable(databaseHelper.getConnectionSource(), KassetTemplate.class);
			TableUtils.clearTable(databaseHelper.getConnectionSource(), KassetFieldTemplate.class);
			TableUtils.clearTable(databaseHelper.getConnectionSource(), KassetStatus.class);
			TableUtils.clearTable(databaseHelper.getConnectionSource(), JobStatus.class);
			// A missing setting reads as "Yes", so the inventory tables are cleared unless the
			// profile stores another value. The comparison is case-sensitive, so any other string,
			// including "yes", keeps them.
			if (PreferenceStore.get(context, "profile-job-delete-mobile-inventory-on-logout", "Yes").equals("Yes")) {
				TableUtils.clearTable(databaseHelper.getConnectionSource(), Item.class);
				TableUtils.clearTable(databaseHelper.getConnectionSource(), Kasset.class);
				TableUtils.clearTable(databaseHelper.getConnectionSource(), KassetGroup.class);
				TableUtils.clearTable(databaseHelper.getConnectionSource(), KassetField.class);
			}
		} catch (Exception e) {
			// A failure stops the clearing at that table, and tables cleared before it stay empty.
			log.error("Couldn't clear tables: {}", e);
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	/**
	 * Called from onCreate and from the version 10 step. The statements have no IF NOT EXISTS, so
	 * none of these index names may already exist when this runs.
	 */
	private void createIndexes(SQLiteDatabase database, ConnectionSource connectionSource) throws SQLException {
		logger.info("Creating indexes...");
		// The JobKasset dao only serves to run raw SQL; executeRaw sends each statement as
		// written, whatever table it names.
		@SuppressWarnings("rawtypes")
		Dao dao = getDao(JobKasset.class);

		logger.info("Adding indexes to job_steps");
		dao.executeRaw("CREATE INDEX idx_job_steps_job_id_name ON job_steps (job_id,name);");
		dao.executeRaw("CREATE INDEX idx_job_steps_job_id_position ON job_steps (job_id, position);");
		// Despite its name, idx_job_steps_id covers workflowValueRow_id and then position.
		// workflowValueRow_id is the column the version 2 step adds to job_steps.
		dao.executeRaw("CREATE INDEX idx_job_steps_id ON job_steps (workflowValueRow_id, position);");

		logger.info("Adding indexes to parameters");
		dao.executeRaw("CREATE INDEX idx_parameters_function ON parameters (function_id);");
		dao.executeRaw("CREATE INDEX idx_parameters_child_function ON parameters (childFunction_id);");

		logger.info("Adding indexes to formulas");
		dao.executeRaw("CREATE INDEX idx_formulas_function ON formulas (function_id);");
		dao.executeRaw("CREATE INDEX idx_formulas_jobstep  ON formulas (jobStep_id);");
		dao.executeRaw("CREATE INDEX idx_formulas_workflowValue ON formulas (workflowValue_id);");

		logger.info("Adding indexes to workflows");
		dao.executeRaw("CREATE INDEX idx_workflows_name ON workflows (name);");

		logger.info("Adding indexes to workflow_values");
		dao.executeRaw("CREATE INDEX idx_workflow_values_name ON workflow_values (name);");
		dao.executeRaw("CREATE INDEX idx_workflow_values_tag ON workflow_values (tag);");
		dao.executeRaw("CREATE INDEX idx_workflow_values_parentTag ON workflow_values (parentTag);");
		dao.executeRaw("CREATE INDEX idx_workflow_values_jobStep ON workflow_values (jobStep_id);");
	}

	private void onUpgradeFromVersion1(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	throws SQLException {
		// Each step compares against the version it upgrades to. For a database at version 1, this
		// adds workflow_values.tag, which createIndexes later indexes.
		if (oldVersion < 2) {
			Dao<WorkflowValue, String> dao = getDao(WorkflowValue.class);
			dao.executeRaw("ALTER TABLE 'workflow_values' ADD COLUMN tag TEXT;");
		}
	}

	private void onUpgradeFromVersion10(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	throws SQLException {
		if (oldVersion < 11) {
			// Databases older than 11 get here the same indexes that onCreate builds for new ones.
			createIndexes(database, connectionSource);
		}
	}

	private void onUpgradeFromVersion11(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	throws SQLException {
		if (oldVersion < 12) {
			logger.info("Adding stockNotes to job table");
			Dao<Job, String> dao = getDao(Job.class);
			dao.executeRaw("ALTER TABLE 'jobs' ADD COLUMN stockNotes TEXT;");
		}
	}

	private void onUpgradeFromVersion12(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	throws SQLException {
		if (oldVersion < 13) {
			logger.info("Adding callout message and priority to job table");
			Dao<Job, String> dao = getDao(Job.class);
			dao.executeRaw("ALTER TABLE 'jobs' ADD COLUMN calloutMessage TEXT;");
			dao.executeRaw("ALTER TABLE 'jobs' ADD COLUMN calloutPriority TEXT;");
		}
	}

	private void onUpgradeFromVersion13(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	throws SQLException {
		if (oldVersion < 14) {
			logger.info("Adding hide on pdf when empty to workflow_value table");
			Dao<WorkflowValue, String> dao = getDao(WorkflowValue.class);
			// DEFAULT 0 fills existing rows with false, since SQLite stores BOOLEAN as an integer.
			dao.executeRaw("ALTER TABLE 'workflow_values' ADD COLUMN hideOnPdfWhenEmpty BOOLEAN DEFAULT 0;");
		}
	}

	private void onUpgradeFromVersion14(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	throws SQLException {
		if (oldVersion < 15) {
			logger.info("Adding prodomo fields to job table");
			// The WorkflowValue dao is only a handle for executeRaw; every statement below targets
			// the jobs table.
			Dao<WorkflowValue, String> dao = getDao(WorkflowValue.class);
			dao.executeRaw("ALTER TABLE 'jobs' ADD COLUMN contactName2 TEXT;");
			dao.executeRaw("ALTER TABLE 'jobs' ADD COLUMN businessName TEXT;");
			dao.executeRaw("ALTER TABLE 'jobs' ADD COLUMN businessCode TEXT;");
			dao.executeRaw("ALTER TABLE 'jobs' ADD COLUMN clientNumber TEXT;");
			dao.executeRaw("ALTER TABLE 'jobs' ADD COLUMN extraHtml TEXT;");
			logger.info("Finished adding prodomo fields to job table");
		}
	}

	private void onUpgradeFromVersion2(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	throws SQLException {
		if (oldVersion < 3) {
			Dao<Media, String> mediaDao = getDao(Media.class);
			// Columns are added one statement at a time because SQLite's ALTER TABLE adds one
			// column per statement.
			mediaDao.executeRaw("ALTER TABLE Media ADD COLUMN jobStepName TEXT;");
			mediaDao.executeRaw("ALTER TABLE Media ADD COLUMN jobStepGuid TEXT;");
			Dao<WorkflowValue, String> workflowValueDao = getDao(WorkflowValue.class);
			workflowValueDao.executeRaw("ALTER TABLE 'workflow_values' ADD COLUMN parentTag TEXT;");
			workflowValueDao.executeRaw("Alter TABLE 'workflow_values' ADD COLUMN attachmentName TEXT;");
			workflowValueDao.executeRaw("Alter TABLE 'workflow_values' ADD COLUMN columnNames TEXT;");
			workflowValueDao.executeRaw("Alter TABLE 'workflow_values' ADD COLUMN tagNames TEXT;");
			workflowValueDao.executeRaw("Alter TABLE 'workflow_values' ADD COLUMN workflowId INTEGER;");
			workflowValueDao.executeRaw("Alter TABLE 'workflow_values' ADD COLUMN subworkflowId INTEGER;");
			// setTransactionSuccessful is called before endTransaction, so the rename, rebuild,
			// copy and drop commit together. The dao statements before and after this block run
			// outside the transaction.
			database.beginTransaction();
			// SQLite has no ALTER COLUMN, so the table is recreated and its rows copied over
			database.execSQL("Alter TABLE 'job_steps' ADD COLUMN workflowValueRow_id INTEGER;");
			database.execSQL("ALTER TABLE 'job_steps' rename to 'job_steps_old';");
			database.execSQL(
					"CREATE TABLE `job_steps` (`id` VARCHAR NOT NULL , `job_id` VARCHAR , `foreignId` VARCHAR , `name` VARCHAR , `description` VARCHAR , `guid` VARCHAR , `workflowValueRow_id` INTEGER , `position` INTEGER , PRIMARY KEY (`id`) )");
			// The copy lists columns by name, so each value lands in the right column. In the old
			// table workflowValueRow_id comes after position, while the new table places it before
			// position.
			database.execSQL(
					"insert into job_steps (id, job_id, foreignId, name, description,guid,position,workflowValueRow_id) select id, job_id, foreignId, name, description,guid,position,workflowValueRow_id from job_steps_old");
			database.execSQL("drop table if exists job_steps_old");
			database.setTransactionSuccessful();
			database.endTransaction();

			workflowValueDao.executeRaw("Alter TABLE 'jobs' ADD COLUMN jobStepHistory TEXT;");
			workflowValueDao.executeRaw("Alter TABLE 'jobs' ADD COLUMN currentWorkflowValueRowId INTEGER;");
			// createTableIfNotExists leaves an existing table as it is, so a table that is already
			// present keeps its rows.
			TableUtils.createTableIfNotExists(connectionSource, NestedPicklistElement.class);
			TableUtils.createTableIfNotExists(connectionSource, Attachment.class);
			TableUtils.createTableIfNotExists(connectionSource, CachedFile.class);
			TableUtils.createTableIfNotExists(connectionSource, WorkflowValueRow.class);
		}
	}

	private void onUpgradeFromVersion3(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	throws SQLException {
		if (oldVersion < 4) {
			Dao<WorkflowValue, String> dao = getDao(WorkflowValue.class);
			// Existing file_cache rows read null for both new columns.
			dao.executeRaw("ALTER TABLE 'file_cache' ADD COLUMN contentLength INTEGER;");
			dao.executeRaw("ALTER TABLE 'file_cache' ADD COLUMN downloadedLength INTEGER;");
		}
	}

	private void onUpgradeFromVersion4(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	throws SQLException {
		if (oldVersion < 5) {
			Dao<WorkflowValue, String> dao = getDao(WorkflowValue.class);
			dao.executeRaw("ALTER TABLE 'file_cache' ADD COLUMN processedFile BOOLEAN DEFAULT 0;");
		}
	}

	private void onUpgradeFromVersion5(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	throws SQLException {
		if (oldVersion < 6) {
			// Each call skips a table that already exists.
			TableUtils.createTableIfNotExists(connectionSource, Kasset.class);
			TableUtils.createTableIfNotExists(connectionSource, Case.class);
			TableUtils.createTableIfNotExists(connectionSource, JobKasset.class);
			TableUtils.createTableIfNotExists(connectionSource, KassetGroup.class);
			TableUtils.createTableIfNotExists(connectionSource, Kasset.class);
			TableUtils.createTableIfNotExists(connectionSource, KassetField.class);
			TableUtils.createTableIfNotExists(connectionSource, KassetFieldTemplate.class);
			TableUtils.createTableIfNotExists(connectionSource, CaseKasset.class);
			TableUtils.createTableIfNotExists(connectionSource, KassetTemplate.class);
			TableUtils.createTableIfNotExists(connectionSource, KassetStatus.class);

			Dao<Job, String> jobDao = getDao(Job.class);
			jobDao.executeRaw("ALTER TABLE 'jobs' ADD COLUMN primaryKasset_id TEXT;");
			jobDao.executeRaw("ALTER TABLE 'jobs' ADD COLUMN jobStatus_id TEXT;");

			Dao<WorkflowValue, String> workflowValueDao = getDao(WorkflowValue.class);
			workflowValueDao.executeRaw("ALTER TABLE 'workflow_values' ADD COLUMN kassetFieldTag TEXT;");

			@SuppressWarnings("unused")
			Dao<WiqEvent, String> wiqEventDao = getDao(WiqEvent.class);
			workflowValueDao.executeRaw("ALTER TABLE 'wiq_events' ADD COLUMN kassetGuid TEXT;");

			Dao<Media, String> mediaDao = getDao(Media.class);
			// Existing media rows get 0 in both sendWithPrimaryKassetGuid and kassetGuid.
			mediaDao.executeRaw("ALTER TABLE 'media' ADD COLUMN sendWithPrimaryKassetGuid BOOLEAN DEFAULT 0;");
			mediaDao.executeRaw("ALTER TABLE 'media' ADD COLUMN kassetGuid TEXT DEFAULT 0;");
		}
	}

	private void onUpgradeFromVersion6(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	throws SQLException {
		if (oldVersion < 7) {
			Dao<WorkflowValue, String> dao = getDao(WorkflowValue.class);
			dao.executeRaw("ALTER TABLE 'workflow_values' ADD COLUMN inputMask TEXT;");
			dao.executeRaw("ALTER TABLE 'workflow_values' ADD COLUMN tableTagNames TEXT;");
			// JobStatus is also in onCreate's list, so new installs end up with the same tables as
			// upgraded ones.
			TableUtils.createTableIfNotExists(connectionSource, JobStatus.class);
		}
	}

	private void onUpgradeFromVersion7(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	throws SQLException {
		if (oldVersion < 8) {
			Dao<Job, String> dao = getDao(Job.class);
			dao.executeRaw("ALTER TABLE 'jobs' ADD COLUMN newJobStatus TEXT;");
		}
	}

	private void onUpgradeFromVersion8(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	throws SQLException {
		/*
		 * Items are moved to Kassets: a group called Inventory is created
		 * in kasset_groups, and a Kasset is saved in it for every item.
		 */
		if (oldVersion < 9) {
			database.beginTransaction();
			// The group gets the fixed id 1 and an empty parentId, and every kasset below sets
			// kassetGroupId to 1 to land in it. The fixed id requires that kasset_groups has no
			// row with id 1 yet.
			database.execSQL("insert into kasset_groups(id, name, parentId) values (1, 'Inventory','')");
			// All items are loaded into memory at once before the conversion.
			List<Item> allItems = getDao(Item.class).queryForAll();
			Set<String> alreadyAdded = new HashSet<String>();
			for (Item i : allItems) {
				// The same item can appear more than once, so each foreignId is only added once
				if (!alreadyAdded.contains(i.foreignId)) {
					Kasset kasset = new Kasset();
					// The item's foreignId becomes the kasset id. With items whose foreignIds are
					// A, B and A, two kassets, A and B, are saved, and the second A is skipped.
					kasset.id = i.foreignId;
					kasset.kassetGroupId = 1;
					kasset.name = i.name;
					kasset.address = i.location;
					kasset.identifier = i.identifier;
					kasset.description = i.description;
					kasset.kassetType = i.itemType;
					kasset.save(context);

					alreadyAdded.add(i.foreignId);
				}
			}
			// setTransactionSuccessful before endTransaction commits the group insert; without it,
			// endTransaction rolls the insert back.
			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}

	private void onUpgradeFromVersion9(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	throws SQLException {
		if (oldVersion < 10) {
			Dao<JobKasset, String> jobKassetDao = getDao(JobKasset.class);
			// job_kassets is created in the version 5 step, so this step must run after that one.
			jobKassetDao.executeRaw("ALTER TABLE 'job_kassets' ADD COLUMN status TEXT;");
		}
	}
}
