package com.dalsatix.android.gaiagps.lite.pref.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dalsatix.android.gaiagps.lite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * List preference that shows its choices in a custom list with an optional description per entry
 * and closes on the first tap.
 */
public class CustomListPreference extends ListPreference {

	public static final String FIELD_TITLE = "title";
	public static final String FIELD_VALUE = "tag";
	public static final String FIELD_RADIO = "radio";
	public static final String FIELD_DESCRIPTION = "description";

	/** Entry descriptions */
	private CharSequence[] mEntryDescriptions;

	/** List view shown in the dialog */
	private ListView mListView;

	/** Entries list */
	private List<HashMap<String, Object>> mDataList;

	public CustomListPreference(Context context) {
		super(context);
	}

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		/**
		 * Read entry descriptions and store for later use
		 */
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CustomListPreference);
		// Index 0 is the first attribute of the CustomListPreference styleable; if it is absent,
		// descriptions stay null.
		mEntryDescriptions = arr.getTextArray(R.styleable.CustomListPreference_entryDescriptions);
		arr.recycle();
	}

	/**
	 * Throws IllegalStateException when entries or entry values are missing, since each row needs
	 * both.
	 */
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		/*
		 * Check that entries and entry values are available
		 */
		if ((getEntries() == null) || (getEntryValues() == null)) {
			throw new IllegalStateException(
					"ListPreference requires an entries array and an entryValues array.");
		}

		/*
		 * Create our custom list preference view
		 */
		buildListView();

		/*
		 * Add the dialog view
		 */
		builder.setView(mListView);

		/*
		 * Force the inverse background
		 */
		builder.setInverseBackgroundForced(true);

		/*
		 * Add the negative button
		 */
		builder.setNegativeButton(R.string.common_cancel, null);

		/*
		 * Empty these out since we don't use them for this custom view
		 */
		builder.setNeutralButton(null, null);
		// No positive button: a choice is committed by tapping a row, so only cancel remains.
		builder.setPositiveButton(null, null);
	}

	protected void buildDataList(List<HashMap<String, Object>> dataList) {
		/*
		 * Get the entries and the entry values
		 */
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();
		// -1 when the current value is not among the entry values, leaving every row unchecked.
		int selectedIndex = findIndexOfValue(getValue());

		/*
		 * Build the list data
		 */
		int len = entries.length;
		for (int i = 0; i < len; i++) {
			/*
			 * Hash map values must be Objects because we will put the boolean
			 * to indicate if the view is checked or not
			 */
			HashMap<String, Object> rowMap = new HashMap<String, Object>();
			rowMap.put(FIELD_TITLE, entries[i]);
			// Descriptions are indexed by entry position, so the array must be at least as long as
			// the entries.
			rowMap
					.put(FIELD_DESCRIPTION, mEntryDescriptions != null ? mEntryDescriptions[i]
							: null);
			rowMap.put(FIELD_VALUE, entryValues[i]);
			rowMap.put(FIELD_RADIO, selectedIndex == i);
			dataList.add(rowMap);
		}
	}

	protected int getEntryLayoutId() {
		return R.layout.common_list_entry_radio;
	}
	
	/**
	 * Keys and view ids are matched by position; both arrays must stay the same length and order.
	 */
	protected String[] getEntryFrom() {
		return new String[] { FIELD_TITLE, FIELD_DESCRIPTION, FIELD_RADIO };
	}

	protected int[] getEntryTo() {
		return new int[] { R.id.title, R.id.description, R.id.radio };
	}

	/**
	 * Build the list view here
	 */
	private void buildListView() {
		/*
		 * Create the list view
		 */
		mListView = new ListView(getContext());
		mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		mListView.setItemsCanFocus(false);
		mListView.setBackgroundColor(Color.WHITE);
		mListView.setCacheColorHint(Color.WHITE);
		Drawable divider = Resources.getSystem().getDrawable(android.R.drawable.divider_horizontal_bright);
		mListView.setDivider(divider);

		/*
		 * Build the list data
		 */
		mDataList = new ArrayList<HashMap<String, Object>>();
		buildDataList(mDataList);

		/*
		 * Create the adapter and add the data
		 */
		SimpleAdapter listAdapter = new SimpleAdapter(getContext(), mDataList, //
				getEntryLayoutId(), getEntryFrom(), getEntryTo());
		mListView.setAdapter(listAdapter);

		/*
		 * On item click, store the value, notify the listener and close the dialog
		 */
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long row) {
				// Entry values are assumed to be strings; another CharSequence type fails this
				// cast.
				String value = (String) mDataList.get(position).get(FIELD_VALUE);
				// The value is saved only when the change listener, if any, accepts it.
				if (CustomListPreference.this.callChangeListener(value)) {
					CustomListPreference.this.setValue(value);
				}
				Dialog d = CustomListPreference.this.getDialog();
				if (d != null) {
					d.dismiss();
				}
			}
		});
	}

	/**
	 * Get the entry descriptions
	 */
	public CharSequence[] getEntryDescriptions() {
		return mEntryDescriptions;
	}

	/**
	 * Set the entry descriptions. Set to null to disable descriptions.
	 */
	public void setEntryDescriptions(CharSequence[] entryDescriptions) {
		mEntryDescriptions = entryDescriptions;
	}
}
