/*
 * Callback taking any number of untyped arguments.
 */
package at.selteria.icm5.interfaces;

public interface IOnCallback {
    void onCallback(Object... params);
}
