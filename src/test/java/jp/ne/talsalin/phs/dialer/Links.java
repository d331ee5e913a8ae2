/*
 * Helpers shared by tests that relink the router or read the status icons.
 */
package jp.ne.talsalin.phs.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import router.RouterStandIn;

/**
 * For the root and widget tests: the router taking a new link after one was lost, and the status
 * icons.
 */
public class Links {
    /** The router as it takes the app's next link: a new socket with a started stand-in on it. */
    public static RouterStandIn nextRouter() throws Exception {
        return AppHost.routerOnNewSocket(AppHost.ROUTER).start();
    }

    /**
     * Reads which drawable resource an ImageView's image was made from, so a test can compare it
     * with an R.drawable id.
     */
    public static int icon(BTPhsActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
