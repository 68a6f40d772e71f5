package com.lanveria.unity.ui.jobs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

/**
 * Fragment whose view lookups are served by internalFindViewById(id) from the view built in onCreateView.
 */
public final class BindableFragment extends JobStepFragment implements HasViews {

    private View rootView;

    public BindableFragment() {
        new HashMap<>();
    }

    private void injectViews(Bundle savedInstanceState) {
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null before onCreateView has run and after onDestroyView has cleared the root.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        injector.notifyViewChanged(this);
    }

    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is active only while the base class is being created.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(injector);
        injectViews(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Hands back what the first call returned, so the swap covers only injectViews and
        // super.onCreate.
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so internalFindViewById(id) returns null and the destroyed view hierarchy is not held.
        rootView = null;
    }
}
