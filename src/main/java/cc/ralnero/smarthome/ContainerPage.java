/*
 * Hosts a ViewPager with a page for each of lights, curtains, scenes and areas. The page to open
 * comes from the EXTRA_WHICH_FRAGMENT intent extra, both at creation and when a new intent reaches
 * the running instance. The action bar title follows the selected page through onPageSelected.
 */
package cc.ralnero.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import cc.ralnero.smarthome.adpter.FragmentPageAdapter;

public class ContainerPage extends BaseActivity implements ViewPager.OnPageChangeListener {
    /**
     * These values are used both as ViewPager positions and as the cases in setActionBarTitle.
     */
    public static final int FRAGMENT_LIGHT = 0;
    public static final int FRAGMENT_CURTAIN = 1;
    public static final int FRAGMENT_SCENE = 2;
    public static final int FRAGMENT_AREA  = 3;

    private FragmentPageAdapter mDemoCollectionPagerAdapter;
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container_page);

        // When the extra is missing, the pager opens on the lights page.
        int whichFragment = getIntent().getIntExtra("cc.ralnero.smarthome.EXTRA_WHICH_FRAGMENT", FRAGMENT_LIGHT);
        mDemoCollectionPagerAdapter = new FragmentPageAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mDemoCollectionPagerAdapter);
        // false jumps straight to the page without a scroll animation.
        mViewPager.setCurrentItem(whichFragment, false);
        // The listener is attached only afterwards, so the title for the first page is set here
        // directly.
        setActionBarTitle(whichFragment);
        mViewPager.setOnPageChangeListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The transparent colour resource hides the action bar icon.
        getSupportActionBar().setIcon(android.R.color.transparent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Here -1 means "no page requested", and the pager stays as it is. A real change of page
        // fires onPageSelected, which updates the title.
        int whichFragment = intent.getIntExtra("cc.ralnero.smarthome.EXTRA_WHICH_FRAGMENT", -1);
        if (whichFragment != -1 && mViewPager != null) {
            mViewPager.setCurrentItem(whichFragment, false);
        }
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Positions outside the four constants leave the current title unchanged.
     */
    private void setActionBarTitle(int whichFragment) {
        switch (whichFragment) {
            case FRAGMENT_AREA:
                getSupportActionBar().setTitle("区域");
                break;
            case FRAGMENT_CURTAIN:
                getSupportActionBar().setTitle("窗帘");
                break;
            case FRAGMENT_LIGHT:
                getSupportActionBar().setTitle("灯光控制");
                break;
            case FRAGMENT_SCENE:
                getSupportActionBar().setTitle("场景");
                break;
        }
    }

    @Override
    public void onPageSelected(int position) {
        setActionBarTitle(position);
    }
}
