/*
 * Shows the cash register's articles for one article group as a tappable grid, and adds a tapped
 * article to the currently open sale. load syncs the cash register data, then loads the print
 * header store and after it the article store, and only then builds the list. refreshList first
 * rebuilds the group list from the loaded articles and then shows only the articles of
 * current_group. Tapping the group label opens a chooser, and the picked group sets current_group
 * and refreshes the grid. openedSale and openedSalePos are shared between loading and addToSale,
 * and each change to the sale is reported to the host with Codes.REFRESHLIST.
 */
package at.selteria.icm5.fragments;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.activities.CashRegisterArticles;
import at.selteria.icm5.adapters.CashRegisterArticlesAdapter;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.CashRegisterSaleData;
import at.selteria.icm5.data.CashRegisterSalePositionData;
import at.selteria.icm5.data.DataStore;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnCallback;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class CashRegisterArticlesFragment extends F5Fragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {

private RecyclerView recyclerView;
private FloatingActionButton fab;
private DataStore articles;
private DataStore printHeader;
/**
 * Selects three grid columns instead of two in refreshList; it comes from saved state or, failing
 * that, from the shared preference with the same key.
 */
private boolean sideBySide = false;
private StaggeredGridLayoutManager staggeredGridLayoutManager;
private TextView text_group;
private LinearLayout layout_menu;
private Spinner spin_groups;
/**
 * Group whose articles are listed. It stays empty until readGroups picks the first group found,
 * and is set back to empty when no groups exist; articles without ARTICLE_GROUP belong to the
 * empty group.
 */
private String current_group = "";
/**
 * Distinct groups in order of first appearance among non-discount articles, rebuilt by readGroups
 * on every refresh.
 */
private Vector<String> groups;
/**
 * Open sale read from the database after each sync, or created by addToSale on the first tap when
 * none exists; null means no sale is open.
 */
private CashRegisterSaleData openedSale;
private Vector<CashRegisterSalePositionData> openedSalePos;

/**
 * Puts the flag into the fragment arguments, while onCreate takes its own flag from saved state or
 * the shared preference.
 */
public static CashRegisterArticlesFragment newInstance(boolean sideBySide) {
    CashRegisterArticlesFragment fragment = new CashRegisterArticlesFragment();
    Bundle args = new Bundle();
    args.putBoolean("sideBySide", sideBySide);
    fragment.setArguments(args);
    return fragment;
}

@Override
public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContext(getActivity());
    // A restored instance keeps its own flag; a fresh one follows the stored preference.
    if (savedInstanceState != null) {
        sideBySide = savedInstanceState.getBoolean("sideBySide", false);
    } else
        sideBySide = Functions.getSharedBoolean(getContext(), "sideBySide", false);
}

@Override
public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("sideBySide", sideBySide);
}

@Override
public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    setContext(getActivity());
    if (savedInstanceState != null) {
        sideBySide = savedInstanceState.getBoolean("sideBySide", false);
    } else
        sideBySide = Functions.getSharedBoolean(getContext(), "sideBySide", false);

}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setContext(getActivity());
    rootView = inflater.inflate(R.layout.fragment_cashregisterarticles, container, false);
    fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
    recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
    recyclerView.setHasFixedSize(true);
    text_group = (TextView) rootView.findViewById(R.id.text_group);
    layout_menu = (LinearLayout) rootView.findViewById(R.id.layout_menu);
    spin_groups = (Spinner) rootView.findViewById(R.id.spin_groups);
    // The label acts as the group selector. With groups loaded it opens a chooser listing them in
    // the order of groups, and the callback's first argument is the picked index, so index 1 of
    // [Drinks, Food] selects Food and rebuilds the grid.
    text_group.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (groups != null && groups.size() > 0) {
                CharSequence[] items = groups.toArray(new CharSequence[groups.size()]);
                final IOnCallback onCallback = new IOnCallback() {
                    @Override
                    public void onCallback(Object... o) {
                        int which = (Integer) o[0];
                        current_group = (String) groups.elementAt(which);
                        text_group.setText(current_group);
                        refreshList();
                    }
                };
                Interface.OpenSpinner(getContext(), getResources().getString(R.string.cashregister_choose_groups), items, onCallback);
            } else
                Toast.makeText(getContext(), getResources().getString(R.string.cashregister_no_groups_available), Toast.LENGTH_LONG).show();
        }
    });
    // Loads without forcing a sync but with the loading indicator, so the grid stays hidden until
    // the article store answers.
    load(false, true);
    return rootView;
}

