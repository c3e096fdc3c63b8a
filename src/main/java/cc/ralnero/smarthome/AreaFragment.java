package cc.ralnero.smarthome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * Area page of ContainerPage (position FRAGMENT_AREA), also shown alone by AreaPage. The grid of
 * areas is still empty.
 */
public class AreaFragment extends Fragment {

	private View rootView;

	private GridView areaGridView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.area_page, container, false);
		areaGridView = (GridView) rootView.findViewById(R.id.areaGrid);
		areaGridView.setSelector(R.drawable.gridview_bg);
		return rootView;
	}
}
