/*
 * Maps each pager position to a new fragment instance. FragmentPagerAdapter calls getItem only
 * when it has no fragment for that position yet.
 */
package cc.ralnero.smarthome.adpter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cc.ralnero.smarthome.AreaFragment;
import cc.ralnero.smarthome.ContainerPage;
import cc.ralnero.smarthome.CurtainFragment;
import cc.ralnero.smarthome.LightFragment;
import cc.ralnero.smarthome.SceneFragment;

/**
 * The pages of ContainerPage. The position of each page is the one ContainerPage names in its
 * FRAGMENT_* constants.
 */
public class FragmentPageAdapter extends FragmentPagerAdapter {

	/**
	 * This count must cover every FRAGMENT_* position used below, or the pager never reaches those
	 * pages.
	 */
	private static final int PAGE_COUNT = 4;

	public FragmentPageAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case ContainerPage.FRAGMENT_CURTAIN:
			return new CurtainFragment();
		case ContainerPage.FRAGMENT_SCENE:
			return new SceneFragment();
		case ContainerPage.FRAGMENT_AREA:
			return new AreaFragment();
		case ContainerPage.FRAGMENT_LIGHT:
		// Any position not matched above, such as one out of range, falls through to a light page
		// instead of returning null.
		default:
			return new LightFragment();
		}
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}
}
