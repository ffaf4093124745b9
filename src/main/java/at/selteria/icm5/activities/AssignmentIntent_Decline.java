package at.selteria.icm5.activities;

/**
 * Aktion "Ablehnen" der Auftragsanfrage: wie AssignmentIntent_Confirm, mit dem Workflow "abgelehnt".
 */
public class AssignmentIntent_Decline extends AssignmentIntent_Confirm {

    public static final int REQUEST_WF_DECLINED = 2;

    @Override
    protected int getRequestWf() {
        return REQUEST_WF_DECLINED;
    }
}
