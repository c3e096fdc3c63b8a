/*
 * Turns an image button into a ring menu that is hit-tested by color. Each touch renders the
 * button's drawable to a bitmap and reads the pixel under the finger. That pixel's exact color is
 * matched against one resource color per sector. The result is stored in touchedSector before the
 * event is passed on, so click handlers can read which sector was hit. lastPressedSector is only
 * stored and returned for callers.
 */
package cc.ralnero.smarthome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class LoopMenuButton extends ImageButton
{
    public enum Sector
    {
        LIGHT, SCENE, AREA, UTILITY, SYSTEM, INFO, MONITOR, SHORTCUT, INVALID
    }

    private final static String TAG = LoopMenuButton.class.getSimpleName();
    /**
     * Field initializers run after the ImageButton constructor, so resources are available here.
     * Each color is resolved once per instance.
     */
    private final int LIGHT_COLOR = getResources().getColor(
            R.color.loop_menu_light_color);
    private final int SCENE_COLOR = getResources().getColor(
            R.color.loop_menu_scene_color);
    private final int AREA_COLOR = getResources().getColor(
            R.color.loop_menu_area_color);
    private final int UTILITY_COLOR = getResources().getColor(
            R.color.loop_menu_utility_color);
    private final int SYSTEM_COLOR = getResources().getColor(
            R.color.loop_menu_system_color);
    private final int INFO_COLOR = getResources().getColor(
            R.color.loop_menu_info_color);
    private final int MONITOR_COLOR = getResources().getColor(
            R.color.loop_menu_monitor_color);
    private final int SHORTCUT_COLOR = getResources().getColor(
            R.color.loop_menu_shortcut_color);
    private Sector touchedSector;
    private Sector lastPressedSector;

    public LoopMenuButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public LoopMenuButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LoopMenuButton(Context context)
    {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // View coordinates are used directly as bitmap pixel coordinates, so a touch at (120, 40)
        // reads pixel (120, 40). This only matches the picture when the drawable is shown unscaled
        // from the top-left corner.
        int x = (int) event.getX();
        int y = (int) event.getY();
        Drawable d = this.getDrawable();
        Bitmap bitmap = drawableToBitmap(d);
        boolean ret = false;
        // Bitmap.getPixel throws for coordinates outside the bitmap, so out-of-range touches skip
        // the lookup and become INVALID.
        if ((x >= 0 && y >= 0)
                && (x < bitmap.getWidth() && y < bitmap.getHeight()))
        {
            int color = bitmap.getPixel(x, y);
            // Matching needs exact ARGB equality, so a blended edge pixel between two sectors
            // falls through to INVALID.
            if (color == LIGHT_COLOR)
                setTouchedSector(Sector.LIGHT);
            else if (color == SCENE_COLOR)
                setTouchedSector(Sector.SCENE);
            else if (color == AREA_COLOR)
                setTouchedSector(Sector.AREA);
            else if (color == UTILITY_COLOR)
                setTouchedSector(Sector.UTILITY);
            else if (color == SYSTEM_COLOR)
                setTouchedSector(Sector.SYSTEM);
            else if (color == INFO_COLOR)
                setTouchedSector(Sector.INFO);
            else if (color == MONITOR_COLOR)
                setTouchedSector(Sector.MONITOR);
            else if (color == SHORTCUT_COLOR)
                setTouchedSector(Sector.SHORTCUT);
            else
                setTouchedSector(Sector.INVALID);
            // The event always reaches the superclass in both branches, after the sector is
            // recorded, so normal press and click handling still happens.
            ret = super.dispatchTouchEvent(event);
        }
        else
        { // 点击区域外
            setTouchedSector(Sector.INVALID);
            ret = super.dispatchTouchEvent(event);
        }
        return ret;
    }

    private void setTouchedSector(Sector sector)
    {
        touchedSector = sector;
    }

    public Sector getTouchedSector()
    {
        return touchedSector;
    }

    public void setLastPressedSector(Sector sector)
    {
        lastPressedSector = sector;
    }

    public Sector getLastPressesSector()
    {
        return lastPressedSector;
    }

    /**
     * A BitmapDrawable returns its own bitmap. Any other drawable is drawn into a new ARGB_8888
     * bitmap at its intrinsic size on every call. Sizes of zero or less are raised to 1, because
     * createBitmap rejects them and drawables with no intrinsic size report -1.
     */
    private Bitmap drawableToBitmap(Drawable drawable)
    {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable)
        {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        }
        else
        {
            int width = drawable.getIntrinsicWidth();
            if (width <= 0)
                width = 1;
            int height = drawable.getIntrinsicHeight();
            if (height <= 0)
                height = 1;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }
}
