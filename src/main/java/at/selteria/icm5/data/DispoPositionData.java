/*
 * Holds one dispatched work position of an assignment as a BaseData record and builds the
 * filtered, sorted lists of such positions that the app shows. Stored columns are registered in
 * init and read back through getValue with casts, and yes/no columns use -1 for yes and 0 for no.
 * getList narrows rows in SQL, then filters them in memory against bookings and a date, sorts them
 * by getSort and passes them to CalculateCounts. CalculateCounts fills the in-memory assignment
 * title, number and article count. createNew, copy and splitForUngroupedEffortBookings each save
 * new or changed rows right away.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import at.selteria.icm5.R;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IDispoPositionListAdapterEntry;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The column-name constants also appear as plain text inside the SQL that getList and get build,
 * such as WF, userid, done and subassignment_id, so renaming a constant means editing that query
 * text too.
 */
public class DispoPositionData extends BaseData implements IDispoPositionListAdapterEntry {

    // table name
    public static final String TABLE_NAME = "dispoposition";
    private static final String MODULE_NAME = "DispoPositions";
    public static final String WF = "WF";
    public static final String TITLE = "title";
    public static final String USERID = "userid";
    public static final String ASSIGNMENT_ID = "assignment_id";
    public static final String SUBASSIGNMENT_ID = "subassignment_id";
    public static final String CUSTOMER_NAME = "customer_name";
    public static final String CUSTOMER_PHONE1 = "customer_phone1";
    public static final String CUSTOMER_PHONE2 = "customer_phone2";
    public static final String ZIP = "zip";
    public static final String CITY = "city";
    public static final String STREET = "street";
    public static final String SQUAD_EMPLOYEE_COUNT = "squad_employee_count";
    public static final String SQUAD_EMPLOYEES = "squad_employees";
    public static final String DATE_FROM = "date_from";
    public static final String DATE_TO = "date_to";
    public static final String INFO = "info";
    public static final String EDITABLE = "editable";
    public static final String COMMENT = "user_comment";
    public static final String FROM_MOBILE = "from_mobile";
    public static final String SIGNATURE_DATE = "signature_date";
    public static final String SIGNATURE_NAME = "signature_name";
    public static final String SIGNATURE_GUID = "signature_guid";
    public static final String SIGNATURE_DECLINED = "signature_declined";
    public static final String DONE = "done";
    public static final String DECLINE_REASON = "decline_reason";
    public static final String ORIGINAL_POSITION_AMOUNT = "original_position_amount";
    public static final String ORIGINAL_POSITION_UNIT = "original_position_unit";
    public static final String POSITION_AMOUNT = "position_amount";
    public static final String POSITION_AMOUNT_COMMENT = "position_amount_comment";
    public static final String DATE_DONE = "date_done";
    public static final String ASSIGNMENT_DONE = "assignment_done";
    public static final String POSITION_INFO = "position_info";
    public static final String ARTICLE_ID = "article_id";
    /**
     * These four fields are not registered in init, so they live only on this object. getList and
     * CalculateCounts fill them after loading, and -1 in lastBookingTime means no booking has been
     * seen yet.
     */
    private int articleCount = 0;
    private long lastBookingTime = -1L;
    /**
     * Defaults of empty strings keep endsWith and isEmpty working for records that never went
     * through CalculateCounts. With an empty suffix, endsWith returns true and the substring
     * removes zero characters.
     */
    private String assignmentTitle = "";
    private String assignmentNr = "";
    public static final String ORIGINAL_POSITION_ARTICLE = "original_position_article";
    public static final String ORIGINAL_POSITION_ID = "original_position_id";

    /**
     * Rebuilds records through the Parcel constructor, which sets none of the in-memory fields
     * above, so they come back at their defaults.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public DispoPositionData createFromParcel(Parcel in) {
            return new DispoPositionData(in);
        }

        public DispoPositionData[] newArray(int size) {
            return new DispoPositionData[size];
        }
    };

    /**
     * WF stores the ordinal, so REQUEST is 0, APPROVED is 1 and DECLINED is 2. isRequest and
     * isDeclined compare against 0 and 2 directly, so reordering these constants changes the
     * meaning of stored rows.
     */
    public enum Workflow {
        REQUEST,
        APPROVED,
        DECLINED,
    }

