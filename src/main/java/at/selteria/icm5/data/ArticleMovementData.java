package at.selteria.icm5.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.FormatHelper;
import at.selteria.icm5.global.Globals;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * <b>ArticleMovementData.java</b>
 * <p/>
 * Class for handling article movement data.
 *
 */

public class ArticleMovementData extends BaseData {

	public static final String TABLE_NAME = "articlemovement";
	private static final String MODULE_NAME = "ArticleMovements";
	public static final String ARTICLE_ID = "article_id";
	public static final String AMOUNT = "amount";
	public static final String MOVEMENT_DATE = "movement_date";
	public static final String MOVEMENT_TYPE = "movement_type";
	public static final String USERID = "userid";
	public static final String TEXT = "text";
	public static final String TIME_FROM = "time_from";
	public static final String TIME_TO = "time_to";
	public static final String MILAGE_FROM = "milage_from";
	public static final String MILAGE_TO = "milage_to";
	public static final String SERVICE_ID = "service_id";
	public static final String DISPO_POSITION_ID = "dispo_position_id";
	public static final String ARTICLE_TYPE = "article_type";
	public static final String ARTICLE_UNIT = "article_unit";
	public static final String ASSIGNMENT_ID = "assignment_id";
	public static final String ARTICLE_TYPE_GRIT = "grit";
	public static final String ARTICLE_TYPE_ARTICLE = "article";
	public static final String ARTICLE_TYPE_DISPOSAL = "disposal";
	private String articleTitle;
	private Double articlePrice;

	/**
	 * This field and the title and price above are not registered with addField. They are filled
	 * only by setArticle or by the joined list queries, and travel in a parcel after the fields.
	 */
	private String articleUnit; // from article, not the custom article unit

	public ArticleMovementData() {
		super(TABLE_NAME, MODULE_NAME);
	}

	@Override
	protected void init() {
		addField(ARTICLE_ID, Long.class);
		addField(AMOUNT, Double.class);
		addField(MOVEMENT_DATE, Long.class);
		addField(MOVEMENT_TYPE, String.class);
		addField(USERID, Long.class);
		addField(TEXT, String.class);
		addField(TIME_FROM, Long.class);
		addField(TIME_TO, Long.class);
		addField(MILAGE_FROM, Double.class);
		addField(MILAGE_TO, Double.class);
		addField(SERVICE_ID, Long.class);
		addField(DISPO_POSITION_ID, Long.class);
		addField(ARTICLE_TYPE, String.class);
		addField(ARTICLE_UNIT, String.class);
		addField(ASSIGNMENT_ID, Long.class, true);

	}

	/**
	 * creates a data object from a parcel object
	 */

	@SuppressWarnings({"unchecked", "UnusedDeclaration"})
	public ArticleMovementData(Parcel in) {

		// The table and module names must be passed before fromParcel so the base class knows
		// which fields to read.
		super(TABLE_NAME, MODULE_NAME);
		super.fromParcel(in);
		articleTitle = in.readString();
		articleUnit = in.readString();
		articlePrice = (Double) in.readValue(Double.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel destination, int flags) {
		super.writeToParcel(destination, flags);
		destination.writeString(articleTitle);
		destination.writeString(articleUnit);
		destination.writeValue(articlePrice);
	}

	/**
	 * Parcelable Creator
	 */
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		public ArticleMovementData createFromParcel(Parcel in) {
			return new ArticleMovementData(in);
		}

		public ArticleMovementData[] newArray(int size) {
			return new ArticleMovementData[size];
		}
	};

	/**
	 * @return get the release date (pickup) of the article
	 */
	public Calendar getMovementDate() {
		return DF.FromLong((Long) getValue(MOVEMENT_DATE));
	}

	/**
	 * @return returns the number of articles, picked up
	 */
	public Double getAmount() {
		return (Double) getValue(AMOUNT);
	}

	/**
	 * @return return the optional text for a release
	 */
	public String getText() {
		return (String) getValue(TEXT);
	}

