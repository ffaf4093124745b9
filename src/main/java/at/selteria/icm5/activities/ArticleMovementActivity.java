/*
 * Edits one article movement, which is either passed as a parameter or created new with the user,
 * the current time, the article type, an optional movement type and an optional dispo position.
 * The article and the store are chosen through the Catalog activity and come back in
 * onActivityResult. The amount and the text are typed in. On save, the movement is stored as
 * local. With withStoreWithdrawal, a store withdrawal linked to the movement is created or updated
 * with the same amount. Delete marks the movement and its withdrawal for removal. In readOnly
 * mode, save is hidden, the text fields are disabled and every click is ignored.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.data.ArticleData;
import at.selteria.icm5.data.ArticleMovementData;
import at.selteria.icm5.data.DispoPositionData;
import at.selteria.icm5.data.StoreData;
import at.selteria.icm5.data.StoreWithdrawalData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;

import java.math.BigDecimal;
import java.util.Vector;

/**
 * Eine Materialbewegung erfassen oder bearbeiten: Artikel aus dem Katalog, Menge, Text und (mit
 * "withStoreWithdrawal") das Lager, aus dem entnommen wurde. Eine bestehende Bewegung kommt als
 * Parameter, eine neue bekommt "dispoPositionId" bzw. "movementType". Gespeichert wird zum Senden;
 * das Senden übernimmt die Synchronisation des Aufrufers.
 */
public class ArticleMovementActivity extends F5BaseActivity implements View.OnClickListener {

    /**
     * The two request codes tell the article pick apart from the store pick when the Catalog
     * returns.
     */
    private static final int REQUEST_ARTICLE = 1001;
    private static final int REQUEST_STORE = 1002;

    private ArticleMovementData movement;
    /**
     * The first stored withdrawal of this movement, or null. Only that one is shown, updated or
     * removed.
     */
    private StoreWithdrawalData withdrawal;
    /**
     * The store picked on this screen. It stays null until the Catalog returns one, and only a
     * non-null value overwrites the withdrawal's store on save.
     */
    private StoreData store;
    /**
     * Sent to the Catalog and set on new movements; it falls back to ARTICLE_TYPE_ARTICLE when the
     * extra is missing.
     */
    private String articleType;
    private boolean fromOnlineManager, fromServiceAssignments, withStoreWithdrawal, readOnly;
    /**
     * Stays -1 unless a dispo position is found, and it is passed to the Catalog only when
     * positive.
     */
    private long assignmentId = -1;

