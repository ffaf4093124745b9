/*
 * Shows a searchable list of one kind of record and hands the picked record back to the calling
 * activity. onCreate reads the ident and its extras into fields and sets the toolbar title.
 * RefreshList then rebuilds the shared items vector from the data source for that ident, filtered
 * by the current search text, and binds it to the list. Every change of the search text calls
 * RefreshList again. A tap, or the single-entry auto-select, runs chooseItem, which turns the
 * entry into a parameter string, sets the result and finishes.
 */
package at.selteria.icm5.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import at.selteria.icm5.BuildConfig;
import at.selteria.icm5.R;
import at.selteria.icm5.adapters.CatalogAdapter;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.FacilityManagementTree;
import at.selteria.icm5.data.ArticleData;
import at.selteria.icm5.data.ArticleTemplateData;
import at.selteria.icm5.data.CheckpointData;
import at.selteria.icm5.data.CustomerData;
import at.selteria.icm5.data.DataStore;
import at.selteria.icm5.data.DataStoreArticle;
import at.selteria.icm5.data.DataStoreAssignmentEmployeeArticle;
import at.selteria.icm5.data.DispoEmployeeData;
import at.selteria.icm5.data.EmployeeData;
import at.selteria.icm5.data.FacilityData;
import at.selteria.icm5.data.ProfileData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.data.ResourceData;
import at.selteria.icm5.data.ServiceData;
import at.selteria.icm5.data.StoreData;
import at.selteria.icm5.data.TextTemplateData;
import at.selteria.icm5.data.VehicleData;
import at.selteria.icm5.data.VehicleEmployeeData;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.ICatalogDisplay;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists one kind of catalog entry, chosen by the ident parameter, and filters it by the search
 * text. The chosen entry goes back under "parameterId" with result code CATALOG_CHOOSEN.
 */