    public DispoPositionData() {
        super(TABLE_NAME, MODULE_NAME, "ICM5/Attachments/ServiceAssignmentSign");
    }

    public DispoPositionData(Parcel in) {
        super(TABLE_NAME, MODULE_NAME);
        super.fromParcel(in);
    }

    /**
     * The getters cast getValue to exactly these types, so changing a type here means changing the
     * matching cast as well.
     */
    @Override
    protected void init() {
        addField(USERID, Long.class);
        addField(ASSIGNMENT_ID, Long.class);
        addField(DATE_FROM, Long.class);
        addField(DATE_TO, Long.class);
        addField(TITLE, String.class);
        addField(WF, Integer.class);
        addField(CUSTOMER_NAME, String.class);
        addField(ZIP, String.class);
        addField(CITY, String.class);
        addField(STREET, String.class);
        addField(CUSTOMER_PHONE1, String.class);
        addField(CUSTOMER_PHONE2, String.class);
        addField(SQUAD_EMPLOYEE_COUNT, Integer.class);
        addField(SQUAD_EMPLOYEES, String.class);
        addField(DONE, Integer.class);
        addField(DECLINE_REASON, String.class);
        addField(SIGNATURE_DATE, Long.class);
        addField(SIGNATURE_NAME, String.class);
        addField(SIGNATURE_GUID, String.class);
        addField(SIGNATURE_DECLINED, Integer.class);
        addField(COMMENT, String.class);
        addField(EDITABLE, Integer.class);
        addField(SUBASSIGNMENT_ID, Long.class);
        addField(FROM_MOBILE, Integer.class);
        addField(INFO, String.class);
        addField(ORIGINAL_POSITION_ARTICLE, String.class);
        addField(ORIGINAL_POSITION_UNIT, String.class);
        addField(ORIGINAL_POSITION_AMOUNT, Double.class, true);
        addField(ORIGINAL_POSITION_ID, Long.class);
        addField(POSITION_AMOUNT, Double.class, true);
        addField(POSITION_AMOUNT_COMMENT, String.class);
        addField(DATE_DONE, Long.class, true);
        addField(ASSIGNMENT_DONE, Integer.class);
        addField(POSITION_INFO, String.class);
        addField(ARTICLE_ID, Long.class, true);
    }

    /**
     * Unboxing to a primitive long throws a NullPointerException if the column holds no value, so
     * callers need the assignment id to be set.
     */
    public long getAssignmentId() {
        return (Long) getValue(ASSIGNMENT_ID);
    }

    public long getSubAssignmentId() {
        return (Long) getValue(SUBASSIGNMENT_ID);
    }

    public Long getArticleId() {
        return (Long) getValue(ARTICLE_ID);
    }

    public String getCustomerName() {
        return (String) getValue(CUSTOMER_NAME);
    }

    public String getCustomerPhone1() {
        return (String) getValue(CUSTOMER_PHONE1);
    }

    public String getCustomerPhone2() {
        return (String) getValue(CUSTOMER_PHONE2);
    }

    public String getZip() {
        return (String) getValue(ZIP);
    }

    public String getCity() {
        return (String) getValue(CITY);
    }

    public String getStreet() {
        return (String) getValue(STREET);
    }

    public int getSquadEmployeeCount() {
        return (Integer) getValue(SQUAD_EMPLOYEE_COUNT);
    }

    public int getArticleCount() {
        return articleCount;
    }

    /**
     * Drops one trailing ", " only, so "Anna, Ben, " becomes "Anna, Ben".
     */
    public String getSquadEmployees() {
        String tmp = (String) getValue(SQUAD_EMPLOYEES);
        if (tmp != null && !tmp.isEmpty() && tmp.endsWith(", ")) {
            tmp = tmp.substring(0, tmp.length() - 2);
        }
        return tmp;
    }

    public Long getDateFrom() {
        return (Long) getValue(DATE_FROM);
    }

    public Long getDateTo() {
        return (Long) getValue(DATE_TO);
    }

    public Long getLastBookingTime() {
        return lastBookingTime;
    }

    public String getTitle() {
        return (String) getValue(TITLE);
    }

    public String getTitleWithoutAssignment() {
        return removeAssignmentTitle(getTitle());
    }

