package com.lanveria.unity.ui.media;

import com.lanveria.unity.jobs.formula.BaseFunction;

/**
 * Holds the record-item formula function while the job inventory screen is open, so the item
 * recorded there can be handed back through {@link BaseFunction#deliverResult(Object...)}. Being static, it
 * holds one pending function at a time.
 */
public class RecordItemActivity {

    public static BaseFunction pendingFunction;
}
