package at.selteria.icm5.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.base.F5FragmentStatePagerAdapter;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.fragments.InventoryListFragment;
import at.selteria.icm5.fragments.InventoryNavigationFragment;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

/**
 * Modul "inventory": die Inventarliste (Seite des Servers, neues Inventar über den Button) und das
 * Inventar in der Nähe. Die Nähe braucht die Standort-Berechtigung, ohne sie gibt es nur die Liste.
 */
public class Inventory extends F5DrawerActivity {

    private static final int PERM_REQUEST = 1;
    private static final int MENU_NAVIGATION = 1;

    private boolean located;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setModule("inventory");
        Functions.setSharedString(this, "LastModule", "inventory");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory);
        loadDrawerToggle("inventory");

        located = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!located) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERM_REQUEST);
        }

        // Die Nähe ist nie die erste Seite: sie lädt, sobald sie sichtbar wird, und braucht dafür ihre Ansicht.
        F5Fragment[] fragments = located
                ? new F5Fragment[]{InventoryListFragment.newInstance(), InventoryNavigationFragment.newInstance()}
                : new F5Fragment[]{InventoryListFragment.newInstance()};
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new Pages(getSupportFragmentManager(), fragments, getString(R.string.inventory_page_list), getString(R.string.inventory_page_nearby)));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        sync(false);
    }

    /**
     * Lädt das Inventar (mit den Positionen seiner Standorte) für die Nähe; force lädt es auch kurz
     * nach dem letzten Laden.
     */
    private void sync(boolean force) {
        MultiSyncer.SyncForNFC(this, force, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return result) {
                InventoryNavigationFragment navigation = find(InventoryNavigationFragment.class);
                if (navigation != null && navigation.getView() != null && navigation.getUserVisibleHint()) {
                    navigation.loadList();
                }
            }
        });
    }

    private <T extends Fragment> T find(Class<T> cls) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) return cls.cast(fragment);
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (located) {
            menu.add(0, MENU_NAVIGATION, 0, R.string.start_navigation);
        }
        getMenuInflater().inflate(R.menu.sync, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_NAVIGATION && find(InventoryNavigationFragment.class) != null) {
            find(InventoryNavigationFragment.class).startNavigation();
            return true;
        } else if (item.getItemId() == R.id.menu_sync) {
            sync(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERM_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Codes.INVENTORY_HANDOVER) {
            // gespeichertes Inventar: Liste neu laden und Inventar für die Nähe holen
            InventoryListFragment list = find(InventoryListFragment.class);
            if (list != null && list.getView() != null) list.loadData();
            sync(true);
        } else if (resultCode == Codes.CLOSE_ALL.intValue()) {
            finish();
            closeAllActivities(true);
        }
    }

    /**
     * Seiten eines Inventar-Moduls. Als FragmentPagerAdapter meldet er den Seiten ihre Sichtbarkeit
     * (setUserVisibleHint), davon laden die Nähe und die Bewegungen.
     */
    static class Pages extends F5FragmentStatePagerAdapter {

        private final F5Fragment[] fragments;
        private final String[] titles;

        Pages(FragmentManager fm, F5Fragment[] fragments, String... titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public void SendAction(Integer position, Integer action, Object... values) {
            fragments[position].SendAction(action, values);
        }
    }
}