	/**
	 * @return returns the article id, assigned to this movement
	 */
	public long getArticleId() {
		// Unboxing to long requires the article id to be set, otherwise a NullPointerException is
		// thrown.
		return (Long) getValue(ARTICLE_ID);
	}

	/**
	 * @return get the article title of the movement
	 */
	public String getArticleTitle() {
		return articleTitle;
	}

	/**
	 * @return get the current article price of this movement
	 */
	public Double getArticlePrice() {
		return articlePrice;
	}

	/**
	 * @return from milage of the article move
	 */
	public Double getMilageFrom() {
		return (Double) getValue(MILAGE_FROM);
	}

	/**
	 * @return to milage of the article move
	 */
	public Double getMilageTo() {
		return (Double) getValue(MILAGE_TO);
	}

	/**
	 * @return time from
	 */
	public Long getTimeFrom() {
		return (Long) getValue(TIME_FROM);
	}

	/**
	 * @return time to
	 */
	public Long getTimeTo() {
		return (Long) getValue(TIME_TO);
	}

	/**
	 * @return service id for this article move (pick up)
	 */
	public Long getServiceId() {
		return (Long) getValue(SERVICE_ID);

	}

	/**
	 * @return dispo position id for this article move
	 */
	public Long getDispoPositionId() {
		return (Long) getValue(DISPO_POSITION_ID);

	}

	/**
	 * @return a basic one line text for the movement, could be used in tables
	 * or other list views
	 */
	public String getSingleLineText() {
		// The price is shown with one decimal and the amount without trailing zeros. A title
		// separated by two tabs follows either way.
		if (getArticlePrice() != null) {
			return (FormatHelper.toStringRemoveZero(getAmount()) + " "
					+ getArticleUnit() + ", "
					+ FormatHelper.toString(getArticlePrice(), 1) + "\t\t" + getArticleTitle());
		}
		return (FormatHelper.toStringRemoveZero(getAmount()) + " "
				+ getArticleUnit() + "\t\t" + getArticleTitle());

	}

	/**
	 * @return a basic multi line text for the movement, could be used in tables
	 * or other list views
	 */
	public Spanned getMultiLineText() {
		String dummy = TextUtils.htmlEncode(this.getSingleLineText());
		// A missing or empty optional text adds no grey second line.
		if (this.getText() != null && !this.getText().isEmpty()) {
			dummy += "<br/><span style='color:#909090'>" + TextUtils.htmlEncode(this.getText())
					+ "</span>";
		}
		return Html.fromHtml(dummy);

	}

	/**
	 * sets the article title
	 *
	 * @param articleTitle article title
	 */
	public void setArticleTitle(String articleTitle) {
		this.articleTitle = articleTitle;
	}

	/**
	 * sets the current article price
	 *
	 * @param articlePrice price
	 */
	public void setArticlePrice(Double articlePrice) {
		this.articlePrice = articlePrice;
	}

	/**
	 * @return article unit, the custom article unit if set, otherwise the
	 * unit of the article
	 */
	public String getArticleUnit() {
		// A custom unit overrides the article's unit. A null or empty custom unit falls back to
		// the article unit, which itself may be null if no article was assigned.
		String customArticleUnit = (String) getValue(ARTICLE_UNIT);
		if (customArticleUnit == null || customArticleUnit.isEmpty()) {
			return articleUnit;
		} else {
			return customArticleUnit;
		}

	}

	/**
	 * sets the article unit (from article, not the custom article unit!)
	 *
	 * @param articleUnit article unit
	 */
	public void setArticleUnit(String articleUnit) {
		this.articleUnit = articleUnit;
	}

	/**
	 * sets the article id
	 *
	 * @param articleId article id
	 */
	public void setArticleId(Long articleId) {
		setValue(ARTICLE_ID, articleId);
	}

	/**
	 * sets the amount
	 *
	 * @param amount amount, number of articles
	 */
	public void setAmount(Double amount) {
		setValue(AMOUNT, amount);
	}

	/**
	 * sets the user id, that assigned the movement
	 *
	 * @param userId user id
	 */
	public void setUserId(long userId) {
		setValue(USERID, userId);
	}

