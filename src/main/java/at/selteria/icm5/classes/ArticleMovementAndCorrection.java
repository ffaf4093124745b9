/*
 * Pairs each material movement of a dispo position with at most one correction, so callers read
 * corrected data while the movement row itself is never written. getList builds the pairs, the
 * getters prefer the correction's values, and saveCorrection creates or updates the correction,
 * which the getters on the same object then read.
 */
package at.selteria.icm5.classes;

import android.content.Context;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.data.ArticleMovementCorrectionData;
import at.selteria.icm5.data.ArticleMovementData;
import at.selteria.icm5.functions.FormatHelper;

import java.util.List;
import java.util.Vector;

/**
 * Eine Materialbewegung (Artikel oder Entsorgung) einer Dispo-Position mit ihrer Korrektur (falls
 * vorhanden). Die korrigierte Menge ersetzt die gebuchte; die Bewegung selbst bleibt unverändert.
 */
public class ArticleMovementAndCorrection {

    private final ArticleMovementData articleMovementData;
    /**
     * Null until a correction is loaded or first saved; saveCorrection assigns it, and from then
     * on isCorrected returns true.
     */
    private ArticleMovementCorrectionData correction;
    private final long dispoPositionId;

    public ArticleMovementAndCorrection(ArticleMovementData articleMovementData, ArticleMovementCorrectionData correction, long dispoPositionId) {
        this.articleMovementData = articleMovementData;
        this.correction = correction;
        this.dispoPositionId = dispoPositionId;
    }

    public static List<ArticleMovementAndCorrection> getList(Context context, Long dispoPositionId, String articleType) {
        List<ArticleMovementAndCorrection> ret = new Vector<>();
        for (ArticleMovementData movement : ArticleMovementData.getListForDispoPosition(context, dispoPositionId, articleType)) {
            // Only the first correction found for a movement is used; an empty result leaves the
            // pair uncorrected.
            Vector<ArticleMovementCorrectionData> corrections = BaseData.getList(ArticleMovementCorrectionData.class, context,
                    ArticleMovementCorrectionData.ARTICLE_MOVEMENT_ID + " = ?", new String[]{String.valueOf(movement.getId())}, "");
            ret.add(new ArticleMovementAndCorrection(movement, corrections.isEmpty() ? null : corrections.get(0), dispoPositionId));
        }
        return ret;
    }

    public ArticleMovementData getArticleMovementData() { return articleMovementData; }

    public boolean isCorrected() { return correction != null; }

    public Double getAmount() {
        // A correction whose amount is null falls back to the booked amount, e.g. booked 3.0 with
        // a null correction gives 3.0, with a corrected 2.5 gives 2.5.
        Double amount = correction != null ? (Double) correction.getValue(ArticleMovementCorrectionData.AMOUNT) : null;
        return amount != null ? amount : articleMovementData.getAmount();
    }

    public String getText() {
        // Unlike getAmount there is no fallback: once a correction exists, its text is returned
        // even when it is null.
        return correction != null ? (String) correction.getValue(ArticleMovementCorrectionData.TEXT) : articleMovementData.getText();
    }

    /**
     * Wie ArticleMovementData.getSingleLineText, mit der korrigierten Menge.
     */
    public String getSingleLineText() {
        // The quantity comes from getAmount, so a correction changes the printed amount while
        // unit, price and title stay those of the movement; the price is added only when present.
        String text = FormatHelper.toStringRemoveZero(getAmount()) + " " + articleMovementData.getArticleUnit();
        if (articleMovementData.getArticlePrice() != null) {
            text += ", " + FormatHelper.toString(articleMovementData.getArticlePrice(), 1);
        }
        return text + "\t\t" + articleMovementData.getArticleTitle();
    }

    /**
     * Speichert die Korrektur (neu angelegt, wenn es noch keine gibt) zum Senden an den Server.
     */
    public void saveCorrection(Context context, Double amount, String text) {
        // The linking ids are set only when the correction is first created; later calls keep them
        // and overwrite just amount and text.
        if (correction == null) {
            correction = BaseData.newForDb(ArticleMovementCorrectionData.class);
            correction.setValue(ArticleMovementCorrectionData.ARTICLE_MOVEMENT_ID, articleMovementData.getId());
            correction.setValue(ArticleMovementCorrectionData.DISPO_POSITION_ID, dispoPositionId);
            correction.setValue(ArticleMovementCorrectionData.USERID, articleMovementData.getValue(ArticleMovementData.USERID));
        }
        correction.setValue(ArticleMovementCorrectionData.AMOUNT, amount);
        correction.setValue(ArticleMovementCorrectionData.TEXT, text);
        // Modified time and local flag are set on every save, not only on creation.
        correction.setTimeModified();
        correction.setLocal(true);
        correction.save(context);
    }
}
