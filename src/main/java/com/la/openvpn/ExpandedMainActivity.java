/*
 * Main screen of a VPN client: it loads a list of VPN servers grouped by country, shows the chosen
 * server, and starts or stops an OpenVPN tunnel from that server's Base64 config. At startup, once
 * storage permission is granted, LocalVPNList reads the cached Servers.txt through getList. If
 * that yields no country, ServerVPNList downloads the CSV list, groups it, writes the lines back
 * to the cache with putData, and either task ends by picking a ConfigModel into cm and calling
 * showData. The field cm is the shared selection: list clicks, both tasks and Utils.getConfig set
 * it, the connect button reads it, and lifecycle callbacks save it while a tunnel is active.
 * Alongside this, the activity binds OpenVPNService in onResume so stopVpn can reach it, reads a
 * Firebase version and rate flag to decide on dialogs, and shows banner and interstitial ads.
 */
package com.la.openvpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.la.openvpn.model.ConfigModel;
import com.la.openvpn.model.CountryWise;

import de.blinkt.openvpn.OboloiVPN;
import de.blinkt.openvpn.OnVPNStatusChangeListener;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public class ExpandedMainActivity extends AppCompatActivity {
    /**
     * CSV endpoint read line by line by ServerVPNList; each data row is read as at least 15
     * comma-separated fields, the last being the Base64 OpenVPN config.
     */
    private static final String DATA_URL = "https://www.vpngate.net/api/iphone/";
    private TextView txtFlag, txtCountryName;
    private TextView txtip, txtPing, txtTotalUser;
    private LinearLayout llCurrentVPN;
    private AlertDialog alert;
    /**
     * Set by mConnection once the bind made in onResume completes and cleared on disconnect; it is
     * null until then, so stopVpn checks it before use.
     */
    private OpenVPNService mService;
    private ImageButton btnConnected;
    /**
     * May be null until a list loads or a saved config exists; the connect button falls back to
     * stopVpn in that case.
     */
    private ConfigModel cm;
    private ExpandableListAdapter expandableListAdapter;
    private ExpandableListView expandableListView;
    /**
     * Groups produced by the two load tasks; each task replaces the whole list. The child-click
     * listener indexes it with the adapter's group and child positions, so it must be the same
     * list the adapter shows.
     */
    private ArrayList<CountryWise> listOfCountry = new ArrayList<>();
    private AdView adView;
    /**
     * Holds the last loaded interstitial; null until a load succeeds and set back to null when a
     * load fails.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Both start at 0 and are filled by getCurrentVersion and the Firebase app/version value; a
     * failed package lookup leaves the current version at 0.
     */
    Double dCurrentVersion = Double.valueOf(0), dLatestVersion = Double.valueOf(0);
    String latestVersion;

    /**
     * Receives the local binder from the bind made in onResume and keeps the service instance for
     * stopVpn.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            OpenVPNService.LocalBinder binder =
                    (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expandedview);
        // The log cache is set up in the cache directory before any VpnStatus query below.
        VpnStatus.initLogCache(getApplicationContext().getCacheDir());
        txtFlag = findViewById(R.id.imgViewFlag);
        txtCountryName = findViewById(R.id.countryName);
        txtip = findViewById(R.id.ip);
        txtPing = findViewById(R.id.setPing);
        txtTotalUser = findViewById(R.id.setTotalUsers);
        btnConnected = findViewById(R.id.btnConnect);
        expandableListView = findViewById(R.id.expandableListView);
        llCurrentVPN = findViewById(R.id.mainPanel);
        // The panel is restored only when a tunnel is running and a saved config exists; otherwise
        // it stays hidden until a list load picks a server.
        if (VpnStatus.isVPNActive()) {
            llCurrentVPN.setVisibility(View.VISIBLE);
            btnConnected.setImageResource(R.drawable.ic_power);
            cm = Utils.getConfig(this);
            if (cm != null) {
                showData(cm, "OnCreate");
            } else {
                llCurrentVPN.setVisibility(View.GONE);
            }

        } else {
            llCurrentVPN.setVisibility(View.GONE);
        }

        // Selecting a server only shows it and stores it in cm; connecting waits for the button.
        // Returning false leaves the click unconsumed, so the list's default handling still runs.
        expandableListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            cm = listOfCountry.get(groupPosition).getListOfData().get(childPosition);
            showData(cm, "OnClick");
            return false;
        });


        MobileAds.initialize(this, initializationStatus -> {
        });

        // Registers the listed test device id with the ads SDK before the banner request below is
        // made.
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().setTestDeviceIds(Collections.singletonList("ABCDEF012345")).build();
        MobileAds.setRequestConfiguration(requestConfiguration);
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Preloads an interstitial so the first button press can usually show one;
        // loadInterstitial does not use its string argument.
        loadInterstitial("1");


        TextView txtPrivacyPolicy = findViewById(R.id.txtPrivacePolicy);
        txtPrivacyPolicy.setOnClickListener(v -> {

            // The web screen is started and this activity finished before the interstitial is
            // shown, with this activity passed as host.
            startActivity(new Intent(ExpandedMainActivity.this, WebActivity.class));
            finish();
            showInterstitial(ExpandedMainActivity.this);
        });

        // on connect btn
        btnConnected.setOnClickListener(v -> {
            // The icon is switched right away, based on which branch ran, not on a reported tunnel
            // state.
            if (VpnStatus.isVPNActive()) {
                stopVpn();
                btnConnected.setImageResource(R.drawable.ic_power_off);
            } else {
                if (cm != null) {
                    // The server stores its OpenVPN profile as Base64; it is decoded into the
                    // plain config text that startVpn passes on.
                    startVpn(new String(Base64.decode(cm.getOpenVPN_ConfigData_Base64(), Base64.DEFAULT)));
                    btnConnected.setImageResource(R.drawable.ic_power);
                } else {
                    // With no selected server there is nothing to start, so the press only stops
                    // the tunnel and shows the off icon.
                    stopVpn();
                    btnConnected.setImageResource(R.drawable.ic_power_off);
                }
            }
            showInterstitial(ExpandedMainActivity.this);

        });

        // Called from onCreate, which already runs on the UI thread, so the block runs at once
        // instead of being posted.
        runOnUiThread(() -> {
            // load current version of app
            dCurrentVersion = getCurrentVersion();
            //load last available version of app
            FirebaseDatabase.getInstance().getReference().child("app").child("version").addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            String ver = snapshot.getValue().toString();
                            System.out.println("==============" + ver);
                            // The node value is parsed as a decimal: with current 1.2 and stored
                            // 1.3, the test 1.2 < 1.3 is true and the update dialog appears.
                            dLatestVersion = Double.valueOf(ver);
                            System.out.println("dLatestVersion==============" + dLatestVersion);

                            if (dCurrentVersion < dLatestVersion) {
                                showForceUpdateDialog(ver);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {

                        }
                    });

            // Re-syncs the icon with the actual tunnel state, overriding the icon set earlier in
            // onCreate.
            if (VpnStatus.isVPNActive()) {
                btnConnected.setImageResource(R.drawable.ic_power);
            } else {
                btnConnected.setImageResource(R.drawable.ic_power_off);
            }

            // If the permission is missing, this call requests it and returns false; the list load
            // then starts from onRequestPermissionsResult once the permission is granted.
            if (isStoragePermissionGranted()) {
                new LocalVPNList().execute("");
            }

        });
        //update counter value every time app launch
        Utils.setCounter(this,
                Utils.getCounter(this) + 1);
        // The launch counter goes up on every onCreate, including recreations; mod gives 0 at 10,
        // 20, 30 and so on, so the rate check runs every tenth launch.
        if (mod(Utils.getCounter(this), 10) == 0) {
            showRateDialog();
        }

    }

    /**
     * Non-negative remainder: Java's % keeps the sign of x, so mod(-3, 10) is -3 + 10 = 7, while
     * mod(20, 10) is 0.
     */
    private int mod(int x, int y) {
        int result = x % y;
        return result < 0 ? result + y : result;
    }

    /**
     * Starts an asynchronous interstitial load with a fixed ad unit; the result reaches
     * mInterstitialAd only through the callback, so the field is usable only after onAdLoaded
     * runs.
     */
    private void loadInterstitial(String string) {

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, "ca-app-pub-3940256099942544/1033173712", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        Log.i("AttachmentView", "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Log.i("AttachmentView", loadAdError.getMessage());
                        mInterstitialAd = null;
                    }
                });
    }


    /**
     * Shows a ready interstitial over mActivity; when none is loaded it only starts a load, so an
     * ad can appear on a later call but not on this one.
     */
    private void showInterstitial(Activity mActivity) {
        // Show the ad if it's ready. Otherwise reload the ad.
        if (mInterstitialAd != null) {
            mInterstitialAd.show(mActivity);
        } else {
            loadInterstitial("2");
        }
    }


    public void showRateDialog() {
        // Reads the Firebase rate/show value once; a positive integer shows the rate dialog, while
        // zero or a negative number shows nothing.
        FirebaseDatabase.getInstance().getReference().child("rate").child("show").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        String show = snapshot.getValue().toString();
                        System.out.println("==============" + show);
                        int showRate = Integer.parseInt(show);
                        System.out.println("dLatestVersion==============" + showRate);
                        if (showRate > 0) {
                            new AlertDialog.Builder(ExpandedMainActivity.this)
                                    .setTitle("Rate application")
                                    .setMessage("Please, rate the app at PlayMarket")
                                    .setPositiveButton("RATE", (dialog, which) -> {
                                        // Tries the store app's scheme first; if starting it
                                        // throws, for instance when no activity handles that
                                        // scheme, the web store page opens instead.
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton("CANCEL", null).show();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });

    }

    /**
     * Checks the storage permission at runtime and requests it when it is missing.
     **/
    public boolean isStoragePermissionGranted() {
        // Asks with request code 1; the answer comes back later in onRequestPermissionsResult, not
        // in this return value.
        if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.v("Open VPN Permission", "Permission is granted");
            return true;
        } else {
            Log.v("Open VPN Permission", "Permission is revoked");
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        }
    }


    /**
     * A grant of the first result starts LocalVPNList whatever the request code, so both the code
     * 1 request from isStoragePermissionGranted and the code 0 request from generateNoteOnSD lead
     * to a list reload. An empty grantResults, as when the request is cancelled, throws inside the
     * try and is only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new LocalVPNList().execute("");
                Log.v("Open VPN Permission", "Permission: " + permissions[0] + "was " + grantResults[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancellable dialog naming the newer version; back and outside taps do not close
     * it, and its only button opens the store page for this package.
     */
    final void showForceUpdateDialog(String lastVersionCode) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.youAreNotUpdatedTitle));
        alertDialogBuilder.setMessage(getString(R.string.youAreNotUpdatedMessage) + " "
                + lastVersionCode + " " + getString(R.string.youAreNotUpdatedMessage1));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.update, (dialog, id) -> {
            Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            startActivity(storeIntent);
            dialog.cancel();
        });
        alertDialogBuilder.show();
    }

    /**
     * Parses this package's versionName as a Double, so "1.2" gives 1.2; if the package lookup
     * fails the result stays 0, and a versionName that is not a decimal number makes
     * Double.valueOf throw.
     */
    private Double getCurrentVersion() {
        Double cVer = Double.valueOf(0);
        PackageManager pm = this.getPackageManager();
        PackageInfo pInfo = null;
        try {
            pInfo = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pInfo != null) {
            cVer = Double.valueOf(pInfo.versionName);
            System.out.println("dCurrentVersion==============" + cVer);
        }
        return cVer;
    }

    /**
     * Turns a two-letter code into a flag by mapping each letter to its regional indicator symbol:
     * 'J' is 0x4A, so 0x4A - 0x41 + 0x1F1E6 = 0x1F1EF, and 'P' gives 0x1F1F5; the pair renders as
     * one flag. Only uppercase A to Z map to indicators, and a code shorter than two characters
     * throws.
     */
    private String localeToEmoji(String countryCode) {
        int firstLetter = Character.codePointAt(countryCode, 0) - 0x41 + 0x1F1E6;
        int secondLetter = Character.codePointAt(countryCode, 1) - 0x41 + 0x1F1E6;
        return new String(Character.toChars(firstLetter)) + new String(Character.toChars(secondLetter));
    }

    /**
     * Wires the refresh item to a new server download; returning false lets normal menu item
     * handling continue.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem mi = menu.findItem(R.id.action_refresh);
        mi.setOnMenuItemClickListener(item -> {
            new ServerVPNList().execute("");

            return false;
        });
        return true;
    }


    /**
     * Marks the saved profile disconnected first, then asks the management interface to stop only
     * when the service is bound; before the bind from onResume completes, only the profile state
     * changes.
     */
    private void stopVpn() {
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (mService != null && mService.getManagement() != null)
            mService.getManagement().stopVPN(false);
    }


    /**
     * Builds a new OboloiVPN on each start and launches the given config text with fixed profile
     * values. init is called right after launchVPN and again when the listener reports the profile
     * loaded. Any exception is shown as a long toast instead of being thrown on.
     */
    private void startVpn(String configurationData) {
        try {
            OboloiVPN oboloiVPN = new OboloiVPN(this);
            oboloiVPN.setOnVPNStatusChangeListener(new OnVPNStatusChangeListener() {
                @Override
                public void onProfileLoaded(boolean isLoaded) {
                    if (isLoaded) {
                        oboloiVPN.init();
                        System.out.println("profleloaded true");
                    }
                }

                @Override
                public void onVPNStatusChanged(String status) {

                    System.out.println("onVPNStatusChanged " + status);
                }

                @Override
                public void onConnectionStatusChanged(String duration, String lastPacketReceive, String byteIn, String byteOut) {
                    System.out.println("onConnectionStatusChanged " + duration + " " + lastPacketReceive + " " + byteIn + " " + byteOut);
                }
            });
            oboloiVPN.launchVPN(configurationData, "", "", "", "Japan", "profileid", 7000);
            oboloiVPN.init();

        } catch (Exception e) {
            Toast.makeText(ExpandedMainActivity.this, "\nVPNStatus Connection Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Creates and shows a modal progress dialog; the caller stores it in alert and must dismiss it
     * when its task finishes.
     */
    private AlertDialog showProgressBar() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.layout_progress_bar, null);
        dialogBuilder.setView(dialogView);
        AlertDialog b = dialogBuilder.create();
        b.show();
        return b;
    }


    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        // Saves cm while a tunnel is active, so onCreate can restore the panel through
        // Utils.getConfig after the activity is recreated.
        if (VpnStatus.isVPNActive()) {
            Utils.setConfig(this, cm);
        }
        super.onPause();
    }

    /**
     * Called when returning to the activity
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        if (VpnStatus.isVPNActive()) {
            Utils.setConfig(this, cm);
        }

        // Binds OpenVPNService on every resume with BIND_AUTO_CREATE so that mService becomes
        // available to stopVpn; the binder arrives later through mConnection.
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (VpnStatus.isVPNActive()) {
            Utils.setConfig(this, cm);
        }

        super.onDestroy();
    }

    /**
     * Downloads the server list, groups it into listOfCountry and caches the lines. doInBackground
     * returns the collected text, or null when the download or parsing throws, and a null result
     * also skips the cache write.
     */
    private class ServerVPNList extends AsyncTask<String, String, String> {
        ArrayList<ConfigModel> listOfData = new ArrayList<>();
        /**
         * Kept as a field because the grouping lambdas cannot assign a local variable; it is reset
         * for each server before the inner search.
         */
        boolean contains = false;

        @Override
        protected void onPreExecute() {
            // The progress dialog goes into the shared alert field, so this task's onPostExecute
            // must dismiss it.
            alert = showProgressBar();
            listOfData.clear();
            super.onPreExecute();
        }

        protected String doInBackground(String... arg0) {
            ArrayList<CountryWise> list = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            try {
                URL url = new URL(DATA_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Lines starting with "*" and the "#HostName" header are skipped; they are
                    // neither parsed nor cached.
                    if (line.startsWith("*") || line.startsWith("#HostName")) {
                        continue;
                    }

                    // Fields are taken by position, 0 to 14; a row with fewer fields throws
                    // ArrayIndexOutOfBoundsException, which ends the loop in the outer catch so
                    // the task yields null.
                    String[] p = line.split(",");
                    ConfigModel model = new ConfigModel();
                    model.setHostName(p[0]);
                    model.setIp(p[1]);
                    model.setScore(p[2]);
                    model.setPing(p[3]);
                    model.setSpeed(p[4]);
                    model.setCountryLong(p[5]);
                    model.setCountryShort(p[6]);
                    model.setNumVpnSessions(p[7]);
                    model.setUptime(p[8]);
                    model.setTotalUsers(p[9]);
                    model.setTotalTraffic(p[10]);
                    model.setLogType(p[11]);
                    model.setOperator(p[12]);
                    model.setMessage(p[13]);
                    model.setOpenVPN_ConfigData_Base64(p[14]);

                    // Only servers whose ping is not "-" and whose two country names are both
                    // non-empty enter the list; the others are still appended to sb, so the cache
                    // keeps them and getList filters them again.
                    if (!model.getPing().equals("-") && !model.getCountryLong().equals("") && !model.getCountryShort().equals("")) {
                        listOfData.add(model);
                    }
                    sb.append(line).append("\n");
                }
                reader.close();

                // group the servers by country
                try {
                    // Linear grouping by countryLong: for servers in countries JP, US, JP, the
                    // first JP creates a group, US creates a second, and the last JP joins the
                    // first, giving two groups of sizes 2 and 1. Each group therefore holds at
                    // least one server.
                    listOfData.forEach(server -> {

                        contains = false;
                        list.forEach(cs -> {
                            if (cs.getCountryLong().equals(server.getCountryLong())) {

                                cs.getListOfData().add(server);
                                contains = true;
                            }
                        });

                        if (!contains) {

                            CountryWise cs = new CountryWise();
                            cs.setCountryShort(server.getCountryShort());
                            cs.setCountryLong(server.getCountryLong());
                            cs.getListOfData().add(server);
                            list.add(cs);
                            contains = false;
                        }

                    });

                    // The finished grouping replaces listOfCountry in one assignment, made from
                    // the background thread.
                    listOfCountry = list;
                } catch (Exception ex) {
                    System.out.print("error-------------------$" + ex.toString());
                }


            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return sb.toString();
        }


        @Override
        protected void onPostExecute(String data) {
            // Runs on the UI thread; dismisses the dialog from onPreExecute before the adapter is
            // rebuilt.
            alert.dismiss();
            expandableListView = findViewById(R.id.expandableListView);
            expandableListAdapter = new CustomExpandableListAdapter(ExpandedMainActivity.this, listOfCountry);
            expandableListView.setAdapter(expandableListAdapter);
            // Sorts by CountryWise's natural order, in place, on the same list object the adapter
            // was just given.
            Collections.sort(listOfCountry);
            System.out.println("S--------------------------------\n");

            // Only a successful download is cached, and the write may ask for storage permission.
            if (data != null) {
                putData(data);
            }

            // Order of choice for the shown server: the saved config while a tunnel is active,
            // then the existing cm, then the first server of the first group. Calling get(0) twice
            // is valid because every group holds at least one server.
            if (VpnStatus.isVPNActive()) {
                cm = Utils.getConfig(ExpandedMainActivity.this);
                System.out.println("++++++++++++----------------------------++++" + cm);
            }
            if (cm == null && !listOfCountry.isEmpty()) {
                cm = listOfCountry.get(0).getListOfData().get(0);
            }
            if (cm != null) {
                showData(cm, "From Server");
            }
            super.onPostExecute(data);
        }
    }


    /**
     * Caches the downloaded text through generateNoteOnSD.
     */
    private void putData(String data) {
        generateNoteOnSD(ExpandedMainActivity.this, "ALL_DATA", data);
    }

    /**
     * Reads the cached Servers.txt and rebuilds the country groups with the same skip, filter and
     * grouping rules as ServerVPNList. A missing file or an IOException gives an empty list, which
     * makes LocalVPNList fall back to a download.
     */
    private ArrayList<CountryWise> getList() {
        ArrayList<ConfigModel> listOfData = new ArrayList<>();
        ArrayList<CountryWise> list = new ArrayList<>();
        boolean contains = false;
        File file = new File(this.getExternalFilesDir("data"), "Servers.txt");

        if (file.exists()) {
            System.out.println("Read filename ------------------------------" + file.getAbsolutePath());
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));

                String line = null;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("*") || line.startsWith("#HostName")) {
                        continue;
                    }
                    // The row layout matches the download: 15 positional fields with the Base64
                    // config last.
                    String[] st = line.split(",");
                    ConfigModel model = new ConfigModel();
                    model.setHostName(st[0]);
                    model.setIp(st[1]);
                    model.setScore(st[2]);
                    model.setPing(st[3]);
                    model.setSpeed(st[4]);
                    model.setCountryLong(st[5]);
                    model.setCountryShort(st[6]);
                    model.setNumVpnSessions(st[7]);
                    model.setUptime(st[8]);
                    model.setTotalUsers(st[9]);
                    model.setTotalTraffic(st[10]);
                    model.setLogType(st[11]);
                    model.setOperator(st[12]);
                    model.setMessage(st[13]);
                    model.setOpenVPN_ConfigData_Base64(st[14]);
                    if (!model.getPing().equals("-") && !model.getCountryLong().equals("") && !model.getCountryShort().equals("")) {
                        listOfData.add(model);
                    }
                }


                reader.close();

                // group the servers by country
                try {
                    // Plain loops let contains stay a local variable here, unlike the lambda
                    // version in ServerVPNList.
                    for (ConfigModel server : listOfData) {
                        contains = false;
                        for (CountryWise cs : list) {
                            if (cs.getCountryLong().equals(server.getCountryLong())) {
                                cs.getListOfData().add(server);
                                contains = true;
                            }
                        }
                        if (!contains) {
                            CountryWise cs = new CountryWise();
                            cs.setCountryShort(server.getCountryShort());
                            cs.setCountryLong(server.getCountryLong());
                            cs.getListOfData().add(server);
                            list.add(cs);
                            contains = false;
                        }
                    }

                } catch (Exception ex) {
                    System.out.print("error-------------------$" + ex.toString());
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return list;
    }


    /**
     * Loads the cached list off the UI thread and picks a server; when the cache yields no
     * country, it starts ServerVPNList instead.
     */
    private class LocalVPNList extends AsyncTask<String, String, Integer> {

        @Override
        protected void onPreExecute() {
            alert = showProgressBar();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Sorted here in the background before the adapter is built, so the list appears in
            // sorted order.
            listOfCountry = getList();
            Collections.sort(listOfCountry);
            return listOfCountry.size();
        }

        @Override
        protected void onPostExecute(Integer data) {
            alert.dismiss();

            // Here data is the group count, and zero means there is no usable cache.
            if (data > 0) {
                expandableListAdapter = new CustomExpandableListAdapter(ExpandedMainActivity.this, listOfCountry);
                expandableListView.setAdapter(expandableListAdapter);

                // While a tunnel runs, the saved config wins, with the first server as fallback;
                // otherwise the first server of the first sorted group is chosen, replacing any
                // earlier cm.
                if (VpnStatus.isVPNActive()) {
                    cm = Utils.getConfig(ExpandedMainActivity.this);
                    if (cm == null) {
                        cm = listOfCountry.get(0).getListOfData().get(0);
                    }
                } else {
                    cm = listOfCountry.get(0).getListOfData().get(0);
                }
                showData(cm, "From Local db");
            } else {
                new ServerVPNList().execute("");
            }
            super.onPostExecute(data);
        }
    }

    /**
     * Writes data to Servers.txt in the app's external "data" directory, replacing earlier
     * contents; the filename argument does not affect the path. Without the storage permission
     * nothing is written and the permission is requested with code 0, and a grant leads to a
     * LocalVPNList run in onRequestPermissionsResult.
     */
    public void generateNoteOnSD(Context context, String filename, String data) {
        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            try {
                File file = new File(this.getExternalFilesDir("data"), "Servers.txt");
                System.out.println("write filename ------------------------------" + file.getAbsolutePath());
                FileWriter writer = new FileWriter(file);
                writer.append(data);
                writer.flush();
                writer.close();
                Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * Fills the current-server panel and makes it visible: countryLong "Japan" and countryShort
     * "JP" give a flag, "Japan (JP)" and lines such as "Ping 12ms". countryShort must hold two
     * letters for localeToEmoji, and msg only tags the log line.
     */
    private void showData(ConfigModel cm, String msg) {
        System.out.println(msg + "----------------------\n" + cm.toString());
        llCurrentVPN.setVisibility(View.VISIBLE);
        txtFlag.setText(localeToEmoji(cm.getCountryShort()));
        txtCountryName.setText(String.format("%s (%s)", cm.getCountryLong(), cm.getCountryShort()));
        txtip.setText(String.format("IP %s", cm.getIp()));
        txtPing.setText(String.format("Ping %sms", cm.getPing()));
        txtTotalUser.setText(String.format("Total Users %s", cm.getTotalUsers()));
    }
}