	/**
	 * sets the optional text
	 *
	 * @param text text
	 */
	public void setText(String text) {
		setValue(TEXT, text);
	}

	/**
	 * assigns the article to the movement, this method will automatically set
	 * id, unit, title and price in the movement class
	 *
	 * @param article article
	 */
	public void setArticle(ArticleData article) {

		// The id, unit, title and price are all copied together, so the display texts stay
		// consistent with the assigned article. A later price change on the article does not reach
		// this object.
		this.setArticleId(article.getId());
		setArticleUnit(article.getUnit());
		setArticleTitle(article.getTitle());
		setArticlePrice(article.getPrice());
	}

	/**
	 * sets the movement date (release date)
	 *
	 * @param date movement date
	 */
	public void setMovementDate(Calendar date) {

		setValue(MOVEMENT_DATE, DF.ToLong(date));

	}

	/**
	 * Sets the movement type
	 *
	 * @param movementType movement type
	 */
	public void setMovementType(String movementType) {
		setValue(MOVEMENT_TYPE, movementType);
	}

	/**
	 * Sets the service id - defines which service (pick up) was used
	 *
	 * @param serviceId service id (pick up)
	 */
	public void setServiceId(long serviceId) {
		setValue(SERVICE_ID, serviceId);
	}

	/**
	 * Sets the dispo position id - defines which dispo position (disposal)
	 * was used
	 *
	 * @param dispoPositionId dispo position id
	 */
	public void setDispoPositionId(long dispoPositionId) {
		setValue(DISPO_POSITION_ID, dispoPositionId);
	}

	/**
	 * @param milageFrom from milage
	 */
	public void setMilageFrom(Double milageFrom) {
		setValue(MILAGE_FROM, milageFrom);
	}

	/**
	 * @param milageTo to milage
	 */
	public void setMilageTo(Double milageTo) {
		setValue(MILAGE_TO, milageTo);
	}

	/**
	 * @param timeFrom time from
	 */
	public void setTimeFrom(Long timeFrom) {
		setValue(TIME_FROM, timeFrom);
	}

	/**
	 * @param timeTo time to
	 */
	public void setTimeTo(Long timeTo) {
		setValue(TIME_TO, timeTo);
	}

	/**
	 * @param articleType article type
	 */
	public void setArticleType(String articleType) {
		setValue(ARTICLE_TYPE, articleType);
	}

	/**
	 * @param unit custom article unit
	 */
	public void setCustomArticleUnit(String unit) {
		// This sets only the override unit. The article's own unit stays separate and is still
		// used when this override is empty.
		setValue(ARTICLE_UNIT, unit);
	}

	/**
	 * @param assignmentId assignment id
	 */
	public void setAssignmentId(Long assignmentId) {
		setValue(ASSIGNMENT_ID, assignmentId);
	}

	/**
	 * @return custom article unit
	 */
	public String getCustomArticleUnit() {
		return (String) getValue(ARTICLE_UNIT);
	}

	/**
	 * Returns the movement type
	 *
	 * @return movement type
	 */
	public String getMovementType() {
		return (String) getValue(MOVEMENT_TYPE);
	}

