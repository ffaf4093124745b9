/*
 * Merges dispo positions that share an assignment and timespan into one list entry, and lets that
 * entry stand in for its whole group. groupDispoPositions builds a mixed list of groups and single
 * positions. Each group answers most IDispoPositionListAdapterEntry queries from its first member.
 * It sums article counts over all members, lists every member in its titles, and passes accept or
 * decline to each member. choose lets the user pick one member through a spinner, then reloads
 * that position by id for the caller.
 */
package at.selteria.icm5.classes;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import at.selteria.icm5.data.DispoPositionData;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.interfaces.IDispoPositionListAdapterEntry;
import at.selteria.icm5.interfaces.IOnCallback;

import java.util.List;
import java.util.Vector;

public class DispoPositionsGrouped implements IDispoPositionListAdapterEntry {

    /**
     * Order matters: the first element is the group's representative for matching and for most
     * getters, so those getters throw on an empty list. Groups built by groupDispoPositions always
     * hold at least one position.
     */
    public List<DispoPositionData> dispoPositionDataList = new Vector<>();

    /**
     * Returns DispoPositionsGrouped and plain DispoPositionData in order of first appearance, so
     * callers must check each element's type. Quadratic in list size. Example: A and B match, C
     * matches nothing. A finds B and no group exists yet, so a new group [A] is made. B finds A,
     * and the group [A] matches B, so it becomes [A,B]. C is added alone, giving [group(A,B), C].
     */
    public static List<Object> groupDispoPositions(List<DispoPositionData> dispoPositionDataList, boolean dateFromy)
    {
        List<Object> result = new Vector<>();

        for (DispoPositionData current:
             dispoPositionDataList) {
            boolean found = false;

            for (DispoPositionData current2:
                 dispoPositionDataList) {

                // Only the first matching partner counts, and the inner loop then only skips the
                // rest.
                if( found == false )
                {
                    // A position is never compared with itself, nor with another entry carrying
                    // the same id.
                    if( !current.getId().equals(current2.getId()) )
                    {
                        if (current.assignmentAndTimespanMatching(current2, dateFromy))
                        {
                            found = true;

                            boolean groupFound = false;

                            // The loop does not stop at the first hit, so current is added to
                            // every group whose first member matches it.
                            for(int i=0;i<result.size();i++)
                            {
                                if( result.get(i) instanceof DispoPositionsGrouped)
                                {
                                    if( ((DispoPositionsGrouped) result.get(i)).matches(current, dateFromy))
                                    {
                                        ((DispoPositionsGrouped) result.get(i)).dispoPositionDataList.add(current);
                                        groupFound = true;
                                    }
                                }
                            }

                            if( groupFound == false )
                            {
                                DispoPositionsGrouped newGroup = new DispoPositionsGrouped();
                                newGroup.dispoPositionDataList.add(current);

                                result.add(newGroup);
                            }
                        }
                    }
                }
            }

            if( found == false )
            {
                // no other position matches: keep it ungrouped
                result.add(current);
            }
        }

        return result;
    }

    /**
     * Compares only against the first member, not against every position in the group.
     */
    public Boolean matches(DispoPositionData pos, boolean dateFromy)
    {
        return dispoPositionDataList.get(0).assignmentAndTimespanMatching(pos, dateFromy);
    }

    @Override
    public Boolean isDone() {
        return dispoPositionDataList.get(0).isDone();
    }

    @Override
    public Boolean isSigned() {
        return dispoPositionDataList.get(0).isSigned();
    }

    @Override
    public Boolean isOverdue() {
        return dispoPositionDataList.get(0).isOverdue();
    }

    @Override
    public Boolean isRequest() {
        return dispoPositionDataList.get(0).isRequest();
    }

    @Override
    public long getAssignmentId() {
        return dispoPositionDataList.get(0).getAssignmentId();
    }

    @Override
    public Long getDateFrom() {
        return dispoPositionDataList.get(0).getDateFrom();
    }

