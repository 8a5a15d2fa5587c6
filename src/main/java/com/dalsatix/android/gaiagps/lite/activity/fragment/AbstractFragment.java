/*
 * Gives fragments the same helper methods an Activity has. Each method forwards to the hosting
 * activity returned by getActivity(), so every call needs the fragment to be attached.
 */
package com.dalsatix.android.gaiagps.lite.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;

/**
 * Abstract fragment. 
 */
public abstract class AbstractFragment extends Fragment{

	protected View mFragmentView;
	
	/** Show dialog */
	public void showDialog(int id) {
		getActivity().showDialog(id);
	}

	public Object getSystemService(String name) {
		return getActivity().getSystemService(name);
	}
	
	public Intent getIntent() {
		return getActivity().getIntent();
	}
	
	public void setVisible(boolean v) {
		getActivity().setVisible(v);
	}
	
	/**
	 * This searches the whole activity window, not just this fragment's view, so an id that
	 * belongs to another fragment can also match.
	 */
	public View findViewById(int resId) {
		return getActivity().findViewById(resId);
	}
	
	public void removeDialog(int id) {
		getActivity().removeDialog(id);
	}
	
	public Context getBaseContext() {
		return getActivity().getBaseContext();
	}
	
	public Window getWindow() {
		return getActivity().getWindow();
	}
}
