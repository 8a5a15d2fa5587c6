/*
 * A CustomListPreference that shows a check icon in each row in place of a radio button. The
 * parent builds the rows first, and then each row gets an icon chosen from its selection flag. The
 * row layout and the adapter's key-to-view mapping are changed to match.
 */
package com.dalsatix.android.gaiagps.lite.pref.view;

import android.content.Context;
import android.util.AttributeSet;

import com.dalsatix.android.gaiagps.lite.R;

import java.util.HashMap;
import java.util.List;

public class IconListPreference extends CustomListPreference {

	private static final String FIELD_ICON = "icon";

	public IconListPreference(Context context) {
		super(context);
	}
	
	public IconListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void buildDataList(List<HashMap<String, Object>> dataList) {
		super.buildDataList(dataList);
		int len = dataList.size();
		for (int i=0; i<len; i++) {
			HashMap<String, Object> rowMap = dataList.get(i);
			// The cast works because the parent stores a Boolean under FIELD_RADIO in every row.
			// For example, with three entries and the current value at index 1, rows 0 and 2 get
			// the blank icon and row 1 gets the "on" icon. If the current value matches no entry,
			// every row is blank.
			int icon = ((Boolean)rowMap.get(FIELD_RADIO)) ? 
					R.drawable.btn_check_buttonless_on : R.drawable.btn_check_buttonless_blank;
			rowMap.put(FIELD_ICON, icon);
		}
	}

	@Override
	protected String[] getEntryFrom() {
		// FIELD_ICON takes the place of FIELD_RADIO, so this array still lines up with getEntryTo
		// one position at a time.
		return new String[] { FIELD_TITLE, FIELD_DESCRIPTION, FIELD_ICON };
	}

	@Override
	protected int[] getEntryTo() {
		return new int[] { R.id.title, R.id.description, R.id.icon };
	}

	@Override
	protected int getEntryLayoutId() {
		return R.layout.common_list_entry_icon;
	}
	
		
}
