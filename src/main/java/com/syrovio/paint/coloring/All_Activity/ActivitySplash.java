/*
 * Runs the app's launch screen, which gates startup on permissions and on remote configuration
 * before opening ActivityMain. onCreate calls startPermissionFlow. If storage permissions are
 * missing (below Android 13), the flow resumes from onRequestPermissionsResult, or from onResume
 * after a visit to Settings. Then fetchAppConfig refuses to continue over a VPN, downloads JSON ad
 * settings with Volley and stores them in AdSettings. openAfterAd then polls for an app-open ad.
 * The main screen opens either from the ad's close listener or after about six seconds with no ad.
 * Meanwhile the splash views run a delayed shimmer once they are first laid out.
 */
package com.syrovio.paint.coloring.All_Activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.View.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;

import ads.AdSettings;
import ads.AppOpenAdManager;
import ads.InterstitialAdManager;
import ads.RewardedAdManager;

import app.util.AppRatingManager;
import app.util.DensityUtils;

import shimmer.ShimmerCallback;

import startup.SplashInitializer;

public class ActivitySplash extends AppCompatActivity {

    /**
     * If any of these is missing at start, the config fetch waits for onRequestPermissionsResult.
     * Android 13 and later never grant them, so there they are not asked for.
     */
    String[] requiredPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Bound in bindViews. shimmerLayout must be set before startSplashAnimation runs, and the
     * layout listener guarantees that order.
     */
    public View splashIcon;
    public View appNameView;
    public ShimmerFrameLayout shimmerLayout;

    public float splashIconTranslationY;

    /**
     * Both are set to this in onCreate before the flow starts, because the dialogs build on
     * hostActivity.
     */
    Context hostContext;
    ActivitySplash hostActivity;
    AppOpenAdManager appOpenAdManager;
     /**
      * Both are filled from a status "1" response and passed to saveAdIds in both ad-status
      * branches.
      */
     String moreApp;
     String privacyUrl;

    /**
     * Created in onCreate before startPermissionFlow, because the fetch callbacks and openAfterAd
     * read and write it.
     */
    AdSettings adConfig;

    /** Set when the user is sent to the app's Settings page to grant the permissions. */
    boolean settingsOpened;

    private void countLaunch() {
        // Runs from every onCreate, so an activity recreated by the system also counts as a
        // launch.
        AppRatingManager.getInstance(this).incrementLaunchCount();
    }

