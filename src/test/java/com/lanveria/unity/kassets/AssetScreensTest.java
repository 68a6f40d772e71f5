/*
 * Drives the asset screens under Robolectric the way a user would: it starts each activity, clicks
 * menu items, list rows and dialog buttons, then checks what is shown, what reaches the ORM tables
 * and which work item types wiqTypes reports. Every test sets up its own data, either through
 * StandIn.logInAndProvision and the downloaders or by saving ORM rows directly, often with the
 * pump() asset. Background loads and dialogs finish asynchronously, so most steps are followed by
 * waitFor or idle before their results are read. The helpers search, edit, values, caseAssets and
 * dialogArgs wrap repeated dialog steps and readbacks.
 */
package com.lanveria.unity.kassets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.orm.Case;
import com.lanveria.unity.orm.CaseKasset;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.orm.JobKasset;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.orm.KassetField;
import com.lanveria.unity.orm.KassetFieldTemplate;
import com.lanveria.unity.status.StandIn;
import com.lanveria.unity.sync.KassetGroupDownloader;
import com.lanveria.unity.sync.KassetTemplateDownloader;
import com.lanveria.unity.ui.kassets.CasesActivity_;
import com.lanveria.unity.ui.kassets.KassetActivity_;
import com.lanveria.unity.ui.kassets.KassetGroupActivity_;
import com.lanveria.unity.ui.kassets.KassetTemplatesActivity_;
import com.lanveria.unity.ui.kassets.XKassetsActivity_;
import com.lanveria.unity.util.hardware.vision.BarcodeScannerPreviewActivity;
import com.lanveria.unity.util.hardware.vision.BarcodeScannerPreviewActivity_;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/** The asset screens, started and clicked as their users do, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AssetScreensTest extends Screens {
    /**
     * Saves and returns the asset that several tests share: id "100", group 11, customer 3,
     * template 20 and status 1, with an NFC tag id that the scan test later feeds back as a scan
     * result.
     */
    static Kasset pump() {
        Kasset k = new Kasset();
        k.id = "100"; k.guid = "k-pump-0001"; k.name = "Riverside Pump 1"; k.kassetGroupId = 11; k.customerId = 3;
        k.kassetType = "Pump"; k.address = "Mill Lane"; k.description = "Duty pump"; k.postcodeZip = "NB1 4RP"; k.identifier = "PMP-001";
        k.kassetTemplateId = 20; k.kassetStatusId = 1; k.nfcTagIdentifier = "04A1B2C3D4E5F6";
        // Saving before returning matters, because the screens look the asset up by id rather than
        // receiving this object.
        k.save(app());
        return k;
    }

    @Test
    public void groupsTreeAndItsAssets() {
        StandIn.logInAndProvision(app());
        PreferenceStore.put(app(), "StateInventoryVersion", "1");
        pump();
        // leaving the screen while the groups load: neither the load nor the list it posts finds it
        List<Runnable> loads = new ArrayList<>();
        // Background tasks are collected into the list instead of being run, so the test decides
        // when each load runs compared with the activity's destroy.
        BackgroundExecutor.setExecutor(loads::add);
        try {
            ActivityController<KassetGroupActivity_> loaded = Robolectric.buildActivity(KassetGroupActivity_.class, intent(KassetGroupActivity_.class)).setup();
            // A copy is iterated because running a load can queue more work through loads::add,
            // and adding to the list being iterated would throw ConcurrentModificationException.
            new ArrayList<>(loads).forEach(Runnable::run);
            loads.clear();
            // The queued loads have already run, so this destroy happens after a load has finished
            // but possibly before its posted list update arrives.
            loaded.destroy();
            // Here the destroy comes first and the queued loads run afterwards, at the next line.
            // The test passes if neither order throws.
            Robolectric.buildActivity(KassetGroupActivity_.class, intent(KassetGroupActivity_.class)).setup().destroy();
            new ArrayList<>(loads).forEach(Runnable::run);
        } finally {
            // Restoring the default executor in finally keeps later steps and tests from queueing
            // work into a list that nothing drains.
            BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        }

        KassetGroupActivity_ g = start(KassetGroupActivity_.class, intent(KassetGroupActivity_.class));
        shadowOf(g).clickMenuItem(R.id.downloadKassetGroups);
        ListView groups = g.findViewById(R.id.kassetGroupsListView);
        waitFor(() -> rows(groups).containsAll(Arrays.asList("Northbank Network", "Depot Stock")));
        // Exactly two rows at the root, so the download added no duplicate of either group.
        assertEquals(2, rows(groups).size());
        // The same menu download is expected to store four KassetStatus rows as well. The wait
        // polls the row count because they arrive in the background.
        waitFor(() -> com.lanveria.unity.orm.KassetStatus.GetCount(app()) == 4);

        // Clicking a group that has children opens it in place: the list refills with its
        // subgroups and the title takes the group's name.
        click(groups, "Northbank Network");
        waitFor(() -> rows(groups).contains("Pumping Stations"));
        assertEquals("Northbank Network", g.getTitle().toString());
        click(groups, "Pumping Stations");
        ((ViewPager) g.findViewById(R.id.viewPager)).setCurrentItem(1);
        // The assets list belongs to the pager's second page, selected on the line above, and
        // shows the assets of the group just opened.
        ListView kassets = g.findViewById(R.id.kassetsListView);
        waitFor(() -> rows(kassets).equals(Arrays.asList("Riverside Pump 1")));
        click(kassets, "Riverside Pump 1");
        // The row click starts KassetActivity_ rather than showing anything itself, so the started
        // intent carries the asset id "100" from pump().
        Intent opened = shadowOf(g).getNextStartedActivity();
        assertEquals(KassetActivity_.class.getName(), opened.getComponent().getClassName());
        assertEquals("100", opened.getStringExtra("kassetId"));
    }

    @Test
    public void searchAssetsOnlineThenLocally() {
        StandIn.logInAndProvision(app());
        new KassetGroupDownloader().start(app());
        // Both root groups must be stored before the screen opens under parentId 10, or the search
        // would have no groups to run in.
        waitFor(() -> com.lanveria.unity.orm.KassetGroup.GetRootGroups(app()).size() == 2);
        KassetGroupActivity_ g = start(KassetGroupActivity_.class, intent(KassetGroupActivity_.class).putExtra("parentId", 10));
        ((ViewPager) g.findViewById(R.id.viewPager)).setCurrentItem(1);
        ListView kassets = g.findViewById(R.id.kassetsListView);
        // The search must not start before the adapter is set, since rows() of a list without an
        // adapter can't show any result change.
        waitFor(() -> kassets.getAdapter() != null);

        // An online search that includes subgroups, matched by name.
        search(g, "Valve", true, true);
        waitFor(() -> rows(kassets).size() == 2); // the stand-in's third valve is deleted
        assertEquals(Arrays.asList("Mill Lane Valve", "Quarry Road Valve"), rows(kassets));

        // Narrows the online search to a single name, so a change from two rows to one shows the
        // new results replaced the old ones.
        search(g, "Quarry", true, false);
        waitFor(() -> rows(kassets).size() == 1);
        search(g, "Valve", false, false); // group 10 holds no asset itself
        waitFor(() -> rows(kassets).isEmpty());

        // a groups download that the server refuses keeps the stored groups
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A token the server will not accept, so the download fails and the two stored root groups
        // have to survive the failure.
        PreferenceStore.put(app(), "UserSecretToken", "stale");
        new KassetGroupDownloader().start(app());
        assertEquals(2, com.lanveria.unity.orm.KassetGroup.GetRootGroups(app()).size());
    }

    /**
     * Fills in and confirms the search dialog. The two flags set its subgroups and online
     * switches.
     */
    private static void search(KassetGroupActivity_ g, String name, boolean subgroups, boolean online) {
        shadowOf(g).clickMenuItem(R.id.searchKassets);
        // The dialog fragment is only shown once the main looper runs, so dialog() would find
        // nothing without this idle.
        idle();
        Dialog d = dialog(g, com.lanveria.unity.ui.kassets.KassetSearchDialogFragment.class);
        ((EditText) d.findViewById(R.id.nameEditText)).setText(name);
        ((SwitchCompat) d.findViewById(R.id.searchSubgroupsSwitch)).setChecked(subgroups);
        ((SwitchCompat) d.findViewById(R.id.searchOnlineSwitch)).setChecked(online);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void downloadTemplatesAndAddAnAsset() throws Exception {
        StandIn.logInAndProvision(app());
        // Group 11 and customer 3 are the values the new asset is expected to inherit, as the
        // group id in the assertion below shows.
        KassetTemplatesActivity_ t = start(KassetTemplatesActivity_.class,
                intent(KassetTemplatesActivity_.class).putExtra("kassetGroupId", 11).putExtra("customerId", 3));
        shadowOf(t).clickMenuItem(R.id.downloadKassetTemplates);
        ListView templates = t.findViewById(R.id.kassetTemplatesListView);
        // Both templates from the download must be listed before "Pump" can be clicked.
        waitFor(() -> rows(templates).size() == 2);
        click(templates, "Pump");
        Dialog d = dialog(t, com.lanveria.unity.ui.kassets.AddKassetDialogFragment.class);
        ((EditText) d.findViewById(R.id.nameEditText)).setText("Riverside Pump 3");
        ((EditText) d.findViewById(R.id.identifierEditText)).setText("PMP-003");
        // Confirming creates the asset, opens it and finishes the templates screen, which the
        // assertions below check.
        press(d, DialogInterface.BUTTON_POSITIVE);

        Intent opened = shadowOf(t).getNextStartedActivity();
        assertEquals(KassetActivity_.class.getName(), opened.getComponent().getClassName());
        Kasset added = Kasset.getById(app(), opened.getStringExtra("kassetId"));
        // The four fields are joined into one string so a single assertion checks the name,
        // identifier, group and template together.
        assertEquals("Riverside Pump 3 PMP-003 11 20", added.name + " " + added.identifier + " " + added.kassetGroupId + " " + added.kassetTemplateId);
        // Adding from a template creates five KassetField rows for the new asset's guid.
        assertEquals(5, KassetField.getAllByKassetGuid(app(), added.guid).size());
        assertTrue(t.isFinishing());
        assertTrue(wiqTypes().contains("NewKasset"));
    }

    @Test
    public void editEveryFieldTypeThenSyncTheAsset() throws Exception {
        StandIn.logInAndProvision(app());
        new KassetTemplateDownloader().start(app());
        // Template 205 is the highest field template id edited below, so the wait holds until that
        // template is stored.
        waitFor(() -> KassetFieldTemplate.getById(app(), 205) != null);
        Kasset pump = pump();
        KassetActivity_ synced = start(KassetActivity_.class, intent(KassetActivity_.class).putExtra("kassetId", "100"));
        assertEquals("Riverside Pump 1", synced.getTitle().toString());
        ListView fields = synced.findViewById(R.id.kassetFieldsListView);
        // Sync fetches the asset's field values. Only the two with values, 201 and 203, appear in
        // the map below.
        shadowOf(synced).clickMenuItem(R.id.sync);
        waitFor(() -> rows(fields).containsAll(Arrays.asList("Serial number", "Condition")));
        assertEquals("{201=SN-44821, 203=Fair}", values(pump.guid).toString());

        // The step skips 203, which sync has already filled: id goes 202, then 204 (202 + 2), then
        // 205 (204 + 1), then stops at 206. Each saved field starts empty.
        for (int id = 202; id <= 205; id += id == 202 ? 2 : 1) {
            KassetField f = new KassetField(); f.kassetGuid = pump.guid; f.kassetFieldTemplateId = id; f.save(app(), true);
        }
        // A second activity is started so its list is built after the three empty fields exist,
        // which brings "Service time" into view.
        KassetActivity_ a = start(KassetActivity_.class, intent(KassetActivity_.class).putExtra("kassetId", "100"));
        ListView list = a.findViewById(R.id.kassetFieldsListView);
        waitFor(() -> rows(list).contains("Service time"));

        edit(a, list, "Serial number");
        Dialog d = dialog(a, com.lanveria.unity.ui.kassets.dialog.KassetTextDialogFragment.class);
        ((EditText) d.findViewById(R.id.fieldEditText)).setText("SN-1");
        press(d, DialogInterface.BUTTON_POSITIVE);
        edit(a, list, "Last service");
        DatePickerDialog date = (DatePickerDialog) dialog(a, com.lanveria.unity.ui.kassets.dialog.KassetDateDialogFragment.class);
        // DatePicker months count from zero, so month 11 is stored as month 12 in the value
        // asserted below.
        date.updateDate(2026, 11, 24);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit(a, list, "Service time");
        TimePickerDialog time = (TimePickerDialog) dialog(a, com.lanveria.unity.ui.kassets.dialog.KassetTimeDialogFragment.class);
        time.updateTime(7, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit(a, list, "Guard fitted");
        d = dialog(a, com.lanveria.unity.ui.kassets.dialog.KassetCheckboxDialogFragment.class);
        ((SwitchCompat) d.findViewById(R.id.fieldSwitch)).setChecked(true);
        press(d, DialogInterface.BUTTON_POSITIVE);
        edit(a, list, "Condition");
        d = dialog(a, com.lanveria.unity.ui.kassets.dialog.KassetOptionsDialogFragment.class);
        ListView options = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        // Position 3 is the fourth option because the list starts with a blank entry.
        options.performItemClick(null, 3, 0); // "", Good, Fair, Poor
        // Saving the chosen option happens on the looper, so the values read below need this idle
        // first.
        idle();

        // Each of the five field types has stored its value as text under its template id: the
        // text, the date, the option, the checkbox as "true" and the time as zero-padded HH:mm.
        assertEquals("{201=SN-1, 202=2026-12-24, 203=Poor, 204=true, 205=07:05}", values(pump.guid).toString());
        // Only NewKassetField entries are counted, so other work item types in the list don't
        // change the expected five.
        assertEquals(5, wiqTypes().stream().filter("NewKassetField"::equals).count());
    }

    /**
     * Opens a field's editor by clicking its row. The tests then look up the dialog fragment that
     * the click shows.
     */
    private static void edit(KassetActivity_ a, ListView list, String fieldName) {
        click(list, fieldName);
    }

    /**
     * Collects field values keyed by template id. TreeMap sorts the keys, so toString gives a
     * fixed order to compare against.
     */
    private static TreeMap<Integer, String> values(String guid) {
        TreeMap<Integer, String> out = new TreeMap<>();
        for (KassetField f : KassetField.getAllByKassetGuid(app(), guid)) out.put(f.kassetFieldTemplateId, f.value);
        return out;
    }

    @Test
    public void casesListAddDownloadAndTheirAssets() throws Exception {
        StandIn.logInAndProvision(app());
        pump();
        // The case list is opened for the asset and customer of pump(), which is what the cases
        // download is expected to filter on.
        CasesActivity_ c = start(CasesActivity_.class, intent(CasesActivity_.class).putExtra("kassetId", "100").putExtra("customerId", 3));
        ListView cases = c.findViewById(R.id.casesListView);
        shadowOf(c).clickMenuItem(R.id.downloadCases);
        waitFor(() -> rows(cases).size() == 2);

        shadowOf(c).clickMenuItem(R.id.addCase);
        idle();
        Dialog d = dialog(c, com.lanveria.unity.ui.kassets.AddCaseDialogFragment.class);
        ((EditText) d.findViewById(R.id.nameEditText)).setText("Seal leak");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Three rows: the two downloaded cases plus the added "Seal leak".
        waitFor(() -> rows(cases).size() == 3);
        assertTrue(wiqTypes().contains("NewCase"));

        click(cases, "Bearing noise");
        Intent opened = shadowOf(c).getNextStartedActivity();
        assertEquals("300", opened.getStringExtra("caseId"));
        // The intent the list produced is reused as it is, so the case id "300" it carries is
        // exactly what XKassetsActivity_ receives.
        XKassetsActivity_ x = start(XKassetsActivity_.class, opened);
        ListView assets = x.findViewById(R.id.kassetsListView);
        // Rows read "quantity - name" with the quantity as a decimal, so a quantity of 1 shows as
        // "1.0".
        waitFor(() -> rows(assets).equals(Arrays.asList("1.0 - Drive-end bearing")));
        click(assets, "1.0 - Drive-end bearing");
        d = dialog(x, com.lanveria.unity.ui.kassets.EditKassetDialogFragment.class);
        ((EditText) d.findViewById(R.id.quantityEditText)).setText("2");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // The editor's quantity "2" saves as 2.0 and the row text changes to match.
        waitFor(() -> rows(assets).equals(Arrays.asList("2.0 - Drive-end bearing")));
        assertTrue(wiqTypes().contains("UpdateCaseKasset"));

        // Add one more: the group picker hands back the picked asset.
        shadowOf(x).clickMenuItem(R.id.addItem);
        // The add item opens the group picker through a started intent. The test starts the picker
        // from that intent itself.
        Intent pick = shadowOf(x).getNextStartedActivity();
        KassetGroupActivity_ picker = start(KassetGroupActivity_.class, pick);
        // Choosing the asset directly makes the picker finish with a result intent, which is then
        // handed back to the case screen as its activity result.
        picker.onKassetSelected("100");
        assertTrue(picker.isFinishing());
        shadowOf(x).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        // The result opens the editor for the picked asset. Confirming it without changes adds the
        // second case asset.
        press(dialog(x, com.lanveria.unity.ui.kassets.EditKassetDialogFragment.class), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows(assets).size() == 2);
        assertTrue(wiqTypes().contains("NewCaseKasset"));
    }

    @Test
    public void caseAssetListFilters() {
        Context ctx = app();
        Kasset pump = pump();
        // Given status 3, so the statusFilter(3) check below separates this asset from the pump,
        // whose status is 1.
        Kasset valve = new Kasset(); valve.id = "102"; valve.guid = "k-valve-0002"; valve.name = "Mill Lane Valve"; valve.kassetStatusId = 3; valve.save(ctx);
        // The job is on step 2. A step filter of 1 shows nothing, and a filter of 2 shows both
        // assets.
        Job job = new Job(); job.id = "501"; job.guid = "j-501"; job.live = true; job.currentSequenceNumber = 2; job.save(ctx);
        // The case's own asset is the pump, so includeSubAssets(false) leaves only that row, and
        // the valve counts as a sub-asset.
        Case kase = new Case(); kase.id = "300"; kase.kassetId = pump.id; kase.jobId = 501; kase.save(ctx);
        for (Kasset k : Arrays.asList(pump, valve)) {
            // Saved with false, unlike the field saves with true elsewhere, so the assertions here
            // only read the rows these saves store.
            CaseKasset ck = new CaseKasset(); ck.caseId = "300"; ck.kassetGuid = k.guid; ck.name = k.name; ck.save(ctx, false);
        }
        assertEquals("[1.0 - Mill Lane Valve, 1.0 - Riverside Pump 1]", caseAssets(XKassetsActivity_.createIntentBuilder(ctx).setCaseId("300")));
        assertEquals("[1.0 - Riverside Pump 1]", caseAssets(XKassetsActivity_.createIntentBuilder(ctx).setCaseId("300").includeSubAssets(false)));
        assertEquals("[1.0 - Mill Lane Valve]", caseAssets(XKassetsActivity_.createIntentBuilder(ctx).setCaseId("300").statusFilter(3)));
        assertEquals("[]", caseAssets(XKassetsActivity_.createIntentBuilder(ctx).setCaseId("300").jobStepFilter(1)));
        // The joined list is split on commas to count entries, which gives 2.
        assertEquals(2, caseAssets(XKassetsActivity_.createIntentBuilder(ctx).setCaseId("300").jobStepFilter(2)).split(",").length);
    }

    /**
     * Starts the case asset screen from the built intent and returns its rows as a sorted list
     * string, so the assertions don't depend on display order.
     */
    private static String caseAssets(XKassetsActivity_.XKassetsIntentBuilder builder) {
        XKassetsActivity_ x = start(XKassetsActivity_.class, builder.get());
        ListView list = x.findViewById(R.id.kassetsListView);
        // The screen loads in the background. An attached adapter means the rows can be read.
        waitFor(() -> list.getAdapter() != null);
        List<String> shown = rows(list);
        java.util.Collections.sort(shown);
        return shown.toString();
    }

    @Test
    public void jobAssetsAddEditRemoveAndScan() throws Exception {
        StandIn.logInAndProvision(app());
        Context ctx = app();
        // Created live, so the job assets screen accepts it under jobId "j1".
        Job job = new Job(); job.id = "j1"; job.guid = "g1"; job.live = true; job.save(ctx);
        Kasset pump = pump();
        com.lanveria.unity.orm.KassetStatus faulty = new com.lanveria.unity.orm.KassetStatus();
        // Status id 3 named "Faulty" lets the status spinner's entry at position 1 map to id 3,
        // which is asserted on the saved asset.
        faulty.id = 3; faulty.status = "Faulty"; faulty.save(ctx);
        // The job asset statuses come from this comma list, so position 1 of that spinner is
        // "Removed", as asserted after saving.
        PreferenceStore.put(ctx, "profile-job-kasset-job-statuses", "Fitted,Removed");
        ActivityController<XKassetsActivity_> xc = Robolectric.buildActivity(XKassetsActivity_.class, intent(XKassetsActivity_.class).putExtra("jobId", "j1")).setup();
        XKassetsActivity_ x = xc.get();
        ListView list = x.findViewById(R.id.kassetsListView);

        // Add by browsing: in job mode the picker opens the editor itself.
        shadowOf(x).clickMenuItem(R.id.addItem);
        // The list screen is paused while the picker is in front, and resumed later to reload the
        // list as it would on return.
        xc.pause();
        KassetGroupActivity_ picker = start(KassetGroupActivity_.class, shadowOf(x).getNextStartedActivity());
        picker.onKassetSelected("100");
        idle();
        // In job mode the editor is shown by the picker itself, so it is looked up on the picker
        // rather than on x.
        Dialog d = dialog(picker, com.lanveria.unity.ui.kassets.EditKassetDialogFragment.class);
        // "-" stops at 0 while the profile allows no negative quantity, and goes below it when it does
        EditText quantity = d.findViewById(R.id.quantityEditText);
        Button less = d.findViewById(R.id.decreaseQuantity), more = d.findViewById(R.id.increaseQuantity);
        more.performClick();
        less.performClick();
        less.performClick();
        // From 1, "-" gives 0, and the second "-" does not go below 0.
        assertEquals("0", quantity.getText().toString());
        PreferenceStore.put(ctx, "profile-job-kasset-allow-negative-quantity", "Yes");
        less.performClick();
        // With negative quantities allowed in the profile, the same button now goes to -1.
        assertEquals("-1", quantity.getText().toString());
        quantity.setText("-"); // a lone minus sign, as typed, counts as 0
        more.performClick();
        // From the lone minus read as 0, two presses give 2, which is saved as 2.0 below.
        more.performClick();
        // the profile shows every field of the editor: only what is shown is filled in
        for (int id : new int[]{R.id.priceEditText, R.id.durationEditText, R.id.checkboxPrimaryAsset, R.id.statusSpinner, R.id.jobKassetStatusSpinner})
            assertTrue(d.findViewById(id).isShown());
        ((EditText) d.findViewById(R.id.priceEditText)).setText("12.5");
        ((EditText) d.findViewById(R.id.durationEditText)).setText("1.5");
        ((CheckBox) d.findViewById(R.id.checkboxPrimaryAsset)).setChecked(true);
        ((Spinner) d.findViewById(R.id.statusSpinner)).setSelection(1); // blank, Faulty
        ((Spinner) d.findViewById(R.id.jobKassetStatusSpinner)).setSelection(1);
        // Saving stores the job asset, makes the pump the job's primary asset and sets its status
        // to 3.
        press(d, DialogInterface.BUTTON_POSITIVE);
        JobKasset saved = JobKasset.getAllByJobId(ctx, "j1").get(0);
        assertEquals("2.0 12.5 1.5 Removed", saved.quantity + " " + saved.unitPrice + " " + saved.duration + " " + saved.status);
        assertEquals("100", Job.getById(ctx, "j1").primaryKasset.id);
        assertEquals(3, Kasset.getById(ctx, "100").kassetStatusId);
        assertTrue(wiqTypes().contains("UpdateKasset"));

        xc.resume();
        // The list shows the quantity as a whole number, "2 x", once the resume has reloaded it.
        waitFor(() -> rows(list).equals(Arrays.asList("2 x Riverside Pump 1")));
        // a fractional quantity from the host survives a save that leaves Quantity as shown
        saved.quantity = 2.5;
        // Saved with false, so only the stored quantity changes while the row still reads "2 x"
        // and the click below finds it.
        saved.save(ctx, false);
        click(list, "2 x Riverside Pump 1");
        press(dialog(x, com.lanveria.unity.ui.kassets.EditKassetDialogFragment.class), DialogInterface.BUTTON_POSITIVE);
        // A delta of 0 requires exactly 2.5, so an unchanged Quantity field must not round the
        // stored value to the shown 2.
        assertEquals(2.5, JobKasset.getAllByJobId(ctx, "j1").get(0).quantity, 0);
        click(list, "2 x Riverside Pump 1");
        // The neutral button removes the job asset. Removing it also clears the job's primary
        // asset.
        press(dialog(x, com.lanveria.unity.ui.kassets.EditKassetDialogFragment.class), DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> rows(list).isEmpty());
        assertTrue(Job.getById(ctx, "j1").primaryKasset == null);

        // Scan: a known tag opens the editor for its asset, an unknown one says so.
        shadowOf(x).clickMenuItem(R.id.scanKassetQrCode);
        Intent scan = shadowOf(x).getNextStartedActivity();
        assertEquals(BarcodeScannerPreviewActivity_.class.getName(), scan.getComponent().getClassName());
        shadowOf(x).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(BarcodeScannerPreviewActivity.EXTRA_BARCODE_SCAN_RESULT, pump.nfcTagIdentifier));
        idle();
        // The editor opened for the scanned tag carries the asset id in its "kasset_id" argument.
        assertEquals("100", dialogArgs(x).getString("kasset_id"));
        shadowOf(x).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(BarcodeScannerPreviewActivity.EXTRA_BARCODE_SCAN_RESULT, "NO-SUCH-TAG"));
        idle();
        // For a tag that matches no asset, a plain dialog is shown instead of the editor.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Returns the arguments of the first EditKassetDialogFragment among the activity's fragments,
     * and fails the test if there is none.
     */
    private static android.os.Bundle dialogArgs(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof com.lanveria.unity.ui.kassets.EditKassetDialogFragment) return f.getArguments();
        throw new AssertionError("no editor");
    }

    @Test
    public void scannerDecodesAPreviewFrame() throws Exception {
        BarcodeScannerPreviewActivity_ scanner = start(BarcodeScannerPreviewActivity_.class, intent(BarcodeScannerPreviewActivity_.class));
        // An NV21 frame, white, with a QR code drawn into its luminance plane.
        int w = 320, h = 240;
        BitMatrix code = new QRCodeWriter().encode("TAG-42", BarcodeFormat.QR_CODE, 200, 200);
        // NV21 holds a w*h luminance plane followed by half as many chroma bytes: 320*240 = 76800,
        // plus 38400, gives 115200.
        byte[] frame = new byte[w * h * 3 / 2];
        // 0xFF makes every luminance byte white. The chroma bytes are filled too, but only the
        // luminance plane holds the code.
        Arrays.fill(frame, (byte) 0xFF);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                if (code.get(x, y)) frame[(y + 20) * w + x + 60] = 0;
        // decodeFrame is private, so it is reached by reflection and called with the frame and its
        // size, as a camera preview callback would.
        java.lang.reflect.Method decode = BarcodeScannerPreviewActivity.class.getDeclaredMethod("decodeFrame", byte[].class, int.class, int.class);
        decode.setAccessible(true);
        decode.invoke(scanner, frame, w, h);
        // A successful decode finishes the scanner with RESULT_OK and the decoded text under
        // EXTRA_BARCODE_SCAN_RESULT.
        waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("TAG-42", shadowOf(scanner).getResultIntent().getStringExtra(BarcodeScannerPreviewActivity.EXTRA_BARCODE_SCAN_RESULT));
    }
}
