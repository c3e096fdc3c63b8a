/*
 * Stand-in for EcoGallery of the EcoGallery widget library, which no registry serves: a
 * horizontal gallery of the SpinnerAdapter's items. Only what the app calls.
 */
package us.feras.ecogallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SpinnerAdapter;

public class EcoGallery extends EcoGalleryAdapterView<SpinnerAdapter> {
	public EcoGallery(Context context) {
		super(context);
	}

	public EcoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EcoGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Whether the listener may be told while the row is flung. Here only a tap changes the
	 * selection, never a fling, so either value gives the same calls.
	 */
	public void setCallbackDuringFling(boolean shouldCallback) {
	}
}