    /**
     * Cuts the assignment title off the end first, then the assignment number, then runs
     * Functions.trimEnd with space, dash, colon and comma. For example, with title "Roof" and
     * number "A12", "Fix A12Roof" loses "Roof" and then "A12". If the text ends up empty, the
     * assignment title is returned instead, and a null text throws on endsWith.
     */
    private String removeAssignmentTitle(String text) {
        String tmpTitle = getAssignmentTitle();
        String tmpNr = getAssignmentNr();

        if (text.endsWith(tmpTitle)) {
            text = text.substring(0, text.length() - tmpTitle.length());
        }
        if (text.endsWith(tmpNr)) {
            text = text.substring(0, text.length() - tmpNr.length());
        }
        text = Functions.trimEnd(text, " ", "-", ":", ",");
        if (text.equals("")) {
            return getAssignmentTitle();
        }
        else {
            return text;
        }
    }

    /**
     * The title is parsed as HTML, so any markup stored in TITLE is applied.
     */
    public Spanned getFormattedTitle() {
        return Html.fromHtml(getTitle());
    }

    public String getInfo() {
        return (String) getValue(INFO);
    }

    public String getComment() {
        return (String) getValue(COMMENT);
    }

    @Override
    public String getNavAddress() {
        return Interface.makeAddress(getZip(), getCity(), getStreet());
    }

    public String getOriginalPositionArticle() {
        return (String) getValue(ORIGINAL_POSITION_ARTICLE);
    }

    public String getOriginalPositionUnit() {
        return (String) getValue(ORIGINAL_POSITION_UNIT);
    }

    public Double getOriginalPositionAmount() {
        return (Double)getValue(ORIGINAL_POSITION_AMOUNT);
    }

    public Long getOriginalPositionId() {
        return (Long)getValue(ORIGINAL_POSITION_ID);
    }

    /**
     * Never returns null: an unset amount reads as 0.0.
     */
    public Double getPositionAmount() {
        return getValue(POSITION_AMOUNT) != null ? (Double) getValue(POSITION_AMOUNT) : (double) 0;
    }

    public String getPositionAmountComment() {
        return (String) getValue(POSITION_AMOUNT_COMMENT);
    }

    /**
     * getSignatureDate returns null for a missing or non-positive timestamp, so a stored 0 counts
     * as unsigned.
     */
    public Boolean isSigned() {
        return getSignatureDate() != null;
    }

    /**
     * Only -1 means true, so any other stored number reads as false, and a missing value throws
     * when unboxed.
     */
    public Boolean isEditable() {
        return ((Integer) getValue(EDITABLE)) == -1;
    }

    public Boolean isFromMobile() {
        return ((Integer) getValue(FROM_MOBILE)) == -1;
    }

    public Calendar getSignatureDate() {
        Long tmp = (Long) getValue(SIGNATURE_DATE);

        if (tmp != null && tmp > 0) {
            return DF.FromLong(tmp);
        }
        else {
            return null;
        }
    }

    public String getSignatureName() {
        return (String) getValue(SIGNATURE_NAME);
    }

    public String getSignatureGuid() {
        return (String) getValue(SIGNATURE_GUID);
    }

    public Spanned getPositionAmountText(Context context) {
        return getPositionAmountText(context, false);
    }

    /**
     * A position created on the device with a positive article id takes the title of the loaded
     * ArticleData. If nothing loads, or for other positions, the label is the original article
     * name when original is true and the localized amount string otherwise. Example: label
     * "Screws", amount 12.0, unit "pcs" gives "Screws : 12.0 pcs", and a non-empty comment follows
     * in grey on a new line. The comment must not be null, because isEmpty is called on it.
     */
    public Spanned getPositionAmountText(Context context, boolean original) {
        String articleName;

        if (isFromMobile() && getArticleId() != null && getArticleId() > 0) {
            ArticleData tmp = ArticleData.load(ArticleData.class, context, getArticleId());
            articleName = tmp != null ? tmp.getTitle() : original ? getOriginalPositionArticle() : context.getString(R.string.amount);
        }
        else {
            articleName = original ? getOriginalPositionArticle(): context.getString(R.string.amount);
        }
        articleName += " : ";

        String tmpAmount;
        if (getPositionAmount() != null) {
            tmpAmount = articleName + getPositionAmount().toString() + " " + getOriginalPositionUnit();
        }
        else {
            tmpAmount = articleName + "-";
        }

        if (!getPositionAmountComment().isEmpty()) {
            tmpAmount += "<br/><span style='color:#909090'>" + getPositionAmountComment() + "</span>";
        }
        return Html.fromHtml(tmpAmount);
    }

