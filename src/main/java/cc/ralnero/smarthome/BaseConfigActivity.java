/*
 * Receives image choices through onActivityResult and splits them by request code: an internal
 * image index, a gallery image, or a camera photo. Each successful path stores the choice in the
 * protected fields and calls an empty hook for subclasses to override. A failure shows a toast
 * instead. Subclasses start the pickers with the matching REQUEST_ constants.
 */
package cc.ralnero.smarthome;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import cc.ralnero.smarthome.tool.ImageHelper;
import cc.ralnero.smarthome.tool.ToastHelper;

public class BaseConfigActivity extends ActionBarActivity {
    public static final int REQUEST_SELECT_INTERNAL_IMAGE = 1;
    public static final int REQUEST_SELECT_GALLERY_IMAGE = 2;
    public static final int REQUEST_TAKE_A_PHOTO = 3;

    /**
     * isInternalImage tells whether internalImageIndex or externalBitmap holds the current choice;
     * the other field keeps any earlier value.
     */
    protected boolean isInternalImage = false;
    protected Bitmap externalBitmap = null;
    protected int internalImageIndex;

    protected void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActionBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are dropped without a hook or a toast.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_SELECT_INTERNAL_IMAGE) {
            onInternalImageIndexAquired(data);
        } else if (requestCode == REQUEST_SELECT_GALLERY_IMAGE) {
            onGalleryImageAquired(data);
        } else if (requestCode == REQUEST_TAKE_A_PHOTO) {
            onPhotoAquired(data);
        }
    }

    private void onInternalImageIndexAquired(Intent data) {
        // -1 is the default when the extra is missing and is treated as failure.
        int imageIndex = data.getIntExtra("cc.ralnero.smarthome.EXTRA_INTERNAL_IMAGE_INDEX", -1);
        if (imageIndex != -1) {
            isInternalImage = true;
            internalImageIndex = imageIndex;
            onInternalImageReady();
        } else {
            ToastHelper.show(this, "未能获取应该内置图片");
        }
    }

    protected void onInternalImageReady() {

    }

    private void onPhotoAquired(Intent data) {
        //get the Returned Data
        Bundle extras = data.getExtras();
        // The camera result is read from the "data" extra as a Bitmap.
        Bitmap imageBitmap = (Bitmap) extras.get("data");
        if (imageBitmap != null) {
            // The photo is sampled toward 322 by 212. If sampling yields null, the method ends
            // with neither a hook nor a toast.
            externalBitmap
                    = ImageHelper.sampleBitmap(imageBitmap,
                    322.0F,
                    212.0F);

            if (externalBitmap != null) {
                isInternalImage = false;
                onPhotoReady();
            }
        } else {
            ToastHelper.show(this, "未能获取相机照片");
        }
    }

    protected void onPhotoReady() {

    }

    private void onGalleryImageAquired(Intent data) {
        Uri selectedImage = data.getData();

        // Gallery images are decoded from the returned Uri and sampled toward the same 322 by 212
        // target as camera photos.
        Bitmap bitmap
                = ImageHelper.sampleBitmapFromUri(this,
                selectedImage,
                322,
                212);

        if (bitmap != null) {
            externalBitmap = bitmap;
            isInternalImage = false;
            onGalleryImageReady();
        } else {
            ToastHelper.show(this, "未能获取画廊图片");
        }
    }

    protected void onGalleryImageReady() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return false;
        }
    }
}
