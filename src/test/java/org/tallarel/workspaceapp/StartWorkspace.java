package org.tallarel.workspaceapp;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app under Robolectric as the launcher does and prints
 * the views on its screen. Surefire's default run leaves it out, as its name ends in no Test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWorkspace {
    @Test
    public void start() throws ClassNotFoundException {
        show(WorkspaceActivityTest.launch().get().findViewById(android.R.id.content), "");
    }

    private static void show(View view, String indent) {
        String shows = view instanceof WebView ? ((WebView) view).getUrl()
                : view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName()
                + (view.getVisibility() == View.VISIBLE ? " " : " (hidden) ") + shows);
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