    /**
     * Uses the same article lookup as getPositionAmountText but always falls back to the original
     * article name.
     */
    public String getArticleTitle(Context context) {
        String articleName;

        if (isFromMobile() && getArticleId() != null && getArticleId() > 0) {
            ArticleData tmp = ArticleData.load(ArticleData.class, context, getArticleId());
            articleName = tmp != null ? tmp.getTitle() : getOriginalPositionArticle();
        }
        else {
            articleName = getOriginalPositionArticle();
        }

        return articleName;
    }

    /**
     * A missing or non-positive timestamp gives null, matching getSignatureDate.
     */
    public Calendar getDateDone() {
        Long tmp = (Long) getValue(DATE_DONE);

        if (tmp != null && tmp > 0) {
            return DF.FromLong(tmp);
        }
        else {
            return null;
        }
    }

    public String getPositionInfo() {
        return (String) getValue(POSITION_INFO);
    }

    public Boolean isSignatureDeclined() {
        return ((Integer) getValue(SIGNATURE_DECLINED)) == -1;
    }

    public Boolean isRequest() {
        return  ((Integer) getValue(WF)) == 0;
    }

    @Override
    public Boolean isDone() {
        return ((Integer) getValue(DONE)) == -1;
    }

    public Boolean isDeclined() {
        return ((Integer) getValue(WF)) == 2;
    }

    /**
     * Done positions are never overdue. Open ones are overdue when DF.CompareCalendarDate puts
     * dateFrom before DF.Now(), so dateFrom must be set.
     */
    public Boolean isOverdue() {
        if (isDone()) {
            return false;
        }
        else {
            return DF.CompareCalendarDate(DF.FromLong(getDateFrom()), DF.Now()) < 0;
        }
    }

    /**
     * DATE_DONE is stamped only on the change from open to done, so marking a done position done
     * again keeps its first timestamp, and reopening leaves the timestamp in place. The
     * short-circuit means setDone(false) never reads DONE, which createNew relies on.
     */
    public void setDone(boolean done) {
        if (done && !isDone()) {
            setValue(DATE_DONE, DF.ToLong());
        }
        setValue(DONE, done ? -1 : 0);
    }

    public void setDeclineReason(String value) {
        setValue(DECLINE_REASON, value);
    }

    public void setWf(Workflow value) {
        setValue(WF, value.ordinal());
    }

    public void setUserId(long value) {
        setValue(USERID, value);
    }

    public void setArticleId(Long value) {
        setValue(ARTICLE_ID, value);
    }

    /**
     * The logging lines read DATE_FROM back through getValue after it is stored, so they show the
     * value held by the record rather than only the converted input.
     */
    public void setDate(Calendar from, Calendar to) {
        Log.d("ICM5", "DispoPosition set dateFrom: " + DF.CalendarToString(from, "dd.MM.yyyy HH:ss") + ", long value: " + DF.ToLong(from));
        setValue(DATE_FROM, DF.ToLong(from));
        setValue(DATE_TO, DF.ToLong(to));
        Log.d("ICM5", "DispoPosition after set dateFrom: " + DF.CalendarToString(DF.FromLong(DF.ToLong(from)), "dd.MM.yyyy HH:ss"));
        Log.d("ICM5", "DispoPosition after set dateFrom from DB: " + DF.CalendarToString(DF.FromLong((Long)getValue(DATE_FROM)), "dd.MM.yyyy HH:ss") + ", long value: " + ((Long)getValue(DATE_FROM)).toString());
    }

