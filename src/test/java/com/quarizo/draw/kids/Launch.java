/*
 * Helpers that start the launcher, BannerAdActivity, in Robolectric the way a device would, and
 * then act on it. start pumps the main looper until the list has an adapter, and clickRow and
 * lesson then work on that list. installer and offline change the shared application's package
 * manager and connectivity, so call them before the step they should affect. A dialog that blocks
 * waits in a nested loop, so answerNextDialog and answerReminder must be posted before the click
 * or launch that shows it. click and the plain idle calls are for dialogs that don't block.
 */
package com.quarizo.draw.kids;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import com.ixterix.lessons.activityLessonList;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import com.google.android.gms.ads.AdView;
import com.privivik.lessons.CanvasActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Test helper: starts the launcher as a device would, and answers its dialogs. */
final class Launch {
    private Launch() {
    }

    /** Runs the main looper, as a device would between frames, until done says so (or 20 s). */
    static void idleUntil(BooleanSupplier done) {
        // The 20 s cap ends the wait if done never comes true; the caller's asserts then fail
        // instead of the test hanging. The first idle may already satisfy done, with no sleep at
        // all.
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Real time has to pass, because done may wait on work running on another thread. The
            // next idle runs whatever that thread posted back to the main looper.
            SystemClock.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The launcher, after the data unpacked and the list was built. */
    static ActivityController<BannerAdActivity> start() {
        ActivityController<BannerAdActivity> controller = Robolectric.buildActivity(BannerAdActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.list);
        // setup returns before the list data has been read, so an adapter on the list is the sign
        // that the list is built.
        idleUntil(() -> list.getAdapter() != null);
        return controller;
    }

    /** Clicks a row of the list (0 is the more-apps header) and returns the Intent it started. */
    static Intent clickRow(Activity list, int position) {
        ListView view = list.findViewById(R.id.list);
        // The position is passed as the id too, so a listener that reads either one sees the same
        // row.
        view.performItemClick(view, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // This is null when the click started nothing, for example when it only showed a dialog.
        // Robolectric also removes the Intent it returns, so a second call won't see it again.
        return shadowOf(list).getNextStartedActivity();
    }

    /** A lesson screen, opened from the list as the app opens it: 3 is "Kitty", 2 is "Tree". */
    static CanvasActivity lesson(int position) {
        // Each call starts a fresh launcher and hands the list's own Intent to CanvasActivity, so
        // the lesson gets the same extras the app would give it.
        Intent intent = clickRow(start().get(), position);
        return Robolectric.buildActivity(CanvasActivity.class, intent).setup().get();
    }

    /** As if installed from a store: "com.android.vending", or "com.amazon.venezia". */
    static void installer(String store) {
        Context app = RuntimeEnvironment.getApplication();
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), store);
    }

    static void offline(boolean offline) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline clears the active network, and online puts back a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(offline ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Clicks a button of the next blocking dialog, from inside its nested loop. */
    static void answerNextDialog(int which) {
        // The dialog doesn't exist yet when this is posted. The runnable runs inside the dialog's
        // nested loop once the click shows it, and it picks the latest alert dialog at that
        // moment.
        new Handler(Looper.getMainLooper()).post(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick());
    }

    /**
     * Posted before a launch: once that launch has built its list (its data task runs on another
     * thread first), clicks the rate reminder's button with this text, from inside its nested loop,
     * if the reminder shows.
     */
    static void answerReminder(String text) {
        // Captured before the launch: a change of activityLessonList.activity is taken as the sign
        // that the new launch has built its list.
        activityLessonList before = activityLessonList.activity;
        long end = System.currentTimeMillis() + 20000;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                // Reposting itself instead of looping leaves the main looper free to run the
                // launch's own work between checks. After 20 s it stops waiting and goes on to
                // look at the latest dialog.
                if (activityLessonList.activity == before && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    main.post(this);
                    return;
                }
                Dialog reminder = ShadowDialog.getLatestDialog(); // the launch's progress dialog is closed by now
                if (reminder != null && reminder.isShowing()) {
                    ArrayList<View> found = new ArrayList<>();
                    reminder.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
                    // Only buttons are kept, because the text can match other views too. "Rate
                    // Draw for Kids" is both the reminder's title and one of its buttons. get(0)
                    // throws when no button has the text.
                    found.removeIf(view -> !(view instanceof Button));
                    found.get(0).performClick();
                }
            }
        });
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs what the click posted, such as a started activity or the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The banners shown in a layout. */
    static int banners(ViewGroup layout) {
        shadowOf(Looper.getMainLooper()).idle(); // the ad's fill is reported through a posted call
        int count = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Only direct children of the layout are counted, and hidden AdViews are left out.
            if (layout.getChildAt(i) instanceof AdView && layout.getChildAt(i).getVisibility() == View.VISIBLE) {
                count++;
            }
        }
        return count;
    }

    static Object field(Object object, String name) throws ReflectiveOperationException {
        // The field is looked up on the superclass of the object's runtime class. getDeclaredField
        // doesn't search any further up, so a field declared on the class itself or higher up is
        // not found.
        java.lang.reflect.Field field = object.getClass().getSuperclass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
