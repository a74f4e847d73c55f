/*
 * Curves page fragment whose view is inflated from the graphics layout without attaching it to the
 * container, because the fragment manager adds the returned view itself.
 */
package gde.ui.tab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gde.GDE;
import gde.lib.R;

/**
 * curves page (pager page 2), a fragment despite its name, holding the GraphicsView
 */
public class GraphicsActivity extends Fragment {
	private static final String	$CLASS_NAME	= "GraphicsActivity";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (GDE.INFO) Log.i($CLASS_NAME, "++ onCreateView ++");
		return inflater.inflate(R.layout.graphics, container, false);
	}
}