    /**
     * Both dates become DF.Trunc(DF.Now()), and SUBASSIGNMENT_ID gets the negated value of
     * Functions.GenerateId(). Each call therefore gives the position a fresh subassignment id, and
     * getList uses that id to match bookings. value must not be null.
     */
    public void setAssignment(AssignmentData value) {
        setValue(ASSIGNMENT_ID, value.getId());
        setValue(TITLE, value.getTitle());
        setValue(CUSTOMER_NAME, value.getCustomerName());
        setValue(CUSTOMER_PHONE1, value.getCustomerPhone());
        setValue(CUSTOMER_PHONE2, value.getCustomerPhone2());
        setValue(ZIP, value.getZip());
        setValue(STREET, value.getStreet());
        setValue(CITY, value.getCity());
        setValue(EDITABLE, -1);
        setValue(SUBASSIGNMENT_ID, Functions.GenerateId() * -1L);
        setDate(DF.Trunc(DF.Now()), DF.Trunc(DF.Now()));
        setValue(FROM_MOBILE, -1);
    }

    public void setLastBookingTime(Long value) {
        lastBookingTime = value;
    }

    public void setSignatureDate(Calendar value) {
        setValue(SIGNATURE_DATE, DF.ToLong(value));
    }

    public void setSignatureName(String value) {
        setValue(SIGNATURE_NAME, value);
    }

    public void setSignatureGuid(String value) {
        setValue(SIGNATURE_GUID, value);
    }

    public void setSignatureDeclined(boolean value) {
        setValue(SIGNATURE_DECLINED, value ? -1 : 0);
    }

    public void setComment(String value) {
        setValue(COMMENT, value);
    }

    public void setPositionAmount(Double value) {
        setValue(POSITION_AMOUNT, value);
    }

    public void setPositionAmountComment(String value) {
        setValue(POSITION_AMOUNT_COMMENT, value);
    }

    /**
     * Title "Roof" with number "A12" gives "Roof - A12". With an empty number, only the title is
     * returned.
     */
    public String getAssignmentTitleWithNr() {
        String text = assignmentTitle;
        if (!getAssignmentNr().isEmpty()) {
            text += " - " + getAssignmentNr();
        }
        return text;
    }

    public String getAssignmentTitle() {
        return assignmentTitle;
    }

    /**
     * Returns this so that the title and number setters can be chained.
     */
    public DispoPositionData setAssignmentTitle(String assignmentTitle) {
        this.assignmentTitle = assignmentTitle;
        return this;
    }

    public String getAssignmentNr() {
        return assignmentNr;
    }

    public DispoPositionData setAssignmentNr(String assignmentNr) {
        this.assignmentNr = assignmentNr;
        return this;
    }

    @Override
    public void acceptRequest(Context context) {
        setWf(context, Workflow.APPROVED);
    }

    /**
     * The reason is stored before the private setWf saves, so the reason and the new workflow
     * state go out in the same save.
     */
    @Override
    public void declineRequest(Context context, String reason) {
        setDeclineReason(reason);
        setWf(context, Workflow.DECLINED);
    }

    /**
     * Sets the state, marks the record with setLocal(-1) and saves it, the same steps that
     * setToDone and createNew use.
     */
    private void setWf(Context context, Workflow value) {
        setWf(value);
        setLocal(-1);
        save(context);
    }

    public void setToDone(Context context) {
        setDone(true);
        setLocal(-1);
        save(context);
    }

    private void setArticleCount(int value) {
        articleCount = value;
    }

    /**
     * Builds the key as decimal digits. For example, an open, unsigned position with dateFrom 5000
     * gives "11" + "5000", which is 115000. A done, signed position with last booking time 7000
     * gives 227000. If no positive booking time is used, dateFrom must be set, or Long.parseLong
     * fails on "null".
     */
    public Long getSort() {
        // first: not done (1), done (2)
        // second: not signed (1), signed (2)
        // third: last booking time (done with bookings), dateFrom (otherwise)
        // 12<dateFrom>
        String result = isDone() ? "2" : "1";

        result += !isSigned() ? "1" : "2";

        return Long.parseLong(isDone() && getLastBookingTime() != null && getLastBookingTime() > 0L ? result + getLastBookingTime() : result + getDateFrom());
    }

    /**
     * Matches when the assignment, both exact timestamps and the request state are equal. When
     * isNotSigned is true, the signed state is not compared. Both records need dateFrom and dateTo
     * set.
     */
    public Boolean assignmentAndTimespanMatching(DispoPositionData other, boolean isNotSigned) {
        return getAssignmentId() == other.getAssignmentId() && getDateFrom().compareTo(other.getDateFrom()) == 0 &&
                getDateTo().compareTo(other.getDateTo()) == 0 && isRequest() == other.isRequest() && (isNotSigned || isSigned() == other.isSigned());
    }

