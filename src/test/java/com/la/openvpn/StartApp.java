/*
 * Builds what ExpandedMainActivity needs under Robolectric and offers helpers shared with
 * ExpandedMainActivityTest. launch starts VpnGateServer and makes AsyncTask work run on the
 * calling thread. It then creates OpenVPNService and registers its binder, so the activity's
 * bindService reaches it, and finally creates and resumes the activity. The service is kept in a
 * static field so tests can start or stop it. main runs MainScreen through JUnitCore, which prints
 * the panel and the list and sets the exit status from the result.
 */
package com.la.openvpn;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.blinkt.openvpn.core.OpenVPNService;
import net.vpngate.VpnGateServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

/**
 * Starts the app under Robolectric, which stands in for Android, with the VPN Gate and Firebase stand-ins, and prints
 * what its main screen shows. Run by `mvn -q test-compile exec:exec@start`.
 */
public class StartApp {
    /**
     * Replaced on every launch; tests use it to deliver start commands and to stop the VPN.
     */
    static ServiceController<OpenVPNService> service;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(MainScreen.class);
        // Prints each failure's stack trace; the exit code is 0 only when every test passed.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Does what Android does around ExpandedMainActivity: runs OpenVPNService for it to bind, creates and resumes it.
     */
    static ActivityController<ExpandedMainActivity> launch() throws IOException {
        VpnGateServer.start();
        // Makes AsyncTask work run synchronously, so background work finishes before the call that
        // queued it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application application = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(OpenVPNService.class).create();
        // Registers the service's binder for OpenVPNService's component, so bindService from the
        // activity connects to this instance.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, OpenVPNService.class),
                service.get().onBind(new Intent(OpenVPNService.START_SERVICE)));
        // setup creates, starts and resumes the activity and makes it visible.
        return Robolectric.buildActivity(ExpandedMainActivity.class).setup();
    }

    /**
     * Answers the storage-permission prompt with Allow, as a user would.
     */
    static void allowStorage(Activity activity) {
        // Granted before the callback, so the permission is already held while the activity
        // handles the result.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs work the handler posted to the main thread, such as loading the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @RunWith(RobolectricTestRunner.class)
    public static class MainScreen {
        @Test
        public void show() throws IOException {
            ExpandedMainActivity activity = launch().get();
            allowStorage(activity);
            System.out.println("Current server:");
            // The panel is visible only once a server is shown; otherwise a hint is printed
            // instead of its fields.
            if (activity.findViewById(R.id.mainPanel).getVisibility() == View.VISIBLE) {
                // Prints each of the five panel fields on its own line.
                for (int id : new int[]{R.id.imgViewFlag, R.id.countryName, R.id.ip, R.id.setPing, R.id.setTotalUsers}) {
                    System.out.println("  " + text(activity, id));
                }
            } else {
                System.out.println("  (none chosen: tap a server in the list)");
            }
            System.out.println("Servers:");
            ExpandableListView listView = activity.findViewById(R.id.expandableListView);
            ExpandableListAdapter list = listView.getExpandableListAdapter();
            for (int group = 0; group < list.getGroupCount(); group++) {
                // A null convertView makes the adapter inflate a fresh row, so its text can be
                // read without any row on screen.
                System.out.println("  " + ((TextView) list.getGroupView(group, true, null, listView)).getText());
                for (int child = 0; child < list.getChildrenCount(group); child++) {
                    System.out.println("    "
                            + ((TextView) list.getChildView(group, child, false, null, listView)).getText());
                }
            }
        }
    }
}
