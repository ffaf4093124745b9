/*
 * Shows a tabbed list of entries fetched from the server. Sync hides the pager behind a loading
 * animation and asks Syncer for the data. Its callback parses the JSON array into list, and
 * RefreshList then builds an all-entries page plus one page per entry type found, and installs a
 * new pager adapter. Typing in the search box re-runs RefreshList with the new search string. The
 * sync menu item, or a saved new notice, re-runs Sync.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.MyICMPagerAdapter;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.classes.MyICMPage;
import at.selteria.icm5.data.LogData;
import at.selteria.icm5.data.MyICMData;
import at.selteria.icm5.data.NoticeData;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import java.util.Collections;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyICM extends F5DrawerActivity {

    /**
     * Search text handed to each new pager adapter. It starts empty and is replaced on every
     * change in the search box.
     */
    private String searchString = "";
    private Context context;

    /**
     * Entries from the last sync, in response order. Each sync callback replaces it with a new
     * vector before parsing, so a failed sync leaves it empty.
     */
    private Vector<MyICMData> list = new Vector<>();
    /**
     * Options menu kept from onCreateOptionsMenu so InitSearchWidget can find the search item. It
     * is null until then.
     */
    Menu men;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;

    /**
     * onCreate Methode .. überschrieben
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ICM5", "MyICM/onCreate");
        // The module name is stored before super.onCreate, so it is already set when the base
        // activity's onCreate runs. It is also saved as the last used module.
        super.setModule("myicm");
        Functions.setSharedString(this, "LastModule", "myicm");
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_myicm);

        loadDrawerToggle("myicm");

        context = this;
        LogData.d(getContext(), "MyICM", "oncreate");
        Sync();
    }

    /**
     * Starts a fetch and shows the loading animation in place of the pager. The callback restores
     * the view on every path (success, parse failure or error result), so the animation always
     * stops and the pager reappears.
     */
    void Sync() {
        final ViewPager pager = (ViewPager)findViewById(R.id.pager);
        pager.setVisibility(View.GONE);


        ((ImageView)findViewById(R.id.imageView)).setVisibility(View.VISIBLE);
        final AnimationDrawable animation = (AnimationDrawable) ((ImageView) findViewById(R.id.imageView)).getBackground();
        animation.start();

        Syncer.MyICM(this, new SyncParameter(), new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return fr) {
                // A new list is built for each response, so entries from an earlier sync never mix
                // with the new ones.
                list = new Vector<MyICMData>();
                if (!fr.isError()) {
                    try {
                        String textArray = fr.getResponse();
                        JSONArray array = new JSONArray(textArray);
                        int max = array.length();
                        JSONObject inner;
                        for (int j = 0; j < max; j++) {
                            try {
                                // Each element is parsed as an object first, so an element that is
                                // not an object throws here. That element is logged and skipped
                                // while the rest of the array still loads.
                                inner = new JSONObject(array.get(j).toString());
                                MyICMData myICM = new MyICMData();
                                myICM.Load(array.get(j).toString());

                                // The row is the element's index in the response array. A skipped
                                // element leaves a gap, so a failure at element 1 gives rows 0, 2,
                                // 3.
                                myICM.setRow(j);
                                list.add(myICM);
                            } catch (Exception e) {
                                Log.e("ICM5", "MyICM/syncInner", e);
                            }
                        }
                        RefreshList();

                    } catch (Exception e) {
                        // A response that is not a JSON array ends here. RefreshList is not
                        // called, so the pager keeps its previous adapter.
                        Log.e("ICM5", "MyICM/syncOuter", e);
                        Toast.makeText(context, R.string.error_sync, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, R.string.error_sync, Toast.LENGTH_SHORT).show();
                }

                animation.stop();
                ((ImageView) findViewById(R.id.imageView)).setVisibility(View.GONE);

                pager.setVisibility(View.VISIBLE);
            }
       });
    }

    /**
     * Builds the tab pages from list and installs a fresh adapter. The all page has a null type
     * and is always added. Each type seen in list adds its page once, and the keys in pageAdded
     * skip repeats. For example, entries Notice, Task, Notice give all, notices, tasks before
     * sorting, whose order comes from MyICMPage.
     */
    void RefreshList() {
          Vector<MyICMPage> pageList = new Vector<>();
        Vector<String> pageAdded = new Vector<>();

        MyICMPage all = new MyICMPage(null, context.getResources().getString(R.string.page_all));
        pageList.add(all);

        for (MyICMData entry : list) {

            if (entry.getType() == MyICMData.MyICMDataType.Notice) {
                if (!pageAdded.contains("notices")) {
                    pageAdded.add("notices");
                    MyICMPage page = new MyICMPage(MyICMData.MyICMDataType.Notice, context.getResources().getString(R.string.page_notices));
                    pageList.add(page);
                }
            }
            if (entry.getType() == MyICMData.MyICMDataType.Appointment) {
                if (!pageAdded.contains("appointments")) {
                    pageAdded.add("appointments");
                    MyICMPage page = new MyICMPage(MyICMData.MyICMDataType.Appointment, context.getResources().getString(R.string.page_appointments));
                    pageList.add(page);
                }
            }
            if (entry.getType() == MyICMData.MyICMDataType.Subscription) {
                if (!pageAdded.contains("subscriptions")) {
                    pageAdded.add("subscriptions");
                    MyICMPage page = new MyICMPage(MyICMData.MyICMDataType.Subscription, context.getResources().getString(R.string.page_subscriptions));
                    pageList.add(page);
                }
            }
            if (entry.getType() == MyICMData.MyICMDataType.Task) {
                if (!pageAdded.contains("tasks")) {
                    pageAdded.add("tasks");
                    MyICMPage page = new MyICMPage(MyICMData.MyICMDataType.Task, context.getResources().getString(R.string.page_tasks));
                    pageList.add(page);
                }
            }
            if (entry.getType() == MyICMData.MyICMDataType.Mail) {
                if (!pageAdded.contains("mails")) {
                    pageAdded.add("mails");
                    MyICMPage page = new MyICMPage(MyICMData.MyICMDataType.Mail, context.getResources().getString(R.string.page_mails));
                    pageList.add(page);
                }
            }
            if (entry.getType() == MyICMData.MyICMDataType.Call) {
                if (!pageAdded.contains("calls")) {
                    pageAdded.add("calls");
                     MyICMPage page = new MyICMPage(MyICMData.MyICMDataType.Call, context.getResources().getString(R.string.page_calls));
                    pageList.add(page);
                }
            }
        }

        Collections.sort(pageList);

        pager = (ViewPager)findViewById(R.id.pager);

        // A new adapter is built on every refresh so that it uses the current list and search
        // string. Its result callback does nothing.
        pagerAdapter = new MyICMPagerAdapter(getSupportFragmentManager(), context, pageList, list, searchString,new F5Fragment.IFragmentResult() {
            @Override
            public void sendResult(Integer result, Object... args) {
            }
        });
         pager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
         try {
            tabLayout.setupWithViewPager(pager);
             // Index 1 is selected by default. If only the all page exists, getTabAt(1) returns
             // null, and the exception from select is swallowed.
             TabLayout.Tab tmp = tabLayout.getTabAt(1);
            tmp.select();

        } catch (Exception ex ) {}

    }


    /**
     * Androidwidget initialisieren, um das Suchfeld
     * zu realisieren.
     */
    public void InitSearchWidget() {
        // Reads men, so this can only run after the menu is inflated, as onCreateOptionsMenu does.
        final SearchView searchView = (SearchView) men.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {return false;}
            @Override
            public boolean onQueryTextChange(String newText) {
                // RefreshList reinstalls the adapter and moves to tab 1, so the current tab is
                // saved here and restored without animation after the rebuild. A value of -1 means
                // there is no pager yet. Every keystroke triggers a full rebuild.
                final int current = pager != null ? pager.getCurrentItem() : -1;
                searchString = newText;
                RefreshList();
                if (current >= 0) pager.setCurrentItem(current, false);
                return false;
            }
        });
    }

    /**
     * Saves an empty, not-done notice for the current user before opening the editor, so the
     * editor gets an existing id. The id is passed as the key returned by Parameter.SetParameter.
     */
    public void NewNotice() {
        NoticeData item = new NoticeData();
        item.setText("");
        item.setUserId(Globals.getUserId(context));
        item.generateCreatedTime();
        item.setDone(false);
        item.Save(context);

        String parameterId = Parameter.SetParameter(item.getId());
        Intent intent = new Intent(context, Notice2.class);
        intent.putExtra("parameterId", parameterId);
        ((Activity)context).startActivityForResult(intent, Codes.NOTICE);
    }

    /**
     * Options Menü erstellen und Suchfeld initialisieren.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.men = menu;
        getMenuInflater().inflate(R.menu.my_icm, menu);
        InitSearchWidget();
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_add: {
                NewNotice();
                return true;
            }
            case R.id.menu_sync: {
                Sync();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handler, bei Beendigung. Muss immer an die überladene
     * Methode gehen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handler für ActivityResult. Hier muss auf korrekte
     * Übertragung geachtet werden.
     * @param requestCode
     *            Anwendung, von der zurückgekommen wurde
     * @param resultCode
     *            Zurückgegebenes Resultat
     * @param intent
     *            ggf. übertragener Intent (kann null sein)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
         // A CLOSE_ALL result from any child closes this activity and the rest of the stack,
         // whatever the request code.
         if (resultCode == Codes.CLOSE_ALL) {
             this.finish();
            this.closeAllActivities(true);
        } else if (requestCode == Codes.NOTICE && resultCode == Codes.NOTICE_SAVED) {

            // Only a saved notice from the editor that NewNotice opened triggers a reload.
            Sync();
        }
    }
}
