/*
 * Callback telling whether a prompt was confirmed.
 */
package at.selteria.icm5.interfaces;

public interface IOnPromptCallback {
    void onPromptCallback(boolean ok);
}