/**
 * Creates fresh stores on every call, so each load reads them anew. The print header sync is
 * limited to this device through the DEVICEID parameter, and articles are filtered by the current
 * user.
 */
private void initDataStore() {
    articles = new DataStore(getContext(), "CashRegisterArticles");
    articles.setSyncQuery("CashRegister/Articles");
    articles.setEnableUserFilter(true);
    printHeader = new DataStore(getContext(), "PrintHeader");
    printHeader.setSyncQuery("CashRegister/PrintHeader");
    SyncParameter parameter = new SyncParameter();
    parameter.add("DEVICEID", Globals.getDeviceId());
    printHeader.setSyncParameter(parameter);
}

/**
 * Runs strictly nested: the cash register sync first, then the open sale is read, then the print
 * header, then the articles. refreshList runs only in the innermost callback, after both stores
 * have answered. forceSync is passed to both store loads, and ShowLoading hides the grid at the
 * start and shows it again at the end, on success or error.
 */
private void load(final boolean forceSync, final boolean ShowLoading) {
    if (ShowLoading) {
        showLoading(fab);
        recyclerView.setVisibility(View.GONE);
    }
    MultiSyncer.SyncCashRegister(getContext(), false, forceSync, new Syncer.OnCallback() {
        @Override
        public void onCallback(F5Return result) {
            // Read after the sync so that a sale changed by the sync is picked up before articles
            // are tapped.
            openedSale = CashRegisterSaleData.getOpenedSale(getContext());
            if (openedSale != null)
                openedSalePos = CashRegisterSalePositionData.getSalePositions(getContext(), openedSale.getId(), 0L);
            initDataStore();
            printHeader.load(new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return result) {
                    articles.load(new Syncer.OnCallback() {
                        @Override
                        public void onCallback(F5Return result) {
                            if (ShowLoading) {
                                hideLoading(fab);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                            // On error the grid is not rebuilt; the message goes to a snackbar
                            // anchored on the button, or to a toast when the button is missing.
                            if (!result.isError()) {
                                refreshList();
                                SendResult(Codes.REFRESHLIST);
                            } else {
                                if (fab != null)
                                    Snackbar.make(fab, result.getResponse(), Snackbar.LENGTH_LONG).show();
                                else
                                    Toast.makeText(getContext(), result.getResponse(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }, forceSync);
                }
            }, forceSync);
        }
    });
}

/**
 * With no open sale a new one is created. An existing sale whose position list is empty and whose
 * creation day differs from today is marked for removal and replaced by a new sale, so a stale
 * empty sale from an earlier day never receives today's articles. The sale is stamped with user,
 * device and finance device and saved before positions are touched, so a new position gets the
 * sale's id.
 */
private void addToSale(JSONObject jsonArticle) {
    Boolean artInPos = false;
    if (openedSale == null) {
        openedSale = (CashRegisterSaleData) CashRegisterSaleData.newForDb(CashRegisterSaleData.class);
        openedSalePos = new Vector<>();
    } else {
        //ToDO: wird schon beim Initalisieren erledigt!!!
        openedSalePos = CashRegisterSalePositionData.getSalePositions(getContext(), openedSale.getId(), CashRegisterSalePositionData.PositionTypes.ALL.getNumVal());
        if (openedSalePos.size() == 0 &&
                DF.CompareCalendarDate(DF.FromLong((Long) openedSale.getValue("time_created")), DF.Now()) != 0) {
            //leerer Vorgang an einem anderen Tag vorhanden --> loeschen
            openedSale.setRemove(true);
            openedSale.setLocal(true);
            openedSale.save(getContext());
            //ToDo: vielleicht Eintraege in der LOG darauf hinweisen und es wird gleich erledigt
            openedSale = (CashRegisterSaleData) CashRegisterSaleData.newForDb(CashRegisterSaleData.class);
            openedSalePos = new Vector<>();
        }
    }
    openedSale.setLocal(true);
    openedSale.setWf(0);
    openedSale.setUserId(Globals.getUserId(getContext()));
    openedSale.setDeviceId(CashRegisterArticles.GetCashRegisterDeviceId());
    openedSale.setFinanceDeviceId(CashRegisterArticles.GetCashRegisterFinanceDeviceId());
    openedSale.save(getContext());
    try {
        // Every position with the tapped article's ID goes up by one; if none matches, a new
        // position with amount 1 is added. Tapping article 42 twice therefore gives one position
        // with amount 2, not two positions.
        for (CashRegisterSalePositionData pos : openedSalePos) {
            if (pos.getArticleId() == jsonArticle.getLong("ID")) {
                pos.setAmount(pos.getAmount() + 1.0);

                pos.setLocal(true);
                pos.save(getContext());
                artInPos = true;
            }
        }
    } catch (Exception ex) {
    }

    if (!artInPos) {
        CashRegisterSalePositionData newPos =
                (CashRegisterSalePositionData) CashRegisterSalePositionData.newForDb(CashRegisterSalePositionData.class);
        newPos.setLocal(true);
        newPos.setSaleId(openedSale.getId());
        newPos.setArticle(jsonArticle);
        newPos.setAmount(1.0);
        newPos.save(getContext());
    }
    // Totals are recomputed from the stored positions before the host is told to refresh, so the
    // sale view shows the new sum.
    openedSale.recalculate(getContext(), null);
    SendResult(Codes.REFRESHLIST);
}

/**
 * An IS_DISCOUNT of -1 excludes an article, while a missing flag reads as 0 and keeps it. For
 * articles in groups Drinks, Food, Drinks the result is [Drinks, Food], and an empty current_group
 * becomes Drinks.
 */
private void readGroups() {

    JSONArray j_data = articles.get(new DataStore.IFilterGet() {
        @Override
        public boolean filterOk(JSONObject jo) {
            //Rabattartikel sollen nicht angezeigt werden
            return jo.optInt("IS_DISCOUNT") != -1;
        }
    });
    groups = new Vector<String>();

    try {
        for (int i = 0; i < j_data.length(); i++) {
            JSONObject j_article = j_data.getJSONObject(i);
            String val = j_article.optString("ARTICLE_GROUP", "");
            if (groups.contains(val) == false)
                groups.add(val);
        }
    } catch (Exception ex) {
    }

    if (current_group.equals("") && groups.size() > 0)
        current_group = groups.get(0);
    else if (groups.size() == 0)
        current_group = "";
    text_group.setText(current_group);
}

/**
 * readGroups runs first so that current_group is set before filtering. The grid then holds only
 * the non-discount articles of that group, with a new adapter and layout manager each time, and a
 * tap goes to addToSale.
 */
private void refreshList() {
    if (articles == null)
        initDataStore();
    readGroups();
    JSONArray j_data = articles.get(new DataStore.IFilterGet() {
        @Override
        public boolean filterOk(JSONObject jo) {
            //alles wo es zu einer Warengruppr befindet +++++
            return jo.optInt("IS_DISCOUNT") != -1 && (jo.optString("ARTICLE_GROUP", "").equals(current_group));
        }
    });
    if (j_data != null) {
        final CashRegisterArticlesAdapter adapter = new CashRegisterArticlesAdapter(getContext(), j_data, new CashRegisterArticlesAdapter.IOnClick() {
            @Override
            public void onItemClicked(JSONObject data, int position) {
                addToSale(data);
            }
        });
        // Wider layouts get three columns, otherwise two.
        int columns = sideBySide ? 3 : 2;
        staggeredGridLayoutManager =
                new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        recyclerView.setAdapter(adapter);
    }
}

/**
 * REFRESHLIST rereads the open sale and recomputes its totals before redrawing; SYNC reloads
 * everything with a forced sync and the loading indicator.
 */
@Override
public void SendAction(Integer action, Object... data) {
    if (action == Codes.REFRESHLIST) {
        openedSale = CashRegisterSaleData.getOpenedSale(getContext());
        if (openedSale != null)
            openedSale.recalculate(getContext(), null);
        refreshList();
    } else if (action == Codes.SYNC) {
        load(true, true);
    }
}

/**
 * Listener methods required by the implemented interfaces; they do nothing.
 */
@Override
public void onClick(View view) {
}

@Override
public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
}

@Override
public void onNothingSelected(AdapterView<?> adapterView) {
}
}