	/**
	 * Retrieves the movements of the current user of a type since a number of
	 * days back
	 *
	 * @param context      context
	 * @param movementType movement type
	 * @param daysBack     number of days back
	 * @return movement list
	 */
	public static Vector<ArticleMovementData> getList(Context context,
			String movementType, int daysBack) {

		Vector<ArticleMovementData> result = new Vector<ArticleMovementData>();

		ArticleData aDummy = new ArticleData();

		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Calendar fromDate = DF.Now();
		fromDate.add(Calendar.DAY_OF_MONTH, daysBack * -1);
		ArticleMovementData amDummy = new ArticleMovementData();
		String prefix = "am";
		String query = "SELECT " + amDummy.getColumnsCsv(prefix)
				+ ", a.title articleTitle" + ", a.unit articleUnit"
				+ ", a.price articlePrice" + " FROM " + TABLE_NAME + " " + prefix
				+ ", " + aDummy.getTableName() + " a" + " WHERE "
				+ "a._id = " + prefix + ".article_id AND "
				+ prefix + "." + USERID + " = ? AND "
				+ prefix + "." + MOVEMENT_TYPE + " = ? AND "
				+ "date(" + MOVEMENT_DATE
				+ ",'unixepoch','localtime') >= date(?,'unixepoch','localtime')"
				+ "ORDER BY " + MOVEMENT_DATE + " DESC";

		Cursor c = null;
		try {
			c = db.rawQuery(query, new String[]{
					String.valueOf(Globals.getUserId(context)), movementType,
					String.valueOf(fromDate.getTimeInMillis() / 1000)});
			while (c.moveToNext()) {
				int titleIndex = c.getColumnIndex("articleTitle");
				int unitIndex = c.getColumnIndex("articleUnit");
				int priceIndex = c.getColumnIndex("articlePrice");
				ArticleMovementData d = new ArticleMovementData();
				// Movement columns are loaded first. The joined article values are read by their
				// aliases because they are not registered fields of this class.
				d.loadFromCursor(c);
				d.setArticleTitle(c.getString(titleIndex));
				d.setArticleUnit(c.getString(unitIndex));
				// getDouble returns a primitive, so a NULL price is checked first and kept null.
				// Only rows with a price take the price branch of getSingleLineText.
				d.setArticlePrice(c.isNull(priceIndex) ? null : c.getDouble(priceIndex));
				result.add(d);
			}

		} catch (Exception e) {
			Log.e("ICM5", "CheckpointData/GetFacilityCheckpointCountWithSub",
					e);
		} finally {
			// The cursor is closed here even when reading fails. The database is closed only after
			// that, so a failing query still releases both.
			if (c != null) {
				c.close();
			}
		}

		DbHelper.Close(db);
		return result;
	}

