/*
 * Shows GPS status on a tab-driven ViewPager: a text page, a rover-satellite page and, when the
 * GPS component reports advanced GPS, a base-satellite page. Tabs and pages are kept in step both
 * ways: picking a tab moves the pager, and swiping selects the matching tab. While resumed, the
 * activity is registered as a GPS data listener, and each update is handed only to the fragment of
 * the page on screen. The shared MapComponent instance supplies the GPS component for the page set
 * and for the listener registration.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.android.ActivityWithAdjustedActionBar;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.fragments.GpsStatusSatsFragment;
import pl.com.norveno.android.libs.mlas.fragments.GpsStatusTextFragment;
import pl.com.norveno.android.mapview.MapComponent;

public class GpsSatelliteStatusActivity extends ActivityWithAdjustedActionBar
        implements GpsMapComponent.GpsDataChangedListener, ActionBar.TabListener, ViewPager.OnPageChangeListener {
    private static final String TAG = "GpsSatelliteStatusActivity";

    /**
     * Set in onCreate; onResume and onPause depend on it already being there.
     */
    private MapComponent mapComponent;

    private FragmentPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.updateResources(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.gps_info_title);

        setContentView(R.layout.activity_gps_satellite_status);
        mapComponent = MapComponent.getInstance();

        // Read once here; the page arguments built from it do not change if localization is
        // switched while the screen is open.
        boolean localizationEnabled = mapComponent.getGpsComponent().isLocalizationEnabled();

        viewPager = findViewById(R.id.view_pager);
        // isAdvancedGps is passed as hasBaseSatellites and also decides the third tab below, so
        // the tab count and getCount both come out as 2 or 3, and every page index has a tab for
        // onPageSelected.
        pagerAdapter = new ViewAdapter(getSupportFragmentManager(),
                                       mapComponent.getGpsComponent().isAdvancedGps(), localizationEnabled);
        viewPager.setAdapter(pagerAdapter);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab(actionBar.newTab().setText(R.string.gps_status_position).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(R.string.gps_status_rover).setTabListener(this));
        if (mapComponent.getGpsComponent().isAdvancedGps()) {
            actionBar.addTab(actionBar.newTab().setText(R.string.gps_status_base).setTabListener(this));
        }
        // Attached after all tabs exist, so onPageSelected can always find a tab at the page's
        // position.
        viewPager.setOnPageChangeListener(this);

        ActionBarBackgroundAdjuster.adjustActionBar(actionBar, getResources());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so updates arrive only while the screen is in the
        // foreground.
        mapComponent.getGpsComponent().registerGpsDataChangedListener(this);
    }

    @Override
    protected void onPause() {
        GpsMapComponent gps = mapComponent.getGpsComponent();
        // Removed before super.onPause, so no update is forwarded once the activity starts
        // pausing.
        gps.unregisterGpsDataChangedListener(this);
        super.onPause();
    }

    @Override
    public void onStartUpdatingGps() {
    }

    @Override
    public void onStopUpdatingGps() {
    }

    @Override
    public void onDataChanged(GpsMapComponent gps) {
        // The cast assumes every page fragment implements GpsDataChangedListener. instantiateItem
        // gives the page's fragment that the fragment manager holds, a restored one too.
        GpsMapComponent.GpsDataChangedListener fragment = (GpsMapComponent.GpsDataChangedListener)pagerAdapter.instantiateItem(
                viewPager, viewPager.getCurrentItem());
        // A null result is skipped instead of forwarded.
        if (fragment != null) {
            fragment.onDataChanged(gps);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The tab position equals the page index because tabs are added in the adapter's page
        // order: text, rover, base.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        ActionBar ab = getSupportActionBar();
        // Selecting a different tab fires onTabSelected, which sets the pager to the page it
        // already shows, so the two listeners do not loop.
        ab.selectTab(ab.getTabAt(position));
    }

    /**
     * All three fragments are built up front. FragmentPagerAdapter calls getItem only for
     * positions the fragment manager does not already hold, so after a restore these new instances
     * may go unused.
     */
    public static class ViewAdapter extends FragmentPagerAdapter {
        private static final int MAX_PAGES = 3;
        private final boolean hasBaseSatellites;

        private final List<Fragment> fragments;

        public ViewAdapter(FragmentManager fm, boolean hasBaseSatellites, boolean localizationEnable) {
            super(fm);
            this.hasBaseSatellites = hasBaseSatellites;
            fragments = new ArrayList<Fragment>(MAX_PAGES);

            // "gpsActive" is only ever put as false; when localization is enabled the key is
            // simply absent from all three bundles.
            Bundle bundleText = new Bundle(1);
            if(!localizationEnable) {
                bundleText.putBoolean("gpsActive", false);
            }
            Fragment textFragment = new GpsStatusTextFragment();
            textFragment.setArguments(bundleText);

            // showing mode 0: rover satellites
            Bundle bundleSatsMySats = new Bundle(2);
            bundleSatsMySats.putInt("satelliteShowingMode", 0);
            if(!localizationEnable) {
                bundleSatsMySats.putBoolean("gpsActive", false);
            }
            Fragment roverSatsFragment = new GpsStatusSatsFragment();
            roverSatsFragment.setArguments(bundleSatsMySats);

            // showing mode 1: base satellites
            Bundle bundleSatsBaseSats = new Bundle(2);
            bundleSatsBaseSats.putInt("satelliteShowingMode", 1);
            if(!localizationEnable) {
                bundleSatsBaseSats.putBoolean("gpsActive", false);
            }
            Fragment baseSatsFragment = new GpsStatusSatsFragment();
            baseSatsFragment.setArguments(bundleSatsBaseSats);

            // The insertion order fixes the page index: 0 text, 1 rover, 2 base. The base fragment
            // is built even when getCount hides it.
            fragments.add(textFragment);
            fragments.add(roverSatsFragment);
            fragments.add(baseSatsFragment);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions above 2 yield null; the pager does not ask for them because getCount is at
            // most 3.
            return position > MAX_PAGES - 1 ? null : fragments.get(position);
        }

        @Override
        public int getCount() {
            // 3 pages with base satellites, otherwise 2, which drops the base page at index 2.
            return hasBaseSatellites ? MAX_PAGES : MAX_PAGES - 1;
        }
    }
}
