/*
 * Lists the day's movements of type "service" that match this screen's article type. A movement
 * with no article type counts as ARTICLE_TYPE_ARTICLE. Tapping a row or the button opens
 * ArticleMovementActivity with store withdrawal on. After each OK result, the list reloads and
 * this screen's own result becomes RESULT_OK.
 */
package at.selteria.icm5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.ArticleMovementAdapter;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.data.ArticleMovementData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Parameter;

import java.util.List;
import java.util.Vector;

/**
 * Materialverbrauch des Tages (z.B. Streugut, "articleType" = "grit") aus der Aufzeichnung: die
 * heutigen Bewegungen des Benutzers dieser Art, neue über den Button. Wurde etwas gespeichert,
 * antwortet die Liste mit RESULT_OK, damit der Aufrufer sendet.
 */
public class ArticleMovementsActivity extends F5BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    // Bewegungsart der Aufzeichnung (so listet sie auch die Kontrolle des Tages)
    private static final String MOVEMENT_TYPE = "service";

    private String articleType;
    /**
     * The same list instance is handed to the adapter. loadList clears and refills it in place, so
     * the field must not be reassigned.
     */
    private final List<Object> movements = new Vector<>();
    private ArticleMovementAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articlemovements);
        loadToolBar();
        getSupportActionBar().setTitle(R.string.articlemovements);

        articleType = getIntent().getStringExtra("articleType") != null ? getIntent().getStringExtra("articleType") : ArticleMovementData.ARTICLE_TYPE_ARTICLE;

        ListView listView = (ListView) findViewById(R.id.listView);
        adapter = new ArticleMovementAdapter(this, movements, articleType);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);

        loadList();
    }

    private void loadList() {
        movements.clear();
        for (ArticleMovementData movement : ArticleMovementData.getList(this, MOVEMENT_TYPE, DF.Now())) {
            String type = movement.getValue(ArticleMovementData.ARTICLE_TYPE);
            // Example: with articleType "grit", only "grit" movements are kept, and a movement
            // whose type is null appears only when this screen shows the default type.
            if (articleType.equals(type != null ? type : ArticleMovementData.ARTICLE_TYPE_ARTICLE)) {
                movements.add(movement);
            }
        }
        adapter.notifyDataSetChanged();
        // Called after the refill, so the empty-state view reflects the filtered list.
        toggleNoEntriesFound(movements);
    }

    private void openMovement(ArticleMovementData movement) {
        Intent intent = new Intent(this, ArticleMovementActivity.class);
        intent.putExtra("articleType", articleType);
        intent.putExtra("movementType", MOVEMENT_TYPE);
        // Withdrawal is always on here, so the store field is shown and saved.
        intent.putExtra("withStoreWithdrawal", true);
        // New movements get no parameter, so ArticleMovementActivity creates one with
        // MOVEMENT_TYPE and the screen's article type.
        if (movement != null) intent.putExtra("parameterId", Parameter.SetParameter(movement));
        startActivityForResult(intent, 1);
    }

    @Override
    public void onClick(View v) {
        openMovement(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openMovement((ArticleMovementData) movements.get(position));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Once set, the OK result stays even if later edits are cancelled.
            setResult(RESULT_OK);
            loadList();
        }
    }
}
