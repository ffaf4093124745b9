/*
 * Defines what a dispo position list reads from each entry: title, dates, status flags, address,
 * customer contacts and counts, plus actions to accept or decline a request.
 */
package at.selteria.icm5.interfaces;

import android.content.Context;
import android.text.Spanned;

/**
 * Status getters return Boolean wrappers, so a caller that unboxes them fails if an implementation
 * returns null.
 */
public interface IDispoPositionListAdapterEntry {
    String getTitle();
    Spanned getFormattedTitle();
    Long getId();
    Long getDateFrom();
    Long getDateTo();
    Boolean isSigned();
    Boolean isDone();
    Boolean isOverdue();
    String getNavAddress();
    String getStreet();
    String getZip();
    String getCity();
    String getCustomerName();
    String getCustomerPhone1();
    String getCustomerPhone2();
    int getArticleCount();
    long getAssignmentId();
    Boolean isRequest();
    void acceptRequest(Context mContext);
    void declineRequest(Context mContext, String reason);
    int getSquadEmployeeCount();
}