    public DispoPositionData copy(Context context) {
        return copy(context, false);
    }

    /**
     * The copy starts from createNew, so its WF is APPROVED, it has a new subassignment id and no
     * bookings point to it. It is open unless copyDoneState is true. The assignment must still
     * load through AssignmentData.Get. The raw setValue on POSITION_AMOUNT runs after
     * setPositionAmount and overrides it, so an unset amount stays unset instead of becoming 0.0.
     * Texts copied from this record replace the ones setAssignment took from the assignment.
     */
    public DispoPositionData copy(Context context, boolean copyDoneState) {
        DispoPositionData tmp = createNew(context, (AssignmentData) AssignmentData.Get(context, getAssignmentId()));
        tmp.setPositionAmount(getPositionAmount());
        tmp.setPositionAmountComment(getPositionAmountComment());
        tmp.setDate(DF.FromLong(getDateFrom()), DF.FromLong(getDateTo()));
        tmp.setValue(TITLE, getValue(TITLE));
        tmp.setValue(CUSTOMER_NAME, getValue(CUSTOMER_NAME));
        tmp.setValue(CUSTOMER_PHONE1, getValue(CUSTOMER_PHONE1));
        tmp.setValue(CUSTOMER_PHONE2, getValue(CUSTOMER_PHONE2));
        tmp.setValue(ZIP, getValue(ZIP));
        tmp.setValue(CITY, getValue(CITY));
        tmp.setValue(STREET, getValue(STREET));
        tmp.setValue(ARTICLE_ID, getValue(ARTICLE_ID));
        tmp.setValue(ORIGINAL_POSITION_ARTICLE, getValue(ORIGINAL_POSITION_ARTICLE));
        tmp.setValue(ORIGINAL_POSITION_UNIT, getValue(ORIGINAL_POSITION_UNIT));
        tmp.setValue(ORIGINAL_POSITION_AMOUNT, getValue(ORIGINAL_POSITION_AMOUNT));
        tmp.setValue(POSITION_AMOUNT, getValue(POSITION_AMOUNT));
        tmp.setValue(POSITION_AMOUNT_COMMENT, getValue(POSITION_AMOUNT_COMMENT));

        if (copyDoneState) {
            tmp.setValue(DONE, getValue(DONE));
            tmp.setValue(DATE_DONE, getValue(DATE_DONE));
        }

        tmp.save(context);

        return tmp;
    }

    /**
     * Saves at once, so each call adds a stored row. EDITABLE and FROM_MOBILE are set again to -1
     * by setAssignment, and setDone(false) here leaves DATE_DONE untouched.
     */
    public static DispoPositionData createNew(Context context, AssignmentData assignment) {
        DispoPositionData dispoPositionData = (DispoPositionData)DispoPositionData.newForDb(DispoPositionData.class);

        dispoPositionData.setValue(SQUAD_EMPLOYEE_COUNT, 0);
        dispoPositionData.setValue(SQUAD_EMPLOYEES, "");
        dispoPositionData.setValue(EDITABLE, -1);
        dispoPositionData.setValue(FROM_MOBILE, -1);
        dispoPositionData.setUserId(Globals.getUserId(context));
        dispoPositionData.setWf(DispoPositionData.Workflow.APPROVED);
        dispoPositionData.setAssignment(assignment);
        dispoPositionData.setDone(false);
        dispoPositionData.setSignatureDeclined(false);
        dispoPositionData.setLocal(-1);
        dispoPositionData.save(context);

        return dispoPositionData;
    }

