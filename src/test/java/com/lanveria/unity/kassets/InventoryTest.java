/*
 * Exercises mobile inventory, inventory items and the NFC tag screen under Robolectric, after
 * StandIn.logInAndProvision. One test runs the inventory worker, follows its notice and the
 * screen's download button, and checks the imported catalogue and the stored version. Another
 * adds, searches, sorts and opens items, then records one on a job through the job step, the job
 * inventory and the item picker. The third builds an NDEF text tag by hand and checks that the tag
 * screen shows its text. The helpers titles and searchInventory read list rows and deliver search
 * queries.
 */
package com.lanveria.unity.kassets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanveria.unity.R;
import com.lanveria.unity.background.Workers;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.inventory.InventoryWorker;
import com.lanveria.unity.jobs.JobsWorker;
import com.lanveria.unity.orm.Item;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.status.StandIn;
import com.lanveria.unity.ui.inventory.AddItemActivity_;
import com.lanveria.unity.ui.inventory.EditItemActivity_;
import com.lanveria.unity.ui.inventory.InventoryActivity_;
import com.lanveria.unity.ui.inventory.ItemActivity_;
import com.lanveria.unity.ui.inventory.JobInventoryActivity_;
import com.lanveria.unity.ui.jobs.JobActivity_;
import com.lanveria.unity.ui.jobs.JobStepActivity_;
import com.lanveria.unity.ui.kassets.MobileInventoryActivity_;
import com.lanveria.unity.ui.media.TagActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Mobile inventory, inventory items and the Tag screen. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest extends Screens {
    @Test
    public void backgroundCheckNotifiesThenTheFullDownloadImports() {
        Context ctx = app();
        StandIn.logInAndProvision(ctx);
        NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The screen is opened before the worker runs, so its message and download button have to
        // update while it is showing.
        MobileInventoryActivity_ m = start(MobileInventoryActivity_.class, intent(MobileInventoryActivity_.class));
        TextView status = m.findViewById(R.id.messageTextView);
        View download = m.findViewById(R.id.downloadButton);

        // The background check only announces the new version: the button appears and a
        // notification is posted, but nothing is imported until the button is clicked.
        Workers.run(ctx, InventoryWorker.class);
        waitFor(() -> download.getVisibility() == View.VISIBLE);
        assertTrue(status.getText().toString(), status.getText().toString().contains("2026-12-01.3"));
        assertNotNull(shadowOf(notifications).getNotification(47743));

        download.performClick();
        // The download is done once the stored inventory version equals the announced one.
        waitFor(() -> "2026-12-01.3".equals(PreferenceStore.get(ctx, "StateInventoryVersion", null)));
        waitFor(() -> status.getText().toString().contains("2026-12-01.3") && download.getVisibility() != View.VISIBLE);
        assertEquals("Pump seal kit", Kasset.getByGuid(ctx, "inv-0401").name);
        // An empty query returns the whole catalogue: five assets after the import.
        assertEquals(5, Kasset.search(ctx, "", "name", true).size());

        // The same version again: no new-inventory notice.
        notifications.cancelAll();
        // The version check finds nothing newer than the stored version, so the cancelled
        // notification id stays empty.
        Workers.run(ctx, InventoryWorker.class);
        idle();
        assertNull(shadowOf(notifications).getNotification(47743));
    }

    /**
     * Builds each row through the adapter with a throwaway parent and reads its title view. A list
     * without an adapter yields an empty list.
     */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            out.add(((TextView) list.getAdapter().getView(i, null, new FrameLayout(list.getContext())).findViewById(R.id.titleTextView)).getText().toString());
        return out;
    }

    /**
     * Delivers the query as an ACTION_SEARCH intent to a running screen, the way the search widget
     * would, then idles so the results load.
     */
    private static ActivityController<InventoryActivity_> searchInventory(Intent start, String query) {
        ActivityController<InventoryActivity_> c = Robolectric.buildActivity(InventoryActivity_.class, start).setup();
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        idle();
        return c;
    }

    @Test
    public void browseSearchSortAddAndRecordItems() throws Exception {
        Context ctx = app();
        StandIn.logInAndProvision(ctx);
        PreferenceStore.put(ctx, "UserLicenses", "UnityWork,"); // the stand-in grants none
        Workers.run(ctx, JobsWorker.class); // the stand-in's jobs
        // The code B-2 sorts after the code A-1 given to "Bolt" below, while "Anchor" sorts before
        // "Bolt" by name, so the two sorts give opposite orders.
        Item anchor = new Item(); anchor.name = "Anchor bolt"; anchor.code = "B-2"; anchor.itemType = "file"; anchor.foreignId = "f2"; anchor.save(ctx);

        // Add an item from the inventory menu.
        InventoryActivity_ browse = start(InventoryActivity_.class, intent(InventoryActivity_.class));
        shadowOf(browse).clickMenuItem(R.id.addInventoryItem);
        AddItemActivity_ add = start(AddItemActivity_.class, shadowOf(browse).getNextStartedActivity());
        ((EditText) add.findViewById(R.id.nameEditText)).setText("Bolt");
        ((EditText) add.findViewById(R.id.codeEditText)).setText("A-1");
        add.findViewById(R.id.saveButton).performClick();
        // Saving finishes the add screen. The work item it queues is checked after the looper
        // runs.
        assertTrue(add.isFinishing());
        idle();
        assertTrue(wiqTypes().contains("NewItem"));
        // an update that fails before any progress shows its alert
        com.lanveria.unity.app.UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_FAILED").putExtra(Intent.EXTRA_TEXT, "Server unreachable"));
        idle();
        assertNotNull(browse.getSupportFragmentManager().findFragmentByTag("inventory_alert"));

        // Search, then sort by name and by code.
        ActivityController<InventoryActivity_> found = searchInventory(intent(InventoryActivity_.class), "bolt");
        ListView list = found.get().findViewById(R.id.inventoryListView);
        shadowOf(found.get()).clickMenuItem(R.id.sortByName);
        idle();
        assertEquals(Arrays.asList("Anchor bolt", "Bolt"), titles(list));
        shadowOf(found.get()).clickMenuItem(R.id.sortByCode);
        idle();
        // By code, A-1 comes before B-2, so "Bolt" moves to the top.
        assertEquals(Arrays.asList("Bolt", "Anchor bolt"), titles(list));
        // Position 0 is "Bolt" after the code sort, so the detail screen opened from it shows that
        // title.
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(found.get()).getNextStartedActivity();
        ItemActivity_ item = start(ItemActivity_.class, detail);
        assertEquals("Bolt", ((TextView) item.findViewById(R.id.titleTextView)).getText().toString());

        // Job 502's step records a part: its button's RECORDITEM formula opens the job's inventory, whose
        // Add picks the item from the inventory; edited there, it is recorded on the job.
        JobActivity_ job = start(JobActivity_.class, intent(JobActivity_.class).putExtra("jobId", "502"));
        // Starting the job opens its step screen through a started intent, which the next line
        // runs.
        job.findViewById(R.id.startContinueButton).performClick();
        JobStepActivity_ step = start(JobStepActivity_.class, shadowOf(job).getNextStartedActivity());
        ((LinearLayout) step.findViewById(R.id.mainLinearLayout)).findViewWithTag("w502-04").findViewById(R.id.jobStepButton).performClick();
        ActivityController<JobInventoryActivity_> jobInventory = Robolectric.buildActivity(JobInventoryActivity_.class,
                shadowOf(step).getNextStartedActivity()).setup();
        shadowOf(jobInventory.get()).clickMenuItem(R.id.addItem);
        ActivityController<InventoryActivity_> picker = searchInventory(shadowOf(jobInventory.get()).getNextStartedActivity(), "Bolt");
        ListView pickList = picker.get().findViewById(R.id.inventoryListView);
        int bolt = titles(pickList).indexOf("Bolt");
        // The add-to-job button is clicked on a row view built from the adapter at the index of
        // "Bolt", and the click finishes the picker.
        pickList.getAdapter().getView(bolt, null, new FrameLayout(app())).findViewById(R.id.addToJobButton).performClick();
        assertTrue(picker.get().isFinishing());
        EditItemActivity_ edit = start(EditItemActivity_.class, shadowOf(picker.get()).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.quantityEditText)).setText("4");
        edit.findViewById(R.id.saveButton).performClick();
        idle();
        Item onJob = Item.getAllByJobId(ctx, "502").get(0);
        // The quantity typed in the editor is what the job's recorded item holds.
        assertEquals(4, onJob.quantity);
        assertTrue(onJob.recordedOnJob);
        assertTrue(wiqTypes().contains("RecordedItem"));
        assertEquals(2, Item.search(ctx, "bolt").size()); // the job's copy is not in the catalogue

        // Pausing and resuming makes the job inventory reload, so the newly recorded item appears
        // as "4 x Bolt".
        jobInventory.pause().resume();
        idle();
        assertEquals(Arrays.asList("4 x Bolt"), titles(jobInventory.get().findViewById(R.id.inventoryListView)));
    }

    @Test
    public void tagScreenReportsATextTag() throws Exception {
        StandIn.logInAndProvision(app());
        // The tag screen needs an NFC adapter, so the hardware and the system feature are both
        // switched on before it starts.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        ActivityController<TagActivity_> c = Robolectric.buildActivity(TagActivity_.class, intent(TagActivity_.class)).setup();
        // Before any tag arrives, the screen shows its instructions text.
        assertEquals(c.get().getString(R.string.tag_instructions), ((TextView) c.get().findViewById(R.id.instructionsTextView)).getText().toString());
        // A text record in language "en-US": status byte = language length 5.
        byte[] lang = "en-US".getBytes(StandardCharsets.US_ASCII), text = "Hydrant 12".getBytes(StandardCharsets.UTF_8);
        // The payload is the status byte, then the language bytes, then the UTF-8 text: 1 + 5 + 10
        // = 16 bytes.
        byte[] payload = new byte[1 + lang.length + text.length];
        payload[0] = (byte) lang.length;
        System.arraycopy(lang, 0, payload, 1, lang.length);
        System.arraycopy(text, 0, payload, 1 + lang.length, text.length);
        // A well-known TEXT record with an empty id, wrapped as the only record of the message.
        NdefMessage message = new NdefMessage(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload));
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        ndef.putInt("ndefmaxlength", 128);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 1);
        // createMockTag is a hidden Tag method, so it is called by reflection with an id, one
        // technology and its extras bundle holding the NDEF message.
        Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, new byte[] {1, 2, 3, 4}, new int[] {6}, new Bundle[] {ndef}, 0L);

        // The tag arrives as a new intent on the running screen, as the platform's NDEF dispatch
        // delivers it.
        c.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain").putExtra(NfcAdapter.EXTRA_TAG, tag));
        TextView shown = c.get().findViewById(R.id.tagTextView);
        // The screen decodes the text record, leaving out the status byte and the language, and
        // shows "Hydrant 12". It also queues a TaggedItem work item.
        waitFor(() -> "Hydrant 12".equals(shown.getText().toString()));
        assertTrue(wiqTypes().contains("TaggedItem"));
    }
}
