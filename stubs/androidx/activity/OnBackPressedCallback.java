/*
 * Stand-in for androidx.activity:activity, which no registry reachable here serves: only the
 * members WorkspaceActivity calls.
 */
package androidx.activity;

public abstract class OnBackPressedCallback {
    final boolean enabled;

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void handleOnBackPressed();
}