public class Catalog extends F5BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Built only when a refresh yields at least one entry; chooseItem reads the chosen object from
     * it for idents it does not reload by id.
     */
    CatalogAdapter adapter;
    /**
     * Rebuilt on every refresh; its positions match the adapter's positions, which onItemClick and
     * chooseItem rely on.
     */
    Vector<ICatalogDisplay> items;
    /**
     * Chooses both the source RefreshList reads and the way chooseItem loads the chosen entry; a
     * value no branch matches leaves the list empty.
     */
    String ident;
    /**
     * Current query text; empty means no filtering. The database getters receive it directly,
     * while the in-memory filters below match it as a case-insensitive substring.
     */
    String search = "";
    /**
     * Set in onCreateOptionsMenu; InitSearchWidget looks up the search item in it, so it must be
     * set before that call.
     */
    Menu men;
    Context context;
    private ListView vehicleListView;
    private TextView noEntriesTextView;


    long assignmentId = -1; // dient für Einschränkung des Ressourcencartalogs

    /**
     * Stays -1 unless a texttemplate call supplies templateType; RefreshList passes it to
     * TextTemplateData.getForType.
     */
    int templateType = -1;

    /**
     * Only the stores catalog uses it, to list the store rows of this article.
     */
    long articleId = -1; // aktueller Cartikel
    /**
     * Only the checkpoint catalog uses it, to load the facility whose checkpoints are listed.
     */
    long facilityId = -1; // ausgwählte Anlage
    /**
     * For articles, -1 means no service is given and no template articles are moved to the top.
     */
    long serviceId = -1; // ausgewählter Arbeitsschein

    /**
     * The article options below are filled only for the articles ident and passed unchanged to
     * ArticleData.getListForCatalog; fromServiceAssignments and articlesOnlyOwn also choose the
     * assignment-article filter in RefreshList.
     */
    String articleType = "all";
    Boolean articlesOnlyOwn = false;
    Boolean articlesOnlyService = false;
    Boolean articlesMustHaveStore = false;
    Boolean fromOnlineManager = false;
    Boolean fromServiceAssignments = false;
    /**
     * When true, a refresh selects its single entry, or closes the catalog if it finds none or
     * several.
     */
    Boolean closeAfterLoad_selectIfOnlyOne = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ICM5", "Catalog/onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog);
        loadToolBar();

        context = this;

        // Ergebnisliste vorbereiten
        vehicleListView = (ListView) findViewById(R.id.listView);
        noEntriesTextView = (TextView) findViewById(R.id.txt_no_entries);

        // Parameter
        Bundle extras = getIntent().getExtras();
        // The parameter must be a String ident; without one the activity finishes at once and sets
        // no result.
        ident = (String) Parameter.GetParameter(extras);
        if (ident == null) {
            finish();
            return;
        }
        else if (ident.equals("vehicles")) getSupportActionBar().setTitle(getResources().getString(R.string.cat_vehicles));
        else if (ident.startsWith("employees") || ident.equals("dispoemployee")) getSupportActionBar().setTitle(getResources().getString(R.string.cat_employees));
        else if (ident.equals("profiles")) getSupportActionBar().setTitle(getResources().getString(R.string.cat_profiles));
        else if (ident.equals("facilities")) getSupportActionBar().setTitle(getResources().getString(R.string.cat_facilities));
        else if (ident.equals("articles")) {
            // Each option falls back to a default when the caller omits it, so an articles call
            // with no extras lists all article types with no restriction.
            articleType = extras.getString("type", "all");
            articlesOnlyOwn = extras.getBoolean("onlyOwn", false);
            articlesOnlyService = extras.getBoolean("onlyService", false);
            articlesMustHaveStore = extras.getBoolean("mustHaveStore", false);
            fromOnlineManager = extras.getBoolean("fromOnlineManager", false);
            fromServiceAssignments = extras.getBoolean("fromServiceAssignments", false);
            assignmentId = extras.getLong("assignmentId", -1);
            serviceId = extras.getLong("serviceId", -1);
            // Both machine types get the machine title; any other type gets the article title.
            if (articleType.equals("machines") || articleType.equals("machineimparting")) getSupportActionBar().setTitle(getResources().getString(R.string.choose_machine));
            else getSupportActionBar().setTitle(getResources().getString(R.string.choose_article));
        }
        else if (ident.equals("resources")) {
            getSupportActionBar().setTitle(getResources().getString(R.string.cat_resources));
            // getLong without a default yields 0 when the extra is missing, so the resource list
            // is then requested with assignment 0.
            assignmentId = extras.getLong("assignmentId");
        }
        else if (ident.equals("articles_discount")) {
            // Artikelkatalog Rabattartikel
            getSupportActionBar().setTitle(getResources().getString(R.string.cashregister_choose_discount_article));
        }
        else if (ident.equals("texttemplate")) {
            // Formulartextvorlagen
            getSupportActionBar().setTitle(getResources().getString(R.string.texttemplate));
            try {
                // An exception while reading the extra is ignored, so templateType keeps its -1
                // default.
                templateType = extras.getInt("templateType");
            } catch (Exception e) {
            }
        }
        else if (ident.equals("customers")) {
            // Kunden
            getSupportActionBar().setTitle(getResources().getString(R.string.choose_customer));
        }
        else if (ident.equals("stores")) {
            // Artikel aus dem Lager (eine Zeile je Ort)
            articleId = extras.getLong("articleId");
            getSupportActionBar().setTitle(getResources().getString(R.string.choose_store));
        }
        else if (ident.equals("checkpoint")) {
            // Zustandspunkte einer Anlage
            facilityId = extras.getLong("facilityId");
            getSupportActionBar().setTitle(getResources().getString(R.string.choose_checkpoint));
        }

        // This first refresh runs while closeAfterLoad_selectIfOnlyOne is still false, so it only
        // fills the list.
        RefreshList();

        // The flag is read only now, so just the next refresh can auto-select the single entry or
        // close the catalog.
        closeAfterLoad_selectIfOnlyOne = extras.getBoolean("closeAfterLoad_selectIfOnlyOne", false);
        // With the flag set, this refresh calls chooseItem or finish; without it, the same list is
        // built a second time.
        RefreshList();
    }



    /**
     * Rebuilds items from the source chosen by ident and the current search. It shows the list or
     * the empty-state text, then applies the auto-select rule. Called from onCreate and on every
     * search text change.
     */
    void RefreshList() {
        ListView list = (ListView) findViewById(R.id.listView);

        // A fresh vector on each call drops every entry of the previous search.
        items = new Vector<ICatalogDisplay>();
        if (ident.equals("vehicles")) {
            // Fahrzeugliste Befüllen -> Fahrzeuge nach dem Suchtext filtern
            List<VehicleData> vehicles = VehicleData.Get(context, search);

            // With the profile key or the IS_MR build flag, only vehicles assigned to the
            // logged-in user are offered; otherwise every vehicle that matches the search is.
            if (ProfileKeyData.IsKeySet(context, "ONLY_OWN_VEHICLES") || BuildConfig.IS_MR) {

                // A vehicle is added once for each assignment row of the user that carries its id.
                for (VehicleData vehicleData : vehicles) {
                    // Ermittle alle Fahrzeug-IDs des angemeldeten Mitarbeiters
                    List<VehicleEmployeeData> vehicleEmployeeDatas = VehicleEmployeeData.getUserVehicles(context,  Globals.getUserId(context));

                    // Prüfen ob das Fahrzeug dem Mitarbeiter zugewiesen ist,
                    // nur dann dieses den Fahrzeugen zuweisen
                    for (VehicleEmployeeData vehicleEmployeeData : vehicleEmployeeDatas) {
                        // Matches the vehicle's id against the vehicle id of the assignment row.
                        if(vehicleData.getId() == vehicleEmployeeData.getVehicleId()) {
                            if (isCatalogDisplayNotEmpty(vehicleData)) {
                                items.add(vehicleData);
                            }
                        }
                    }
                }
            } else {
                for (VehicleData vehicleData : vehicles) {
                    if (isCatalogDisplayNotEmpty(vehicleData)) {
                        items.add(vehicleData);
                    }
                }
            }
        }
        else if (ident.equals("employees")) {
            // This employee list uses the same profile key as the vehicles: when it is set, only
            // the logged-in user can be picked, and the loop stops at the first match.
            if (ProfileKeyData.IsKeySet(context, "ONLY_OWN_VEHICLES")) {
                for (EmployeeData e : EmployeeData.Get(context, search)) {
                    // Nur den gerade angemeldeten Mitarbeiter zum Auswählen anbieten
                    if (e.getId() == Globals.getUserId(context) && isCatalogDisplayNotEmpty(e)) {
                        items.add(e);
                        break;
                    }
                }
            } else {
                // Einfach alle Mitarbeiter anbieten
                for (EmployeeData e : EmployeeData.Get(context, search)) {
                    if (isCatalogDisplayNotEmpty(e)) {
                        items.add(e);
                    }
                }
            }
        }
        else if (ident.equals("employees_tags")) {
            // Same empty-entry rule as the other sources; the search text goes to GetWithoutTag.
            for (EmployeeData e : EmployeeData.GetWithoutTag(context, search))
                if (isCatalogDisplayNotEmpty(e))
                    items.add(e);
        }
        else if (ident.equals("profiles")) {
            for (ProfileData e : ProfileData.Get(context, search))
                if (isCatalogDisplayNotEmpty(e))
                    items.add(e);
        }
        else if (ident.equals("facilities")) {
            for (FacilityData e : FacilityData.Get(context, search))
                if (isCatalogDisplayNotEmpty(e))
                    items.add(e);
        }
        else if (ident.equals("resources")) {
            // The resource list is narrowed by the assignmentId taken from the extras, plus the
            // search text.
            for (ResourceData e : ResourceData.Get(context, assignmentId, search))
                if (isCatalogDisplayNotEmpty(e))
                    items.add(e);
        }
        else if (ident.equals("articles")) {

            // Speichert alle ArticleTemplateData Objekte der entsprechenden Arbeitssheine
            Vector<ArticleTemplateData> existedArticleTemplateDatas = new Vector<ArticleTemplateData>();

            // Only when a service is given are its assignment's template articles loaded to decide
            // the order.
            if (serviceId != -1) {
                // Ermittle den Arbeitsschein, um dann seine assignmentId verwenden zu können
                ServiceData serviceData = ServiceData.load(ServiceData.class, this.context, serviceId);

                // A missing service or an assignment id of 0 or less leaves the template list
                // empty, so every article goes to the second group.
                if (serviceData != null && serviceData.getAssignmentId() > 0) {
                    // Bevorzugungen der Vorlage nach assignmentId suchen
                    existedArticleTemplateDatas = ArticleTemplateData.getList(this.context, serviceData.getAssignmentId());
                }
            }

            // Speichert die Artikel, die in der Vorlage vorhanden sind (priorisierte Artikel)
            Vector<ICatalogDisplay> existedArticleDisplays = new Vector<ICatalogDisplay>();
            // Speichert die Artikel, die in der Vorlage nicht vorhanden sind (nicht priorisierte Artikel)
            Vector<ICatalogDisplay> nonExistedArticleDisplays = new Vector<ICatalogDisplay>();

            // Artikel aus der ARTICLES-Tabelle, bevorzugt wird die Artikel, die in der ArticleTemplateData
            // des Arbeitscheins vorhanden sind
            for (ArticleData e : ArticleData.getListForCatalog(context, search, articleType, articlesOnlyOwn, articlesOnlyService, articlesMustHaveStore, fromOnlineManager, fromServiceAssignments))
                if (isCatalogDisplayNotEmpty(e)) {

                    // Linear search over the template rows by article id; stops at the first
                    // match.
                    boolean isExist = false;

                    for (ArticleTemplateData templateData : existedArticleTemplateDatas) {
                        if (templateData.getArticleId() == e.getId()) {
                            isExist = true;
                            break;
                        }
                    }

                    // Splits the articles into two groups and keeps the source order inside each.
                    // Example: source A, B, C with only C in the template gives the order C, A, B.
                    if (isExist) {
                        existedArticleDisplays.add(e);
                    } else {
                        nonExistedArticleDisplays.add(e);
                    }
                }

            // Jetzt die bevorzugten Artikel einfügen, darunter kommen die anderen
            items.addAll(existedArticleDisplays);
            // Template articles come first, all others after them.
            items.addAll(nonExistedArticleDisplays);

            // Artikel des Auftrags dazumischen (nur wenn ein Auftrag gesetzt ist)
            if (assignmentId > 0) {

                // Artikel des Auftrags je Mitarbeiter
                DataStore dataStore_source = new DataStore(getContext(), "AssignmentEmployeeArticle");
                // The store has to be loaded before get can filter its rows.
                dataStore_source.load();
                JSONArray jArticleStoresGrouped = dataStore_source.get(new DataStore.IFilterGet() { // Filter
                    @Override
                    public boolean filterOk(JSONObject jo) {

                        // A row must belong to the current assignment, and the availability and
                        // service flags below must also pass.
                        boolean result = jo.optLong("ASSIGNMENT_ID") == assignmentId;

                        // ARTICLE_IS_SERVICE_AVAILABLE must be -1 in every case, and a missing
                        // value counts as -1. From service assignments, ARTICLE_IS_SERVICE must
                        // also be 0 (missing counts as 0) when articlesOnlyOwn is set, and -1 when
                        // it is not.
                        boolean assignmentOk = false;
                        if(fromServiceAssignments && articlesOnlyOwn) {
                            assignmentOk = jo.optInt("ARTICLE_IS_SERVICE_AVAILABLE", -1) == -1 && jo.optInt("ARTICLE_IS_SERVICE", 0) == 0;
                        } else if (fromServiceAssignments && !articlesOnlyOwn) {
                            assignmentOk = jo.optInt("ARTICLE_IS_SERVICE_AVAILABLE", -1) == -1 && jo.optInt("ARTICLE_IS_SERVICE", 0) == -1;
                        } else {
                            assignmentOk = jo.optInt("ARTICLE_IS_SERVICE_AVAILABLE", -1) == -1;
                        }
                        result &= assignmentOk;
                        // An empty search passes every row. Otherwise the text must appear,
                        // ignoring case, in the title, the article number or the user name; for
                        // example "ab" matches the title "Kabel".
                        result &= !search.isEmpty() ? (jo.optString("ARTICLE_TITLE").toLowerCase().indexOf(search.toLowerCase()) >= 0 || jo.optString("ARTICLE_NR").toLowerCase().indexOf(search.toLowerCase()) >= 0 || jo.optString("USERNAME").toLowerCase().indexOf(search.toLowerCase()) >= 0) : true; // Suche auch nach Benutzer und Artikelnummer erlauben

                        return result;
                    }
                });

                // The filtered JSON rows are turned into display entries before they are merged
                // with the articles above.
                Vector<DataStoreAssignmentEmployeeArticle> articleStores = DataStoreAssignmentEmployeeArticle.parse(jArticleStoresGrouped);
                for (DataStoreAssignmentEmployeeArticle e : articleStores) {
                    // In the service-assignments mode without own-only filtering, the entry hides
                    // its user.
                    if (fromServiceAssignments && !articlesOnlyOwn) e.setShowUser(false); // Keine Anzeige des Benutzers
                    if (isCatalogDisplayNotEmpty(e)) {
                        // An entry is skipped when any entry already listed has the same title and
                        // additional text. Example: an assignment row "Kabel"/"Nr 5" is dropped if
                        // article "Kabel"/"Nr 5" is already listed.
                        boolean addThisitem = true;

                        // Redudanzen vermeiden
                        for (ICatalogDisplay c : items) {
                            if (c.getTitleForCatalog().equals(e.getTitleForCatalog()) && c.getAdditionalForCatalog().equals(e.getAdditionalForCatalog()))
                                addThisitem = false;
                        }

                        if (addThisitem)
                            items.add(e);
                    }
                }
            }
        }
        else if (ident.equals("stores")) {
            // One row for each store of articleId that matches the search.
            for (StoreData e : StoreData.getList(context, search, articleId))
                if (isCatalogDisplayNotEmpty(e))
                    items.add(e);
        }
        else if (ident.equals("articles_discount")) {
            // Artikelkatalog Rabattartikel


            DataStore dataStore_rab = new DataStore(getContext(), "CashRegisterArticles");
            // Enabling the user filter before load makes DataStore apply its user filter to this
            // store.
            dataStore_rab.setEnableUserFilter(true);
            dataStore_rab.load();
            JSONArray jArticleStoresGrouped = dataStore_rab.get(new DataStore.IFilterGet() { // Filter
                @Override
                public boolean filterOk(JSONObject jo) {

                    // Only rows with IS_DISCOUNT equal to -1 are kept, and the search matches the
                    // title alone.
                    boolean result = jo.optInt("IS_DISCOUNT") == -1;
                    result &= search.isEmpty() || jo.optString("TITLE").toLowerCase().indexOf(search.toLowerCase()) >= 0;
                    return result;
                }
            });

            Vector<DataStoreArticle> articleStores = DataStoreArticle.parse(jArticleStoresGrouped);
            for (DataStoreArticle e : articleStores) {
                if(isCatalogDisplayNotEmpty(e))
                    items.add(e);
            }

        }
        else if (ident.equals("texttemplate")) {
            // Formulartextvorlagen
            for (TextTemplateData ttd : TextTemplateData.getForType(context, templateType)) {
                // getForType receives no search text, so typing does not narrow this list.
                if(isCatalogDisplayNotEmpty(ttd)) {
                    items.add(ttd);
                }
            }
        }
        else if (ident.equals("customers")) {
            // Kunden
            for (CustomerData cd : CustomerData.getList(getContext(), search)) {
                // Customers are filtered by the search text inside CustomerData.getList.
                if(isCatalogDisplayNotEmpty(cd)) {
                    items.add(cd);
                }
            }
        }
        else if(ident.equals("dispoemployee")) {
            // Personenauswahl für Dispositionen
            for(DispoEmployeeData ded : DispoEmployeeData.getList(getContext(), false, search)) {
                // The search text goes to DispoEmployeeData.getList.
                if(isCatalogDisplayNotEmpty(ded)) {
                    items.add(ded);
                }
            }
        } else if(ident.equals("checkpoint")) {

            // Alle Zustandspunkte dieser Anlage rausholen
            FacilityData facilityData = FacilityData.Get(getContext(), facilityId);
            // An unknown facility id leaves the list empty.
            if (facilityData != null) {
                List<FacilityManagementTree.Item> items_facility = FacilityManagementTree.LoadTree(context, facilityData, true, false);
                for (FacilityManagementTree.Item item : items_facility) {
                    // Only tree items of type CHECKPOINT are listed; all other node types are
                    // skipped.
                    if (item.getType().equals(FacilityManagementTree.ItemType.CHECKPOINT)) {
                        CheckpointData checkpointData = item.getCheckpointData();

                        if(isCatalogDisplayNotEmpty(checkpointData)) {
                            // Empty search keeps every checkpoint; otherwise only the title is
                            // matched, ignoring case.
                            boolean add = search.isEmpty() ? true : checkpointData.getTitleForCatalog().toLowerCase().indexOf(search.toLowerCase()) >= 0;
                            if (add) items.add(checkpointData);
                        }
                    }
                }
            }
        }

        // The adapter and click listener are bound only for a non-empty list; an empty result
        // hides the list and shows the no-entries text.
        if (items.size() > 0) {
            vehicleListView.setVisibility(View.VISIBLE);
            noEntriesTextView.setVisibility(View.GONE);

            adapter = new CatalogAdapter(context, items);
            list.setAdapter(adapter);
            list.setOnItemClickListener(this);
        }
        else {
            vehicleListView.setVisibility(View.GONE);
            noEntriesTextView.setVisibility(View.VISIBLE);
        }

        // Bei genau einem Eintrag diesen auswählen, sonst Katalog schließen
        if (closeAfterLoad_selectIfOnlyOne && items.size() == 1)
            chooseItem(0);
        else if (closeAfterLoad_selectIfOnlyOne)
            finish();
    }

    /**
     * True when the entry is non-null and either its title or its additional text is non-blank
     * after trimming. Example: title "  " with additional text null gives false, so the entry is
     * never shown.
     */
    public boolean isCatalogDisplayNotEmpty(ICatalogDisplay e) {
        return (e != null && ((e.getTitleForCatalog() != null && !e.getTitleForCatalog().trim().isEmpty())
                || (e.getAdditionalForCatalog() != null && !e.getAdditionalForCatalog().trim().isEmpty())));
    }

    /**
     * Connects the search action view to the list; each change of the query text becomes the
     * search filter.
     */
    public void InitSearchWidget() {
        MenuItem searchMenu = men.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) searchMenu.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke runs a full RefreshList, so clearing the query brings the
                // unfiltered list back.
                search = newText;
                RefreshList();
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting adds nothing, because the list already follows each change.
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so InitSearchWidget can find the search item after inflating.
        men = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);

        // Must run after inflating, or R.id.menu_search is not in the menu yet.
        InitSearchWidget();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position indexes items, which is bound to the list in the same order.
        chooseItem(position);
    }

    private void chooseItem(int position) {
        // Each entry supplies the id the matching data class uses to reload it.
        long identReturn = items.get(position).getIdForReturn();

        Object obj = null;
        // Vehicles, employees, profiles, facilities, resources, stores, text templates, customers
        // and dispo employees are reloaded from their data class by id. Articles with an
        // additional object are returned as the adapter holds them, others are reloaded by id.
        // Every other ident, such as employees_tags, articles_discount and checkpoint, returns the
        // adapter's entry as is.
        if (ident.equals("vehicles")) obj = VehicleData.Get(context, identReturn);
        else if (ident.equals("employees")) obj = EmployeeData.Get(context, identReturn);
        else if (ident.equals("profiles")) obj = ProfileData.Get(context, identReturn);
        else if (ident.equals("facilities")) obj = FacilityData.Get(context, identReturn);
        else if (ident.equals("resources")) obj = ResourceData.Get(context, identReturn);
        else if (ident.equals("articles"))
            obj = items.get(position).getAdditionalObject() != null ? adapter.getItem(position) : (ArticleData.load(ArticleData.class, context, identReturn));
        else if (ident.equals("stores")) obj = StoreData.load(StoreData.class, context, identReturn);
        else if (ident.equals("texttemplate")) obj = TextTemplateData.load(TextTemplateData.class, context, identReturn);
        else if (ident.equals("customers")) obj = CustomerData.load(CustomerData.class, context, identReturn);
        else if (ident.equals("dispoemployee")) obj = DispoEmployeeData.load(DispoEmployeeData.class, context, identReturn);
        else obj = adapter.getItem(position);

        // The chosen object is passed back as a parameter string, not as the object itself.
        String identAsParameter = Parameter.SetParameter(obj);

        Intent returnIntent = new Intent();
        returnIntent.putExtra("parameterId", identAsParameter);
        // The caller finds the result under the "parameterId" extra with the CATALOG_CHOOSEN
        // result code.
        setResult(Codes.CATALOG_CHOOSEN, returnIntent);
        finish();
    }
}
