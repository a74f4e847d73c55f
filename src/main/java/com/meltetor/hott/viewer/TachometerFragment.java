/*
 * Shows the tachometer screen inside a support-library fragment; each lifecycle callback only
 * logs, gated by the HottDataViewer debug and info flags, while onCreate asks for the instance to
 * be retained and onCreateView inflates the tachometer_view layout.
 */
package com.meltetor.hott.viewer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * tachometer fragment class support activity life cycle
 */
public class TachometerFragment extends Fragment {
	private static final String	$CLASS						= "TachoFragment";																						//$NON-NLS-1$
	
	/**
	 * default constructor logging instance creation
	 */
	public TachometerFragment() {
		if (HottDataViewer.DEBUG) Log.d($CLASS, "Constructor: TachoFragment");
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.content.Context)
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);      
		if (HottDataViewer.INFO) Log.i($CLASS, "++ onAttach ++");
	}
		
	/**
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (HottDataViewer.INFO) Log.i($CLASS, "++ onCreate ++");
		// Retaining keeps this fragment object across configuration changes such as rotation, so
		// the constructor does not run again on each recreation of the activity.
		setRetainInstance(true);
	}
	
	/**
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (HottDataViewer.INFO) Log.i($CLASS, "++ onCreateView ++");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.tachometer_view, container, false);
	}
}