    @Override
    public Long getDateTo() {
        return dispoPositionDataList.get(0).getDateTo();
    }

    @Override
    public String getTitle() {
        String ret = "";

        // Example with two members: "2 Positionen:\nTitle A\nTitle B".
        ret = dispoPositionDataList.size() + " Positionen:";

        for (DispoPositionData data:
             dispoPositionDataList) {
            ret += "\n" + data.getTitle();
        }

        return ret;
    }

    @Override
    public Spanned getFormattedTitle() {
        // The size check keeps an empty group from throwing here, unlike the plain getters.
        String text = dispoPositionDataList.size() + " Positionen: " + ( dispoPositionDataList.size() > 0 ? dispoPositionDataList.get(0).getAssignmentTitleWithNr() : "");

        for (DispoPositionData current:
             dispoPositionDataList) {
            // Each member becomes a bulleted line, and done members get the green color style.
            text += "<br/><span " + (  current.isDone() ? " style='color:#48C270' " : "" ) +" >\u25cf " + current.getTitleWithoutAssignment() + "</span>";
        }

        return Html.fromHtml(text);
    }

    @Override
    public String getCustomerName() {
        return dispoPositionDataList.get(0).getCustomerName();
    }

    @Override
    public String getNavAddress() {
        return dispoPositionDataList.get(0).getNavAddress();
    }

    @Override
    public String getCustomerPhone1() {
        return dispoPositionDataList.get(0).getCustomerPhone1();
    }

    @Override
    public String getCustomerPhone2() {
        return dispoPositionDataList.get(0).getCustomerPhone2();
    }

    @Override
    public String getZip() {
        return dispoPositionDataList.get(0).getZip();
    }

    @Override
    public String getCity() {
        return dispoPositionDataList.get(0).getCity();
    }

    @Override
    public String getStreet() {
        return dispoPositionDataList.get(0).getStreet();
    }

    /**
     * The only getter that aggregates: it adds up the article counts of all members.
     */
    @Override
    public int getArticleCount() {
        int count = 0;

        for (DispoPositionData current:
                dispoPositionDataList) {
            count += current.getArticleCount();
        }

        return count;
    }

    @Override
    public int getSquadEmployeeCount() {
        return dispoPositionDataList.get(0).getSquadEmployeeCount();
    }

    @Override
    public Long getId() {
        return dispoPositionDataList.get(0).getId();
    }

    @Override
    public void acceptRequest(Context ctx)
    {
        for (DispoPositionData current:
                dispoPositionDataList) {
            current.acceptRequest(ctx);
        }
    }

    @Override
    public void declineRequest(Context ctx, String comment)
    {
        for (DispoPositionData current:
                dispoPositionDataList) {
            current.declineRequest(ctx, comment);
        }
    }

    /**
     * The spinner shows one item per member, keyed by the id as a string, with done members in
     * green. The selected index is mapped back to its item, and the position is freshly loaded
     * from storage by that id. If there is no item at the index, or callback is null, nothing is
     * reported.
     */
    public void choose(Context ctx, IOnCallback callback)
    {
        ChooseHelper ch = new ChooseHelper();

        for (DispoPositionData current:
                dispoPositionDataList) {

            ChooseHelper.ChooseHelperItem item = new ChooseHelper.ChooseHelperItem(String.valueOf(current.getId()), current.getTitle());

            if( current.isDone() )
            {
                item.setHexColor("#48C270");
            }

            ch.addItem(item);
        }

        Interface.OpenSpinner(ctx, "", ch.getCharSequence(), new IOnCallback() {
            @Override
            public void onCallback(Object... args) {
                int index = (int) args[0];

                ChooseHelper.ChooseHelperItem item = ch.getItem(index);

                if( item != null )
                {
                    if (callback != null)
                        callback.onCallback(DispoPositionData.load(DispoPositionData.class, ctx, Long.valueOf(item.getIdent())));
                }
            }
        });

    }
}
