package cc.ralnero.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import cc.ralnero.smarthome.adpter.SceneAdapter;
import cc.ralnero.smarthome.bean.SceneItem;
import cc.ralnero.smarthome.command.Command;
import cc.ralnero.smarthome.model.Scene;
import cc.ralnero.smarthome.tool.IntentHelper;

import java.util.ArrayList;

/**
 * Scene page of ContainerPage (position FRAGMENT_SCENE), also shown alone by ScenePage. A tap runs
 * the scene on the gateway, add creates a scene and a long press offers edit and delete.
 */
public class SceneFragment extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private static final int REQUEST_CREATE_SCENE = 1;
	private static final int REQUEST_MODIFY_SCENE = 2;

	private View rootView;

	private GridView sceneGridView;

	private SceneAdapter sceneAdapter;

	private ArrayList<SceneItem> sceneItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.scene_page, container, false);
		sceneGridView = (GridView) rootView.findViewById(R.id.sceneGrid);
		sceneGridView.setSelector(R.drawable.gridview_bg);
		sceneGridView.setOnItemClickListener(this);
		sceneGridView.setOnItemLongClickListener(this);
		initSceneViews();
		return rootView;
	}

	/**
	 * Reads the scenes again and gives the grid a new adapter over them.
	 */
	private void initSceneViews() {
		sceneItems = Scene.getSceneItemsByOrder();
		sceneAdapter = new SceneAdapter(getActivity(), sceneItems);
		sceneGridView.setAdapter(sceneAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SceneItem scene = sceneItems.get(position);
		Command.ctlScene(scene.getId(), scene.getActionList());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final SceneItem scene = sceneItems.get(position);
		new AlertDialog.Builder(getActivity())
				.setTitle(scene.getName())
				.setItems(new String[] { "编辑", "删除" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							IntentHelper.goSceneConfigPageForModify(SceneFragment.this,
									REQUEST_MODIFY_SCENE, scene.getId());
						} else {
							Scene.removeScene(scene.getId());
							initSceneViews();
						}
					}
				})
				.setNegativeButton("取消", null)
				.show();
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.scene_page_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.add) {
			IntentHelper.goSceneConfigPageForCreate(this, REQUEST_CREATE_SCENE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			initSceneViews();
		}
	}
}
