package at.selteria.icm5.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.FacilityChooserAdapter;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.data.CheckpointData;
import at.selteria.icm5.data.FacilityData;
import at.selteria.icm5.data.TagsData;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;

import java.util.AbstractMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Wählt ein Objekt im Objektbaum. Oben steht "zurück" (id -1) und das aktuelle Objekt zum Wählen,
 * darunter seine Unterobjekte: eines mit Unterobjekten wird geöffnet, eines ohne gewählt.
 * "parameterId": FacilityData (Start bei dessen übergeordnetem Objekt) oder Integer 1 (nur Gruppen).
 * Das gewählte Objekt geht mit Ergebniscode CATALOG_CHOOSEN unter "parameterId" zurück; mit dem Extra "tagId"
 * (aus NFCRedirect) wird stattdessen der Tag dem Objekt zugeordnet und die Objektkontrolle geöffnet.
 */
public class FacilityChooser extends F5BaseActivity implements AdapterView.OnItemClickListener {
    private Context context;
    private long currentId = 0;
    private FacilityData.TreeType onlyType = null;
    private String tagId = null;
    private List<FacilityData> items;
    private Hashtable<Long, AbstractMap.SimpleEntry<Integer, Integer>> statCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog);
        loadToolBar("facilitychooser");
        context = this;

        Object param = Parameter.GetParameter(getIntent());
        if (param instanceof FacilityData && ((FacilityData) param).getId() > 0) {
            currentId = ((FacilityData) param).getMasterId();
        } else if (param instanceof Integer) {
            onlyType = ((Integer) param) == 1 ? FacilityData.TreeType.GROUP : FacilityData.TreeType.FACILITY;
        }
        tagId = getIntent().getStringExtra("tagId");

        statCount = CheckpointData.GetStatCounters(context);
        ((ListView) findViewById(R.id.listView)).setOnItemClickListener(this);
        RefreshList();
    }

    private List<FacilityData> getChildren(long masterId) {
        List<FacilityData> children = new Vector<>();
        for (FacilityData fd : FacilityData.GetSubFacilities(context, masterId)) {
            if (onlyType == null || fd.getTreeType() == onlyType) children.add(fd);
        }
        return children;
    }

    private void RefreshList() {
        items = new Vector<>();
        if (currentId > 0) {
            FacilityData up = new FacilityData();
            up.setId(-1);
            up.setTitle("..");
            items.add(up);

            FacilityData current = FacilityData.Get(context, currentId);
            if (onlyType == null || current.getTreeType() == onlyType) {
                current.CHOOSEME = true;
                items.add(current);
            }
        }
        items.addAll(getChildren(currentId));

        ((ListView) findViewById(R.id.listView)).setAdapter(new FacilityChooserAdapter(context, items, statCount));
        findViewById(R.id.txt_no_entries).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FacilityData item = items.get(position);
        if (item.getId() == -1) {
            currentId = FacilityData.Get(context, currentId).getMasterId();
            RefreshList();
        } else if (!item.CHOOSEME && getChildren(item.getId()).size() > 0) {
            currentId = item.getId();
            RefreshList();
        } else {
            choose(FacilityData.Get(context, item.getId()));
        }
    }

    private void choose(FacilityData facilityData) {
        if (tagId != null && !tagId.isEmpty()) {
            TagsData tagsData = TagsData.GetFromTagId(context, tagId);
            if (tagsData == null) {
                tagsData = new TagsData();
                tagsData.generateCreatedTime();
            }
            tagsData.setTagId(tagId);
            tagsData.setRefTable("ICM_LOCATIONS");
            tagsData.setRefId(String.valueOf(facilityData.getId()));
            tagsData.setLocal(-1);
            tagsData.Save(context);

            Toast.makeText(context, getResources().getString(R.string.chooser_tag_assigned), Toast.LENGTH_SHORT).show();
            Interface.StartIntent("facilitymanagement", context, Parameter.SetParameter(tagId));
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("parameterId", Parameter.SetParameter(facilityData));
            setResult(Codes.CATALOG_CHOOSEN, returnIntent);
        }
        finish();
    }
}
