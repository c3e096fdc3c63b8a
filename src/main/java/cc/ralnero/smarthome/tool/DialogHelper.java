/*
 * Builds an AlertDialog offering three image sources; it does not show it. Each choice starts an
 * activity with a distinct request code: 1 for the in-app image page, 2 for the picker, 3 for the
 * camera. The calling Activity's onActivityResult must tell these codes apart. The caller must
 * call show().
 */
package cc.ralnero.smarthome.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;

import cc.ralnero.smarthome.InternalImageSelectionPage;

public class DialogHelper {

    /**
     * The parameter is an Activity, not a Context, because startActivityForResult is an Activity
     * method. It is final so the anonymous listener can capture it.
     */
    public static AlertDialog buildImageSelectionDialog(final Activity context){
        // The array order sets the `which` index (0, 1, 2) that the switch below relies on.
        // Reordering the labels without reordering the cases would mismatch them.
        String[] singleChoice = new String[]{"应用内置图片","手机内图片","拍一张"};
        return new AlertDialog.Builder(context)
                .setItems(singleChoice, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case 0:
                                Intent intent = new Intent(context,InternalImageSelectionPage.class);
                                context.startActivityForResult(intent, 1);
                                break;
                            case 1:
                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                                photoPickerIntent.setType("image/*");
                                context.startActivityForResult(photoPickerIntent, 2);
                                break;
                            case 2:
                                // No EXTRA_OUTPUT is set, so the camera app returns only a small
                                // thumbnail Bitmap in the result's "data" extra.
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                context.startActivityForResult(cameraIntent, 3);
                                break;

                        }
                    }
                })
                .setNegativeButton("取消", null)
                .setTitle("选择图片来源")
                .create();
    }
}
