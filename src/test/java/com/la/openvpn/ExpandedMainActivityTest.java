/*
 * Drives the main screen under Robolectric and checks what a user would see. It covers the server
 * list being downloaded or read from the saved file, the chosen-server panel, the power button
 * connecting through OpenVPNService, the update and rating dialogs, and the privacy-policy round
 * trip. Each test launches the screen through StartApp.launch, which also builds the service the
 * activity binds to; tapPower then runs any service a tap started. VpnStatus is static, so
 * teardown stops a running VPN. Teardown also clears the property firebaseData sets, so its JSON
 * cannot reach the next test.
 */
package com.la.openvpn;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.la.openvpn.StartApp.allowStorage;
import static com.la.openvpn.StartApp.launch;
import static com.la.openvpn.StartApp.service;
import static com.la.openvpn.StartApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.la.openvpn.model.ConfigModel;
import com.la.openvpn.model.CountryWise;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpandedMainActivityTest {
    /**
     * Robolectric's view of the app: it grants permissions and records the activities and services
     * the screen starts.
     */
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * The file where the screen keeps its downloaded list. saveServerList copies a known CSV here,
     * and tests read or delete it to tell whether a download wrote it.
     */
    private final File savedList = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("data"),
            "Servers.txt");
    /**
     * Collects System.out so tests can look for lines printed while connecting, such as
     * "onVPNStatusChanged CONNECTED".
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream out = System.out;

    @Before
    public void consentToVpnAndRecordOutput() {
        // With a null prepare result, VpnService.prepare returns null, so OboloiVPN skips the
        // consent screen and reports the profile as loaded at once.
        ShadowVpnService.setPrepareResult(null);
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void disconnectAndUseTheStandInData() {
        System.setOut(out);
        System.clearProperty("firebase.data");
        if (VpnStatus.isVPNActive()) {
            // VpnStatus state outlives a test, so a connection left running would make the next
            // test see an active VPN.
            service.get().getManagement().stopVPN(false);
        }
    }

    /** A previous launch saved the VPN Gate list, and storage is allowed. */
    private void saveServerList() throws IOException {
        application.grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Copies without a replace option, so it throws if a saved list already exists.
        Files.copy(Paths.get("stubs/vpngate.csv"), savedList.toPath());
    }

    private static ExpandableListAdapter list(Activity activity) {
        return ((ExpandableListView) activity.findViewById(R.id.expandableListView)).getExpandableListAdapter();
    }

    private static String country(ExpandableListAdapter list, int group) {
        return ((CountryWise) list.getGroup(group)).getCountryLong();
    }

    /**
     * flatPosition counts visible rows from the top. With only group 1 expanded, Canada is row 0
     * and Japan row 1, and Japan's two servers are rows 2 and 3. So tapServer(activity, 1, 3)
     * picks Japan's second server, 203.0.113.12. This holds only while the groups above are
     * collapsed.
     */
    private static void tapServer(Activity activity, int group, int flatPosition) {
        ExpandableListView listView = activity.findViewById(R.id.expandableListView);
        listView.expandGroup(group);
        listView.performItemClick(null, flatPosition, 0);
    }

    /** Taps the power button; Android runs the OpenVPNService that it starts. */
    private Intent tapPower(Activity activity) {
        // Cleared first, so the next started service is the one this tap started, or null when the
        // tap started none.
        application.clearStartedServices();
        activity.findViewById(R.id.btnConnect).performClick();
        Intent started = application.getNextStartedService();
        if (started != null) {
            // Delivers the intent to the service built by launch, as Android would after
            // startService.
            service.withIntent(started).startCommand(0, 1);
        }
        return started;
    }

    private static int powerIcon(Activity activity) {
        // Reads the resource id the button's current drawable was created from; it differs between
        // the on icon and the off icon.
        return shadowOf(((ImageButton) activity.findViewById(R.id.btnConnect)).getDrawable()).getCreatedFromResId();
    }

    private static void firebaseData(String json) throws IOException {
        // Writes the JSON to a temp file, puts its path in the firebase.data system property, and
        // deletes the file when the JVM exits.
        File data = File.createTempFile("firebase", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), json.getBytes());
        System.setProperty("firebase.data", data.getPath());
    }

    private Intent openedActivity() {
        // Runs queued main-thread work first, so an activity started from a click handler or
        // dialog button is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return application.getNextStartedActivity();
    }

    @Test
    public void firstLaunchDownloadsGroupsSortsAndSavesTheList() throws IOException {
        // Storage is granted but nothing is saved, so the screen has to download the list.
        application.grantPermissions(WRITE_EXTERNAL_STORAGE);
        Activity activity = launch().get();
        ExpandableListAdapter list = list(activity);

        // Groups come sorted by country name from A to Z, and the panel shows the first server of
        // the first group.
        assertEquals(3, list.getGroupCount());
        assertEquals("Canada", country(list, 0));
        assertEquals("Japan", country(list, 1));
        assertEquals("Korea Republic of", country(list, 2));
        assertEquals(2, list.getChildrenCount(1));
        assertEquals("203.0.113.12", ((ConfigModel) list.getChild(1, 1)).getIp());
        assertTrue(new String(Files.readAllBytes(savedList.toPath())).contains("public-vpn-jp3,203.0.113.12"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Canada (CA)", text(activity, R.id.countryName));
    }

    @Test
    public void nextLaunchReadsTheSavedListAndShowsItsFirstServer() throws IOException {
        saveServerList();
        Activity activity = launch().get();

        assertEquals(3, list(activity).getGroupCount());
        // No toast appears when the list comes from the saved file.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainPanel).getVisibility());
        assertEquals("Canada (CA)", text(activity, R.id.countryName));
    }

    private static void refresh(Activity activity) {
        // PopupMenu only supplies an empty Menu for the activity to inflate its options into.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.action_refresh, 0);
        // Runs the work the refresh action posted to the main thread before the test checks its
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refreshDownloadsTheListAgainAndKeepsTheChosenServer() throws IOException {
        saveServerList();
        Activity activity = launch().get();
        // Deleted so that the file's presence after refresh proves the download wrote it again.
        assertTrue(savedList.delete());
        // Picks Japan's second server, so the test can check that refresh keeps it chosen.
        tapServer(activity, 1, 3);

        refresh(activity);

        assertTrue(savedList.exists());
        assertEquals("Japan (JP)", text(activity, R.id.countryName));
    }

    @Test
    public void failedDownloadKeepsTheSavedListAndLeavesAnEmptyOneEmpty() throws IOException {
        saveServerList();
        Activity activity = launch().get();
        String proxyPort = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyPort", "1"); // nothing listens there: the download fails
        try {
            refresh(activity);
            // The failed refresh leaves the earlier file's contents intact.
            assertTrue(new String(Files.readAllBytes(savedList.toPath())).contains("public-vpn-jp3,203.0.113.12"));

            assertTrue(savedList.delete());
            // With no saved file and no working download, a fresh launch has no server to show, so
            // the panel stays hidden.
            assertEquals(View.GONE, launch().get().findViewById(R.id.mainPanel).getVisibility());
        } finally {
            System.setProperty("https.proxyPort", proxyPort);
        }
    }

    @Test
    public void tappingAServerShowsItInThePanel() throws IOException {
        saveServerList();
        Activity activity = launch().get();

        tapServer(activity, 1, 3);

        assertEquals("\uD83C\uDDEF\uD83C\uDDF5", text(activity, R.id.imgViewFlag));
        assertEquals("Japan (JP)", text(activity, R.id.countryName));
        // Each panel line puts a label before the chosen server's field: "IP ", "Ping " with "ms",
        // and "Total Users ".
        assertEquals("IP 203.0.113.12", text(activity, R.id.ip));
        assertEquals("Ping 20ms", text(activity, R.id.setPing));
        assertEquals("Total Users 640", text(activity, R.id.setTotalUsers));
    }

    @Test
    public void refusedStorageLoadsNoListUntilItIsGranted() throws IOException {
        Activity activity = launch().get();
        // Without the permission the screen asks for it and sets no adapter on the list.
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(list(activity));

        // Answering Allow loads the list through onRequestPermissionsResult, this time by
        // downloading, since nothing was saved.
        allowStorage(activity);

        assertEquals(3, list(activity).getGroupCount());
    }

    @Test
    public void powerButtonConnectsToTheChosenServerAndDisconnects() throws IOException {
        saveServerList();
        Activity activity = launch().get();

        Intent started = tapPower(activity);
        // No server was tapped, so the connection uses the first one, whose config names
        // vpn-ca.example.ca on port 443.
        assertTrue(started.getStringExtra(OpenVPNService.EXTRA_CONFIG).contains("remote vpn-ca.example.ca 443"));
        // One tap starts exactly one service.
        assertNull(application.getNextStartedService());
        assertTrue(VpnStatus.isVPNActive());
        assertTrue(printed.toString().contains("onVPNStatusChanged CONNECTED"));
        assertEquals(R.drawable.ic_power, powerIcon(activity));

        // A second tap while connected starts no service, turns the VPN off and restores the off
        // icon.
        assertNull(tapPower(activity));
        assertFalse(VpnStatus.isVPNActive());
        assertEquals(R.drawable.ic_power_off, powerIcon(activity));
    }

    @Test
    public void powerButtonWithNoServerChosenLeavesTheVpnOff() throws IOException {
        Activity activity = launch().get();

        // Without storage permission there is no list and no chosen server, so the tap starts
        // nothing.
        assertNull(tapPower(activity));
        assertFalse(VpnStatus.isVPNActive());
        assertEquals(R.drawable.ic_power_off, powerIcon(activity));
    }

    private static int vpnStatusListeners() throws ReflectiveOperationException {
        // Reads VpnStatus's private static stateListeners list by reflection to count the
        // registered state listeners.
        Field listeners = VpnStatus.class.getDeclaredField("stateListeners");
        listeners.setAccessible(true);
        return ((List<?>) listeners.get(null)).size();
    }

    @Test
    public void reopenedScreenShowsTheConnectedServerAndTheClosedOneStopsListening() throws Exception {
        saveServerList();
        ActivityController<ExpandedMainActivity> controller = launch();
        // Counted before connecting; the tap makes OboloiVPN add its own state listener.
        int listeners = vpnStatusListeners();
        tapServer(controller.get(), 2, 3);
        tapPower(controller.get());

        // Destroying the activity fires ON_DESTROY, whose observer removes OboloiVPN's listeners.
        // An equal count afterwards shows the closed screen stopped listening.
        controller.pause().stop().destroy();
        Activity reopened = launch().get();

        // The reopened screen shows the server the VPN is connected to, Korea, rather than the
        // list's first server, Canada.
        assertEquals("Korea Republic of (KR)", text(reopened, R.id.countryName));
        assertEquals(listeners, vpnStatusListeners());
    }

    @Test
    public void newerVersionAsksForAnUpdate() throws IOException {
        launch();
        // No update dialog appears when no database JSON was given.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        firebaseData("{\"app\": {\"version\": 1.1}, \"rate\": {\"show\": 1}}");
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.youAreNotUpdatedTitle),
                shadowOf(dialog).getTitle());
        // The message quotes the newer version number from the JSON.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(" 1.1 "));
        // Not cancelable, so the user cannot dismiss it without choosing a button.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button opens the app's store page by its package name.
        assertEquals("market://details?id=com.la.openvpn", openedActivity().getDataString());
    }

    @Test
    public void everyTenthLaunchAsksForARatingUnlessTheDatabaseTurnsItOff() throws IOException {
        // Launches 1 to 9 show no dialog; the tenth launch, below, shows the rating dialog.
        for (int launch = 1; launch < 10; launch++) {
            launch();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate application", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.la.openvpn", openedActivity().getDataString());

        // With rate.show set to 0 and version 1.0, launches 11 to 20 open no dialog, so the latest
        // dialog is still the tenth launch's.
        firebaseData("{\"app\": {\"version\": 1.0}, \"rate\": {\"show\": 0}}");
        for (int launch = 11; launch <= 20; launch++) {
            launch();
        }
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void privacyPolicyLinkOpensThePolicyAndBackReturns() throws IOException {
        Activity main = launch().get();
        main.findViewById(R.id.txtPrivacePolicy).performClick();
        Intent opened = openedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        // Opening the policy finishes the main screen, which is why WebActivity's Back starts it
        // again.
        assertTrue(main.isFinishing());

        WebActivity policy = Robolectric.buildActivity(WebActivity.class, opened).setup().get();
        // WebActivity sets the WebView as its whole content, so it is the content frame's first
        // child.
        WebView page = (WebView) ((ViewGroup) policy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(new String(policy.getAssets().open("privacy_policy.html").readAllBytes()).contains("Privacy"));

        policy.onBackPressed();
        // Back starts the main screen again and finishes the policy screen.
        assertEquals(ExpandedMainActivity.class.getName(), openedActivity().getComponent().getClassName());
        assertTrue(policy.isFinishing());
    }
}
