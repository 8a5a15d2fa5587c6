/*
 * A DialogPreference that keeps the view it builds for its preference row, so callers can reach it
 * later, and calls a listener set by the caller when the dialog closes with a positive result.
 */
package com.dalsatix.android.gaiagps.lite.pref.view;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CustomDialogPreference extends DialogPreference {

	private View mContentView;
	private View.OnClickListener mPositiveOnClickListener;

	public CustomDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPositiveOnClickListener(View.OnClickListener onClickListener) {
		mPositiveOnClickListener = onClickListener;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// setPositiveOnClickListener must be called before the dialog can close positively.
			// The listener is passed a null View.
			mPositiveOnClickListener.onClick(null);
		}
	}

	public View getContentView() {
		return mContentView;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// getContentView returns null until this method has run.
		mContentView = super.onCreateView(parent);
		return mContentView;
	}

}