    private EditText textArticle, textAmount, textStore, textText;
    private TextView textUnit;
    private View buttonSave, buttonDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articlemovement);
        loadToolBar();

        Intent intent = getIntent();
        articleType = intent.getStringExtra("articleType") != null ? intent.getStringExtra("articleType") : ArticleMovementData.ARTICLE_TYPE_ARTICLE;
        fromOnlineManager = intent.getBooleanExtra("fromOnlineManager", false);
        fromServiceAssignments = intent.getBooleanExtra("fromServiceAssignments", false);
        withStoreWithdrawal = intent.getBooleanExtra("withStoreWithdrawal", false);
        readOnly = intent.getBooleanExtra("readOnly", false);

        Object param = Parameter.GetParameter(intent);
        // Decides whether delete is offered and whether the assignment id from the position may be
        // set on the movement.
        boolean existing = param instanceof ArticleMovementData;
        if (existing) {
            movement = (ArticleMovementData) param;
        } else {
            movement = BaseData.newForDb(ArticleMovementData.class);
            movement.setUserId(Globals.getUserId(this));
            movement.setMovementDate(DF.Now());
            movement.setArticleType(articleType);
            if (intent.getStringExtra("movementType") != null) movement.setMovementType(intent.getStringExtra("movementType"));
            // The default of -1 and a zero value both mean no position, so only positive ids are
            // stored.
            long dispoPositionId = intent.getLongExtra("dispoPositionId", -1);
            if (dispoPositionId > 0) movement.setDispoPositionId(dispoPositionId);
        }

        // der Auftrag der Position ergänzt den Katalog um seine Artikel
        Long dispoPositionId = movement.getDispoPositionId();
        // Runs for both new and existing movements, because the assignment id is needed for the
        // Catalog in either case; the load happens only for a positive position id.
        DispoPositionData dispoPosition = dispoPositionId != null && dispoPositionId > 0 ? BaseData.load(DispoPositionData.class, this, dispoPositionId) : null;
        if (dispoPosition != null) {
            assignmentId = dispoPosition.getAssignmentId();
            // An existing movement keeps the assignment it was stored with.
            if (!existing) movement.setAssignmentId(assignmentId);
        }

        Vector<StoreWithdrawalData> withdrawals = StoreWithdrawalData.getList(this, movement.getId());
        withdrawal = withdrawals.isEmpty() ? null : withdrawals.get(0);

        textArticle = (EditText) findViewById(R.id.textArticle);
        textAmount = (EditText) findViewById(R.id.textAmount);
        textUnit = (TextView) findViewById(R.id.textUnit);
        textStore = (EditText) findViewById(R.id.textStore);
        textText = (EditText) findViewById(R.id.textText);
        buttonSave = findViewById(R.id.buttonSave);
        buttonDelete = findViewById(R.id.buttonDelete);

        textArticle.setText(movement.getArticleTitle());
        textUnit.setText(movement.getArticleUnit());
        // Shows the amount without trailing zeros and never in exponent form. For example, 2.50
        // becomes "2.5", and 100.0 becomes "100" because stripTrailingZeros gives 1E+2 and
        // toPlainString prints it in full.
        textAmount.setText(movement.getAmount() != null ? BigDecimal.valueOf(movement.getAmount()).stripTrailingZeros().toPlainString() : "");
        textText.setText(movement.getText());
        textStore.setText(withdrawal != null ? withdrawal.getStoreTitle() : "");
        // The store field only appears when withdrawals are wanted, which matches the
        // withStoreWithdrawal check on save.
        textStore.setVisibility(withStoreWithdrawal ? View.VISIBLE : View.GONE);

        buttonSave.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        // Delete is offered only for a movement that already exists and may be edited.
        buttonDelete.setVisibility(existing && !readOnly ? View.VISIBLE : View.GONE);
        // Only the typed fields are disabled. The article and store fields stay enabled, but
        // onClick returns at once when readOnly is set.
        textAmount.setEnabled(!readOnly);
        textText.setEnabled(!readOnly);

        Interface.setOnClickListener(this, textArticle, textStore, buttonSave, buttonDelete);
    }

    /**
     * A movement counts as having an article once ARTICLE_ID is set. Both store picking and saving
     * require this.
     */
    private boolean hasArticle() {
        return movement.getValue(ArticleMovementData.ARTICLE_ID) != null;
    }

    @Override
    public void onClick(View v) {
        // Blocks every pick, save and delete in readOnly mode.
        if (readOnly) return;

        if (v == textArticle) {
            Intent intent = new Intent(this, Catalog.class);
            Parameter.SetParameter(intent, "articles");
            intent.putExtra("type", articleType);
            intent.putExtra("fromOnlineManager", fromOnlineManager);
            intent.putExtra("fromServiceAssignments", fromServiceAssignments);
            // The assignment and the service are passed along only when they are known.
            if (assignmentId > 0) intent.putExtra("assignmentId", assignmentId);
            if (movement.getServiceId() != null) intent.putExtra("serviceId", movement.getServiceId().longValue());
            startActivityForResult(intent, REQUEST_ARTICLE);

        } else if (v == textStore && hasArticle()) {
            // Store picking needs a chosen article, because the Catalog receives the movement's
            // article id.
            Intent intent = new Intent(this, Catalog.class);
            Parameter.SetParameter(intent, "stores");
            intent.putExtra("articleId", movement.getArticleId());
            startActivityForResult(intent, REQUEST_STORE);

        } else if (v == buttonSave) {
            // A comma is accepted as the decimal separator, so " 1,5 " becomes "1.5" and then 1.5.
            // A null result blocks the save below.
            Double amount = Functions.tryParseDouble(textAmount.getText().toString().trim().replace(",", "."));
            if (!hasArticle() || amount == null) {
                Toast.makeText(this, R.string.articlemovement_missing, Toast.LENGTH_SHORT).show();
                return;
            }
            movement.setAmount(amount);
            movement.setText(textText.getText().toString());
            // The modification time is set before saving, so the stored record carries the new
            // change time.
            movement.setTimeModified();
            movement.setLocal(true);
            movement.save(this);

            // A withdrawal is written only when a store was picked on this screen or one already
            // exists. An existing withdrawal without a new pick keeps its store but takes the new
            // amount.
            if (withStoreWithdrawal && (store != null || withdrawal != null)) {
                if (withdrawal == null) withdrawal = BaseData.newForDb(StoreWithdrawalData.class);
                if (store != null) {
                    withdrawal.setStoreId(store.getId());
                    withdrawal.setStoreTitle(store.getTitle());
                }
                withdrawal.setArticleId(movement.getArticleId());
                withdrawal.setArticleMovementId(movement.getId());
                // The withdrawn amount always equals the movement amount just saved.
                withdrawal.setAmount(amount);
                withdrawal.setUserId(Globals.getUserId(this));
                withdrawal.setLocal(true);
                withdrawal.save(this);
            }
            // RESULT_OK tells the caller that something changed and should be sent.
            setResult(Activity.RESULT_OK);
            finish();

        } else if (v == buttonDelete) {
            // Records are flagged with remove and saved, not deleted, so the removal can still be
            // synced.
            movement.setRemove(true);
            movement.save(this);
            if (withdrawal != null) {
                withdrawal.setRemove(true);
                withdrawal.save(this);
            }
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Der Katalog antwortet mit CATALOG_CHOOSEN und dem gewählten Artikel bzw. Lager als Parameter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than CATALOG_CHOOSEN gives null, and then neither branch runs. The
        // instanceof checks also reject a parameter of the wrong type.
        Object chosen = resultCode == Codes.CATALOG_CHOOSEN ? Parameter.GetParameter(data) : null;

        if (requestCode == REQUEST_ARTICLE && chosen instanceof ArticleData) {
            // Both labels are refilled from the movement after setArticle, so title and unit match
            // the chosen article.
            movement.setArticle((ArticleData) chosen);
            textArticle.setText(movement.getArticleTitle());
            textUnit.setText(movement.getArticleUnit());
        } else if (requestCode == REQUEST_STORE && chosen instanceof StoreData) {
            // The chosen store is only held in this field until save writes it into the
            // withdrawal.
            store = (StoreData) chosen;
            textStore.setText(store.getTitle());
        }
    }
}