    /**
     * Open positions, and positions with no booking references, come back alone and unchanged.
     * When the first reference is not grouped, this position takes the first booking's begin, end
     * and hours and is saved. Each further booking then gets its own saved copy with the done
     * state kept, so three ungrouped references give this position plus two new copies. Only the
     * first reference's grouped flag is checked.
     */
    public Vector<DispoPositionData> splitForUngroupedEffortBookings(Context context) {
        Vector<DispoPositionData> result = new Vector<>();

        if (!isDone()) {
            result.add(this);
            return result;
        }

        Vector<DispoPositionEffortBookingReferenceData> items = DispoPositionEffortBookingReferenceData.getList(context, this);

        if (items.size() == 0) {
            result.add(this);
            return result;
        }

        if (!items.get(0).areBookingsGrouped()) {
            BookingData tmpBooking = BookingData.Get(context, items.get(0).getBookingId());

            setDate(tmpBooking.getBegin(), tmpBooking.getEnd());
            setPositionAmount(tmpBooking.getHours());
            setLocal(-1);
            save(context);

            result.add(this);
        }
        else {
            result.add(this);
        }

        if (items.size() > 1 && !items.get(0).areBookingsGrouped()) {
            for (int i = 1; i < items.size(); i++) {
                BookingData tmpBooking = BookingData.Get(context, items.get(i).getBookingId());
                DispoPositionData tmp = copy(context, true);
                tmp.setPositionAmount(tmpBooking.getHours());
                tmp.setDate(tmpBooking.getBegin(), tmpBooking.getEnd());
                tmp.setLocal(-1);
                tmp.save(context);

                result.add(tmp);
            }
        }
        return result;
    }

    /**
     * Applies no assignment filter and no search, and keeps both done and open positions.
     */
    public static Vector<DispoPositionData> getList(Context context, int workFlow, Calendar onDate) {
        return getList(context, workFlow, onDate, 0, true, true, "");
    }

    /**
     * Each placeholder added to the where clause has a matching entry appended to values in the
     * same order, which the query needs to bind correctly. A negative workFlow, an assignmentId of
     * 0 or an empty searchString leaves that filter out.
     */
    public static Vector<DispoPositionData> getList(Context context, int workFlow, Calendar onDate, long assignmentId, boolean displayDone, boolean displayOpen, String searchString) {
        long userId = Globals.getUserId(context);
        Vector<String> values = new Vector<String>();

        String where = " userid = ? AND assignment_done=0 ";

        values.add(String.valueOf(userId));

        if (workFlow >=0) {
            where += "  and WF = ? ";
            values.add(String.valueOf(workFlow));
        }

        if (assignmentId != 0) {
            where += "  and assignment_id = ? ";
            values.add(String.valueOf(assignmentId));
        }

        if (!displayDone) {
            where += " and done != 0";
        }

        if (!displayOpen) {
            where += " and done != -1";
        }

        if (!"".equals(searchString)) {
            where += " AND ( ";
            where += " LOWER(title) LIKE LOWER('%'||?||'%') OR ";
            where += " LOWER(customer_name) LIKE LOWER('%'||?||'%') ";
            where += " ) ";
            // The search term is added twice because the title and customer-name conditions each
            // have their own placeholder. The match is a case-insensitive substring, and % or _ in
            // the term still act as LIKE wildcards.
            values.add(searchString);
            values.add(searchString);
        }

        where += " AND EXISTS ( SELECT 1 FROM assignment a WHERE a._id = dispoposition.assignment_id ) ";

        // All bookings are loaded once and scanned for every position, so the work grows with
        // positions times bookings.
        Vector<DispoPositionData> tmpList = BaseData.getList(DispoPositionData.class, context, where, values.toArray(new String[] {}), "");
        Vector<BookingData> bookingDataVector = BookingData.GetAll(context);
        Vector<DispoPositionData> result = new Vector<>();

        for(DispoPositionData dispo : tmpList) {
            boolean usePosition = true;

            // with a filter date, positions finished before that date are only kept if they have a booking
            if (onDate != null && dispo.isDone() && dispo.getDateDone() != null &&
                DF.CompareCalendarDate(onDate, dispo.getDateDone()) > 0) {
                // A booking belongs to the position when the booking's assignment id equals the
                // position's subassignment id.
                boolean hasBooking = false;
                for (BookingData booking : bookingDataVector) {
                    if (booking.getAssignmentId().equals(dispo.getSubAssignmentId())) {
                        hasBooking = true;
                    }
                }
                if (!hasBooking) {
                    usePosition = false;
                }
            }
            if (!usePosition) {
                continue;
            }

            // Keeps the latest booking begin seen. lastBookingTime starts at -1 on freshly loaded
            // records, so the first booking with a begin always sets it.
            if (dispo.isDone()) {
                for (BookingData booking : bookingDataVector) {
                    if (booking.getAssignmentId().equals(dispo.getSubAssignmentId())) { // for dispo positions the subassignment id is used as assignment id
                        if (booking.getBegin() != null && (dispo.getLastBookingTime() == -1 || DF.ToLong(booking.getBegin()) > dispo.getLastBookingTime())) {
                            dispo.setLastBookingTime(DF.ToLong(booking.getBegin()));
                        }
                    }
                }
            }

            // A done position with bookings is shown only on the calendar day of its latest
            // booking. Any other position is shown when DF.IsBetween places onDate within its
            // dateFrom and dateTo.
            if (onDate != null) {
                boolean inRange;
                if (dispo.isDone() && dispo.getLastBookingTime() > 0) {
                    inRange = DF.CompareCalendarDate(onDate, DF.FromLong(dispo.getLastBookingTime())) == 0;
                }
                else {
                    inRange = DF.IsBetween(onDate, DF.FromLong(dispo.getDateFrom()), DF.FromLong(dispo.getDateTo()));
                }
                if (!inRange && !dispo.isDone() && DF.IsToday(onDate)) {
                    // open positions outside their timespan stay visible today unless they were moved to the future
                    if (DF.CompareCalendarDate(DF.FromLong(dispo.getDateFrom()), onDate) > 0) {
                        // An open position outside its range that is asked for on today is dropped
                        // only when its dateFrom lies after that day. Otherwise usePosition stays
                        // true, so a position scheduled for an earlier day still shows today.
                        usePosition = false;
                    }
                }
                else {
                    usePosition = inRange;
                }
            }

            if (usePosition) {
                result.add(dispo);
            }
        }

        // Sorts ascending by getSort, so open positions come before done ones and unsigned before
        // signed, then by time. Collections.sort is stable, so equal keys keep the query order.
        Collections.sort(result, new Comparator<DispoPositionData>() {
            public int compare(DispoPositionData item1, DispoPositionData item2) {

                if (item1.getSort() < item2.getSort()) {
                    return -1;
                }
                if (item1.getSort() > item2.getSort()) {
                    return 1;
                }

                return 0;
            }
        });

        return CalculateCounts(context, result);
    }

