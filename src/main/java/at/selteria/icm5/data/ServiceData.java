/*
 * Represents a service entry as a map of typed fields on BaseData, kept in table "service" and
 * synced as module "Services"; init registers each column, and the getters and setters go through
 * getValue and setValue. create builds a new entry from an assignment: it picks a default time
 * slot, copies the assignment's address and customer data, and adds article movements from the
 * assignment's templates plus one optional article. getList selects entries by current user or by
 * article, optionally limited to one day. getMarkers uses the same selection to sum booked hours
 * per day into date-picker markers. The wf value drives open/done status: 2 or less counts as
 * open, above 2 as done.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.global.Globals;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ServiceData extends BaseData {
    private static final String MODULE_NAME = "Services";
    public static final String TABLE_NAME = "service";

    public static final String TITLE = "title";
    public static final String USERID = "userid";
    public static final String WF = "wf";
    public static final String TIMESTAMP = "timestamp";
    public static final String ASSIGNMENT_ID = "assignment_id";
    public static final String ASSIGNMENT_NR = "assignment_nr";

    public static final String IS_SIGNED = "is_signed";
    public static final String IS_SIGNATURE_DECLINED = "is_signature_declined";
    public static final String SIGNATURE_NAME = "signature_name";
    public static final String SIGNATURE_TIMESTAMP = "signature_timestamp";
    public static final String SERVICE_FROM = "service_from";
    public static final String SERVICE_TO = "service_to";

    public static final String INFO = "info";

    public static final String ZIP = "zip";
    public static final String CITY = "city";
    public static final String STREET = "street";

    public static final String CUSTOMER = "customer";
    public static final String CUSTOMER_NAME_SHORT = "titel_nach";
    public static final String CUSTOMER_ID = "customer_id";
    public static final String CUSTOMER_PHONE = "customer_phone";
    public static final String CUSTOMER_PHONE2 = "customer_phone2";
    public static final String CUSTOMER_ZIP = "customer_zip";
    public static final String CUSTOMER_CITY = "customer_city";
    public static final String CUSTOMER_STREET = "customer_street";

    /**
     * Rebuilds instances from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ServiceData createFromParcel(Parcel source) {
            return new ServiceData(source);
        }

        @Override
        public ServiceData[] newArray(int size) {
            return new ServiceData[size];
        }
    };

    public ServiceData()
    {
        // Only this constructor passes the attachment folder path to the base class; the Parcel
        // constructor uses the two-argument form.
        super(TABLE_NAME, MODULE_NAME, "ICM5/Attachments/ServiceFotos");
    }

    public ServiceData(Parcel parcel)
    {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    /**
     * Registers each column with its Java class. The getters below cast getValue results to these
     * same classes; for example, WF is an Integer and getWf casts to Integer.
     */
    protected void init()
    {
        addField(TIMESTAMP, Long.class);
        addField(TITLE, String.class);
        addField(USERID, Long.class);
        addField(WF, Integer.class);

        addField(IS_SIGNED, Integer.class);
        addField(IS_SIGNATURE_DECLINED, Integer.class);
        addField(SIGNATURE_NAME, String.class);
        addField(SIGNATURE_TIMESTAMP, Long.class);
        addField(SERVICE_FROM, Long.class);
        addField(SERVICE_TO, Long.class);

        addField(INFO, String.class);

        addField(ZIP, String.class);
        addField(CITY, String.class);
        addField(STREET, String.class);

        addField(CUSTOMER_ID, Long.class);
        addField(CUSTOMER, String.class);
        addField(CUSTOMER_NAME_SHORT, String.class);
        addField(CUSTOMER_PHONE, String.class);
        addField(CUSTOMER_PHONE2, String.class);
        addField(CUSTOMER_ZIP, String.class);
        addField(CUSTOMER_CITY, String.class);
        addField(CUSTOMER_STREET, String.class);

        addField(ASSIGNMENT_ID, Long.class);
        addField(ASSIGNMENT_NR, String.class);
    }

    protected boolean useTransaction() {
        return true;
    };

    // get
    public Long getAssignmentId() { return (Long) getValue(ASSIGNMENT_ID); };
    public String getTitle() { return (String) getValue(TITLE); };
    public String getInfo() { return (String) getValue(INFO); };
    public String getCustomer() { return (String) getValue(CUSTOMER); };
    public String getCustomerNameShort() { return (String) getValue(CUSTOMER_NAME_SHORT); };
    public String getCustomerPhone() { return (String) getValue(CUSTOMER_PHONE); };
    public String getCustomerPhone2() { return (String) getValue(CUSTOMER_PHONE2); };
    public String getCustomerZip() { return (String) getValue(CUSTOMER_ZIP); };
    public String getCustomerCity() { return (String) getValue(CUSTOMER_CITY); };
    public String getCustomerStreet() { return (String) getValue(CUSTOMER_STREET); };

    public String getZip() { return (String) getValue(ZIP); };
    public String getCity() { return (String) getValue(CITY); };
    public String getStreet() { return (String) getValue(STREET); };

    public Long getServiceFrom() { return (Long) getValue(SERVICE_FROM); };
    public Long getServiceTo() { return (Long) getValue(SERVICE_TO); };
    public String getAssignmentNr() { return (String) getValue(ASSIGNMENT_NR); };
    public Integer getWf() { return (Integer) getValue(WF); };
    /**
     * Overdue means still open (wf at most 2) and service_from is on a calendar day before today;
     * only the date is compared. For example, wf 2 with service_from yesterday is overdue; wf 3
     * never is.
     */
    public Boolean isOverdue() {
        Calendar cal = DF.FromLong(getServiceFrom());
        return (getWf() <= 2) && (DF.CompareCalendarDate(cal, DF.Now()) < 0);
    };
    public Boolean isDone() { return (getWf() > 2); };
    /**
     * Flags hold -1 for true and 0 for false (see setIsSigned). A done entry counts as signed when
     * it was signed or when the signature was declined.
     */
    public Boolean isSigned() { return (isDone() && ( (((Integer) getValue(IS_SIGNED)) == -1) || (((Integer) getValue(IS_SIGNATURE_DECLINED)) == -1))); };
    /**
     * Uses the service's own address and falls back to the customer address when makeAddress
     * returns an empty string.
     */
    public String getNavAddress() { String res = Interface.makeAddress(getZip(), getCity(), getStreet()); return !res.isEmpty() ? res : Interface.makeAddress(getCustomerZip(), getCustomerCity(), getCustomerStreet() ); };


    // set
    public void setTitle(String val) { setValue(TITLE, val); };

    public void setUserId(long val) {
        setValue(USERID, val);
    };

    public void setWf(int val)
    {
        setValue(WF, val);
    };

    public void setIsSigned(boolean val) { setValue(IS_SIGNED, val ? -1 : 0); };
    /**
     * Takes no argument; stamps the current time.
     */
    public void setSignatureTimestamp() { setValue(SIGNATURE_TIMESTAMP, DF.ToLong(DF.Now())); };
    public void setIsSignatureDeclined(boolean val) { setValue(IS_SIGNATURE_DECLINED, val ? -1 : 0); };
    public void setSignatureName(String val) { setValue(SIGNATURE_NAME, val); };

    public void setServiceFrom(long val) { setValue(SERVICE_FROM, val); };
    public void setServiceTo(long val) { setValue(SERVICE_TO, val); };

    public void setInfo(String val) { setValue(INFO, val); };
    public void setZip(String val) { setValue(ZIP, val); };
    public void setCity(String val) { setValue(CITY, val); };
    public void setStreet(String val) { setValue(STREET, val); };

    public void setCustomerId(long val) { setValue(CUSTOMER_ID, val); };
    public void setCustomer(String val) { setValue(CUSTOMER, val); };
    public void setCustomerNameShort(String val) { setValue(CUSTOMER_NAME_SHORT, val); };
    public void setCustomerPhone(String val) { setValue(CUSTOMER_PHONE, val); };
    public void setCustomerPhone2(String val) { setValue(CUSTOMER_PHONE2, val); };
    public void setCustomerZip(String val) { setValue(CUSTOMER_ZIP, val); };
    public void setCustomerCity(String val) { setValue(CUSTOMER_CITY, val); };
    public void setCustomerStreet(String val) { setValue(CUSTOMER_STREET, val); };

    public void setAssignmentId(long val) { setValue(ASSIGNMENT_ID, val); };
    public void setAssignmentNr(String val) { setValue(ASSIGNMENT_NR, val); };

    /**
     * For each article template of the assignment, adds one movement with the template amount,
     * linked to getId(), so this service's id must be set before the call. Templates whose article
     * cannot be loaded are skipped. Each movement is marked local (-1), not removed, and owned by
     * the current user, and is saved at once.
     */
    public void addMovementsFromTemplates(Context context) {
        Long userId = Globals.getUserId(context);
        List<ArticleTemplateData> list = ArticleTemplateData.getList(context, getAssignmentId());
        for (ArticleTemplateData item : list) {
            ArticleData article = ArticleData.load(ArticleData.class, context, item.getArticleId());
            if (article == null) {
                continue;
            }
            ArticleMovementData am = ArticleMovementData.newForDb(ArticleMovementData.class);
            am.setArticle(article);
            am.setAmount(item.getAmount());
            am.setServiceId(getId());
            am.setRemove(0);
            am.setLocal(-1);
            am.setUserId(userId);

            if (article.allowFromToMileage()) {
                // For articles that track mileage, both readings start at the last recorded "to"
                // value. A null or non-positive value leaves them unset.
                final Double millage = ArticleMovementData.getLastTo(context, article);
                if ( (millage != null) && (millage > 0)) {
                   am.setMilageFrom(millage);
                   am.setMilageTo(millage);
                }
            }

            am.save(context);
        }
    }

    /**
     * Chooses the slot like this. By default it runs from now to now plus 2 hours. If dtCalendar
     * is set and falls on another day, it runs from that day truncated plus 7 hours to plus 9
     * hours. A positive dtFrom overrides both with dtFrom and dtTo. This method never calls save
     * on the service itself; only the movements are saved.
     */
    public static ServiceData create(Context context, AssignmentData assignment, long articleid, long dtFrom, long dtTo, long dtCalendar) {
        Long userId = Globals.getUserId(context);
        Calendar from = DF.Now();
        Calendar to = DF.Now();

        // A dtCalendar of 0, or one on today's date, keeps the slot starting now.
        if ( (dtCalendar != 0L) &&  (DF.CompareCalendarDate(DF.Now(), DF.FromLong(dtCalendar)) != 0))
        {
            from = DF.Trunc(DF.FromLong(dtCalendar));
            from.add(Calendar.HOUR, 7);
            to = DF.Trunc(DF.FromLong(dtCalendar));
            to.add(Calendar.HOUR, 7);
        }

        // The 2 hours apply in both branches, so the default slot always lasts two hours.
        to.add(Calendar.HOUR, 2);

        ServiceData service = ServiceData.newForDb(ServiceData.class);
        service.setValue(ServiceData.TIMESTAMP, DF.ToLong(DF.Now()));
            service.setLocal(-1);
            // New entries start at wf 2, which counts as open.
            service.setWf(2);
            service.setUserId(userId);
            service.setTitle(assignment.getTitle());

            service.setIsSignatureDeclined(false);
            service.setIsSigned(false);

            if (dtFrom > 0) {
                service.setServiceFrom(dtFrom);
                service.setServiceTo(dtTo);
            }
            else {
                service.setServiceFrom(DF.ToLong(from));
                service.setServiceTo(DF.ToLong(to));
            }

            // assignment data
            service.setAssignmentId(assignment.getId());
            service.setAssignmentNr(assignment.getNr());
            service.setZip(assignment.getZip());
            service.setCity(assignment.getCity());
            service.setStreet(assignment.getStreet());

            // customer data
            service.setCustomer(assignment.getCustomerName());
            service.setCustomerNameShort(assignment.getCustomerNameShort());
            service.setCustomerId(assignment.getCustomerId());
            service.setCustomerPhone(assignment.getCustomerPhone());
            service.setCustomerPhone2(assignment.getCustomerPhone2());
            service.setCustomerZip(assignment.getCustomerZip());
            service.setCustomerCity(assignment.getCustomerCity());
            service.setCustomerStreet(assignment.getCustomerStreet());

        // Runs after newForDb, so the movements can take the service's id.
        service.addMovementsFromTemplates(context);

        // Adds one more movement for the chosen article. Unlike template movements, its amount is
        // not set.
        if (articleid > 0L) {
            ArticleData article = ArticleData.load(ArticleData.class, context, articleid);
            if (article != null) {
                ArticleMovementData am = ArticleMovementData.newForDb(ArticleMovementData.class);
                    am.setArticle(article);
                    am.setServiceId(service.getId());
                    am.setRemove(0);
                    am.setLocal(-1);
                    am.setUserId(userId);

                if (article.allowFromToMileage()) {
                    final Double millage = ArticleMovementData.getLastTo(context, article);
                    if ( (millage != null) && (millage > 0)) {
                        am.setMilageFrom(millage);
                        am.setMilageTo(millage);
                    }
                }

                am.save(context);
                // A non-bookable article lowers wf to 1; the entry still counts as open.
                if (!article.isBookable())
                    service.setWf(1);
            }
        }

        return service;
    }

    /**
     * Unsorted, for the current user's entries (articleId -1).
     */
    public static Vector<ServiceData> getList(Context context, Calendar cal)
    {
        return getList(context, cal, false, -1L);
    }

    /**
     * articleId picks the rows: -1 gives the current user's entries, -2 adds 1=2 so nothing
     * matches, and any other value gives entries with a movement for that article. Dates are
     * compared as local calendar days. Unsorted lists put open entries (wf at most 2) first, then
     * order by service_from; sorted lists order by service_from only.
     */
    public static Vector<ServiceData> getList(Context context, Calendar cal, Boolean sort, Long articleId) {
        long userId = Globals.getUserId(context);

        String condition = " 1=1 ";
        List<String> list = new Vector<String>();

        if(articleId == -1) {
            condition += " AND " + USERID + " = ?";
            list.add(String.valueOf(userId));
        }
        else if (articleId == -2) {
            condition += " AND 1=2 ";
        }
        else {
            condition += " and exists (            select 1 from articlemovement am            where am.service_id = service._id              and am.article_id = ?  ) ";
            list.add(String.valueOf(articleId));
        }


        // For today's unsorted view, also includes open entries that started on an earlier day.
        // For example, an entry dated three days ago with wf 2 is listed, while one with wf 3 is
        // not.
        if(cal != null && !sort && (DF.CompareCalendarDate(cal, DF.Now()) == 0)) {
            condition += " and ( ( date(?,'unixepoch','localtime') >= date(service_from,'unixepoch','localtime') AND date(?,'unixepoch','localtime') <= date(service_to,'unixepoch','localtime') ) OR " +
                    "  ( date(service_from,'unixepoch','localtime') < date(?,'unixepoch','localtime') AND wf <= 2 ) ) ";

            // All three placeholders take the same value, because the condition refers to the day
            // three times.
            for (int i = 1; i <= 3; i++) {
                // Milliseconds are divided by 1000 because SQLite's 'unixepoch' modifier expects
                // seconds.
                list.add(String.valueOf(cal.getTimeInMillis() / 1000));
            }
        }
        else if(cal != null) {
            condition += " and date(?,'unixepoch','localtime') >= date(service_from,'unixepoch','localtime') AND date(?,'unixepoch','localtime') <= date(service_to,'unixepoch','localtime')";
            for (int i = 1; i <= 2; i++)
                list.add(String.valueOf(cal.getTimeInMillis() / 1000));
        }

        final String selectionArgs[] = list.toArray(new String[0]);
        final String orderBy = sort==true ? SERVICE_FROM : " CASE WHEN wf <=2 THEN 1 ELSE 2 END, " + SERVICE_FROM;

        return BaseData.getList(ServiceData.class, context, condition, selectionArgs, orderBy);
    }

    /**
     * Uses the same row selection as getList, with no date limit. Each entry's hours are split per
     * day by DF.GetHoursPerDay and summed across entries. A day with 8 or more hours gets a FULL
     * marker, otherwise HALF. For example, 3 h plus 5 h on one day gives 8.0, so FULL; a single 4
     * h entry gives HALF.
     */
    public static List<DatePickerDialog.Marker> getMarkers(Context context, long articleId) {
        List<DatePickerDialog.Marker> markers = new Vector<DatePickerDialog.Marker>();

        final long userId = Globals.getUserId(context);
        String condition = " 1=1 ";
        List<String> list = new Vector<String>();

        if(articleId == -1) {
            condition += " AND " + USERID + " = ?";
            list.add(String.valueOf(userId));
        }
        else if (articleId == -2) {
            condition += " AND 1=2 ";
        }
        else {
            condition += " and exists (            select 1 from articlemovement am            where am.service_id = service._id              and am.article_id = ?  ) ";
            list.add(String.valueOf(articleId));
        }

        final String selectionArgs[] = list.toArray(new String[0]);
        final String orderBy = "";

        Vector<ServiceData> results = BaseData.getList(ServiceData.class, context, condition, selectionArgs, orderBy);

        Map<Calendar, Double> counts = new HashMap<Calendar, Double>();

        for(ServiceData service : results) {
            Map<Calendar, Double> dayCount = DF.GetHoursPerDay(DF.FromLong(service.getServiceFrom()), DF.FromLong(service.getServiceTo()));
            for (Map.Entry<Calendar, Double> hour : dayCount.entrySet()) {
                // Hours are added together only when GetHoursPerDay returns Calendar keys that are
                // equal under Calendar.equals. Otherwise the same day would get separate entries.
                counts.put(hour.getKey(), counts.containsKey(hour.getKey()) ? counts.get(hour.getKey()).doubleValue() + hour.getValue().doubleValue() : hour.getValue().doubleValue());
            }
        }

        for(Map.Entry<Calendar, Double> mo : counts.entrySet()) {
            markers.add(new DatePickerDialog.Marker(mo.getKey(), mo.getValue() >= 8.0 ? DatePickerDialog.Marker.MarkerType.FULL : DatePickerDialog.Marker.MarkerType.HALF));
        }

        return markers;
    }
}
