/*
 * Shows one asset's fields grouped into sorted sections and lets the user edit them or sync the
 * asset again. loadKasset fetches the asset, sets its name as the title and calls loadFields.
 * loadFields groups fields by their template's group and passes the map to showFields, which
 * builds a sectioned list. Tapping a row opens an edit dialog chosen by the field template's type,
 * and updateField saves a value and reloads the list. The menu can also open the asset's cases or
 * download the asset again.
 */
package com.lanveria.unity.ui.kassets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.orm.KassetField;
import com.lanveria.unity.orm.KassetFieldTemplate;
import com.lanveria.unity.sync.SingleKassetDownloader;
import com.lanveria.unity.ui.kassets.dialog.KassetCheckboxDialogFragment;
import com.lanveria.unity.ui.kassets.dialog.KassetDateDialogFragment;
import com.lanveria.unity.ui.kassets.dialog.KassetOptionsDialogFragment;
import com.lanveria.unity.ui.kassets.dialog.KassetTextDialogFragment;
import com.lanveria.unity.ui.kassets.dialog.KassetTimeDialogFragment;
import com.lanveria.unity.ui.util.NavDrawerReceiverActivity;
import com.lanveria.unity.ui.util.SectionedAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class KassetActivity extends NavDrawerReceiverActivity {
	String kassetId;

	ListView listView;
	
	/**
	 * Rebuilt by showFields on each load. openFieldEditor indexes it by the tapped list position.
	 */
	private List<KassetField> fields;
	private Kasset kasset;

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	void openCases() {
		CasesActivity_.intentBuilder(this).withKassetId(kassetId).withCustomerId(kasset.customerId).start();
	}

	void closeActivity() {
		finish();
	}
	
	public void updateField(String kassetFieldId, String value) {
		KassetField.updateKassetFieldById(this, kassetFieldId, value);
		loadFields();
	}

	/**
	 * Every dialog gets the same arguments, with the template supplying the title, options and
	 * type. For example, a template of type textarea opens the text dialog. A type outside date,
	 * time, text, textarea, checkbox and picklist opens nothing.
	 */
	void openFieldEditor(int position) {
		KassetField field = fields.get(position);
		KassetFieldTemplate template = KassetFieldTemplate.getById(this, field.kassetFieldTemplateId);
		Bundle args = new Bundle();
		args.putString("kasset_field_id", field.id);
		args.putString("title", template.name);
		args.putString("value", field.value);
		args.putString("kasset_id", field.kassetGuid);
		args.putString("options", template.options);
		args.putInt("kasset_field_template_id", field.kassetFieldTemplateId);
		if (template.fieldType.equals("date")) {
			KassetDateDialogFragment dialog = new KassetDateDialogFragment();
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), "edit_fragment");
		} else if (template.fieldType.equals("time")) {
			KassetTimeDialogFragment dialog = new KassetTimeDialogFragment();
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), "edit_fragment");
		} else if (template.fieldType.equals("text") || template.fieldType.equals("textarea")) {
			KassetTextDialogFragment dialog = new KassetTextDialogFragment();
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), "edit_fragment");
		} else if (template.fieldType.equals("checkbox")) {
			KassetCheckboxDialogFragment dialog = new KassetCheckboxDialogFragment();
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), "edit_fragment");
		} else if (template.fieldType.equals("picklist")) {
			KassetOptionsDialogFragment dialog = new KassetOptionsDialogFragment();
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), "edit_fragment");
		}
	}


	/**
	 * onError sets failed so that a later onFinished skips the reload, while a successful download
	 * reloads the fields. The reload is skipped only if onError runs before onFinished. The toast
	 * goes through runOnUiThread so it is shown on the UI thread whichever thread reports the
	 * error.
	 */
	void syncKasset() {
		SingleKassetDownloader kassetDownloader = new SingleKassetDownloader() {
			boolean failed = false;

			@Override
			public void onFinished() {
				super.onFinished();
				if (!failed) {
					KassetActivity.this.loadFields();
				}
			}

			@Override
			public void onError(Exception error) {
				super.onError(error);
				KassetActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ctx,
								KassetActivity.this.getString(R.string.couldnt_sync_asset),
								Toast.LENGTH_LONG).show();
					}
				});
				failed = true;
			}
		};
		
		kassetDownloader.startOne(this, kasset.kassetGroupId, kasset.guid);
	}
	
	/**
	 * Each section gets its own adapter over its own sublist, so positions in getView are local to
	 * that section. The field template is looked up again each time a row is bound.
	 */
	private ArrayAdapter<KassetField> createAdapter(final List<KassetField> fields) {
		final Context mContext = this;
		
		return new ArrayAdapter<KassetField>(this, android.R.layout.simple_list_item_2, android.R.id.text1, fields) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;

				if (view == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(android.R.layout.simple_list_item_2, null);
				}

				TextView t1 = (TextView) view.findViewById(android.R.id.text1);
				TextView t2 = (TextView) view.findViewById(android.R.id.text2);

				KassetField field = fields.get(position);
				KassetFieldTemplate template = KassetFieldTemplate.getById(mContext, field.kassetFieldTemplateId);
				t1.setText(template.name);
				t2.setText(field.value);

				return view;
			}
		};
	}
	
	/**
	 * Group names are sorted in natural string order, so sections do not follow the map's
	 * iteration order. For example, groups General and Dates become sections Dates then General,
	 * and fields becomes null, the Dates fields, null, the General fields.
	 */
	void showFields(HashMap<String, List<KassetField>> fieldsGroups) {
		String[] groupNames = fieldsGroups.keySet().toArray(
				new String[fieldsGroups.keySet().size()]);
		Arrays.sort(groupNames);

		SectionedAdapter adapter = new SectionedAdapter(this);
		
		fields = new ArrayList<>();
		for (int i = 0; i < groupNames.length; i++) {
			String currentGroup = groupNames[i];
			// null keeps positions aligned with the section header rows
			fields.add(null);
			fields.addAll(fieldsGroups.get(currentGroup));

			ArrayAdapter<KassetField> groupAdapter = createAdapter(fieldsGroups.get(currentGroup));
			adapter.addSection(currentGroup, groupAdapter);
		}

		listView.setAdapter(adapter);
	}
	
	/**
	 * Fields whose template cannot be found are left out of every section. The local list here
	 * shadows the fields member and is not stored.
	 */
	void loadFields() {
		HashMap<String, List<KassetField>> fieldsGroups = new HashMap<>();
		
		List<KassetField> fields = KassetField.getAllByKassetGuid(this, kasset.guid);
		for (KassetField field : fields) {
			KassetFieldTemplate template = KassetFieldTemplate.getById(this, field.kassetFieldTemplateId);
			
			if(template != null) {
				if(fieldsGroups.containsKey(template.group) == false)
					fieldsGroups.put(template.group, new ArrayList<KassetField>());
				fieldsGroups.get(template.group).add(field);
			}
		}
		
		String[] groupNames = fieldsGroups.keySet().toArray(
				new String[fieldsGroups.keySet().size()]);
		Arrays.sort(groupNames);

		showFields(fieldsGroups);
	}

	/**
	 * The asset is fetched only the first time. It must be found, since its name is used at once
	 * and its guid in loadFields.
	 */
	void loadKasset() {
		if (kasset == null)
			kasset = Kasset.getById(this, kassetId);
		setTitle(kasset.name);
		setLoading(false);
		loadFields();
	}

	@Override
	protected void handleBroadcast(Context context, Intent intent) {}
}