    /**
     * Returns null unless exactly one row has this subassignment id, so duplicate rows also give
     * null.
     */
    public static DispoPositionData get(Context context, long subAssignmentId) {
        Vector<String> values = new Vector<>();
        values.add(String.valueOf(subAssignmentId));

        Vector<DispoPositionData> tmpList = BaseData.getList(DispoPositionData.class, context, " subassignment_id = ? ", values.toArray(new String[] {}), "");
        if (tmpList.size() == 1) {
            Vector<DispoPositionData> results = CalculateCounts(context, tmpList);
            return results.get(0);
        }
        else {
            return null;
        }
    }

    /**
     * Loads the assignment title map and ArticleMovementData.getList(context, "dispo", 9999) once.
     * For each position, it sets the title from the entry's key and the number from its value when
     * the assignment is in the map, and counts the movements whose dispo position id equals the
     * position's id. The same objects are changed and returned in a new Vector. Positions whose
     * assignment is not in the map keep their previous title and number, which are empty by
     * default.
     */
    public static Vector<DispoPositionData> CalculateCounts(Context context, Vector<DispoPositionData> values) {
        Vector<DispoPositionData> result = new Vector<>();

        HashMap<Long, AbstractMap.SimpleEntry<String, String>> assignmentTitles = AssignmentData.GetAssignmentTitles(context);
        Vector<ArticleMovementData> movements = ArticleMovementData.getList(context, "dispo", 9999);

        for (DispoPositionData item : values) {
            if (assignmentTitles.containsKey(item.getAssignmentId())) {
                item.setAssignmentTitle(assignmentTitles.get(item.getAssignmentId()).getKey());
                item.setAssignmentNr(assignmentTitles.get(item.getAssignmentId()).getValue());
            }

            int articleCount = 0;
            for(ArticleMovementData amd : movements) {
                if (item.getId().equals(amd.getDispoPositionId())) {
                    articleCount++;
                }
            }

            item.setArticleCount(articleCount);

            result.add(item);
        }

        return result;
    }
}
