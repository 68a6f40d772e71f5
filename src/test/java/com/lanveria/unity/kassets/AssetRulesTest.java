/*
 * Imports each XML data file through its parser under Robolectric, then reads the stored rows back
 * through the ORM lookups. A second test checks how BatchedSaver behaves when one type fails. The
 * first test runs its imports in a fixed order: statuses, groups, templates, kassets, then cases.
 * The case import takes the pump's id from the kasset import, and the search checks use the groups
 * and kassets stored before them. The Context comes from app() in Screens.
 */
package com.lanveria.unity.kassets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.lanveria.unity.orm.BatchedSaver;
import com.lanveria.unity.orm.Case;
import com.lanveria.unity.orm.CaseKasset;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.orm.KassetField;
import com.lanveria.unity.orm.KassetFieldTemplate;
import com.lanveria.unity.orm.KassetGroup;
import com.lanveria.unity.orm.KassetStatus;
import com.lanveria.unity.orm.KassetTemplate;
import com.lanveria.unity.xmlimport.CaseParser;
import com.lanveria.unity.xmlimport.KassetGroupParser;
import com.lanveria.unity.xmlimport.KassetParser;
import com.lanveria.unity.xmlimport.KassetStatusParser;
import com.lanveria.unity.xmlimport.KassetTemplateParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the asset screens rest on: the parsers on the stand-in's files, batched saving, search filters. */
@RunWith(RobolectricTestRunner.class)
public class AssetRulesTest extends Screens {
    /** A copy of a stand-in data file (importers may remove what they read). */
    private static String copy(String name) throws Exception {
        // Each call makes a fresh temporary directory, so two copies never collide, and the file
        // in the data folder is never handed to an importer.
        Path to = Files.createTempDirectory("kassets").resolve(name);
        // The source path is relative to the working directory the tests run in.
        Files.copy(Paths.get("stubs/data", name), to, StandardCopyOption.REPLACE_EXISTING);
        return to.toString();
    }

    /**
     * Keeps list order, so assertions can compare the exact order a search returned.
     */
    private static List<String> names(List<Kasset> kassets) {
        List<String> out = new ArrayList<>();
        for (Kasset k : kassets) out.add(k.name);
        return out;
    }

    @Test
    public void parsersReadTheStandInFilesAndSearchFiltersThem() throws Exception {
        Context ctx = app();
        assertTrue(KassetStatusParser.importKassetStatuses(ctx, copy("kasset_statuses.xml")));
        assertEquals(4, KassetStatus.GetCount(ctx));
        // The "Faulty" status is stored with precendence 3.
        assertEquals(3, KassetStatus.GetByStatusName(ctx, "Faulty").precendence);

        assertTrue(KassetGroupParser.importGroups(ctx, copy("kasset_groups.xml")));
        assertEquals(2, KassetGroup.GetRootGroups(ctx).size());
        // Group 10 has exactly two direct children, and group 12 below is one of them.
        assertEquals(2, KassetGroup.GetImmediateChildren(ctx, 10).size());
        // parentId is held as a String, while group ids are ints.
        assertEquals("10", KassetGroup.GetById(ctx, 12).parentId);

        assertTrue(KassetTemplateParser.importKassetTemplates(ctx, copy("kasset_templates.xml")));
        assertEquals("Pump", KassetTemplate.getById(ctx, 20).name);
        assertEquals(5, KassetFieldTemplate.getAllByTemplateId(ctx, 20).size());
        KassetFieldTemplate condition = KassetFieldTemplate.getById(ctx, 203);
        // Joining four fields with spaces lets one assertion check type, options, group and
        // default together; the options stay one comma-separated string.
        assertEquals("picklist Good,Fair,Poor Maintenance Good", condition.fieldType + " " + condition.options + " " + condition.group + " " + condition.defaultValue);

        // Unlike the other importers, its result is not asserted; the lookups that follow show
        // whether it stored anything.
        KassetParser.importKassets(ctx, copy("kassets.xml"), false, 5, 0);
        Kasset pump = Kasset.getByGuid(ctx, "k-pump-0001");
        assertEquals("100 11 1 3 PMP-001", pump.id + " " + pump.kassetGroupId + " " + pump.kassetStatusId + " " + pump.customerId + " " + pump.identifier);
        // Looking the kasset up by its NFC tag must give the same row as the guid lookup.
        assertEquals(pump.id, Kasset.getByNfcTagIdentifier(ctx, "04A1B2C3D4E5F6").id);
        List<KassetField> fields = KassetField.getAllByKassetGuid(ctx, "k-pump-0001");
        assertEquals(2, fields.size());

        // The cases are imported against the pump, so each stored case should carry pump.id as its
        // kassetId.
        assertTrue(CaseParser.importFromFile(ctx, copy("cases.xml"), pump.id));
        Case bearing = Case.getById(ctx, "300");
        assertEquals("Bearing noise Open 501 " + pump.id, bearing.name + " " + bearing.status + " " + bearing.jobId + " " + bearing.kassetId);
        CaseKasset part = CaseKasset.getAllByCaseId(ctx, "300").get(0);
        // Duration 1.5 and unit price 84.0 come back as decimals, so their printed forms are part
        // of the expected string.
        assertEquals("Drive-end bearing 1.5 84.0", part.name + " " + part.duration + " " + part.unitPrice);

        // Search: the text filters are OR-ed, then limited to the groups (and, asked, their subgroups).
        assertEquals(Arrays.asList("Riverside Pump 1"), names(Kasset.searchByGroup(ctx, Arrays.asList(11), "Valve", "PMP-001", null, "name", true, 0)));
        // Adding group 12 to the same query raises the result from one kasset to four.
        assertEquals(4, Kasset.searchByGroup(ctx, Arrays.asList(11, 12), "Valve", "PMP-001", null, "name", true, 0).size());
        // With the subgroup flag false, group 10 alone holds no kasset matching "Valve".
        assertEquals(0, KassetGroup.SearchKassetsForGroup(ctx, 10, "Valve", null, null, "name", true, false, 0).size());
        // With the flag true, the same query reaches group 10's subgroups and returns three valves
        // in name order.
        assertEquals(Arrays.asList("Mill Lane Valve", "Old Ford Valve", "Quarry Road Valve"),
                names(KassetGroup.SearchKassetsForGroup(ctx, 10, "Valve", null, null, "name", true, true, 0)));
    }

    @Test
    public void batchedSaverStopsAtTheFirstFailingType() {
        Context ctx = app();
        BatchedSaver saver = new BatchedSaver();
        Case kase = new Case(); kase.id = "c1"; kase.name = "Leak";
        saver.cases.add(kase);
        Kasset a = new Kasset(); a.id = "k1"; a.guid = "g1";
        // Same id "k1" as the first kasset but a different guid, so the second insert hits a
        // duplicate id.
        Kasset same = new Kasset(); same.id = "k1"; same.guid = "g2";
        saver.kassets.addAll(Arrays.asList(a, same));
        KassetGroup group = new KassetGroup(); group.id = 5; group.name = "Later";
        saver.kassetGroups.add(group);
        try {
            saver.batchSave(ctx);
            // Reached only if batchSave returns without throwing.
            fail("a duplicate id must fail the save");
        } catch (SQLException expected) {
            // cases come before kassets and stay saved; groups come after and are not saved
        }
        // The case was written before the kassets failed, so it remains.
        assertNotNull(Case.getById(ctx, "c1"));
        // Groups would be saved after kassets, so the failure leaves group 5 absent.
        assertNull(KassetGroup.GetById(ctx, 5));
    }
}
