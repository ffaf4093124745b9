/*
 * Callback receiving a finished task's result text.
 */
package at.selteria.icm5.interfaces;

public interface IOnTaskFinishedListener {
    void onTaskFinished(String result);
}
