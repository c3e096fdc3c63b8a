package cc.ralnero.smarthome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * Scene page of ContainerPage (position FRAGMENT_SCENE), also shown alone by ScenePage. The grid
 * of scenes is still empty.
 */
public class SceneFragment extends Fragment {

	private View rootView;

	private GridView sceneGridView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.scene_page, container, false);
		sceneGridView = (GridView) rootView.findViewById(R.id.sceneGrid);
		sceneGridView.setSelector(R.drawable.gridview_bg);
		return rootView;
	}
}