    /**
     * Returns true only when every permission is granted or none is needed. Otherwise it requests
     * only the missing ones, and the caller must not continue on false.
     */
    public boolean checkPermissions() {
        List<String> ungrantedPermissions = new ArrayList<>();

        for (String permission : requiredPermissions) {
            // From API 33 on, the version test short-circuits, the list stays empty and the method
            // returns true. Below it, a permission is listed only if it is not granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(ActivitySplash.this, permission) != PackageManager.PERMISSION_GRANTED) {
                ungrantedPermissions.add(permission);
            }
        }
        if (!ungrantedPermissions.isEmpty()) {
            // Only the missing ones are requested; if just READ_EXTERNAL_STORAGE is missing, the
            // array holds that one entry. Code 1240 is what onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(ActivitySplash.this,
                    ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]),
                    1240);
            return false;
        }
        return true;
    }

    public void openAfterAd() {

        InterstitialAdManager.getInstance().init(this);
        RewardedAdManager.getInstance().init(this);

        // The id comes from what fetchAppConfig's ad-status branch just saved. After a non-timeout
        // network error, it is whatever was stored before.
        appOpenAdManager.loadAd(adConfig.getStoredString(AdSettings.OPEN_AD_ID_KEY));

        // First check at 4000 ms, second at 4000 + 2000 = 6000 ms. If no ad is ready by then, the
        // main screen opens directly. A shown ad instead leads to openMainActivity through the
        // close listener set in onCreate.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // An instance that was left or recreated meanwhile opens nothing.
                if (isFinishing() || isDestroyed()) return;
                Log.e("APP_OPEN", "Finish 1");
                if (appOpenAdManager.isAdAvailable()) {
                    appOpenAdManager.showAdOnResume();
                } else {
                    Log.e("APP_OPEN", "Call 2");
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing() || isDestroyed()) return;
                            Log.e("APP_OPEN", "Finish 2");
                            if (appOpenAdManager.isAdAvailable()) {
                                appOpenAdManager.showAdOnResume();
                            } else {
                                openMainActivity();
                            }
                        }
                    }, 2000);
                }
            }
        }, 4000);
    }

    /**
     * "Yes" closes the dialog and repeats the fetch, including the VPN check. "No" finishes the
     * activity.
     */
    public void showNoVpnDialog(){
        // Built on hostActivity, so it depends on onCreate having set that field.
        AlertDialog.Builder dialog = new AlertDialog.Builder(hostActivity);
        dialog.setPositiveButton(hostActivity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
                fetchAppConfig();

            }
        });
        dialog.setNegativeButton(hostActivity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
                hostActivity.finish();

            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.setMessage(hostActivity.getResources().getString(R.string.vpn));
        alertDialog.show();

    }
    public void fetchAppConfig() {
        // Any exception from the VPN check is printed, and the fetch continues as if there were no
        // VPN.
        try {
            // Do not continue while a VPN connection is active
            if (isVpnActive()) {
                   showNoVpnDialog();
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The base address can be overridden through the config.server system property; the path
        // is fixed.
        String url = System.getProperty("config.server", "https://appconfig.example") + "/apps/getdata/123";
        // This constructor issues a GET. Volley delivers both callbacks on the main thread, after
        // onCreate has returned.
        Request<String> configRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    JSONObject responseData = new JSONObject(response);
                    // getString throws JSONException when a key is missing, and the catch below
                    // turns that into the no-internet dialog.
                    String resStatus = responseData.getString("status");
                    // The value is unused, but a response without a message key still fails here.
                    responseData.getString("message");

                    // Any status other than "1" skips all data parsing, shows a toast and turns
                    // ads off, but startup still continues through openAfterAd.
                    if (resStatus.equals("1")) {
                        // Only the first element of data is read; an empty array throws
                        // JSONException and shows the retry dialog.
                        JSONObject dataObject = responseData.getJSONArray("data").getJSONObject(0);
                        String id = dataObject.getString("id");
                        String publisherId = dataObject.getString("Admob_Publisher_Id");
                        String appId = dataObject.getString("Admob_App_Id");
                        String appOpenId = dataObject.getString("Admob_Open_Ad");
                        String bannerId = dataObject.getString("Admob_Banner_Id");
                        String interId = dataObject.getString("Admob_Inter_Id");
                        String nativeId = dataObject.getString("Admob_Native_Id");
                        String videoId = dataObject.getString("Admob_Video_Id");
                        String fbBanner = dataObject.getString("Fb_Banner_Id");
                        String fbInter = dataObject.getString("Fb_Inter_Id");
                        String fbNativeBanner = dataObject.getString("Fb_NativeBanner_ID");
                        String fbNative = dataObject.getString("Fb_Native_Id");
                        privacyUrl = dataObject.getString("Privacy_Url");
                        String adClickPer = dataObject.getString("Inter_Ad_Click");
                        String adType = dataObject.getString("Ad_Type");

                        String adStatus = dataObject.getString("Ad_Status");

                        moreApp = dataObject.getString("More_App");

                        Log.e("AllGata", "----" + "\n id : " + id + "\n Admob_Publisher_Id : " + publisherId + "\n Admob_App_Id : "
                                + appId + "\n Admob_App_Open : " + appOpenId + "\n Admob_Banner_Id : " + bannerId +
                                "\n Admob_Inter_Id : " + interId + "\n Admob_Native_Id : " + nativeId + "\n Admob_Video_Id : "
                                + videoId + "\n Fb_Banner_Id : " + fbBanner + "\n Fb_Inter_Id : " + fbInter + "\n Fb_NativeBanner_ID : "
                                + fbNativeBanner + "\n Fb_Native_Id : " + fbNative + "\n Privacy_Url : " + privacyUrl + "\n Inter_Ad_Click : "
                                + adClickPer + "\n Ad_Type : " + adType + "\n Ad_Status : " + adStatus + "\n More_App : " + moreApp);

                        // Ad_Status "1" stores the response's ids and turns ads on. Any other
                        // value stores fixed ids, a click value of 123 and ad type "0", while
                        // keeping the response's privacy URL and more-app value, and turns ads
                        // off.
                        if (adStatus.equals("1")) {
                            adConfig.saveAdIds(publisherId, appId, appOpenId, bannerId, interId,
                                    nativeId, videoId, fbBanner, fbInter, fbNativeBanner,
                                    fbNative, privacyUrl, Integer.parseInt(adClickPer), adType, moreApp);
                            Log.e("SplashActivity", adStatus);
                            adConfig.setAdsStatus(true);
                        } else {
                            adConfig.saveAdIds("123", "123", "123",
                                    "123", "123", "123",
                                    "123", "123", "123",
                                    "123", "123", privacyUrl,
                                    123, "0", moreApp);
                            adConfig.setAdsStatus(false);
                            Log.e("SplashActivity", adStatus);
                        }

                        if (adConfig.getStoredString(AdSettings.AD_TYPE_KEY).equals("0")) {

                        }

                    } else {
                        Toast.makeText(ActivitySplash.this, "Welcome dear", Toast.LENGTH_SHORT).show();
                        adConfig.setAdsStatus(false);

                    }

                    // Reached after either status outcome, so a well-formed response always leads
                    // on to the ad step and the main screen.
                    openAfterAd();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON is treated like a lost connection: the user can retry the
                    // whole fetch or leave.
                    showNoInternetDialog(hostActivity);
                    Log.e("responseData", e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Only timeouts and missing connections offer a retry. Any other error, such as an
                // HTTP error status, goes straight on without touching the stored settings.
                if (error instanceof TimeoutError
                        || error instanceof NoConnectionError) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // No dialog is shown for an activity that is already finishing.
                            if (!isFinishing()) {
                                showNoInternetDialog(hostActivity);
                            }
                        }
                    });
                } else {
                    openAfterAd();
                    Toast.makeText(ActivitySplash.this, "Welcome", Toast.LENGTH_SHORT).show();
                }
                Log.e("SplashActivity", "----" + error.toString());
                VolleyLog.d("SplashActivity", "Error: " + error.getMessage());

            }
        });
        // 5000 ms timeout with one retry and multiplier 1.0. The second attempt waits 5000 + 5000
        // × 1.0 = 10000 ms, so a silent server takes about 15 s to reach the error listener.
        configRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        // Each call, including every dialog retry, creates a new request queue.
        Volley.newRequestQueue(this).add(configRequest);
    }

    public void openMainActivity() {
        // finish() follows the launch so that back from the main screen does not return here.
        ActivityMain.launch(ActivitySplash.this);

        finish();
    }

    public void bindViews() {
        splashIcon = findViewById(R.id.splash_ic);
        appNameView = findViewById(R.id.app_name_tv);
        shimmerLayout = findViewById(R.id.shimmer_fl);
        splashIconTranslationY = getResources().getDimension(R.dimen.splash_ic_tranlat_y);

        // The listener removes itself after its first call, so the animation starts once, after
        // the icon has a layout.
        splashIcon.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener());
    }

    // True when a VPN connection is active or being established
    public boolean isVpnActive() {
        ConnectivityManager connectivityManager
                = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        return activeNetworkInfo.isConnectedOrConnecting();
    }

    public void showNoInternetDialog(Activity activity) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                // Re-runs the whole fetch, VPN check included, so this dialog or the VPN dialog
                // can appear again.
                fetchAppConfig();
                dialog.cancel();

            }
        });
        dialog.setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Finishes this activity, not the activity passed in; the only callers pass
                // hostActivity, which is this.
                finish();

            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.setMessage(activity.getResources().getString(R.string.no_internet));
        alertDialog.show();

    }

    public void startPermissionFlow() {
        // On false, a permission request is already showing, and the flow goes on from
        // onRequestPermissionsResult.
        if (checkPermissions()) {//Have permissions
            fetchAppConfig();
        }

    }

    public void startSplashAnimation() {
        // The set holds no child animators; its end listener, firing after the 250 ms start delay,
        // is what starts the shimmer.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimationEndListener());

        shimmerLayout.setShimmerCallback(new ShimmerCallbackListener());
        animatorSet.setStartDelay(250);
        animatorSet.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_color);
        DensityUtils.setupWindow(getWindow());



        // Must be set before startPermissionFlow, since dialogs from that flow are built on
        // hostActivity.
        hostActivity =this;
        hostContext = this;


        adConfig = new AdSettings(ActivitySplash.this);

        // Runs before appOpenAdManager is created below. openAfterAd still finds it set, because
        // it is reached only from later main-thread callbacks.
        startPermissionFlow();

        SplashInitializer.init(this);
        bindViews();
        countLaunch();

        AppCompatImageView appCompatImageView = findViewById(R.id.splash_cons);

        Glide.with(this)

                .load(getResources().getDrawable(R.drawable.bg_splash))
                .into(appCompatImageView);

        // Closing the app-open ad is the path to the main screen whenever an ad was shown;
        // failures opening it are only printed.
        appOpenAdManager = new AppOpenAdManager(this, new AppOpenAdManager.AdCloseListener() {
            @Override
            public void onClosed() {
                try {
                    openMainActivity();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only PERMISSION_DENIED counts as denied. An empty grantResults, as when the request is
        // cancelled, counts as all granted and the fetch proceeds.
        if (requestCode == 1240) {

            // Holds only the denied permissions, keyed by name.
            HashMap<String, Integer> permissionResultMap = new HashMap<String, Integer>();
            int deniedCount = 0;

            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permissionResultMap.put(permissions[i], grantResults[i]);
                    deniedCount++;
                }
            }
            if (deniedCount == 0) {
                //All permissions granted
                fetchAppConfig();
            } else {
                // One dialog is shown per denied permission, so with both storage permissions
                // denied, two dialogs open one over the other.
                for (Map.Entry<String, Integer> entry : permissionResultMap.entrySet()) {
                    String perName = entry.getKey();

                    // Android returns false here once the user chose not to be asked again, and
                    // then only the Settings page can grant the permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(ActivitySplash.this, perName)) {
                        //Show dialog
                        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        dialog.dismiss();
                                        // Asks again for whatever is still missing; a grant then
                                        // comes back through this method and reaches
                                        // fetchAppConfig.
                                        checkPermissions();   //Request the permissions again
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        finish();
                                        break;
                                }
                            }
                        };
                        new androidx.appcompat.app.AlertDialog.Builder(ActivitySplash.this)
                                .setMessage("App needs Storage permissions for save and share Images")
                                .setPositiveButton("Yes, Grant permission", dialogOnClickListener)
                                .setNegativeButton("No, Exit app", dialogOnClickListener)
                                .show();
                    } else {
                        //Go to app setting when click
                        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        dialog.dismiss();
                                        // Returning from Settings, onResume checks the
                                        // permissions again and resumes the flow.
                                        settingsOpened = true;
                                        // Opens this app's details page in system Settings.
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        finish();
                                        break;
                                }
                            }
                        };
                        new androidx.appcompat.app.AlertDialog.Builder(ActivitySplash.this)
                                .setMessage("You have denied some permission. Allow permissions at [Setting] > [Permissions]")
                                .setPositiveButton("Go Settings", dialogOnClickListener)
                                .setNegativeButton("No, Exit app", dialogOnClickListener)
                                .show();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before rechecking so that later resumes do not restart the flow. If
        // permissions are still missing, checkPermissions asks again.
        if (settingsOpened) {
            settingsOpened = false;
            startPermissionFlow();
        }

    }

    public class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            startSplashAnimation();
            splashIcon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    public class ShimmerCallbackListener implements ShimmerCallback {
        @Override
        public void onShimmerStart() {
        }

        @Override
        public void onShimmerEnd() {
        }

        @Override
        public void onShimmerProgress(float progress) {
        }


    }


    public class AnimationEndListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Runs when the start-delayed set from startSplashAnimation ends.
            shimmerLayout.startShimmer();

        }
    }
}