	/**
	 * Retrieves the movements of the current user of a type on a day
	 *
	 * @param context      context
	 * @param movementType movement type
	 * @param calendar     day of the movements
	 * @return movement list
	 */
	public static Vector<ArticleMovementData> getList(Context context,
			String movementType, Calendar calendar) {

		Vector<ArticleMovementData> result = new Vector<ArticleMovementData>();

		ArticleData aDummy = new ArticleData();

		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		ArticleMovementData amDummy = new ArticleMovementData();
		String prefix = "am";
		String query = "SELECT " + amDummy.getColumnsCsv(prefix)
				+ ", a.title articleTitle" + ", a.unit articleUnit"
				+ ", a.price articlePrice" + " FROM " + TABLE_NAME + " " + prefix
				+ ", " + aDummy.getTableName() + " a" + " WHERE "
				+ "a._id = " + prefix + ".article_id AND "
				+ prefix + "." + USERID + " = ? AND "
				+ prefix + "." + MOVEMENT_TYPE + " = ? AND "
				+ "date(" + MOVEMENT_DATE
				+ ",'unixepoch','localtime') = date(?,'unixepoch','localtime')"
				+ "ORDER BY " + MOVEMENT_DATE + " DESC";

		Cursor c = null;
		try {
			c = db.rawQuery(query, new String[]{
					String.valueOf(Globals.getUserId(context)), movementType,
					String.valueOf(calendar.getTimeInMillis() / 1000)});
			while (c.moveToNext()) {
				int titleIndex = c.getColumnIndex("articleTitle");
				int unitIndex = c.getColumnIndex("articleUnit");
				int priceIndex = c.getColumnIndex("articlePrice");
				ArticleMovementData d = new ArticleMovementData();
				d.loadFromCursor(c);
				d.setArticleTitle(c.getString(titleIndex));
				d.setArticleUnit(c.getString(unitIndex));
				d.setArticlePrice(c.isNull(priceIndex) ? null : c.getDouble(priceIndex));
				result.add(d);
			}

		} catch (Exception e) {
			Log.e("ICM5", "CheckpointData/GetFacilityCheckpointCountWithSub",
					e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		DbHelper.Close(db);
		return result;
	}

	/**
	 * Retrieves the article list for a dispo position
	 *
	 * @param context    context
	 * @param dispoPosId dispo position id
	 * @return vector with result
	 */
	public static Vector<ArticleMovementData> getListForDispoPosition(
			Context context, long dispoPosId) {
		// This defaults to ordinary articles, which also matches movements with no article type
		// stored.
		return getListForDispoPosition(context, dispoPosId, ARTICLE_TYPE_ARTICLE);
	}

	/**
	 * Retrieves a list for a dispo position
	 *
	 * @param context     context
	 * @param dispoPosId  dispo position id
	 * @param articleType article type
	 * @return movement list
	 */
	public static Vector<ArticleMovementData> getListForDispoPosition(
			Context context, long dispoPosId, String articleType) {

		Vector<ArticleMovementData> result = new Vector<ArticleMovementData>();

		ArticleData aDummy = new ArticleData();

		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		ArticleMovementData amDummy = new ArticleMovementData();
		String prefix = "am";
		String query = "SELECT " + amDummy.getColumnsCsv(prefix)
				+ ", a.title articleTitle" + ", a.unit articleUnit"
				+ ", a.price articlePrice" + " FROM " + TABLE_NAME + " " + prefix
				+ ", " + aDummy.getTableName() + " a" + " WHERE "
				+ "a._id = " + prefix + ".article_id AND "
				+ prefix + "." + DISPO_POSITION_ID + " = ? AND "
				+ "IFNULL(am." + ARTICLE_TYPE + ",?) = ? AND "
				+ "IFNULL(" + prefix + ".remove,0) = 0 "
				+ "ORDER BY " + MOVEMENT_DATE + " DESC";

		Cursor c = null;
		try {
			c = db.rawQuery(query, new String[]{String.valueOf(dispoPosId),
					ARTICLE_TYPE_ARTICLE, articleType});
			while (c.moveToNext()) {
				int titleIndex = c.getColumnIndex("articleTitle");
				int unitIndex = c.getColumnIndex("articleUnit");
				int priceIndex = c.getColumnIndex("articlePrice");
				ArticleMovementData d = new ArticleMovementData();
				d.loadFromCursor(c);
				d.setArticleTitle(c.getString(titleIndex));
				d.setArticleUnit(c.getString(unitIndex));
				d.setArticlePrice(c.isNull(priceIndex) ? null : c.getDouble(priceIndex));
				result.add(d);
			}

		} catch (Exception e) {
			Log.e("ICM5", "ArticleMovementData/getListForDispoPosition", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		DbHelper.Close(db);
		return result;
	}

	/**
	 * Retrieves a list for a service, without section sorting
	 *
	 * @param context   context
	 * @param serviceId service id
	 * @return article movement list or an empty vector
	 */
	public static Vector<ArticleMovementData> getList(Context context,
			long serviceId) {
		// -1 disables the template prioritising in the overload it calls.
		return getList(context, serviceId, -1);
	}

	/**
	 * Retrieves a list for a service, sorts by card section of this template
	 * (section prioritizing)
	 *
	 * @param context    context
	 * @param serviceId  service id
	 * @param templateId template id (card template)
	 * @return article movement list or an empty vector
	 */
	public static Vector<ArticleMovementData> getList(Context context,
			long serviceId, long templateId) {

		Vector<ArticleMovementData> result = new Vector<ArticleMovementData>();

		ArticleData aDummy = new ArticleData();

		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		ArticleMovementData amDummy = new ArticleMovementData();
		String prefix = "am";
		String query = "SELECT " + amDummy.getColumnsCsv(prefix)
				+ ", a.title articleTitle" + ", a.unit articleUnit"
				+ ", a.price articlePrice" + " FROM " + TABLE_NAME + " " + prefix
				+ ", " + aDummy.getTableName() + " a" + " WHERE "
				+ "a._id = " + prefix + ".article_id AND "
				+ prefix + "." + SERVICE_ID + " = ? AND "
				+ "IFNULL(" + prefix + ".remove,0) = 0 "
				+ "ORDER BY " + MOVEMENT_DATE + " DESC";

		Cursor c = null;
		try {
			c = db.rawQuery(query, new String[]{String.valueOf(serviceId)});
			while (c.moveToNext()) {
				int titleIndex = c.getColumnIndex("articleTitle");
				int unitIndex = c.getColumnIndex("articleUnit");
				int priceIndex = c.getColumnIndex("articlePrice");
				ArticleMovementData d = new ArticleMovementData();
				d.loadFromCursor(c);
				d.setArticleTitle(c.getString(titleIndex));
				d.setArticleUnit(c.getString(unitIndex));
				d.setArticlePrice(c.isNull(priceIndex) ? null : c.getDouble(priceIndex));
				result.add(d);
			}

		} catch (Exception e) {
			Log.e("ICM5", "CheckpointData/GetFacilityCheckpointCountWithSub",
					e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// A template id of -1 skips prioritising and keeps the plain date order. The one-argument
		// service overload relies on this.
		if (templateId != -1) {
			// get templates
			List<ArticleTemplateData> templates = ArticleTemplateData
					.getList(context, templateId);

			Vector<ArticleMovementData> movementsWithSortPrio = new Vector<ArticleMovementData>();
			Vector<ArticleMovementData> movementsWithoutSortPrio = new Vector<ArticleMovementData>();

			// determine sort order
			for (ArticleMovementData movement : result) {

				boolean hasPrio = false;
				for (ArticleTemplateData template : templates) {
					if (movement.getArticleId() == template.getArticleId()) {
						hasPrio = true;
					}
				}

				if (hasPrio) {
					movementsWithSortPrio.add(movement);
				} else {
					movementsWithoutSortPrio.add(movement);
				}

			}

			movementsWithSortPrio.addAll(movementsWithoutSortPrio);
			result = movementsWithSortPrio;
		}

		DbHelper.Close(db);
		return result;
	}

	/**
	 * Retrieves the last milage to for a specified article
	 *
	 * @param context context
	 * @param article article data
	 * @return last to milage value (overall or since last reset, whatever occur
	 * later)
	 */
	public static Double getLastTo(Context context, ArticleData article) {
		// -1 means no service is given, so the larger of the article's and the movements' last to
		// wins.
		return getLastTo(context, article, -1);
	}

	/**
	 * Retrieves the last milage to for a specified article
	 *
	 * @param context   activity context
	 * @param article   article data
	 * @param serviceId service id - if neither -1 nor 0, a value found in the
	 *                  movements is returned directly
	 * @return last to milage value (overall or since last reset, whatever occur
	 * later)
	 */
	public static Double getLastTo(Context context, ArticleData article,
			long serviceId) {

		long articleId = article.getId();
		// The article's own value is read before the query. It takes part in the final choice
		// alongside the movement maximum.
		Double articleLastTo = article.getLastTo();
		String condition = "am." + ARTICLE_ID + " = ? AND "
				+ "IFNULL(am.remove,0) = 0 ";
		List<String> selectionArgs = new Vector<String>();
		selectionArgs.add(String.valueOf(articleId));

		// check for a reset date
		long resetFromToTimeStamp = article.getResetFromTo();
		if (resetFromToTimeStamp > 0) {
			Calendar resetFromTo = DF.FromLong(resetFromToTimeStamp);

			// Only movements on a later local calendar day than the reset day count. Movements
			// dated on the reset day itself are excluded, so a reading taken that day cannot
			// outweigh the reset. A reset stamp of 0 or less means no reset filter is added.
			condition += " AND date(am." + ArticleMovementData.MOVEMENT_DATE
					+ ",'unixepoch','localtime') > "
					+ "date(?,'unixepoch','localtime') ";

			selectionArgs.add(String.valueOf(resetFromTo.getTimeInMillis() / 1000));
		}

		// MAX ignores movements with no matching service row because of the inner join, and it
		// also ignores rows flagged as removed. When nothing matches, it still yields one row
		// holding NULL, which the null check below turns into a null result.
		String query = "SELECT MAX(am." + ArticleMovementData.MILAGE_TO + ") "
				+ " FROM " + ArticleMovementData.TABLE_NAME + " " + "am "
				+ " JOIN service " + "s ON "
				+ "s._id = "
				+ "am." + ArticleMovementData.SERVICE_ID + " "
				+ " WHERE "
				+ " am." + ArticleMovementData.MILAGE_TO + " is not null AND "
				+ condition;

		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// This stays null when the query fails or finds no reading. The choice below then falls
		// back to the article's own value.
		Double resultTo = null;
		Cursor c = null;

		try {
			// not only grabbing it from the same day, as it might not be
			// given for today, only for a past day!
			c = db.rawQuery(query, selectionArgs.toArray(new String[0]));
			if (c.moveToFirst()) {
				// The string check comes before getDouble because getDouble returns a primitive
				// and cannot report NULL.
				if (c.getString(0) != null) {
					if (!c.getString(0).isEmpty()) {
						resultTo = c.getDouble(0);
					}
				}
			}
		} catch (Exception e) {
			Log.e("ICM5",
					"CheckpointData/GetFacilityCheckpointCountWithSub", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		DbHelper.Close(db);

		// choose between the article's own last to and the highest value
		// found in the movements

		if (resultTo != null && serviceId != 0 && serviceId != -1) {
			// When a real service id is given (neither 0 nor -1), the highest movement value wins
			// even if it is below the article's own last to. For example, with an article last to
			// of 1200 and a movement maximum of 1150, service id 5 returns 1150, while -1 or 0
			// returns 1200. Without that service id, the larger of the two is returned, or
			// whichever one is non-null, or null if both are missing.
			return resultTo;
		} else if (articleLastTo != null && resultTo != null
				&& resultTo > articleLastTo) {
			return resultTo;
		} else if (articleLastTo != null && resultTo != null
				&& resultTo <= articleLastTo) {
			return articleLastTo;
		} else if (articleLastTo != null) {
			return articleLastTo;
		} else if (resultTo != null) {
			return resultTo;
		} else {
			return null;
		}

	}

	/**
	 * Retrieves the latest time to of an article on a day, from the movements
	 * of other services
	 *
	 * @param context   context
	 * @param article   article data
	 * @param serviceId service id to exclude
	 * @param date      day of the services
	 * @return latest time to as "HH:mm" or an empty string
	 */
	public static String getLastTimeTo(Context context, ArticleData article,
			long serviceId, long date) {
		String timeToStr = "";
		String query = "SELECT "
				+ "am." + ArticleMovementData.TIME_TO + " "
				+ " FROM " + ArticleMovementData.TABLE_NAME + " " + "am "
				+ " JOIN service " + "s ON "
				+ "am." + ArticleMovementData.SERVICE_ID + " = "
				+ "s._id AND "
				+ "s._id != ? "
				+ " WHERE date(s.service_from"
				+ ",'unixepoch','localtime') = "
				+ "date(?,'unixepoch','localtime') "
				+ "  AND am." + ArticleMovementData.ARTICLE_ID + " = ? ";

		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String[] selectionArgs = new String[]{String.valueOf(serviceId),
				String.valueOf(date), String.valueOf(article.getId())};

		Calendar resultTo = null;
		Cursor c = null;

		try {
			c = db.rawQuery(query, selectionArgs);
			while (c.moveToNext()) {
				Long timeToFromDb = c.getLong(0);
				// Time values of 0 or less are skipped as unset. Among the rest, only a strictly
				// later time replaces the current one.
				if (timeToFromDb != null && timeToFromDb > 0) {
					Calendar timeTo = DF.FromLong(timeToFromDb);
					if (resultTo == null
							|| DF.CompareCalendarDateTime(timeTo, resultTo) > 0) {
						resultTo = timeTo;
					}
				}
			}

		} catch (Exception e) {
			// keep the latest time read so far
		} finally {
			if (c != null) {
				c.close();
			}
		}

		DbHelper.Close(db);

		// If no other service on that day has a time to, the empty string is returned rather than
		// null.
		if (resultTo != null) {
			timeToStr = DF.CalendarToString(resultTo, "HH:mm");
		}

		return timeToStr;
	}

	@Override
	protected boolean useTransaction() {
		return true;
	}
}
