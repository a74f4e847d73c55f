package com.meltetor.hott.viewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * data table fragment, pager page 1
 */
public class DataTableFragment extends Fragment {
	private static final String	$CLASS	= "DataTableFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (HottDataViewer.INFO) Log.i($CLASS, "++ onCreateView ++");
		View view = inflater.inflate(R.layout.data_table, container, false);
		// a long press on the table opens the activity's context menu of switchable announcements
		getActivity().registerForContextMenu(view.findViewById(R.id.dataTable));
		return view;
	}
}
