/*
 * Maps one assignment between an SQLite table, the server's JSON and a plain object, and offers
 * the list queries and sync calls built on that mapping. Rows come in through Load, either from a
 * cursor projected with AssignmentDb.ALL_COLUMNS or from a server JSON object. They go out through
 * Save, which writes the full row, or through JSON, which carries only the few fields sent to the
 * server; most boolean flags travel as -1 for set and 0 for clear. The static Get and
 * GetRunningServiceAssignments queries build WHERE clauses from filters, and dispatch lists then
 * pass through CalculateDispoCounts and FilterSingleAssignmentsAllDone, the second relying on the
 * position counts the first writes. The nested Sync class pushes locally changed or removed rows
 * first and pulls server changes only afterwards, applying deletes before saves, while
 * AssignmentDb holds the table, column and JSON names plus the create and alter statements.
 */
package at.selteria.icm5.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import at.selteria.icm5.BuildConfig;
import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.base.BaseData_Old;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssignmentData extends BaseData_Old {

    /**
     * Start of the assignment. When no separate end is stored, Load puts this same Calendar
     * instance into dateTo, so changing one in place also changes the other.
     */
    private Calendar date;
    /**
     * End of the assignment, read by isOverdue, isToday, isTomorrow and getListGroup; a null value
     * makes getListGroup return NONE.
     */
    private Calendar dateTo;
    private String from = "";
    private String to = "";
    private String title = "";
    private String nr = "";
    private String customerName = "";
    private String customerNameShort = "";
    private String partnerName = "";
    private String partnerPhone = "";
    private String zip = "";
    private String city = "";
    private String street = "";
    /**
     * Raw flag as received. Only -1 counts as allowed in isAllowSetDone, and Save writes it back
     * normalized to -1 or 0.
     */
    private Integer allowSetDone = 0;
    /**
     * The boolean flags in this class are stored and sent as -1 for true and 0 for false. Each has
     * an int setter that treats only -1 as true and an int getter that converts back to -1 or 0.
     */
    private boolean longAssignment = false;
    private boolean dispo = false;
    private int booking_count = 0;
    private int notice_count = 0;
    private int resource_count = 0;
    private int material_count = 0;
    private int employees_count = 0;
    private String info = "";
    private boolean infoIsNotice = false;
    private long firstNoticeId;
    private long lastNoticeId;
    private String lastNoticeText = "";
    private Calendar lastNoticeDate;
    private boolean lastNoticeWithFoto = false;
    private boolean done = false;
    private boolean booking_comment_must = false;
    private boolean sign_booking = false;
    private long requestId = 0;
    private int requestWf = 0;
    private int wf = 0;
    private String dispatcherName = "";
    private String dispatcherPhone = "";
    private String color = "";
    private long fmReportAttachmentId = 0;
    private Long customerId;
    private String customerPhone = "";
    private String customerPhone2 = "";
    private String customerZip = "";
    private String customerCity = "";
    private String customerStreet = "";
    /**
     * Defaults to OPENED and is neither read by Load nor written by Save, so it holds only what a
     * caller sets in memory.
     */
    private AssignmentType assignmentType = AssignmentType.OPENED;
    private String employeeInfo = "";
    /**
     * Kept as the raw integer; the list query with onlineManagerOnly selects rows whose column
     * equals -1.
     */
    private Integer onlineManager = 0;
    /**
     * GetRunningServiceAssignments only returns rows where this column is -1.
     */
    private Integer fromDispoPositions = 0;
    /**
     * The five position counts are not written by Save. They start at zero, are filled by
     * CalculateDispoCounts from the dispatch positions, and are read directly by
     * FilterSingleAssignmentsAllDone.
     */
    private Integer countPositionsOpened = 0;
    private Integer countPositionsRequests = 0;
    private Integer countPositionsDone =0;
    private Integer countPositionsSigned = 0;
    private Integer countPositionsSignedWithoutSignature = 0;
    /**
     * Set only by CalculateDispoCounts from the positions' signature dates and read by
     * FilterSingleAssignmentsAllDone; Save does not write it.
     */
    private Calendar lastPositionDateSigned = null;
    /**
     * Read from the cursor as 1 for true, but from server JSON as -1 for true. Save stores the
     * boolean, which the database receives as 1 or 0, matching the cursor check.
     */
    private boolean hasDownloadableAttachments = false;
    /**
     * The dispatch filters in the list query match this against the prefix MRS with LIKE.
     */
    private String divisionIdent = "";
    /**
     * These five fields are public raw integers that callers may also assign directly; the is
     * helpers further down treat only -1 as set.
     */
    public Integer assignedToUser = 0;
    public Integer customerSeesAllInformation = 0;
    public Integer signatureMandatory = 0;
    public Integer minWorkingTimeMinutes = 0;
    public Integer roundWorkingTimeMinutes = 0;


    /**
     * Filter choices for the list query Get. Each of the first four adds its own WHERE condition,
     * while ALL matches none of the branches and so leaves the type filter empty.
     */
    public enum AssignmentType {
        OPENED,
        LONGASSIGNMENT,
        DONE,
        REQUEST,
        ALL
    }

    public Calendar getDate() {
        return date;
    }

    public Calendar getDateTo() {
        return dateTo;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getTitle() {
        return title;
    }

    public String getNr() {
        return nr;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerNameShort() {
        return customerNameShort;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public String getPartnerPhone() {
        return partnerPhone;
    }

    public String getZip() {
        return zip;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    /**
     * The int forms of the flag getters return -1 for true and 0 for false, the encoding Save
     * writes and the server JSON uses; a long assignment, for example, yields -1 here.
     */
    public int getLongAssignment() {
        return (this.longAssignment ? -1 : 0);
    }

    public boolean isLongAssignment() {
        return longAssignment;
    }

    public int getDispoAssignment() {
        return (this.dispo ? -1 : 0);
    }

    public boolean isDispoAssignment() {
        return dispo;
    }

    public int getBooking_count() {
        return booking_count;
    }

    public int getNotice_count() {
        return notice_count;
    }

    public int getResource_count() {
        return resource_count;
    }

    public int getMaterial_count() {
        return material_count;
    }

    public int getEmployees_count() {
        return employees_count;
    }

    public String getInfo() {
        return info;
    }

    public int getInfoIsNotice() {
        return (this.infoIsNotice ? -1 : 0);
    }

    public boolean isInfoIsNotice() {
        return infoIsNotice;
    }

    public long getFirstNoticeId() {
        return firstNoticeId;
    }

    public long getLastNoticeId() {
        return lastNoticeId;
    }

    public String getLastNoticeText() {
        return lastNoticeText;
    }

    public Calendar getLastNoticeDate() {
        return lastNoticeDate;
    }

    public int getLastNoticeWithFoto() {
        return (this.lastNoticeWithFoto ? -1 : 0);
    }

    public boolean isLastNoticeWithFoto() {
        return lastNoticeWithFoto;
    }

    public int getDone() {
        return (this.done ? -1 : 0);
    }

    public boolean isDone() {
        return done;
    }

    public int getBookingCommentMust() {
        return (this.booking_comment_must ? -1 : 0);
    }

    public int getSignBooking() {
        return (this.sign_booking ? -1 : 0);
    }

    public boolean isBookingCommentMust() {
        return booking_comment_must;
    }


    public boolean isSignBooking() {
        return sign_booking;
    }

    /**
     * Only an assignment that has an end, is not done and is not long can be overdue. The
     * remaining test is that DF.CompareCalendarDate of dateTo against DF.Now() is below zero.
     */
    public boolean isOverdue() {

        if (this.getDateTo() != null && !isDone() && !isLongAssignment() && DF.CompareCalendarDate(this.getDateTo(), DF.Now()) < 0)
            return true;
        else
            return false;

    }

    /**
     * Only the exact value -1 counts, so a stored 1 or any other nonzero value is treated as not
     * allowed.
     */
    public boolean isAllowSetDone() {
        return this.allowSetDone == -1;
    }

    /**
     * Passes the current time and both ends of the assignment to DF.IsBetween. getListGroup only
     * reaches this after ruling out a null dateTo, but date itself is not checked.
     */
    public boolean isToday(){
        Calendar now = DF.Now();
        return DF.IsBetween(now, this.getDate(), this.getDateTo());
    }

    /**
     * Moves the Calendar returned by DF.Now() one day forward with Calendar.add, which carries
     * over month ends (the last day of a month becomes the first of the next), then applies the
     * same range test as isToday.
     */
    public boolean isTomorrow(){
        Calendar tomorrow = DF.Now();
        tomorrow.add(Calendar.DATE, 1);
        return DF.IsBetween(tomorrow, this.getDate(), this.getDateTo());
    }

    public Long getRequestId() {
        return requestId;
    }

    public Integer getRequestWf() {
        return requestWf;
    }

    public Integer getWf() {
        return wf;
    }

    /**
     * Checks run in a fixed order. Long, done or endless assignments get NONE first, then overdue
     * wins over today and today over tomorrow, and everything else is DATE. For example, an open
     * single assignment for which isOverdue holds returns OVERDUE even when isToday would also be
     * true.
     */
    public ListGroup getListGroup(){

        if (this.isLongAssignment() || this.isDone() || this.getDateTo() == null){
            return ListGroup.NONE;
        }
        else if (this.isOverdue()){
            // Reaching the constant through DATE still yields ListGroup.OVERDUE, because enum
            // constants are static members.
            return ListGroup.DATE.OVERDUE;
        }
        else if (this.isToday()){
            return ListGroup.TODAY;
        }
        else if (this.isTomorrow()){
            return ListGroup.TOMORROW;
        }
        else {
            return ListGroup.DATE;
        }

    }

    public String getDispatcherName() {
        return dispatcherName;
    }

    public String getDispatcherPhone() {
        return dispatcherPhone;
    }

    public String getColor() {
        return color;
    }

    public AssignmentType getAssignmentType() {
        return this.assignmentType;
    }

    public long getFmReportAttachmentId() {
        return fmReportAttachmentId;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public String getCustomerPhone2() {
        return customerPhone2;
    }

    public String getCustomerZip() { return customerZip; }

    public String getCustomerCity() {
        return customerCity;
    }

    public String getCustomerStreet() {
        return customerStreet;
    }

    /**
     * Built from the assignment's own zip, city and street, not from the customer address fields.
     */
    public String getNavAddress(){
        return Interface.makeAddress(this.getZip(), this.getCity(), this.getStreet());
    }

    public Integer getCountPositionsOpened() {
        return countPositionsOpened;
    }

    public Integer getCountPositionsRequests() {
        return countPositionsRequests;
    }

    public Integer getCountPositionsDone() {
        return countPositionsDone;
    }

    public Integer getCountPositionsSigned() {
        return countPositionsSigned;
    }

    public Integer getCountPositionsSignedWithoutSignature() {
        return countPositionsSignedWithoutSignature;
    }

    public String getEmployeeInfo () {
        return employeeInfo;
    }

    public Integer getOnlineManager() {
        return onlineManager;
    }

    public Integer getFromDispoPositions(){
        return fromDispoPositions;
    }

    public boolean hasDownloadableAttachments() {
        return hasDownloadableAttachments;
    }

    public String getDivisionIdent(){
        return this.divisionIdent;
    }

    public Integer getAssignedToUser(){
        return assignedToUser;
    }

    public Integer getCustomerSeesAllInformation(){
        return customerSeesAllInformation;
    }

    public Integer getSignatureMandatory(){
        return signatureMandatory;
    }

    public Integer getMinWorkingTimeMinutes(){
        return minWorkingTimeMinutes;
    }

    public Integer getRoundWorkingTimeMinutes(){
        return roundWorkingTimeMinutes;
    }

    /**
     * Like the other raw-integer helpers, only -1 counts as set, so 1 reads as false.
     */
    public boolean isCustomerAllowedToSeeAllInformation(){
        return this.customerSeesAllInformation == -1;
    }

    public boolean isSignatureMandatory(){
        return this.signatureMandatory == -1;
    }

    /* Constructor */
    public AssignmentData() {
    }

    /* Setters */
    public void setDate(Calendar date) { this.date = date; }
    public void setDateTo(Calendar dateTo) { this.dateTo = dateTo; }
    public void setFrom(String from) {
        this.from = from;
    }
    public void setTo(String to) { this.to = to; }
    public void setTitle(String title) { this.title = title; }
    public void setNr(String nr) { this.nr = nr; }
    public void setCustomerName(String customerName) { this.customerName = customerName; }
    public void setCustomerNameShort(String customerNameShort) { this.customerNameShort = customerNameShort; }
    public void setPartnerName(String partnerName) { this.partnerName = partnerName; }
    public void setPartnerPhone(String partnerPhone) { this.partnerPhone = partnerPhone; }
    public void setZip(String zip) {
        this.zip = zip;
    }
    public void setCity(String city) { this.city = city; }
    public void setStreet(String street) { this.street = street; }
    public void setLongAssignment(boolean longAssignment) { this.longAssignment = longAssignment; }
    /**
     * The int overloads treat only -1 as true, so passing 1 clears the flag; the boolean overloads
     * assign the value directly.
     */
    public void setLongAssignment(int longAssignment) { this.longAssignment = longAssignment == -1; }
    public void setDispoAssignment(boolean isDispo) { this.dispo = isDispo; }
    public void setDispoAssignment(int isDispo) { this.dispo = isDispo == -1; }
    public void setBooking_count(int booking_count) { this.booking_count = booking_count; }
    public void setNotice_count(int notice_count) { this.notice_count = notice_count; }
    public void setMaterial_count(int material_count) { this.material_count = material_count; }
    public void setResource_count(int resource_count) { this.resource_count = resource_count; }
    public void setEmployees_count(int employees_count) { this.employees_count = employees_count; }
    public void setInfo(String info) { this.info = info; }
    public void setInfoIsNotice(int infoIsNotice) { this.infoIsNotice = infoIsNotice == -1; }
    public void setInfoIsNotice(boolean infoIsNotice) { this.infoIsNotice = infoIsNotice; }
    public void setFirstNoticeId(long first_notice_id) { this.firstNoticeId = first_notice_id; }
    public void setLastNoticeId(long last_notice_id) { this.lastNoticeId = last_notice_id; }
    public void setLastNoticeText(String lastNoticeText) { this.lastNoticeText = lastNoticeText; }
    public void setLastNoticeDate(Calendar lastNoticeDate) { this.lastNoticeDate = lastNoticeDate; }
    public void setLastNoticeWithFoto(int lastNoticeWithFoto) { this.lastNoticeWithFoto = lastNoticeWithFoto == -1; }
    public void setLastNoticeWithFoto(boolean lastNoticeWithFoto) { this.lastNoticeWithFoto = lastNoticeWithFoto; }
    public void setDone(int done) { this.done = done == -1; }
    public void setDone(boolean done) { this.done = done; }
    public void setBookingCommentMust(int booking_comment_must) { this.booking_comment_must = booking_comment_must == -1; }
    public void setBookingCommentMust(boolean booking_comment_must) { this.booking_comment_must = booking_comment_must; }
    public void setSignBooking(int sign_booking) { this.sign_booking = sign_booking == -1; }
    public void setSignBooking(boolean sign_booking) { this.sign_booking = sign_booking; }
    public void setRequestId(long request_id) { this.requestId = request_id; }
    public void setRequestWf(int request_wf) { this.requestWf = request_wf; }
    public void setWf(int wf) { this.wf = wf; }
    public void setDispatcherName(String dispatcher_name) { this.dispatcherName = dispatcher_name; }
    public void setDispatcherPhone(String dispatcher_phone) { this.dispatcherPhone = dispatcher_phone; }
    public void setColor(String color) { this.color = color; }
    public void setAssignmentType(AssignmentType assignmentType) { this.assignmentType = assignmentType; }
    public void setFmReportAttachmentId(long fmReportAttachmentId) {
        this.fmReportAttachmentId = fmReportAttachmentId;
    }
    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }
    public void setCustomerPhone(String customerPhone) { this.customerPhone = customerPhone; }
    public void setCustomerPhone2(String customerPhone2) {
        this.customerPhone2 = customerPhone2;
    }
    public void setCustomerZip(String customerZip) { this.customerZip = customerZip; }
    public void setCustomerCity(String customerCity) {
        this.customerCity = customerCity;
    }
    public void setCustomerStreet(String customerStreet) { this.customerStreet = customerStreet; }
    public void setHasDownloadableAttachments(boolean hasDownloadableAttachments) {this.hasDownloadableAttachments = hasDownloadableAttachments;}
    /**
     * Stores the raw value; the comparison with -1 happens in isAllowSetDone and again when Save
     * normalizes it.
     */
    public void setAllowSetDone(int allowSetDone) {
        this.allowSetDone = allowSetDone;
    }
    public void setCountPositionsOpened(Integer count){
        this.countPositionsOpened = count;
    }
    public void setCountPositionsRequests(Integer count){
        this.countPositionsRequests = count;
    }
    public void setCountPositionsDone(Integer count){
        this.countPositionsDone = count;
    }
    public void setCountPositionsSigned(Integer count){
        this.countPositionsSigned = count;
    }
    public void setCountPositionsSignedWithoutSignature(Integer count){
        this.countPositionsSignedWithoutSignature = count;
    }
    public void setEmployeeInfo (String employeeInfo) {
        this.employeeInfo = employeeInfo;
    }
    public void setOnlineManager(Integer     onlineManager) {
        this.onlineManager = onlineManager;
    }
    public void setFromDispoPositions(Integer fromDispoPositions){
        this.fromDispoPositions = fromDispoPositions;
    }
    /**
     * Returns this so calls can be chained, as setMinWorkingTimeMinutes and
     * setRoundWorkingTimeMinutes also do.
     */
    public AssignmentData setDivisionIdent(String divisionIdent){ this.divisionIdent = divisionIdent; return this; }
    public void setAssignedToUser(Integer assignedtouser){ this.assignedToUser = assignedtouser; }
    public void setCustomerSeesAllInformation(Integer customerSeesAllInformation){ this.customerSeesAllInformation = customerSeesAllInformation; }
    public void setSignatureMandatory(Integer signatureMandatory){ this.signatureMandatory = signatureMandatory; }
    public AssignmentData setMinWorkingTimeMinutes(Integer minWorkingTimeMinutes){ this.minWorkingTimeMinutes = minWorkingTimeMinutes; return this; }
    public AssignmentData setRoundWorkingTimeMinutes(Integer roundWorkingTimeMinutes){ this.roundWorkingTimeMinutes = roundWorkingTimeMinutes; return this; }

    /**
     * Same as the three-argument form with bookInFuture set to false.
     */
    public BookingData generateBooking(Context ctx, Calendar date) {
        return generateBooking(ctx, date, false);
    }

    /**
     * Delegates to BookingData.generateBooking, passing this assignment's id, title, nr and color
     * so that the booking carries them.
     */
    public BookingData generateBooking(Context ctx, Calendar date, boolean bookInFuture) {
        return BookingData.generateBooking(ctx, date, this.getId(), this.getTitle(), this.getNr(), this.getColor(), bookInFuture);
    }

    /**
     * Builds an empty notice that is not done, tied to this assignment's id and the current user
     * from Globals, and dated by Calendar.getInstance. It is returned unsaved, so the caller must
     * persist it.
     */
    public NoticeData generateNotice(Context ctx) {

        NoticeData nd = new NoticeData();
        nd.setText("");
        nd.setAssignmentId(this.getId());
        nd.setDate(Calendar.getInstance());
        nd.setUserId(Globals.getUserId(ctx));
        nd.generateCreatedTime();
        nd.setDone(false);
        return nd;

    }

    /**
     * Copies only the title into project and the customer name into company; every other field of
     * the new MyICMData stays at its default.
     */
    public MyICMData generateMyICMData() {
        MyICMData myIcmData = new MyICMData();
        myIcmData.setProject(this.getTitle());
        myIcmData.setCompany(this.getCustomerName());
        return myIcmData;
    }

    /* Loads this data object from a cursor */
    public void Load(Context ctx, Cursor cursor) {

        // Opens a readable database from DbHelper, hands it with the cursor to the other Load
        // overload and closes it afterwards. The cursor must already point at a row.
        SQLiteDatabase _db = DbHelper.getInstance(ctx).getReadableDatabase();

        Load(_db, cursor);

        DbHelper.Close(_db);
    }

    /* Loads this data object from a cursor */
    public void Load(SQLiteDatabase _db, Cursor cursor) {

        // Columns are read by position, so the cursor must sit on a row and be projected with
        // AssignmentDb.ALL_COLUMNS in that order. Index 0 is the id, 4 the start, 37 the end and
        // 57 the short customer name.
        this.setId(cursor.getLong(0));
        this.setLastSync(cursor.getLong(1));
        this.setLocal(cursor.getInt(2));
        this.setRemove(cursor.getInt(3));
        // Times are stored in seconds and converted to milliseconds, so a stored 3600 becomes
        // 3,600,000 ms. A value of zero or less leaves the field unchanged. The start is also
        // copied into dateTo as the same Calendar object, so an assignment without its own end
        // still has one.
        if (cursor.getLong(4) > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(cursor.getLong(4) * 1000);
            this.setDate(cal);
            this.setDateTo(cal);
        }
        // A positive separate end replaces the shared Calendar with its own instance; only then
        // are date and dateTo independent objects.
        if (cursor.getLong(37) > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(cursor.getLong(37) * 1000);
            this.setDateTo(cal);
        }
        // For an SQL NULL, getString gives null, so text fields can end up null despite their
        // empty-string defaults.
        this.setTitle(cursor.getString(5));
        this.setNr(cursor.getString(6));
        this.setCustomerName(cursor.getString(7));
        this.setZip(cursor.getString(8));
        this.setCity(cursor.getString(9));
        this.setStreet(cursor.getString(10));
        // Flag columns go through the int setters, so only a stored -1 sets a flag.
        this.setLongAssignment(cursor.getInt(11));
        this.setBooking_count(cursor.getInt(12));
        this.setInfo(cursor.getString(13));
        this.setInfoIsNotice(cursor.getInt(14));
        this.setFirstNoticeId(cursor.getLong(15));
        this.setLastNoticeId(cursor.getLong(16));
        this.setLastNoticeText(cursor.getString(17));
        // Same seconds-to-milliseconds conversion; a zero value leaves lastNoticeDate null on a
        // fresh object.
        if (cursor.getLong(18) > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(cursor.getLong(18) * 1000);
            this.setLastNoticeDate(cal);
        }
        this.setLastNoticeWithFoto(cursor.getInt(19));
        this.setDone(cursor.getInt(20));
        this.setNotice_count(cursor.getInt(21));
        this.setResource_count(cursor.getInt(22));
        this.setMaterial_count(cursor.getInt(23));
        this.setEmployees_count(cursor.getInt(24));
        this.setPartnerName(cursor.getString(25));
        this.setPartnerPhone(cursor.getString(26));
        this.setFrom(cursor.getString(27));
        this.setTo(cursor.getString(28));
        this.setBookingCommentMust(cursor.getInt(29));
        this.setRequestId(cursor.getLong(30));
        this.setRequestWf(cursor.getInt(31));
        this.setWf(cursor.getInt(32));
        this.setDispatcherName(cursor.getString(33));
        this.setDispatcherPhone(cursor.getString(34));
        this.setColor(cursor.getString(35));
        this.setSignBooking(cursor.getInt(36));
        this.setFmReportAttachmentId(cursor.getLong(38));
        this.setCustomerId(cursor.getLong(39));
        this.setCustomerPhone(cursor.getString(40));
        this.setCustomerPhone2(cursor.getString(41));
        this.setCustomerZip(cursor.getString(42));
        this.setCustomerCity(cursor.getString(43));
        this.setCustomerStreet(cursor.getString(44));
        // Read raw here, but Save has already normalized it to -1 or 0.
        this.setAllowSetDone(cursor.getInt(45));
        // This column alone is compared with 1, because Save stores the boolean, which the
        // database receives as 1 or 0.
        this.setHasDownloadableAttachments(cursor.getInt(46)==1);
        this.setDispoAssignment(cursor.getInt(47));
        this.setEmployeeInfo(cursor.getString(48));
        this.setOnlineManager(cursor.getInt(49));
        this.setFromDispoPositions(cursor.getInt(50));
        this.setDivisionIdent(cursor.getString(51));
        this.setAssignedToUser(cursor.getInt(52));
        this.setCustomerSeesAllInformation(cursor.getInt(53));
        this.setSignatureMandatory(cursor.getInt(54));
        this.setMinWorkingTimeMinutes(cursor.getInt(55));
        this.setRoundWorkingTimeMinutes(cursor.getInt(56));
        this.setCustomerNameShort(cursor.getString(57));
    }

    /* Loads this data object from a JSON object */
    public void Load(Context ctx, JSONObject obj) {

        // Same pattern as the cursor overload: open, delegate, close.
        SQLiteDatabase _db = DbHelper.getInstance(ctx).getReadableDatabase();

        Load(_db, obj);

        DbHelper.Close(_db);
    }

    /* Loads this data object from a JSON object */
    public void Load(SQLiteDatabase _db, JSONObject obj) {

        try {

            // getLong throws when ID or LAST_SYNC is missing, and the catch below then logs and
            // leaves the object as far as it got. A missing ID therefore changes nothing, and a
            // missing LAST_SYNC leaves only the id set.
            this.setId(obj.getLong("ID"));
            this.setLastSync(obj.getLong("LAST_SYNC"));

            // Server dates are in seconds. A missing or zero value keeps whatever date the object
            // already had, which matters when setLoadResult overlays JSON onto a row already read
            // from the database.
            if (obj.optLong(AssignmentDb.JSON_NAME_DATE, 0) != 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(obj.optLong(AssignmentDb.JSON_NAME_DATE, 0) * 1000);
                this.setDate(cal);
                this.setDateTo(cal);
            }
            if (obj.optLong(AssignmentDb.JSON_NAME_DATE_TO, 0) != 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(obj.optLong(AssignmentDb.JSON_NAME_DATE_TO, 0) * 1000);
                this.setDateTo(cal);
            }
            this.setFrom(Functions.optString(obj, AssignmentDb.JSON_NAME_FROM, ""));
            this.setTo(Functions.optString(obj, AssignmentDb.JSON_NAME_TO, ""));
            this.setTitle(Functions.optString(obj, AssignmentDb.JSON_NAME_TITLE, ""));
            this.setNr(Functions.optString(obj, AssignmentDb.JSON_NAME_NR, ""));
            this.setCustomerName(Functions.optString(obj, AssignmentDb.JSON_NAME_CUSTOMER_NAME, ""));
            this.setPartnerName(Functions.optString(obj, AssignmentDb.JSON_NAME_PARTNER_NAME, ""));
            this.setPartnerPhone(Functions.optString(obj, AssignmentDb.JSON_NAME_PARTNER_PHONE, ""));
            this.setZip(Functions.optString(obj, AssignmentDb.JSON_NAME_ZIP, ""));
            this.setCity(Functions.optString(obj, AssignmentDb.JSON_NAME_CITY, ""));
            this.setStreet(Functions.optString(obj, AssignmentDb.JSON_NAME_STREET, ""));
            // optInt returns 0 for a missing key, so absent flags become false and absent counts
            // become zero.
            this.setLongAssignment(obj.optInt(AssignmentDb.JSON_NAME_LONGASSIGMENT));
            this.setBooking_count(obj.optInt(AssignmentDb.JSON_NAME_BOOKINGCOUNT));
            this.setNotice_count(obj.optInt(AssignmentDb.JSON_NAME_NOTICECOUNT));
            this.setResource_count(obj.optInt(AssignmentDb.JSON_NAME_RESOURCECOUNT));
            this.setMaterial_count(obj.optInt(AssignmentDb.JSON_NAME_MATERIALCOUNT));
            this.setEmployees_count(obj.optInt(AssignmentDb.JSON_NAME_EMPLOYEESCOUNT));
            this.setInfo(Functions.optString(obj, AssignmentDb.JSON_NAME_INFO, ""));
            this.setInfoIsNotice(obj.optInt(AssignmentDb.JSON_NAME_INFO_ISNOTICE));
            this.setFirstNoticeId(obj.optLong(AssignmentDb.JSON_NAME_FIRSTNOTICEID));
            this.setLastNoticeId(obj.optLong(AssignmentDb.JSON_NAME_LASTNOTICEID));
            this.setLastNoticeText(Functions.optString(obj, AssignmentDb.JSON_NAME_LASTNOTICETEXT, ""));
            if (obj.optLong(AssignmentDb.JSON_NAME_LASTNOTICEDATE, 0) != 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(obj.optLong(AssignmentDb.JSON_NAME_LASTNOTICEDATE, 0) * 1000);
                this.setLastNoticeDate(cal);
            }
            this.setLastNoticeWithFoto(obj.optInt(AssignmentDb.JSON_NAME_LASTNOTICEWITHFOTO));
            this.setDone(obj.optInt(AssignmentDb.JSON_NAME_DONE));
            this.setBookingCommentMust(obj.optInt(AssignmentDb.JSON_NAME_BOOKING_COMMENT_MUST));
            this.setSignBooking(obj.optInt(AssignmentDb.JSON_NAME_SIGN_BOOKING));
            this.setRequestId(obj.optLong(AssignmentDb.JSON_NAME_REQUEST_ID));
            this.setRequestWf(obj.optInt(AssignmentDb.JSON_NAME_REQUEST_WF));
            this.setWf(obj.optInt(AssignmentDb.JSON_NAME_WF));
            this.setDispatcherName(Functions.optString(obj, AssignmentDb.JSON_NAME_DISPATCHER_NAME));
            this.setDispatcherPhone(Functions.optString(obj, AssignmentDb.JSON_NAME_DISPATCHER_PHONE));
            this.setColor(Functions.optString(obj, AssignmentDb.JSON_NAME_COLOR));
            this.setFmReportAttachmentId(obj.optLong(AssignmentDb.JSON_NAME_FMREPORTATTACHMENT_ID));
            this.setCustomerId(obj.optLong(AssignmentDb.JSON_NAME_CUSTOMER_ID));
            this.setCustomerPhone(Functions.optString(obj, AssignmentDb.JSON_NAME_CUSTOMER_PHONE));
            this.setCustomerPhone2(Functions.optString(obj, AssignmentDb.JSON_NAME_CUSTOMER_PHONE2));
            this.setCustomerZip(Functions.optString(obj, AssignmentDb.JSON_NAME_CUSTOMER_ZIP));
            this.setCustomerCity(Functions.optString(obj, AssignmentDb.JSON_NAME_CUSTOMER_CITY));
            this.setCustomerStreet(Functions.optString(obj, AssignmentDb.JSON_NAME_CUSTOMER_STREET));
            this.setAllowSetDone(obj.optInt(AssignmentDb.JSON_NAME_ALLOW_SET_DONE));
            // The server marks this flag with -1, unlike the local column, which holds 1.
            this.setHasDownloadableAttachments(obj.optLong(AssignmentDb.JSON_NAME_HAS_DOWNLOADABLE_ATTACHMENTS, 0) == -1);
            this.setDispoAssignment(obj.optInt(AssignmentDb.JSON_NAME_DISPO));
            this.setEmployeeInfo(Functions.optString(obj, AssignmentDb.JSON_NAME_EMPLOYEE_INFO));
            this.setOnlineManager(obj.optInt(AssignmentDb.JSON_NAME_ONLINEMANAGER));
            this.setFromDispoPositions(obj.optInt(AssignmentDb.JSON_NAME_FROMDISPOPOSITIONS));
            this.setDivisionIdent(Functions.optString(obj, AssignmentDb.JSON_NAME_DIVISION_IDENT));
            this.setAssignedToUser(obj.optInt(AssignmentDb.JSON_NAME_ASSIGNED_TO_USER));
            this.setCustomerSeesAllInformation(obj.optInt(AssignmentDb.JSON_NAME_CUSTOMER_SEES_ALL_INFORMATION));
            this.setSignatureMandatory(obj.optInt(AssignmentDb.JSON_NAME_SIGNATURE_MANDATORY));
            this.setMinWorkingTimeMinutes(obj.optInt(AssignmentDb.JSON_NAME_MIN_WORKINGTIME_MINUTES));
            this.setRoundWorkingTimeMinutes(obj.optInt(AssignmentDb.JSON_NAME_ROUND_WORKINGTIME_MINUTES));
            this.setCustomerNameShort(Functions.optString(obj, AssignmentDb.JSON_NAME_CUSTOMER_NAME_SHORT, ""));
        } catch (Exception e) {
            Log.e("ICM5", "AssignmentData/Load", e);
        }
    }

    /* Transforms this data object in an data structure readable by the servers API */
    public JSONObject JSON() {

        JSONObject obj;

        try {

            // Only the id, sync stamp, created and modified times, the done flag, the removal flag
            // and the two request fields go to the server; the other fields are never sent. Flags
            // leave as -1 or 0.
            obj = new JSONObject();
            obj.put("ID", this.getId());
            obj.put("LAST_SYNC", this.getLastSync());
            obj.put("TIME_MODIFIED", this.getModifiedTime());
            obj.put("TIME_CREATED", this.getCreatedTime());
            obj.put(AssignmentDb.JSON_NAME_DONE, this.getDone());
            obj.put("REMOVE", this.getRemove());
            obj.put(AssignmentDb.JSON_NAME_REQUEST_ID, this.getRequestId());
            obj.put(AssignmentDb.JSON_NAME_REQUEST_WF, this.getRequestWf());

            return obj;
        } catch (Exception e) {
            Log.e("ICM5", "AssignmentData/JSON", e);
        }

        // Reached only when building the object throws, so callers can receive null.
        return null;
    }

    /* Saves the data object into the database */
    public void Save(Context ctx) {

        // Opens a writable database for the single-object Save and closes it afterwards.
        SQLiteDatabase _db = DbHelper.getInstance(ctx).getWritableDatabase();

        Save(_db);

        DbHelper.Close(_db);
    }

    /* Saves the data object into the database */
    public void Save(SQLiteDatabase _db) {

        // An id of zero gives the object no row identity, so nothing is written.
        if (this.getId() == 0) return;

        /* Create a new map of values, where column names are the keys */
        ContentValues values = new ContentValues();
        // Bookkeeping columns come first; the local and remove values are what GetSendData later
        // selects rows by.
        values.put(AssignmentDb._ID, this.getId());
        values.put("last_sync", this.getLastSync());
        values.put("local", this.getLocal());
        values.put("time_created", this.getCreatedTime());
        values.put("time_modified", this.getModifiedTime());
        values.put("remove", this.getRemove());
        // Dates go back to whole seconds by integer division, so 3,600,999 ms is stored as 3600. A
        // null date leaves the column out of the values: an update then keeps the old stored value
        // and an insert leaves it NULL.
        if (this.getDate() != null) {
            values.put(AssignmentDb.COLUMN_NAME_DATE, this.getDate().getTimeInMillis() / 1000);
        }
        if (this.getDateTo() != null) {
            values.put(AssignmentDb.COLUMN_NAME_DATE_TO, this.getDateTo().getTimeInMillis() / 1000);
        }
        values.put(AssignmentDb.COLUMN_NAME_FROM, this.getFrom());
        values.put(AssignmentDb.COLUMN_NAME_TO, this.getTo());
        values.put(AssignmentDb.COLUMN_NAME_TITLE, this.getTitle());
        values.put(AssignmentDb.COLUMN_NAME_NR, this.getNr());
        values.put(AssignmentDb.COLUMN_NAME_CUSTOMER_NAME, this.getCustomerName());
        values.put(AssignmentDb.COLUMN_NAME_PARTNER_NAME, this.getPartnerName());
        values.put(AssignmentDb.COLUMN_NAME_PARTNER_PHONE, this.getPartnerPhone());
        values.put(AssignmentDb.COLUMN_NAME_ZIP, this.getZip());
        values.put(AssignmentDb.COLUMN_NAME_CITY, this.getCity());
        values.put(AssignmentDb.COLUMN_NAME_STREET, this.getStreet());
        values.put(AssignmentDb.COLUMN_NAME_LONGASSIGMNENT, this.getLongAssignment());
        values.put(AssignmentDb.COLUMN_NAME_BOOKINGCOUNT, this.getBooking_count());
        values.put(AssignmentDb.COLUMN_NAME_NOTICECOUNT, this.getNotice_count());
        values.put(AssignmentDb.COLUMN_NAME_RESOURCECOUNT, this.getResource_count());
        values.put(AssignmentDb.COLUMN_NAME_MATERIALCOUNT, this.getMaterial_count());
        values.put(AssignmentDb.COLUMN_NAME_EMPLOYEECOUNT, this.getEmployees_count());
        values.put(AssignmentDb.COLUMN_NAME_INFO, this.getInfo());
        values.put(AssignmentDb.COLUMN_NAME_INFO_ISNOTICE, this.getInfoIsNotice());
        values.put(AssignmentDb.COLUMN_NAME_FIRSTNOTICEID, this.getFirstNoticeId());
        values.put(AssignmentDb.COLUMN_NAME_LASTNOTICEID, this.getLastNoticeId());
        values.put(AssignmentDb.COLUMN_NAME_LASTNOTICETEXT, this.getLastNoticeText());
        if (this.getLastNoticeDate() != null) {
            values.put(AssignmentDb.COLUMN_NAME_LASTNOTICEDATE, this.getLastNoticeDate().getTimeInMillis() / 1000);
        }
        values.put(AssignmentDb.COLUMN_NAME_LASTNOTICEWITHFOTO, this.getLastNoticeWithFoto());
        values.put(AssignmentDb.COLUMN_NAME_DONE, this.getDone());
        values.put(AssignmentDb.COLUMN_NAME_BOOKING_COMMENT_MUST, this.getBookingCommentMust());
        values.put(AssignmentDb.COLUMN_NAME_SIGN_BOOKING, this.getSignBooking());
        values.put(AssignmentDb.COLUMN_NAME_REQUEST_ID, this.getRequestId());
        values.put(AssignmentDb.COLUMN_NAME_REQUEST_WF, this.getRequestWf());
        values.put(AssignmentDb.COLUMN_NAME_WF, this.getWf());
        values.put(AssignmentDb.COLUMN_NAME_DISPATCHER_NAME, this.getDispatcherName());
        values.put(AssignmentDb.COLUMN_NAME_DISPATCHER_PHONE, this.getDispatcherPhone());
        values.put(AssignmentDb.COLUMN_NAME_COLOR, this.getColor());
        values.put(AssignmentDb.COLUMN_NAME_FMREPORTATTACHMENT_ID, this.getFmReportAttachmentId());
        values.put(AssignmentDb.COLUMN_NAME_CUSTOMER_ID, this.getCustomerId());
        values.put(AssignmentDb.COLUMN_NAME_CUSTOMER_PHONE, this.getCustomerPhone());
        values.put(AssignmentDb.COLUMN_NAME_CUSTOMER_PHONE2, this.getCustomerPhone2());
        values.put(AssignmentDb.COLUMN_NAME_CUSTOMER_ZIP, this.getCustomerZip());
        values.put(AssignmentDb.COLUMN_NAME_CUSTOMER_CITY, this.getCustomerCity());
        values.put(AssignmentDb.COLUMN_NAME_CUSTOMER_STREET, this.getCustomerStreet());
        // Normalizes the raw flag: -1 stays -1, and every other value, including 1, is stored as
        // 0.
        values.put(AssignmentDb.COLUMN_NAME_ALLOW_SET_DONE, (this.isAllowSetDone() ? -1 : 0));
        // ContentValues receives the boolean here; the cursor Load reads it back by comparing with
        // 1.
        values.put(AssignmentDb.COLUMN_NAME_HAS_DOWNLOADABLE_ATTACHMENTS, this.hasDownloadableAttachments());
        values.put(AssignmentDb.COLUMN_NAME_DISPO, this.getDispoAssignment());
        values.put(AssignmentDb.COLUMN_NAME_EMPLOYEE_INFO, this.getEmployeeInfo());
        values.put(AssignmentDb.COLUMN_NAME_ONLINEMANAGER, this.getOnlineManager());
        values.put(AssignmentDb.COLUMN_NAME_FROMDISPOPOSITIONS, this.getFromDispoPositions());
        values.put(AssignmentDb.COLUMN_NAME_DIVISION_IDENT, this.getDivisionIdent());
        values.put(AssignmentDb.COLUMN_NAME_ASSIGNED_TO_USER, this.getAssignedToUser());
        values.put(AssignmentDb.COLUMN_NAME_CUSTOMER_SEES_ALL_INFORMATION, this.getCustomerSeesAllInformation());
        values.put(AssignmentDb.COLUMN_NAME_SIGNATURE_MANDATORY, this.getSignatureMandatory());
        values.put(AssignmentDb.COLUMN_NAME_MIN_WORKINGTIME_MINUTES, this.getMinWorkingTimeMinutes());
        values.put(AssignmentDb.COLUMN_NAME_ROUND_WORKINGTIME_MINUTES, this.getRoundWorkingTimeMinutes());
        values.put(AssignmentDb.COLUMN_NAME_CUSTOMER_NAME_SHORT, this.getCustomerNameShort());


        /* Insert the row if it is new, otherwise update it */
        if (!hasId(AssignmentDb.TABLE_NAME, _db))
            _db.insert(AssignmentDb.TABLE_NAME, null, values);
        else {

            // Reached when hasId finds the id already in the table. The row is matched by the
            // numeric id concatenated into the WHERE clause, and every column present in values is
            // overwritten.
            _db.update(
                    AssignmentDb.TABLE_NAME, values,
                    AssignmentDb._ID + " = " + String.valueOf(this.getId()),
                    null
            );

        }

    }

    /* Deletes the data object from the database */
    public void Delete(Context ctx) {

        // Removes only the local row, with the id bound as a query argument. This does not set the
        // remove flag, so GetSendData will not report the deletion to the server.
        SQLiteDatabase _db = DbHelper.getInstance(ctx).getWritableDatabase();

        _db.delete(AssignmentDb.TABLE_NAME, "_id=?", new String[]{String.valueOf(this.getId())});

        DbHelper.Close(_db);
    }

    /* Loads an assignment by id, or null if it is not stored */
    public static AssignmentData GetWithNull(Context ctx, long ID) {

        // Passing true makes the lookup return null instead of an unloaded object when no row has
        // this id.
        return Get(ctx, ID, true);

    }

    public static AssignmentData Get(Context ctx, long ID) {

        // Returns a fresh, unloaded object rather than null when the id is missing.
        return Get(ctx, ID, false);
    }

    public static AssignmentData Get(Context ctx, long ID, boolean returnNullIfEmpty) {

        AssignmentData data;

        // Opens and closes its own readable database around the database overload.
        SQLiteDatabase _db = DbHelper.getInstance(ctx).getReadableDatabase();

        data = Get(_db, ID, returnNullIfEmpty);

        DbHelper.Close(_db);

        return data;
    }

    public static AssignmentData Get(SQLiteDatabase _db, long id) {

        return Get(_db, id, false);

    }

    public static AssignmentData Get(SQLiteDatabase _db, long id, boolean returnNullIfEmpty) {

        // The id is bound as a query argument, and only the first matching row is loaded into a
        // fresh object.
        String Args[] = {String.valueOf(id)};
        AssignmentData data = new AssignmentData();

        Cursor cursor = null;

        try {

            cursor = _db.query(

                    AssignmentDb.TABLE_NAME,
                    AssignmentDb.ALL_COLUMNS,
                    " " + AssignmentDb._ID + " = ? ",
                    Args,
                    null, null, ""

            );

            // With no row the object stays unloaded; a query failure is logged and ends up the
            // same way.
            if (cursor.moveToFirst()) {
                data.Load(_db, cursor);
            }

        } catch (Exception e) {

            Log.e("ICM5", "AssignmentData/Get", e);

        } finally {

            if (cursor != null) {

                cursor.close();
            }

        }

        // A missing row is recognized because the id differs from the one requested, Load never
        // having run. If the requested id happens to equal the id an unloaded object starts with,
        // the empty object is returned anyway.
        if(returnNullIfEmpty){
            return (data.getId() != id) ? null : data;
        } else {
            return data;
        }
    }

    /**
     * All four extra flags are false, so the result is just the type filter, ordered by start date
     * and title.
     */
    public static Vector<AssignmentData> Get(Context ctx, AssignmentType filter) {
        return Get(ctx, filter, false, false, false, false);
    }

    /**
     * Wraps the database query. When dispoOnly is set and BuildConfig.IS_MR is true, the rows are
     * then given position counts by CalculateDispoCounts and thinned out by
     * FilterSingleAssignmentsAllDone; otherwise they are returned as queried.
     */
    public static Vector<AssignmentData> Get(Context ctx, AssignmentType filter, boolean onlineManagerOnly, boolean dispoOnly, boolean notDoneOnly, boolean assignedonly) {

        Vector<AssignmentData> data = new Vector<>();

        SQLiteDatabase _db = DbHelper.getInstance(ctx).getReadableDatabase();

        data = Get(_db, filter, onlineManagerOnly, dispoOnly, notDoneOnly, assignedonly);

        DbHelper.Close(_db);

        if(dispoOnly && BuildConfig.IS_MR) {
            return FilterSingleAssignmentsAllDone(ctx, CalculateDispoCounts(ctx, data));
        } else {
            return data;
        }
    }

    /**
     * Reads only the id, title and nr of every row into a map from id to a (title, nr) pair, with
     * no WHERE or ordering. On a query failure the map holds whatever was read before it.
     */
    public static HashMap<Long, AbstractMap.SimpleEntry<String, String>> GetAssignmentTitles(Context ctx) {

        HashMap<Long, AbstractMap.SimpleEntry<String, String>> assignmentTitles = new HashMap<>();

        SQLiteDatabase _db = DbHelper.getInstance(ctx).getReadableDatabase();

        Cursor cursor = null;

        try {

            cursor = _db.query(

                    AssignmentDb.TABLE_NAME,
                    new String[]{AssignmentDb._ID, AssignmentDb.COLUMN_NAME_TITLE, AssignmentDb.COLUMN_NAME_NR},
                    "",
                    null,
                    null, null, ""

            );

            while (cursor.moveToNext()) {

                assignmentTitles.put(
                        cursor.getLong(0),
                        new AbstractMap.SimpleEntry<>(cursor.getString(1), cursor.getString(2))
                );

            }

        } catch (Exception e) {

            Log.e("ICM5", "AssignmentData/Get2", e);

        } finally {

            if (cursor != null) cursor.close();

        }

        DbHelper.Close(_db);

        return assignmentTitles;
    }

    /**
     * Assembles the WHERE clause from the type filter and the flags, then loads every matching row
     * in sort order.
     */
    public static Vector<AssignmentData> Get(SQLiteDatabase db, AssignmentType filter, boolean onlineManagerOnly, boolean dispoOnly, boolean notDoneOnly, boolean assignedonly) {

        Vector<AssignmentData> results = new Vector<>();

        String where = "";
        // DONE and LONGASSIGNMENT each test a single flag. OPENED needs a single, not-done
        // assignment with wf = 3. REQUEST needs a single, not-done one with a nonzero request id,
        // request_wf 0 and wf below 3. OPENED compares with = 0 directly, so rows whose done or
        // longassignment column is NULL do not match. REQUEST maps a NULL request_wf to -1, so
        // such rows fail too.
        if (filter == AssignmentType.DONE) {
            where = AssignmentDb.COLUMN_NAME_DONE + " = -1";
        } else if (filter == AssignmentType.LONGASSIGNMENT) {
            where = AssignmentDb.COLUMN_NAME_LONGASSIGMNENT + " = -1";
        } else if (filter == AssignmentType.OPENED) {
            where = AssignmentDb.COLUMN_NAME_LONGASSIGMNENT + " = 0 AND " +
                    AssignmentDb.COLUMN_NAME_DONE + " = 0 AND " +
                    AssignmentDb.COLUMN_NAME_WF + " = 3";
        } else if (filter == AssignmentType.REQUEST) {
            where = AssignmentDb.COLUMN_NAME_LONGASSIGMNENT + " = 0 AND " +
                    AssignmentDb.COLUMN_NAME_DONE + " = 0 AND IFNULL(" +
                    AssignmentDb.COLUMN_NAME_REQUEST_ID + ",0) != 0 AND IFNULL(" +
                    AssignmentDb.COLUMN_NAME_REQUEST_WF + ",-1) = 0 AND " +
                    AssignmentDb.COLUMN_NAME_WF + " < 3";
        }

        // Each optional condition is joined with " and " only when something precedes it, so with
        // filter ALL the first condition starts the clause.
        if(onlineManagerOnly){
            if(where != "")
                where += " and ";
            where += " " + AssignmentDb.COLUMN_NAME_ONLINEMANAGER + " = -1 ";
        }

        // notDoneOnly and assignedonly act only inside this branch, so without dispoOnly they are
        // ignored.
        if (dispoOnly) {

            if(where != "")
                where += " and ";

            // This part ends in " and ", relying on one of the two dispatch conditions below
            // always following it.
            if(notDoneOnly)
                where += " " + AssignmentDb.COLUMN_NAME_DONE + " = 0 and ";

            // The outer parentheses keep the OR inside, so the done test and the type filter still
            // apply to both alternatives. Worked case: OPENED with dispoOnly, notDoneOnly and
            // assignedonly gives longassignment = 0 AND done = 0 AND wf = 3 and done = 0 and
            // ((dispo = -1 and division_ident like 'MRS%') or assigned_to_user = -1). SQLite's
            // LIKE ignores ASCII case by default, so lower-case prefixes match as well.
            if (assignedonly) {
                where += " ((" + AssignmentDb.COLUMN_NAME_DISPO + " = -1 and " + AssignmentDb.COLUMN_NAME_DIVISION_IDENT + " like 'MRS%') or " + AssignmentDb.COLUMN_NAME_ASSIGNED_TO_USER + " = -1 ) ";
            }
            else {
                where += " " + AssignmentDb.COLUMN_NAME_DISPO + " = -1 " + " and " + AssignmentDb.COLUMN_NAME_DIVISION_IDENT + " like 'MRS%' ";
            }
        }

        Cursor cursor = null;

        try {

            // Rows without a start date sort after the others, because NULL is replaced by
            // 9999999999, which sorts after any smaller stored value; ties are broken by title.
            cursor = db.query(

                    AssignmentDb.TABLE_NAME,
                    AssignmentDb.ALL_COLUMNS,
                    where,
                    null,
                    null, null,
                    "IFNULL(" + AssignmentDb.COLUMN_NAME_DATE + ",9999999999), " + AssignmentDb.COLUMN_NAME_TITLE

            );

            // Each row gets its own object. A failure partway through the scan is logged, and the
            // rows read so far are returned.
            while (cursor.moveToNext()) {

                AssignmentData data = new AssignmentData();
                data.Load(db, cursor);

                results.add(data);
            }

        } catch (Exception e) {

            Log.e("ICM5", "AssignmentData/Get2", e);

        } finally {

            if (cursor != null) cursor.close();

        }

        return results;
    }

    /**
     * Defaults type to "all", which matches neither type condition, so both long and single
     * assignments are returned.
     */
    public static Vector<AssignmentData> GetRunningServiceAssignments(Context ctx, String search){
        return GetRunningServiceAssignments(ctx, search, "all");
    }

    public static Vector<AssignmentData> GetRunningServiceAssignments(Context ctx, String search, String type) {

        Vector<AssignmentData> results = new Vector<>();
        List<String> vargs = new Vector<>();

        // Starts from 1=1 so that every later condition can begin with AND. Values are added to
        // vargs in the same order as their placeholders appear in the clause.
        String where = " 1=1 ";
        where += " AND " + AssignmentData.AssignmentDb.COLUMN_NAME_DISPO + " = ? ";
        // Only dispatch rows that came from dispatch positions and are not done qualify; a NULL
        // done column counts as not done.
        vargs.add(String.valueOf(-1));
        where += " AND " + AssignmentData.AssignmentDb.COLUMN_NAME_FROMDISPOPOSITIONS + " = ? ";
        vargs.add(String.valueOf(-1));

        where += " AND IFNULL(" + AssignmentData.AssignmentDb.COLUMN_NAME_DONE + ",0) = 0 ";

        // A non-empty search term is bound three times and matched as a lower-cased substring of
        // title, customer name or nr. LIKE still treats % and _ in the term as wildcards. For
        // example, "ab" matches a title "Labor".
        if(!"".equals(search)){
            where += " AND ( ";
            where += " LOWER(" + AssignmentData.AssignmentDb.COLUMN_NAME_TITLE + ")" + " LIKE LOWER('%'||?||'%') OR ";
            vargs.add(search);
            where += " LOWER(" + AssignmentData.AssignmentDb.COLUMN_NAME_CUSTOMER_NAME + ")" + " LIKE LOWER('%'||?||'%') OR ";
            vargs.add(search);
            where += " LOWER(" + AssignmentData.AssignmentDb.COLUMN_NAME_NR + ")" + " LIKE LOWER('%'||?||'%')  ";
            vargs.add(search);
            where += " ) ";
        }

        // Only these two exact strings narrow the result; any other type leaves both kinds in.
        if("longassignments".equals(type)) {
            where += " AND " + AssignmentData.AssignmentDb.COLUMN_NAME_LONGASSIGMNENT + " = -1 ";
        }

        if("singleassignments".equals(type)){
            where += " AND " + AssignmentData.AssignmentDb.COLUMN_NAME_LONGASSIGMNENT + " = 0 ";
        }

        SQLiteDatabase db = DbHelper.getInstance(ctx).getReadableDatabase();

        Cursor cursor = null;

        try {

            // Newest start date first, unlike the list query, which sorts ascending.
            cursor = db.query(

                    AssignmentData.AssignmentDb.TABLE_NAME,
                    AssignmentData.AssignmentDb.ALL_COLUMNS,
                    where,
                    vargs.toArray(new String[0]),
                    null, null,
                    AssignmentData.AssignmentDb.COLUMN_NAME_DATE + " desc "

            );

            while (cursor.moveToNext()) {

                AssignmentData data = new AssignmentData();
                data.Load(db, cursor);
                results.add(data);

            }

        } catch (Exception e) {

            Log.e("ICM5", "AssignmentData/Get2", e);

        } finally {

            if (cursor != null) cursor.close();

        }

        DbHelper.Close(db);

        // Counts are attached before filtering, because FilterSingleAssignmentsAllDone decides
        // from those counts.
        return FilterSingleAssignmentsAllDone(ctx, CalculateDispoCounts(ctx, results));

    }


    /**
     * Treats the id first as an assignment id. If no such row exists, it is taken as a dispatch
     * position id and that position's assignment is loaded instead. Returns null when neither
     * lookup finds anything.
     */
    public static AssignmentData GetMainAssignment(Context ctx, long id) {
        AssignmentData assignmentData = AssignmentData.GetWithNull(ctx, id);
        if (assignmentData == null) {
            DispoPositionData dp = DispoPositionData.get(ctx, id);
            if (dp != null) {
                assignmentData = AssignmentData.GetWithNull(ctx, dp.getAssignmentId());
            }
        }

        return assignmentData;
    }

    /**
     * Loads the dispatch position list once and, for each assignment, scans all of it for
     * positions with the same assignment id, so the cost grows with assignments times positions.
     * The counts are written into the passed objects themselves, and the returned vector holds
     * those same objects in the same order.
     */
    public static Vector<AssignmentData> CalculateDispoCounts(Context ctx, Vector<AssignmentData> assignmentDatas) {
        Vector<AssignmentData> result = new Vector<>();

        Vector<DispoPositionData> dispoPositionDatas = DispoPositionData.getList(ctx, -1, null, 0, true, true, "");

        for (AssignmentData assignmentData : assignmentDatas) {
            int countOpened = 0;
            int countRequests = 0;
            int countDone = 0;
            int countSigned = 0;
            int countSignedWithoutSignature = 0;

            for (DispoPositionData dpData : dispoPositionDatas) {
                long _assignmentId = dpData.getAssignmentId();
                if (_assignmentId == assignmentData.getId()) {

                    // While no date is held, the position's signature date is taken even if it is
                    // null. Once a date is held, it is replaced only by a non-null date for which
                    // DF.CompareCalendarDateTime against the held date is positive.
                    if (assignmentData.lastPositionDateSigned == null || (dpData.getSignatureDate() != null && DF.CompareCalendarDateTime(dpData.getSignatureDate(), assignmentData.lastPositionDateSigned) > 0)) {
                        assignmentData.lastPositionDateSigned = dpData.getSignatureDate();
                    }

                    // Each matching position lands in at most one bucket, checked in order:
                    // request, then done, then any other position that is not declined; declined
                    // positions are counted nowhere. Done positions are further split into
                    // declined-signature and signed, and a done position that is neither adds only
                    // to the done count. Example: request, done+signed, done+declined signature,
                    // open, declined gives requests 1, done 2, signed 1, without signature 1,
                    // opened 1.
                    if (dpData.isRequest()) {
                        countRequests++;
                    } else if (dpData.isDone()) {
                        countDone++;

                        if (dpData.isSignatureDeclined()) {
                            countSignedWithoutSignature++;
                        } else if (dpData.isSigned()) {
                            countSigned++;
                        }
                    } else if (!dpData.isDeclined()) {
                        countOpened++;
                    }

                }
            }

            // These setters overwrite any counts from an earlier call on the same object.
            assignmentData.setCountPositionsOpened(countOpened);
            assignmentData.setCountPositionsRequests(countRequests);
            assignmentData.setCountPositionsDone(countDone);
            assignmentData.setCountPositionsSigned(countSigned);
            assignmentData.setCountPositionsSignedWithoutSignature(countSignedWithoutSignature);

            result.add(assignmentData);
        }


        return result;
    }

    /**
     * Long assignments always stay, as do assignments with no done positions. A single assignment
     * whose done positions are all signed or signature-declined, with none open or requested,
     * stays only if lastPositionDateSigned is set and DF.CompareCalendarDate of DF.Now() against
     * it is 0. Example: done 3, signed 2, without signature 1, opened 0, requests 0 takes that
     * test. Done 3, signed 2, without signature 0 does not, and stays.
     */
    public static Vector<AssignmentData> FilterSingleAssignmentsAllDone(Context ctx, Vector<AssignmentData> assignmentDatas) {

        Vector<AssignmentData> result = new Vector<>();
        for (AssignmentData assignmentData : assignmentDatas) {
            if (assignmentData.isLongAssignment()) {
                result.add(assignmentData);
            } else if (assignmentData.countPositionsDone > 0
                    && (assignmentData.countPositionsSigned + assignmentData.countPositionsSignedWithoutSignature) == assignmentData.countPositionsDone
                    && assignmentData.countPositionsOpened == 0
                    && assignmentData.countPositionsRequests == 0) {

                if (assignmentData.lastPositionDateSigned != null && (DF.CompareCalendarDate(DF.Now(), assignmentData.lastPositionDateSigned) == 0)) {
                    result.add(assignmentData);
                }
            } else {
                result.add(assignmentData);
            }
        }

        return result;
    }


    /* Return an array of the locally changed or removed assignments */
    public static JSONArray GetSendData(Context ctx) {

        // Selects rows flagged for removal or marked local, reading NULL as 0, and turns each into
        // the reduced JSON form. Any exception ends the scan without logging, and the items
        // gathered so far are returned; the array itself is never null.
        Cursor cursor = null;
        JSONArray data = new JSONArray();

        SQLiteDatabase _db = DbHelper.getInstance(ctx).getReadableDatabase();

        try {

            cursor = _db.query(

                    AssignmentDb.TABLE_NAME,
                    AssignmentDb.ALL_COLUMNS,
                    "ifnull(remove,0) = -1 OR (ifnull(local,0) = -1)",
                    null,
                    null, null, null

            );

            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {

                AssignmentData d = new AssignmentData();
                // The Context overload of Load opens and closes an extra database handle for each
                // row.
                d.Load(ctx, cursor);

                data.put(d.JSON());

                cursor.moveToNext();
            }

        } catch (Exception e) {

        } finally {

            if (cursor != null) cursor.close();

        }

        DbHelper.Close(_db);

        return data;
    }

    /* Database description */
    public static abstract class AssignmentDb implements BaseColumns {

        /**
         * The COLUMN_NAME constants name the table's columns for SQL and ContentValues; the
         * JSON_NAME constants further down are the keys of the server's objects.
         */
        public static final String TABLE_NAME = "assignment";

        public static final String COLUMN_NAME_DATE = "assignment_date";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_NR = "nr";
        public static final String COLUMN_NAME_CUSTOMER_NAME = "customer_name";
        public static final String COLUMN_NAME_PARTNER_NAME = "partner_name";
        public static final String COLUMN_NAME_PARTNER_PHONE = "partner_phone";
        public static final String COLUMN_NAME_ZIP = "zip";
        public static final String COLUMN_NAME_CITY = "city";
        public static final String COLUMN_NAME_STREET = "street";
        public static final String COLUMN_NAME_LONGASSIGMNENT = "longassignment";
        public static final String COLUMN_NAME_BOOKINGCOUNT = "bookings";
        public static final String COLUMN_NAME_NOTICECOUNT = "notices";
        public static final String COLUMN_NAME_RESOURCECOUNT = "resources";
        public static final String COLUMN_NAME_MATERIALCOUNT = "material";
        public static final String COLUMN_NAME_EMPLOYEECOUNT = "employees";
        public static final String COLUMN_NAME_INFO = "info";
        public static final String COLUMN_NAME_INFO_ISNOTICE = "info_isnotice";
        public static final String COLUMN_NAME_FIRSTNOTICEID = "firstnotice_id";
        public static final String COLUMN_NAME_LASTNOTICEID = "lastnotice_id";
        public static final String COLUMN_NAME_LASTNOTICETEXT = "lastnotice_text";
        public static final String COLUMN_NAME_LASTNOTICEDATE = "lastnotice_date";
        public static final String COLUMN_NAME_LASTNOTICEWITHFOTO = "lastnotice_withfoto";
        public static final String COLUMN_NAME_DONE = "done";
        public static final String COLUMN_NAME_BOOKING_COMMENT_MUST = "booking_comment_must";
        public static final String COLUMN_NAME_SIGN_BOOKING = "sign_booking";
        public static final String COLUMN_NAME_REQUEST_ID = "request_id";
        public static final String COLUMN_NAME_REQUEST_WF = "request_wf";
        public static final String COLUMN_NAME_WF = "wf";
        public static final String COLUMN_NAME_FROM = "assignment_timefrom";
        public static final String COLUMN_NAME_TO = "assignment_timeto";
        public static final String COLUMN_NAME_DATE_TO = "assignment_dateto";
        public static final String COLUMN_NAME_DISPATCHER_NAME = "dispatcher_name";
        public static final String COLUMN_NAME_DISPATCHER_PHONE = "dispatcher_phone";
        public static final String COLUMN_NAME_COLOR = "color";
        public static final String COLUMN_NAME_FMREPORTATTACHMENT_ID = "fmrepattid";
        public static final String COLUMN_NAME_CUSTOMER_ID = "customer_id";
        public static final String COLUMN_NAME_CUSTOMER_PHONE = "customer_phone";
        public static final String COLUMN_NAME_CUSTOMER_PHONE2 = "customer_phone2";
        public static final String COLUMN_NAME_CUSTOMER_ZIP = "customer_zip";
        public static final String COLUMN_NAME_CUSTOMER_CITY = "customer_city";
        public static final String COLUMN_NAME_CUSTOMER_STREET = "customer_street";
        public static final String COLUMN_NAME_ALLOW_SET_DONE = "allow_set_done";
        public static final String COLUMN_NAME_HAS_DOWNLOADABLE_ATTACHMENTS = "has_downloadable_attachments";
        public static final String COLUMN_NAME_DISPO = "dispo";
        public static final String COLUMN_NAME_EMPLOYEE_INFO = "employee_info";
        public static final String COLUMN_NAME_ONLINEMANAGER = "onlinemanager";
        public static final String COLUMN_NAME_FROMDISPOPOSITIONS = "fromdispopositions";

        public static final String COLUMN_NAME_DIVISION_IDENT = "division_ident";

        public static final String COLUMN_NAME_ASSIGNED_TO_USER = "assigned_to_user";
        public static final String COLUMN_NAME_CUSTOMER_SEES_ALL_INFORMATION = "customer_sees_all_information";
        public static final String COLUMN_NAME_SIGNATURE_MANDATORY = "signature_mandatory";
        public static final String COLUMN_NAME_MIN_WORKINGTIME_MINUTES = "min_workingtime_minutes";
        public static final String COLUMN_NAME_ROUND_WORKINGTIME_MINUTES = "round_workingtime_minutes";

        public static final String COLUMN_NAME_CUSTOMER_NAME_SHORT = "cutsomer_name_short";



        public static final String JSON_NAME_DATE = "ASSIGNMENT_DATE";
        public static final String JSON_NAME_TITLE = "TITLE";
        public static final String JSON_NAME_FROM = "ASSIGNMENT_TIMEFROM";
        public static final String JSON_NAME_TO = "ASSIGNMENT_TIMETO";
        public static final String JSON_NAME_DATE_TO = "ASSIGNMENT_DATETO";
        public static final String JSON_NAME_NR = "NR";
        public static final String JSON_NAME_CUSTOMER_NAME = "CUSTOMER_NAME";
        public static final String JSON_NAME_PARTNER_NAME = "PARTNER_NAME";
        public static final String JSON_NAME_PARTNER_PHONE = "PARTNER_PHONE";
        public static final String JSON_NAME_ZIP = "ZIP";
        public static final String JSON_NAME_CITY = "CITY";
        public static final String JSON_NAME_STREET = "STREET";
        public static final String JSON_NAME_LONGASSIGMENT = "LONGASSIGNMENT";
        public static final String JSON_NAME_BOOKINGCOUNT = "BOOKINGS";
        public static final String JSON_NAME_NOTICECOUNT = "NOTICES";
        public static final String JSON_NAME_RESOURCECOUNT = "RESOURCES";
        public static final String JSON_NAME_MATERIALCOUNT = "MATERIAL";
        public static final String JSON_NAME_EMPLOYEESCOUNT = "EMPLOYEES";
        public static final String JSON_NAME_INFO = "INFO";
        public static final String JSON_NAME_INFO_ISNOTICE = "INFO_ISNOTICE";
        public static final String JSON_NAME_FIRSTNOTICEID = "FIRSTNOTICE_ID";
        public static final String JSON_NAME_LASTNOTICEID = "LASTNOTICE_ID";
        public static final String JSON_NAME_LASTNOTICETEXT = "LASTNOTICE_TEXT";
        public static final String JSON_NAME_LASTNOTICEDATE = "LASTNOTICE_DATE";
        public static final String JSON_NAME_LASTNOTICEWITHFOTO = "LASTNOTICE_WITHFOTO";
        public static final String JSON_NAME_DONE = "DONE";
        public static final String JSON_NAME_BOOKING_COMMENT_MUST = "BOOKING_COMMENT_MUST";
        public static final String JSON_NAME_SIGN_BOOKING = "SIGN_BOOKING";
        public static final String JSON_NAME_REQUEST_ID = "REQUEST_ID";
        public static final String JSON_NAME_REQUEST_WF = "REQUEST_WF";
        public static final String JSON_NAME_WF = "WF";
        public static final String JSON_NAME_DISPATCHER_NAME = "DISPATCHER_NAME";
        public static final String JSON_NAME_DISPATCHER_PHONE = "DISPATCHER_PHONE";
        public static final String JSON_NAME_COLOR = "COLOR";
        public static final String JSON_NAME_FMREPORTATTACHMENT_ID = "FMREPORTATTACHMENT_ID";
        public static final String JSON_NAME_CUSTOMER_ID = "CUSTOMER_ID";
        public static final String JSON_NAME_CUSTOMER_PHONE = "CUSTOMER_PHONE";
        public static final String JSON_NAME_CUSTOMER_PHONE2 = "CUSTOMER_PHONE2";
        public static final String JSON_NAME_CUSTOMER_ZIP = "CUSTOMER_ZIP";
        public static final String JSON_NAME_CUSTOMER_CITY = "CUSTOMER_CITY";
        public static final String JSON_NAME_CUSTOMER_STREET = "CUSTOMER_STREET";
        public static final String JSON_NAME_ALLOW_SET_DONE = "ALLOW_SET_DONE";
        public static final String JSON_NAME_HAS_DOWNLOADABLE_ATTACHMENTS = "HAS_DOWNLOADABLE_ATTACHMENTS";
        public static final String JSON_NAME_DISPO = "DISPO";
        public static final String JSON_NAME_EMPLOYEE_INFO = "EMPLOYEE_INFO";
        public static final String JSON_NAME_ONLINEMANAGER = "ONLINEMANAGER";
        public static final String JSON_NAME_FROMDISPOPOSITIONS = "FROMDISPOPOSITIONS";

        public static final String JSON_NAME_DIVISION_IDENT = "DIVISION_IDENT";

        public static final String JSON_NAME_ASSIGNED_TO_USER = "ASSIGNED_TO_USER";
        public static final String JSON_NAME_CUSTOMER_SEES_ALL_INFORMATION = "CUSTOMER_SEES_ALL_INFORMATION";
        public static final String JSON_NAME_SIGNATURE_MANDATORY = "SIGNATURE_MANDATORY";
        public static final String JSON_NAME_MIN_WORKINGTIME_MINUTES = "MIN_WORKINGTIME_MINUTES";
        public static final String JSON_NAME_ROUND_WORKINGTIME_MINUTES = "ROUND_WORKINGTIME_MINUTES";

        public static final String JSON_NAME_CUSTOMER_NAME_SHORT = "CUSTOMER_NAME_SHORT";


        /**
         * Each ALTER statement adds one column to an existing table; SQL_CREATE_ENTRIES already
         * declares all of them for a new table.
         */
        public static final String SQL_ADD_REQUEST_ID = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_REQUEST_ID + "  INTEGER";
        public static final String SQL_ADD_REQUEST_WF = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_REQUEST_WF + "  INTEGER";
        public static final String SQL_ADD_WF = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_WF + "  INTEGER";
        public static final String SQL_ADD_DISPATCHER_NAME = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_DISPATCHER_NAME + "  TEXT";
        public static final String SQL_ADD_DISPATCHER_PHONE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_DISPATCHER_PHONE + "  TEXT";

        public static final String SQL_ADD_COLOR = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_COLOR + "  TEXT";

        public static final String SQL_ADD_SIGN_BOOKING = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_SIGN_BOOKING + "  INTEGER";

        public static final String SQL_ADD_DATE_TO = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_DATE_TO + "  INTEGER";

        public static final String SQL_ADD_FMREPORTATTACHMENT_ID = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_FMREPORTATTACHMENT_ID + "  INTEGER";

        public static final String SQL_ADD_CUSTOMER_ID = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_CUSTOMER_ID + "  INTEGER";
        public static final String SQL_ADD_CUSTOMER_PHONE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_CUSTOMER_PHONE + "  TEXT";
        public static final String SQL_ADD_CUSTOMER_PHONE2 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_CUSTOMER_PHONE2 + "  TEXT";
        public static final String SQL_ADD_CUSTOMER_ZIP = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_CUSTOMER_ZIP + "  TEXT";
        public static final String SQL_ADD_CUSTOMER_CITY = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_CUSTOMER_CITY + "  TEXT";
        public static final String SQL_ADD_CUSTOMER_STREET = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_CUSTOMER_STREET + "  TEXT";

        public static final String SQL_ADD_ALLOW_SET_DONE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_ALLOW_SET_DONE + "  INTEGER";

        public static final String SQL_ADD_HAS_DOWNLOADABLE_ATTACHMENTS = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_HAS_DOWNLOADABLE_ATTACHMENTS + "  INTEGER";

        public static final String SQL_ADD_DISPO = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_DISPO + "  INTEGER";

        public static final String SQL_ADD_EMPLOYEE_INFO = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_EMPLOYEE_INFO + "  TEXT";
        public static final String SQL_ADD_ONLINEMANAGER = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_ONLINEMANAGER + "  INTEGER";

        public static final String SQL_ADD_FROMDISPOPOSITIONS = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_FROMDISPOPOSITIONS + "  INTEGER";

        public static final String SQL_ADD_DIVISION_IDENT = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_DIVISION_IDENT + "  TEXT";

        public static final String SQL_ADD_ASSIGNED_TO_USER = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_ASSIGNED_TO_USER + "  INTEGER";

        public static final String SQL_ADD_CUSTOMER_SEES_ALL_INFORMATION = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_CUSTOMER_SEES_ALL_INFORMATION + "  INTEGER";
        public static final String SQL_ADD_SIGNATURE_MANDATORY = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_SIGNATURE_MANDATORY + "  INTEGER";

        public static final String SQL_ADD_MIN_WORKINGTIME_MINUTES = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_MIN_WORKINGTIME_MINUTES + "  INTEGER";
        public static final String SQL_ADD_ROUND_WORKINGTIME_MINUTES = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_ROUND_WORKINGTIME_MINUTES + "  INTEGER";

        public static final String SQL_ADD_INFO = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_INFO + "  TEXT";
        public static final String SQL_ADD_INFO_ISNOTICE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_INFO_ISNOTICE + "  INTEGER";
        public static final String SQL_ADD_FIRSTNOTICEID = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_FIRSTNOTICEID + "  INTEGER";
        public static final String SQL_ADD_LASTNOTICEID = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_LASTNOTICEID + "  INTEGER";
        public static final String SQL_ADD_LASTNOTICETEXT = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_LASTNOTICETEXT + "  TEXT";
        public static final String SQL_ADD_LASTNOTICEDATE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_LASTNOTICEDATE + "  INTEGER";
        public static final String SQL_ADD_LASTNOTICEWITHFOTO = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_LASTNOTICEWITHFOTO + "  INTEGER";
        public static final String SQL_ADD_DONE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_DONE + "  INTEGER";
        public static final String SQL_ADD_BOOKING_COMMENT_MUST = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_BOOKING_COMMENT_MUST + "  INTEGER";
        public static final String SQL_ADD_BOOKINGCOUNT = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_BOOKINGCOUNT + "  INTEGER";
        public static final String SQL_ADD_NOTICECOUNT = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_NOTICECOUNT + "  INTEGER";
        public static final String SQL_ADD_RESOURCECOUNT = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_RESOURCECOUNT + "  INTEGER";
        public static final String SQL_ADD_MATERIALCOUNT = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_MATERIALCOUNT + "  INTEGER";
        public static final String SQL_ADD_EMPLOYEECOUNT = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_EMPLOYEECOUNT + "  INTEGER";
        public static final String SQL_ADD_PARTNER_NAME = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_PARTNER_NAME + "  TEXT";
        public static final String SQL_ADD_PARTNER_PHONE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_PARTNER_PHONE + "  TEXT";
        public static final String SQL_ADD_FROM = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_FROM + "  TEXT";
        public static final String SQL_ADD_TO = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_TO + "  TEXT";
        /**
         * Declares every column in one statement. A new column needs an entry here, an ALTER
         * statement, a place in ALL_COLUMNS, and handling in both Load overloads and Save.
         */
        public static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY," +
                "last_sync INTEGER," +
                "local INTEGER," +
                "remove INTEGER," +
                "time_created INTEGER," +
                "time_modified INTEGER," +
                COLUMN_NAME_DATE + " INTEGER," +
                COLUMN_NAME_TITLE + " TEXT," +
                COLUMN_NAME_NR + " TEXT," +
                COLUMN_NAME_CUSTOMER_NAME + " TEXT," +
                COLUMN_NAME_ZIP + " TEXT," +
                COLUMN_NAME_CITY + " TEXT," +
                COLUMN_NAME_STREET + " TEXT," +
                COLUMN_NAME_LONGASSIGMNENT + " INTEGER," +
                COLUMN_NAME_BOOKINGCOUNT + " INTEGER," +
                COLUMN_NAME_INFO + " TEXT," +
                COLUMN_NAME_INFO_ISNOTICE + " INTEGER," +
                COLUMN_NAME_FIRSTNOTICEID + " INTEGER," +
                COLUMN_NAME_LASTNOTICEID + " INTEGER," +
                COLUMN_NAME_LASTNOTICETEXT + " TEXT," +
                COLUMN_NAME_LASTNOTICEDATE + " INTEGER," +
                COLUMN_NAME_LASTNOTICEWITHFOTO + " INTEGER," +
                COLUMN_NAME_DONE + " INTEGER," +
                COLUMN_NAME_NOTICECOUNT + " INTEGER," +
                COLUMN_NAME_RESOURCECOUNT + " INTEGER," +
                COLUMN_NAME_MATERIALCOUNT + " INTEGER," +
                COLUMN_NAME_EMPLOYEECOUNT + " INTEGER," +
                COLUMN_NAME_PARTNER_NAME + " TEXT," +
                COLUMN_NAME_PARTNER_PHONE + " TEXT," +
                COLUMN_NAME_FROM + " TEXT," +
                COLUMN_NAME_TO + " TEXT," +
                COLUMN_NAME_BOOKING_COMMENT_MUST + " INTEGER," +
                COLUMN_NAME_REQUEST_ID + " INTEGER," +
                COLUMN_NAME_REQUEST_WF + " INTEGER," +
                COLUMN_NAME_WF + " INTEGER," +
                COLUMN_NAME_DISPATCHER_NAME + " TEXT," +
                COLUMN_NAME_DISPATCHER_PHONE + " TEXT," +
                COLUMN_NAME_COLOR + " TEXT," +
                COLUMN_NAME_SIGN_BOOKING + " INTEGER," +
                COLUMN_NAME_DATE_TO + " INTEGER," +
                COLUMN_NAME_FMREPORTATTACHMENT_ID + " TEXT," +
                COLUMN_NAME_CUSTOMER_ID + " INTEGER," +
                COLUMN_NAME_CUSTOMER_PHONE + " TEXT," +
                COLUMN_NAME_CUSTOMER_PHONE2 + " TEXT," +
                COLUMN_NAME_CUSTOMER_ZIP + " TEXT," +
                COLUMN_NAME_CUSTOMER_CITY + " TEXT," +
                COLUMN_NAME_CUSTOMER_STREET + " TEXT," +
                COLUMN_NAME_ALLOW_SET_DONE + " INTEGER," +
                COLUMN_NAME_DISPO +" INTEGER," +
                COLUMN_NAME_EMPLOYEE_INFO + " TEXT," +
                COLUMN_NAME_ONLINEMANAGER + " INTEGER," +
                COLUMN_NAME_FROMDISPOPOSITIONS + " INTEGER," +
                COLUMN_NAME_HAS_DOWNLOADABLE_ATTACHMENTS + " INTEGER," +
                COLUMN_NAME_DIVISION_IDENT + " TEXT," +
                COLUMN_NAME_ASSIGNED_TO_USER + " INTEGER," +
                COLUMN_NAME_CUSTOMER_SEES_ALL_INFORMATION + " INTEGER," +
                COLUMN_NAME_SIGNATURE_MANDATORY + " INTEGER," +
                COLUMN_NAME_MIN_WORKINGTIME_MINUTES + " INTEGER," +
                COLUMN_NAME_ROUND_WORKINGTIME_MINUTES + " INTEGER," +
                COLUMN_NAME_CUSTOMER_NAME_SHORT + " TEXT" +
                " )";

        /**
         * Drops the whole table, whereas SQL_DELETE_ENTRIES only empties it.
         */
        public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        public static final String SQL_DELETE_ENTRIES = "DELETE FROM " + TABLE_NAME;

        public static final Integer[] RESET_LAST_SYNC_WITH_VERSION = {
                28, 30, 31, 32, 33, 34, 35, 36, 37, 60, 112, 129, 130, 131, 132, 133, 134, 140, 141, 145, 146, 150, 151, 203, 218, 226, 228, 229
        };

        /**
         * Order matters: the cursor Load reads columns by index, so positions here must stay in
         * step with it. For example, index 37 is the end date and 46 the attachment flag, and
         * anything new belongs at the end.
         */
        public static final String[] ALL_COLUMNS = {

                _ID,
                "last_sync",
                "local",
                "remove",
                COLUMN_NAME_DATE,
                COLUMN_NAME_TITLE,
                COLUMN_NAME_NR,
                COLUMN_NAME_CUSTOMER_NAME,
                COLUMN_NAME_ZIP,
                COLUMN_NAME_CITY,
                COLUMN_NAME_STREET,
                COLUMN_NAME_LONGASSIGMNENT,
                COLUMN_NAME_BOOKINGCOUNT,
                COLUMN_NAME_INFO,
                COLUMN_NAME_INFO_ISNOTICE,
                COLUMN_NAME_FIRSTNOTICEID,
                COLUMN_NAME_LASTNOTICEID,
                COLUMN_NAME_LASTNOTICETEXT,
                COLUMN_NAME_LASTNOTICEDATE,
                COLUMN_NAME_LASTNOTICEWITHFOTO,
                COLUMN_NAME_DONE,
                COLUMN_NAME_NOTICECOUNT,
                COLUMN_NAME_RESOURCECOUNT,
                COLUMN_NAME_MATERIALCOUNT,
                COLUMN_NAME_EMPLOYEECOUNT,
                COLUMN_NAME_PARTNER_NAME,
                COLUMN_NAME_PARTNER_PHONE,
                COLUMN_NAME_FROM,
                COLUMN_NAME_TO,
                COLUMN_NAME_BOOKING_COMMENT_MUST,
                COLUMN_NAME_REQUEST_ID,
                COLUMN_NAME_REQUEST_WF,
                COLUMN_NAME_WF,
                COLUMN_NAME_DISPATCHER_NAME,
                COLUMN_NAME_DISPATCHER_PHONE,
                COLUMN_NAME_COLOR,
                COLUMN_NAME_SIGN_BOOKING,
                COLUMN_NAME_DATE_TO,
                COLUMN_NAME_FMREPORTATTACHMENT_ID,
                COLUMN_NAME_CUSTOMER_ID,
                COLUMN_NAME_CUSTOMER_PHONE,
                COLUMN_NAME_CUSTOMER_PHONE2,
                COLUMN_NAME_CUSTOMER_ZIP,
                COLUMN_NAME_CUSTOMER_CITY,
                COLUMN_NAME_CUSTOMER_STREET,
                COLUMN_NAME_ALLOW_SET_DONE,
                COLUMN_NAME_HAS_DOWNLOADABLE_ATTACHMENTS,
                COLUMN_NAME_DISPO,
                COLUMN_NAME_EMPLOYEE_INFO,
                COLUMN_NAME_ONLINEMANAGER,
                COLUMN_NAME_FROMDISPOPOSITIONS,
                COLUMN_NAME_DIVISION_IDENT,
                COLUMN_NAME_ASSIGNED_TO_USER,
                COLUMN_NAME_CUSTOMER_SEES_ALL_INFORMATION,
                COLUMN_NAME_SIGNATURE_MANDATORY,
                COLUMN_NAME_MIN_WORKINGTIME_MINUTES,
                COLUMN_NAME_ROUND_WORKINGTIME_MINUTES,
                COLUMN_NAME_CUSTOMER_NAME_SHORT

        };


        /**
         * Each entry is either a statement for this table or an empty string that contributes
         * none; SQL_CREATE_ENTRIES sits among the ALTER statements.
         */
        public static final String[] SQL_VERSION_UPDATE = {

                "", "", "", "", "", "", "", "", "", "", "", "", SQL_CREATE_ENTRIES, "", "", SQL_ADD_BOOKINGCOUNT,
                SQL_ADD_INFO, "", SQL_ADD_INFO_ISNOTICE, SQL_ADD_FIRSTNOTICEID, SQL_ADD_LASTNOTICEID,
                SQL_ADD_LASTNOTICETEXT, SQL_ADD_LASTNOTICEDATE, SQL_ADD_LASTNOTICEWITHFOTO, "", "", "", "", SQL_ADD_DONE, "", SQL_ADD_NOTICECOUNT, SQL_ADD_RESOURCECOUNT, SQL_ADD_MATERIALCOUNT,
                SQL_ADD_EMPLOYEECOUNT, SQL_ADD_PARTNER_NAME, SQL_ADD_PARTNER_PHONE, SQL_ADD_FROM, SQL_ADD_TO,
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", SQL_ADD_BOOKING_COMMENT_MUST, "", "", "", "", "", "", "", "", "", "", "", SQL_ADD_REQUEST_ID, SQL_ADD_REQUEST_WF, SQL_ADD_WF, SQL_ADD_DISPATCHER_NAME, SQL_ADD_DISPATCHER_PHONE, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", SQL_ADD_COLOR, "", "", "", "", "", "", "", "", SQL_ADD_SIGN_BOOKING, "", "", "", "", SQL_ADD_DATE_TO, "", "", SQL_ADD_FMREPORTATTACHMENT_ID, "", "", "", "", "", "", "", "", SQL_ADD_CUSTOMER_ID, SQL_ADD_CUSTOMER_PHONE, SQL_ADD_CUSTOMER_PHONE2, SQL_ADD_CUSTOMER_ZIP, SQL_ADD_CUSTOMER_CITY, SQL_ADD_CUSTOMER_STREET, "", "", "", "", "", SQL_ADD_ALLOW_SET_DONE, SQL_ADD_HAS_DOWNLOADABLE_ATTACHMENTS, "", "", "", SQL_ADD_DISPO, SQL_ADD_EMPLOYEE_INFO, "", "", "", SQL_ADD_ONLINEMANAGER, SQL_ADD_FROMDISPOPOSITIONS, "", "", "", "", "", "", "", "", "", "", SQL_ADD_HAS_DOWNLOADABLE_ATTACHMENTS, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", SQL_ADD_DIVISION_IDENT, "", "", "", "", "", "", "", "", "", "", "", "", "", "", SQL_ADD_ASSIGNED_TO_USER, "", "", "", "", "", "", SQL_ADD_CUSTOMER_SEES_ALL_INFORMATION,SQL_ADD_SIGNATURE_MANDATORY, "", "", SQL_ADD_MIN_WORKINGTIME_MINUTES, SQL_ADD_ROUND_WORKINGTIME_MINUTES

        };
    }

    /**
     * Grouping values produced by getListGroup.
     */
    public enum ListGroup {
        OVERDUE,
        TODAY,
        TOMORROW,
        DATE,
        NONE
    }

    /* Synchronisation of the assignments with the server */
    public static class Sync {

        /**
         * Returns the stamp that BaseData_Old.getLastSync reads for the assignment table, or 0
         * when reading it throws.
         */
        public final static long LastSync(Context ctx) {

            SQLiteDatabase _db;
            long lastsync = 0;

            try {

                _db = DbHelper.getInstance(ctx).getReadableDatabase();

                lastsync = BaseData_Old.getLastSync(AssignmentDb.TABLE_NAME, _db);

                DbHelper.Close(_db);
            } catch (Exception e) {

                Log.e("ICM5", "AssignmentData/LastSync", e);
            }

            return lastsync;
        }

        /**
         * Pushes local changes first and starts the pull only from Send's callback, whatever that
         * result is. cb finally receives the pull's result, not the send's.
         */
        public final static void Sync(Context ctx, final Syncer.OnCallback cb) {

            Send(ctx, new Syncer.OnCallback() {

                @Override
                public void onCallback(F5Return ret) {

                    Load(ctx, cb);
                }

            });

        }

        public final static void Send(final Context ctx, final Syncer.OnCallback cb) {

            JSONArray data;

            data = GetSendData(ctx);

            SyncParameter args;

            // With nothing to send, no request is made and the callback is invoked at once with
            // new F5Return(false, ""), which lets Sync move straight on to Load.
            if (data == null || data.length() <= 0) {
                if (cb != null) {
                    cb.onCallback(new F5Return(false, ""));
                }
                return;
            }

            // The request carries method SetData, module Assignments and the array built by
            // GetSendData.
            args = new SyncParameter();
            args.add("method", "SetData");
            args.add("module", "Assignments");
            args.add("data", data);

            Syncer.SetData(ctx, args, new Syncer.OnCallback() {

                @Override
                public void onCallback(F5Return ret) {

                    // Only a successful reply is parsed: its body is read as a JSON array and
                    // handed to setDataResult. The callback runs in both cases and may be null
                    // here.
                    if (!ret.isError()) {

                        try {

                            Gson gson = new Gson();

                            JsonArray json = gson.fromJson(ret.getResponse(), JsonArray.class);
                            setDataResult(ctx, json);

                        } catch (Exception e) {
                            Log.e("ICM5", "AssignmentData/Send", e);
                        }

                    }

                    if (cb != null) {
                        cb.onCallback(ret);
                    }

                }

            });

        }

        /**
         * Passes the server's reply array to the base class's replaceIds for the assignment table.
         */
        public final static void setDataResult(Context ctx, JsonArray json) {

            replaceIds(ctx, "assignment", json, null);

        }

        /**
         * -1 requests a pull based on the stored last sync stamp rather than on a single project.
         */
        public final static void Load(final Context ctx, final Syncer.OnCallback cb) {

            Load(ctx, -1, cb);
        }

        public final static void Load(final Context ctx, long bookingID, final Syncer.OnCallback cb) {

            // Stores the string from DF.CalendarToString with the pattern dd.MM.yyyy under the
            // shared key "assignments" before the request is sent.
            Functions.setSharedString(ctx, "assignments", DF.CalendarToString("dd.MM.yyyy"));

            SyncParameter args = new SyncParameter();
            args.add("module", "Assignments");

            // A positive id asks the server for one project via projectId. Otherwise last_sync is
            // sent only for exactly -1 with a positive stored stamp, so 0, other negative ids or a
            // stamp of 0 request everything.
            if(bookingID > 0) {
                args.add("projectId", bookingID);
            }
            else {

                long lastsync = LastSync(ctx);

                if (lastsync > 0 && bookingID == -1) {
                    args.add("last_sync", lastsync);
                }
            }

            Syncer.SyncWithDelete(ctx, args, new Syncer.OnCallback() {

                @Override
                public void onCallback(F5Return ret) {

                    // A successful reply is parsed as a JSON object with optional delete and save
                    // arrays and applied by setLoadResult. cb is called without a null check, so
                    // callers must pass one.
                    if (!ret.isError()) {

                        try {
                            Gson gson = new Gson();
                            JsonObject json = gson.fromJson(ret.getResponse(), JsonObject.class);
                            setLoadResult(ctx, json);
                        } catch (Exception e) {

                            Log.e("ICM5", "AssignmentData/Load2", e);

                        }
                    }

                    cb.onCallback(ret);

                }

            });
        }

        public static final void UploadImage(Context ctx, final Syncer.OnCallback cb) {

            // Hands the AssignmentSignature folder under the app's files directory and the name
            // Assignment_Signature to Syncer.UploadImage, then forwards its result; cb must not be
            // null.
            Syncer.UploadImage(ctx, BaseApplication.getAppContext().getFilesDir().toString() + "/ICM5/Images/AssignmentSignature", "Assignment_Signature", true, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return ret) {
                    cb.onCallback(ret);
                }
            });

        }

        public final static void setLoadResult(final Context ctx, final JsonObject json) {

            // Deletes run before saves, each in its own try block, so a failure stops the rest of
            // that array but not the other one.
            SQLiteDatabase _db = DbHelper.getInstance(ctx).getReadableDatabase();

            try {

                JsonArray arr = json.getAsJsonArray("delete");
                if (arr != null) {

                    int c = arr.size();
                    for (int i = 0; i < c; i++) {

                        // Each Gson element is re-parsed from its text into an org.json object,
                        // because getLong and the JSON Load work on org.json types.
                        JSONObject jo = new org.json.JSONObject(arr.get(i).toString());
                        BaseData_Old.Delete(_db, AssignmentDb.TABLE_NAME, jo.getLong("ID"));

                    }

                }
            } catch (Exception ex) {

                Log.e("ICM5", "AssignmentData/Load2 - delete", ex);

            }

            try {

                JsonArray arr = json.getAsJsonArray("save");
                if (arr != null) {

                    int c = arr.size();
                    for (int i = 0; i < c; i++) {

                        JSONObject jo = new org.json.JSONObject(arr.get(i).toString());

                        // Reading the existing row first keeps what the JSON does not set, such as
                        // the local and remove flags and any date the JSON leaves at zero. An
                        // unknown id yields a fresh object whose id Load then fills in, so Save
                        // inserts it.
                        AssignmentData data = AssignmentData.Get(_db, jo.getLong("ID"));
                        data.Load(_db, jo);
                        data.Save(_db);
                    }

                }
            } catch (Exception ex) {

                Log.e("ICM5", "AssignmentData/Load2 - save", ex);

            }

            DbHelper.Close(_db);
        }

        /**
         * Wraps the pending local changes for a combined sync request, or returns null when there
         * are none or when building the object fails.
         */
        public static JSONObject getMultiSyncSetData(Context ctx) {

            JSONArray arr;
            JSONObject res = new JSONObject();

            try {

                arr = GetSendData(ctx);

                if (arr.length() <= 0) return null;

                res.put("module", "Assignment");
                res.put("data", arr);

            } catch (Exception ignored) {
                res = null;
            }

            return res;

        }

        /**
         * Builds the load part of a combined sync request. It returns an empty object when
         * Functions.ShouldAddLoadData declines, and whatever was filled in so far if an exception
         * occurs.
         */
        public static JSONObject getMultiSyncLoadData(Context ctx, boolean force, AbstractMap.SimpleEntry<String, Object>... params) {

            JSONObject res = new JSONObject();
            try {

                String address = "SYNC_CALLED_Assignment_";

                res.put("module", "Assignments");
                res.put("withdelete", true);

                // check if a "syncFor" parameter was passed
                String syncFor = "";
                // If several syncFor entries are passed, the last one wins.
                for(AbstractMap.SimpleEntry<String, Object> tfield : params){
                    if(tfield.getKey().equals("syncFor")){
                        syncFor = tfield.getValue().toString();
                    }
                }

                long lastSync = LastSync(ctx);

                // if a "syncFor" parameter was passed, also consider the last sync stored for it
                if(syncFor != null  && !syncFor.isEmpty()) {

                    // Example: a table stamp of 5000 and a stored syncFor stamp of 3000 give
                    // last_sync 3000, so the pull reaches back to the older of the two.
                    long lastSyncForUser = Functions.getSharedLong(ctx, "Assignment_syncFor" + syncFor);

                    // use the older date as last sync date
                    if(lastSyncForUser < lastSync){
                        lastSync = lastSyncForUser;
                    }
                }

                res.put("last_sync", lastSync);

                // Every parameter, syncFor included, is copied into the request and appended to
                // address as key,value, with no separator between pairs; syncFor=7 alone gives
                // SYNC_CALLED_Assignment_syncFor,7.
                if(params != null && params.length > 0) {
                    for (AbstractMap.SimpleEntry<String, Object> tfield : params) {
                        res.put(tfield.getKey(), tfield.getValue());
                        address += tfield.getKey() + "," + tfield.getValue();
                    }
                }

                // do a check if this sync should be called
                int sendCount = (getMultiSyncSetData(ctx) == null ? 0 : 1);
                // sendCount is 1 when local changes are waiting. ShouldAddLoadData receives that
                // together with force and the address key, and a false answer empties the request.
                if(!Functions.ShouldAddLoadData(ctx, address, force, sendCount>0)){
                    res = new JSONObject();
                }
            }
            catch (Exception ignored) {
            }

            return res;

        }

    }

}
