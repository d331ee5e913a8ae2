/*
 * Runs the app once through AppHost as a launch would and prints the main screen's state and its
 * visible texts and icon names. It then lays the window out at 480 by 800 and draws it to a PNG
 * file. NATIVE graphics mode is what makes the drawing produce real pixels.
 */
package jp.ne.talsalin.phs.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app in its host as the launcher starts it, with the
 * router stand-in bonded and answering, prints what the main screen shows and saves a screenshot
 * to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        BTPhsActivity activity = host.connect();
        // Waits for the first toast so that the printed toast value is not null.
        AppHost.await(() -> ShadowToast.getTextOfLatestToast() != null);

        System.out.println("== BT PHS Dialer: main screen ==");
        System.out.println("router: " + BTConnManager.getInstance().getState() + ", toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("tab: " + activity.tabHost.getCurrentTabTag() + " (phone, calllog, contacts, favorite)");
        print(activity.getWindow().getDecorView(), activity.getResources());

        // Robolectric's TabHost puts the tab indicators over the content; the platform puts them in
        // the tab bar.
        while (activity.tabHost.getChildCount() > 1) {
            // Index 1 is taken on each pass because removing it shifts the rest down; child 0
            // stays, and each moved indicator gets an equal weighted share of the bar at 96 pixels
            // high.
            View tab = activity.tabHost.getChildAt(1);
            activity.tabHost.removeViewAt(1);
            activity.tabHost.getTabWidget().addView(tab, new LinearLayout.LayoutParams(0, 96, 1));
        }
        // Selecting the current tab again marks its indicator in the widget after the moves.
        activity.tabHost.getTabWidget().setCurrentTab(activity.tabHost.getCurrentTab());
        View root = activity.getWindow().getDecorView();
        // No real window exists, so the size is forced with EXACTLY specs and the bitmap matches
        // it; the target directory must already exist for the file to open.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/main-screen.png");
    }

    /**
     * Walks the view tree depth first; a view that is not VISIBLE is skipped together with its
     * whole subtree, so hidden tabs print nothing.
     */
    private static void print(View view, Resources res) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // A view with no positive id prints with an empty name.
        String id = view.getId() > 0 ? res.getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + id + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int icon = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            // Only a drawable made from a resource has an id above zero; any other image is not
            // printed.
            if (icon > 0)
                System.out.println("  " + id + ": " + res.getResourceEntryName(icon));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), res);
        }
    }
}
