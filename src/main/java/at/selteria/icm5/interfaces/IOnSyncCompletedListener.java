/*
 * Callback run once a sync has completed.
 */
package at.selteria.icm5.interfaces;

public interface IOnSyncCompletedListener {
    void onSyncCompleted();
}
