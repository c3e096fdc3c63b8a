/*
 * Shows the light control page: a grid of areas, four light buttons with halo overlays for the
 * chosen area, and an all-off button. Tapping an area selects it and fills the light buttons from
 * Area's light list and LightState; tapping a light either toggles it through Command or, for a
 * dimmable light, opens a brightness dialog. Local broadcasts rebuild the grid, re-send state
 * queries and feed brightness reports into an open dialog. Observers on LightState and AreaState,
 * attached from onResume to onPause, redraw halos, lit-area marks and no-disturb flags on the UI
 * thread, all working from the selected area and its light list held in fields.
 */
package cc.ralnero.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import cc.ralnero.smarthome.adpter.LightPageAreaAdapter;
import cc.ralnero.smarthome.bean.AreaItem;
import cc.ralnero.smarthome.bean.DimmableLightItem;
import cc.ralnero.smarthome.bean.LightItem;
import cc.ralnero.smarthome.command.Command;
import cc.ralnero.smarthome.model.Area;
import cc.ralnero.smarthome.model.AreaState;
import cc.ralnero.smarthome.model.LightState;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlAction;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlDevType;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlLockAction;
import cc.ralnero.smarthome.tool.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class LightFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnTouchListener,
        View.OnClickListener, AdapterView.OnItemLongClickListener {
    /* control panel */
    private ImageButton allDownButton;
    /**
     * The visible image of the all-off button; only its background changes. Touch and click
     * listeners sit on allDownButton, a separate view in the same layout.
     */
    private ImageButton allDownView;
    private LightHolder lightHolder;
    private HaloHolder haloHolder;
    /* rooms */
    private GridView areaGridView;
    private LightPageAreaAdapter areaAdapter;
    /**
     * The area whose lights are shown on the four buttons, or null when none is chosen; every
     * light, halo and all-off action reads it.
     */
    private AreaItem lastChosenAreaItem = null;
    private View rootView;
    /**
     * Lights of the chosen area as returned by Area.getLightItemsInArea; refreshed each time the
     * selection changes and searched by light id on a light tap.
     */
    private ArrayList<LightItem> chosenLightItems;
    private ArrayList<AreaItem> areaItems;
    /**
     * Seek bar of the open brightness dialog that incoming brightness reports may move; set to
     * null once the user starts dragging so later reports leave the bar alone.
     */
    private SeekBar dialogBrightnessSeekBar;
    /**
     * The dimmable light whose brightness dialog was last opened; its area id and light id pick
     * the value out of a brightness report.
     */
    private DimmableLightItem dialogDimmableLight;
    private Receiver broadcastReceiver;
    /**
     * Set only in initAreaViews, so once a view has been built every device-list broadcast
     * rebuilds the grid; volatile because the receiver and the view setup read and write it.
     */
    private volatile boolean needRefresh = false;
    private LocalBroadcastManager localBroadcastManager;
    private NoDisturbObserver noDisturbObserver = new NoDisturbObserver();
    private LightObserver lightObserver = new LightObserver();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroyView, as each new view calls this again, so
        // broadcasts still arrive while paused.
        // The observers, by contrast, are only attached between onResume and onPause.
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter("cc.ralnero.smarthome.action.ACTION_DEVICE_LIST_UPDATED");
        filter.addAction("cc.ralnero.smarthome.action.ACTION_MSG_SERVICE_READY");
        filter.addAction("cc.ralnero.smarthome.action.ACTION_BRIGHTNESS");
        broadcastReceiver = new Receiver();
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.light_page, container, false);
        initAreaViews();
        initHaloViews();
        initLightViews();
        initAllDownButton();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observers are attached before the state query goes out, so state changes that follow the
        // query reach this page while it is resumed.
        LightState.getInstance().addObserver(lightObserver);
        AreaState.getInstance().addObserver(noDisturbObserver);
        // Asks for current light and no-disturb state each time the page comes back into view.
        sendStateCommand();
    }

    @Override
    public void onPause() {
        super.onPause();
        LightState.getInstance().deleteObserver(lightObserver);
        AreaState.getInstance().deleteObserver(noDisturbObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Loads the light-page areas and binds them to the grid; synchronized as it is called both
     * while building the view and again from the device-list broadcast. When Area returns null the
     * grid is left unwired and the adapter is not replaced.
     */
    private synchronized void initAreaViews() {
        needRefresh = true;
        areaItems = Area.getAreaItemsForLightPage();
        if (areaItems != null) {
            areaGridView = (GridView) rootView.findViewById(R.id.roomGroup);
            areaAdapter = new LightPageAreaAdapter(getActivity(), areaItems);
            areaGridView.setAdapter(areaAdapter);
            areaGridView.setOnItemClickListener(this);
            areaGridView.setOnItemLongClickListener(this);
        }
    }

    /**
     * Restores the selection after the grid is rebuilt with new AreaItem objects: the one whose id
     * matches the old choice is marked chosen, becomes lastChosenAreaItem and has its lights
     * redrawn. With no previous choice all halos are hidden and all four buttons shown as
     * unavailable.
     */
    private void rechooseArea() {
        if (lastChosenAreaItem != null) {
            int areaId = lastChosenAreaItem.getId();
            for (AreaItem areaItem : areaItems) {
                if (areaItem.getId() == areaId) {
                    areaItem.setChosen(true);
                    lastChosenAreaItem = areaItem;
                    updateLightsInArea(lastChosenAreaItem);
                    areaAdapter.notifyDataSetChanged();
                    return;
                }
            }
        } else {
            setAllHaloVisibility(View.INVISIBLE);
            setAllLightAvailability(false);
        }
    }

    private void initAllDownButton() {
        allDownView = (ImageButton) rootView.findViewById(R.id.all_down_button);
        allDownButton = (ImageButton) rootView.findViewById(R.id.all_down_button_sapce_occupying);
        allDownButton.setOnTouchListener(this);
        allDownButton.setOnClickListener(this);
    }

    private void initLightViews() {
        lightHolder = new LightHolder();
        lightHolder.light1 = (ImageView) rootView.findViewById(R.id.lightButton1);
        lightHolder.light1.setOnClickListener(this);
        lightHolder.light2 = (ImageView) rootView.findViewById(R.id.lightButton2);
        lightHolder.light2.setOnClickListener(this);
        lightHolder.light3 = (ImageView) rootView.findViewById(R.id.lightButton3);
        lightHolder.light3.setOnClickListener(this);
        lightHolder.light4 = (ImageView) rootView.findViewById(R.id.lightButton4);
        lightHolder.light4.setOnClickListener(this);
    }

    /**
     * Halos start hidden, so no light appears on until an area is chosen and state has been read.
     */
    private void initHaloViews() {
        haloHolder = new HaloHolder();
        haloHolder.halo1 = (ImageView) rootView.findViewById(R.id.halo1);
        haloHolder.halo2 = (ImageView) rootView.findViewById(R.id.halo2);
        haloHolder.halo3 = (ImageView) rootView.findViewById(R.id.halo3);
        haloHolder.halo4 = (ImageView) rootView.findViewById(R.id.halo4);
        setAllHaloVisibility(View.INVISIBLE);
    }

    /**
     * Maps light ids 1 to 4 onto the four halo views; a visible halo is what onClick reads as the
     * light being on.
     */
    private int getHaloVisibility(int id) {
        if (id < 1 || id > 4) {
            throw new IllegalArgumentException("id must 1-4");
        }
        return id == 1 ? haloHolder.halo1.getVisibility() : id == 2 ? haloHolder.halo2
                .getVisibility() : id == 3 ? haloHolder.halo3.getVisibility() : haloHolder.halo4
                .getVisibility();
    }

    /**
     * Ids outside 1 to 4 throw, so callers filter light ids to that range first.
     */
    private void setHaloVisibility(int id, int visibility) {
        if (id < 1 || id > 4) {
            throw new IllegalArgumentException("id must 1-4");
        }
        if (id == 1) {
            haloHolder.halo1.setVisibility(visibility);
        } else if (id == 2) {
            haloHolder.halo2.setVisibility(visibility);
        } else if (id == 3) {
            haloHolder.halo3.setVisibility(visibility);
        } else {
            haloHolder.halo4.setVisibility(visibility);
        }
    }

    private void setAllHaloVisibility(int visibility) {
        for (int i = 1; i < 5; i++) {
            setHaloVisibility(i, visibility);
        }
    }

    private void setAllLightAvailability(boolean isAvailiable) {
        for (int i = 1; i < 5; i++) {
            setLightAvailability(i, isAvailiable);
        }
    }

    /**
     * Swaps the button drawable between the normal and the unavailable style; the view stays
     * clickable either way, and onClick checks the light list itself.
     */
    private void setLightAvailability(int id, boolean isAvailiable) {
        if (id < 1 || id > 4) {
            throw new IllegalArgumentException("id must 1-4");
        }
        int resId;
        if (isAvailiable) {
            resId = R.drawable.style_button_light;
        } else {
            resId = R.drawable.style_button_light_unavailable;
        }
        if (id == 1) {
            lightHolder.light1.setImageResource(resId);
        } else if (id == 2) {
            lightHolder.light2.setImageResource(resId);
        } else if (id == 3) {
            lightHolder.light3.setImageResource(resId);
        } else {
            lightHolder.light4.setImageResource(resId);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AreaItem area = areaItems.get(position);
        if (!area.hasLight()) {
            ToastHelper.show(getActivity(), "此区域未配置灯光");
        } else {
            if (lastChosenAreaItem == null) {
                area.setChosen(true);
                lastChosenAreaItem = area;
            } else if (lastChosenAreaItem == area) {
                lastChosenAreaItem = null;
                area.setChosen(false);
            } else {
                lastChosenAreaItem.setChosen(false);
                area.setChosen(true);
                lastChosenAreaItem = area;
            }
            // Called after lastChosenAreaItem is updated; when the choice was just cleared it
            // takes its else branch and blanks all four lights.
            updateLightsInArea(area);
            areaAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears all four buttons and halos, then enables each light of the chosen area with an id
     * from 1 to 4 and lights its halo when LightState reports ON. Example: an area holding lights
     * 1 and 3 with only light 1 on ends with buttons 1 and 3 available, halo 1 visible, halo 3
     * hidden, and buttons 2 and 4 unavailable. Lists that are null, empty or longer than eight
     * leave every light unavailable.
     */
    private void updateLightsInArea(AreaItem area) {
        if (lastChosenAreaItem != null) {
            chosenLightItems = Area.getLightItemsInArea(lastChosenAreaItem.getId());
            setAllHaloVisibility(View.INVISIBLE);
            setAllLightAvailability(false);
            if (chosenLightItems != null && !chosenLightItems.isEmpty()
                    && chosenLightItems.size() <= 8) {
                for (LightItem lightItem : chosenLightItems) {
                    int lightId = lightItem.getId();
                    if (lightId >= 1 && lightId <= 4) {
                        setLightAvailability(lightId, true);
                        // State is looked up with the passed area's id; every caller passes the
                        // area that is now lastChosenAreaItem.
                        CliPtlAction action = LightState.getInstance().getSpecLightState(
                                area.getId(), lightId);
                        if (action == CliPtlAction.ON) {
                            setHaloVisibility(lightId, View.VISIBLE);
                        } else {
                            setHaloVisibility(lightId, View.INVISIBLE);
                        }
                    }
                }
            }
        } else {
            setAllHaloVisibility(View.INVISIBLE);
            setAllLightAvailability(false);
        }
    }

    /**
     * Runs on the UI thread from NoDisturbObserver: first copies no-disturb flags into the items,
     * then redraws the grid.
     */
    private void updateNoDisturb() {
        updateNoDisturbData();
        updataAreaUi();
    }

    /**
     * Only areas with lights get their no-disturb flag refreshed from AreaState; others keep
     * whatever flag they already had.
     */
    private void updateNoDisturbData() {
        if (areaItems != null) {
            for (int i = 0; i < areaItems.size(); i++) {
                AreaItem areaItem = areaItems.get(i);
                if (!areaItem.hasLight()) {
                    continue;
                }
                int areaId = areaItem.getId();
                boolean noDisturb = AreaState.getInstance().getSpecAreaNoDisturbState(areaId);
                areaItem.setNoDisturb(noDisturb);
            }
        } else {
            return;
        }
    }

    private void updataAreaUi() {
        if (areaAdapter != null) {
            areaAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the UI thread from LightObserver: refreshes each area's lit mark, then the chosen
     * area's halos, then redraws the grid.
     */
    private void updateLight() {
        updateDoAreaHasLightOn();
        // 更新已选中区域的灯光
        if (lastChosenAreaItem != null) {
            updateSpecAreaLightUi(lastChosenAreaItem.getId());
        }
        updataAreaUi();
    }

    /**
     * An area with lights is marked lit when Area.doAreaHasLightOn finds an on light in its
     * per-light states; an area with no state recorded in LightState is marked not lit.
     */
    private void updateDoAreaHasLightOn() {
        if (areaItems != null) {
            for (int i = 0; i < areaItems.size(); i++) {
                AreaItem areaItem = areaItems.get(i);
                if (!areaItem.hasLight()) {
                    continue;
                }
                int areaId = areaItem.getId();
                SparseArray<CliPtlAction> specAreaLightState = LightState.getInstance()
                        .getSpecAreaLightState(areaId);
                if (specAreaLightState == null) {
                    areaItem.setHasLightOn(false);
                    continue;
                }
                boolean hasLightOn = Area.doAreaHasLightOn(specAreaLightState);
                areaItem.setHasLightOn(hasLightOn);
            }
        } else {
            return;
        }
    }

    /**
     * Redraws halos for ids 1 to 4 from chosenLightItems without touching button availability. A
     * light with no recorded state ends the pass, leaving the halos of lights after it in the list
     * as they were.
     */
    private void updateSpecAreaLightUi(int areaId) {
        if (chosenLightItems != null) {
            for (LightItem lightItem : chosenLightItems) {
                int lightId = lightItem.getId();
                if (lightId != 1 && lightId != 2 && lightId != 3 && lightId != 4) {
                    continue;
                }
                CliPtlAction action = LightState.getInstance().getSpecLightState(areaId, lightId);
                if (action == null) {
                    return;
                } else if (action == CliPtlAction.ON) {
                    setHaloVisibility(lightId, View.VISIBLE);
                } else {
                    setHaloVisibility(lightId, View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // With no area chosen the all-off applies to every area and needs confirming in a dialog;
        // with an area chosen only that area's lights are switched off, at once.
        if (v == allDownButton) {
            if (lastChosenAreaItem == null) {
                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
                confirmDialog.setTitle("确定关闭所有区域的所有灯光吗？");
                confirmDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Command.ctlAllLightsOff();
                    }
                });
                confirmDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                confirmDialog.show();
            } else {
                Command.ctlSpecRoomAllLightsOff(lastChosenAreaItem.getId());
            }
        } else if (v == lightHolder.light1 || v == lightHolder.light2 || v == lightHolder.light3
                || v == lightHolder.light4) {
            if (lastChosenAreaItem != null) {
                int lightId;
                if (v == lightHolder.light1) {
                    lightId = 1;
                } else if (v == lightHolder.light2) {
                    lightId = 2;
                } else if (v == lightHolder.light3) {
                    lightId = 3;
                } else {
                    lightId = 4;
                }
                // The button position alone does not mean the area has that light, so the chosen
                // area's list is searched and a toast is shown when no light carries this id.
                LightItem light = findChosenLightItem(lightId);
                if (light == null) {
                    ToastHelper.show(getActivity(), "该区域不存在#" + lightId + "灯");
                    return;
                } else {
                    int areaId = lastChosenAreaItem.getId();
                    if (light instanceof DimmableLightItem) {
                        popUpBrightnessDialog((DimmableLightItem) light);
                    } else {
                        CliPtlAction lightAction;
                        // The halo stands for the last known state, so a visible halo sends OFF
                        // and a hidden one sends ON; the halo itself changes only when LightState
                        // later reports back.
                        if (getHaloVisibility(lightId) == View.VISIBLE) {
                            lightAction = CliPtlAction.OFF;
                        } else {
                            lightAction = CliPtlAction.ON;
                        }
                        Command.ctlDevice(CliPtlDevType.LIGHT, lightId, areaId, lightAction);
                    }
                }
            }
        }
    }

    /**
     * Linear search by id over the chosen area's lights; returns the first match, or null when
     * nothing is chosen or no light has that id.
     */
    private LightItem findChosenLightItem(int lightId) {
        if (chosenLightItems != null) {
            for (LightItem lightItem : chosenLightItems) {
                if (lightItem.getId() == lightId) {
                    return lightItem;
                }
            }
        }
        return null;
    }

    /**
     * Swaps the pressed and normal backgrounds on the separate image view. Returning false leaves
     * the event unconsumed, so the click listener still fires.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == allDownButton) {
            // down
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                allDownView.setBackgroundResource(R.drawable.style_button_alldown_pressed);
            }
            // up
            if (event.getAction() == MotionEvent.ACTION_UP) {
                allDownView.setBackgroundResource(R.drawable.style_button_alldown_normal);
            }
        }
        return false;
    }

    /**
     * Sends the two queries this page relies on: the light device state and the no-disturb state.
     */
    private void sendStateCommand() {
        Command.stateDevice(CliPtlDevType.LIGHT);
        Command.stateNoDisturb();
    }

    /**
     * Confirms before sending an unlock of the no-disturb lock for area id; the cancel button has
     * no listener and just closes the dialog.
     */
    private void popUpUnlockDialog(final int id, String name) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("确定解锁区域:" + name + "吗？");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Command.ctlNoDisturb(id, CliPtlLockAction.UNLOCK);
            }
        });
        dialog.setNegativeButton("取消", null);
        dialog.show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AreaItem item = areaItems.get(position);
        boolean consumed = false;
        if (item.hasLight() && item.isNoDisturb()) {
            String name = item.getName();
            int areaId = item.getId();
            popUpUnlockDialog(areaId, name);
            consumed = true;
        }
        return consumed;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.light_page_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            sendStateCommand();

        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the light and the dialog's seek bar in fields and asks for the light's current
     * brightness before the dialog shows; the reply arrives as an ACTION_BRIGHTNESS broadcast that
     * moves the bar through updateBrightnessDialog. OK sends the bar's progress as the new
     * brightness; cancel just closes.
     */
    private void popUpBrightnessDialog(final DimmableLightItem light) {
        dialogDimmableLight = light;
        Command.stateBrightness(light.getAreaId(), light.getId());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.Translucent_NoTitle);
        final AlertDialog dialog = builder.create();
        // Clears the window background so only the inflated layout is seen.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // get layout
        View brightnessDialog = LayoutInflater.from(getActivity()).inflate(
                R.layout.brightness_dialog, null);
        final SeekBar brightnessSeekBar = (SeekBar) brightnessDialog.findViewById(R.id.brightnessSeekBar);
        dialogBrightnessSeekBar = brightnessSeekBar;
        dialogBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // once the user drags, incoming brightness reports no longer move the bar
                dialogBrightnessSeekBar = null;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        ImageButton brightnessMinButton = (ImageButton) brightnessDialog
                .findViewById(R.id.brightnessMinButton);
        brightnessMinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The min and max buttons only move the bar; nothing is sent until OK is pressed.
                brightnessSeekBar.setProgress(0);
            }
        });
        ImageButton brightnessMaxButton = (ImageButton) brightnessDialog
                .findViewById(R.id.brightnessMaxButton);
        brightnessMaxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brightnessSeekBar.setProgress(brightnessSeekBar.getMax());
            }
        });
        Button okButton = (Button) brightnessDialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Command.configBrightness(light.getAreaId(), light.getId(),
                        brightnessSeekBar.getProgress());
                dialog.cancel();
            }
        });
        Button cancelButton = (Button) brightnessDialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.setView(brightnessDialog);
        dialog.show();
    }

    /**
     * The report maps area id to a map of light id to brightness. Example: for a light with area
     * id 2 and id 3, a report of {2: {3: 60}} sets the bar to 60. Returns without change when any
     * argument is null or the report holds no entry for that area or light; the parameters shadow
     * the fields of the same names.
     */
    private void updateBrightnessDialog(HashMap<Integer, HashMap<Integer, Integer>> map,
            DimmableLightItem dialogDimmableLight, SeekBar dialogBrightnessSeekBar) {
        if (map == null || dialogDimmableLight == null || dialogBrightnessSeekBar == null) {
            return;
        } else {
            int roomId = dialogDimmableLight.getAreaId();
            int devId = dialogDimmableLight.getId();
            if (map.get(roomId) != null) {
                Integer brightness = map.get(roomId).get(devId);
                if (brightness != null && dialogBrightnessSeekBar != null) {
                    dialogBrightnessSeekBar.setProgress(brightness);
                }
            }

        }
    }

    /**
     * Halo views for lights 1 to 4; a visible halo marks a light as on.
     */
    private static class HaloHolder {
        ImageView halo1;
        ImageView halo2;
        ImageView halo3;
        ImageView halo4;
    }

    /**
     * Button views for lights 1 to 4, clicked to toggle or dim the matching light in the chosen
     * area.
     */
    private static class LightHolder {
        ImageView light1;
        ImageView light2;
        ImageView light3;
        ImageView light4;
    }

    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cc.ralnero.smarthome.action.ACTION_DEVICE_LIST_UPDATED".equals(action)) {
                if (needRefresh) {
                    initAreaViews();
                    rechooseArea();
                    sendStateCommand();
                }
            } else if ("cc.ralnero.smarthome.action.ACTION_MSG_SERVICE_READY".equals(action)) {
                sendStateCommand();
            } else if ("cc.ralnero.smarthome.action.ACTION_BRIGHTNESS".equals(action)) {
                // The extra is read back as the nested area-to-light brightness map that
                // updateBrightnessDialog expects.
                @SuppressWarnings("unchecked")
                HashMap<Integer, HashMap<Integer, Integer>> map = (HashMap<Integer, HashMap<Integer, Integer>>) intent
                        .getSerializableExtra("cc.ralnero.smarthome.EXTRA_BRIGHTNESS");
                if (map != null) {
                    updateBrightnessDialog(map, dialogDimmableLight, dialogBrightnessSeekBar);
                }
            }
        }
    }

    private class NoDisturbObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {
            if (observable instanceof AreaState) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updateNoDisturb();
                    }
                });

            }
        }
    }

    private class LightObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {
            if (observable instanceof LightState) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updateLight();
                    }
                });

            }
        }

    }

}
