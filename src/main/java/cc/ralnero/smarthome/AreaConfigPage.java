/*
 * Edits one area's name and icon. parseIntent reads the area id, or -1 if none was passed. For a
 * known id, onCreate loads the area's item and fills the icon and name, using the inherited fields
 * isInternalImage, internalImageIndex and externalBitmap. Tapping the icon frame opens the image
 * selection dialog, and the onInternalImageReady, onPhotoReady and onGalleryImageReady hooks
 * redraw the icon from those fields. Save checks the name, its uniqueness and the image, then
 * writes through Area.updateAreaItem and finishes with RESULT_OK.
 */
package cc.ralnero.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cc.ralnero.smarthome.bean.AreaItem;
import cc.ralnero.smarthome.model.Area;
import cc.ralnero.smarthome.res.FileHelper;
import cc.ralnero.smarthome.res.ResourceHelper;
import cc.ralnero.smarthome.tool.DialogHelper;
import cc.ralnero.smarthome.tool.ToastHelper;

public class AreaConfigPage extends BaseConfigActivity implements
        View.OnClickListener {

    public static final String EXTRA_KEY_AREA_ID = "cc.ralnero.smarthome.EXTRA_KEY_AREA_ID";

    private ImageView iconImage;
    private ImageView iconFrame;

    /**
     * Stays as the shown name and title when no id was passed or no area item exists for it.
     */
    private String areaName = "未知区域";
    private int areaId;

    private EditText nameEditText;

    private ActionBar mActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.area_config_page);
        // Must run before the areaId check below, which relies on the value parsed here.
        parseIntent();

        iconImage = (ImageView) findViewById(R.id.iconImage);
        iconFrame = (ImageView) findViewById(R.id.iconFrame);
        iconFrame.setOnClickListener(this);

        // -1 means the intent carried no id, so the id label and the preload are skipped and the
        // default name is kept.
        if (areaId != -1) {

            TextView idText = (TextView) findViewById(R.id.idText);
            idText.setText("#" + areaId);
            AreaItem areaItem = Area.getAreaItem(areaId);

            if (areaItem != null) {
                if (areaItem.isInternalImage()) {
                    isInternalImage = true;
                    internalImageIndex = areaItem.getInternalImageindex();
                    int id = ResourceHelper.getInternalInamgeResId(internalImageIndex);
                    iconImage.setImageResource(id);
                } else {
                    isInternalImage = false;
                    String fileName = areaItem.getExternalImageName();
                    // If no bitmap is found, the layout's default icon stays and saving is refused
                    // until an image is chosen, because externalBitmap remains null.
                    externalBitmap = FileHelper.fetchBitmap(fileName);

                    if (externalBitmap != null) {
                        iconImage.setImageBitmap(externalBitmap);
                    }
                }

                areaName = areaItem.getName();
            }
        }


        nameEditText = (EditText) findViewById(R.id.nameEditText);
        nameEditText.setText(areaName);
        nameEditText.setSelectAllOnFocus(true);

        // Opens the soft keyboard on entry so the preselected name can be retyped at once.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Runs after the area name has been loaded, so the title shows the stored name rather than
        // the default.
        initActionbar();
    }

    private void initActionbar() {
        mActionBar = getSupportActionBar();
        mActionBar.setTitle(areaName);
    }

    private void parseIntent() {
        Intent intent = getIntent();

        areaId = intent.getIntExtra(EXTRA_KEY_AREA_ID, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Trims surrounding whitespace and returns null for an empty result, so a name of only spaces
     * counts as missing.
     */
    private String getValidName() {
        String name = nameEditText.getText().toString().trim();
        if (name.length() == 0) {
            name = null;
        }

        return name;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.area_config_page_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each rejected check shows a toast and returns without saving, leaving the page open for
        // correction.
        if (item.getItemId() == R.id.save) {
            String name = getValidName();
            if (name == null) {
                ToastHelper.show(this, "区域名称不能为空");
                return super.onOptionsItemSelected(item);
            }

            // -1 means no area has this name, and a match equal to areaId is this same area
            // keeping its name. For example, renaming area 3 to a name held by area 5 gives 5 !=
            // 3, so the save is refused.
            int id = Area.queryAreaIdByName(name);
            if (id != -1 && id != areaId) {
                ToastHelper.show(this, "已存在相同名称的区域");
                return super.onOptionsItemSelected(item);
            }

            if (!isInternalImage && externalBitmap == null) {
                ToastHelper.show(this, "未选择任何图片");
                return super.onOptionsItemSelected(item);
            }

            boolean result = false;

            // A built-in icon takes precedence; the stored bitmap is saved only when
            // isInternalImage is false.
            if (isInternalImage) {
                result = Area.updateAreaItem(areaId, name, internalImageIndex);
            } else if (externalBitmap != null) {
                result = Area.updateAreaItem(areaId, name, externalBitmap);
            }

            // RESULT_OK tells the calling screen that the area changed; on failure the page stays
            // open.
            if (result) {
                setResult(RESULT_OK);
                finish();
            } else {
                ToastHelper.show(this, "区域属性修改失败");
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {

        if (v == iconFrame) {
            DialogHelper.buildImageSelectionDialog(this)
                    .show();
        }
    }

    @Override
    protected void onInternalImageReady() {
        iconImage.setImageResource(ResourceHelper.getInternalInamgeResId(
                internalImageIndex));
    }

    @Override
    protected void onPhotoReady() {
        iconImage.setImageBitmap(externalBitmap);
    }

    @Override
    protected void onGalleryImageReady() {
        iconImage.setImageBitmap(externalBitmap);
    }
}
