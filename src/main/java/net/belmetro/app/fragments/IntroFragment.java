/*
 * Runs a five-page onboarding wizard (pages 0 to 4): a welcome page, then yes/no questions on
 * location, network scanning and interest-based ads, then a closing page. Each answer is written
 * to the "PREFERENCE" SharedPreferences and to appState. The answer then moves the progress bar
 * through animateProgress and shows the next page through setActiveLayout. setActiveLayout also
 * saves the page index, so onCreateView can resume there. It hides the previous page, runs page
 * setup (location updates on page 2, the ad provider list on page 3) and reports each new highest
 * step. Back presses go one page back, and finishIntro marks the form done and navigates home.
 */
package net.belmetro.app.fragments;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import net.belmetro.app.R;
import net.belmetro.app.DebugLog;
import net.belmetro.app.adapter.AdProviderAdapter;
import net.belmetro.app.view.NonScrollListView;

public class IntroFragment extends BaseFragment implements ActivityCompat.OnRequestPermissionsResultCallback {

    private View introPage0;
    private View introPage1;
    private View introPage2;
    private View introPage3;
    private View introPage4;
    /**
     * Set on every setActiveLayout call from the new and the old index; both are only valid for
     * indexes 0 to 4.
     */
    private View currentIntroPage;
    private View previousIntroPage;
    private LinearLayout adProvidersLayout;
    private NonScrollListView adProvidersList;
    private TextView adProvidersLink;
    private ProgressBar progressBar;
    private AdProviderAdapter providerAdapter;

    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private String privacyUrl;
    /**
     * Index of the page on screen, 0 to 4; goBack decrements it before checking the lower bound.
     */
    private int layout = 0;
    /**
     * Page shown before the current one; setActiveLayout hides it and then sets it to the new
     * index.
     */
    private int old_layout = 0;
    /**
     * Bar position in steps; the bar value is progress*100, and animateProgress(n) leaves it at
     * n+1.
     */
    private int progress = 0;

    /**
     * Runs 500 ms after setActiveLayout hid the new page's bottom buttons, so they appear after
     * the page switch. Page 0 has no case and its buttons are never hidden or shown here.
     */
    private void showBottomButtons() {
        if (layout >= 1 && layout <= 4) {
            switch (layout) {
                case 1:
                    view.findViewById(R.id.contentIntro1BottomButtons).setVisibility(View.VISIBLE);
                    break;
                case 2:
                    view.findViewById(R.id.contentIntro2BottomButtons).setVisibility(View.VISIBLE);
                    break;
                case 3:
                    view.findViewById(R.id.contentIntro3BottomButtons).setVisibility(View.VISIBLE);
                    break;
                case 4:
                    view.findViewById(R.id.contentIntro4BottomButtons).setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Highest step already reported; starting at -1 lets step 0 from onResume go out the first
     * time.
     */
    int lastReportedStep = -1;
    /**
     * Only steps above the last reported one count: after 3 is reported, going back to 2 and
     * forward to 3 sends nothing. The marker advances even when the form is done and nothing is
     * sent.
     */
    private void reportStep(int step) {
        if (step <= lastReportedStep) return;
        if (!appState.isFormDone()) {
            appState.apiClient.sendIntroStep(appState, step);
        }
        lastReportedStep = step;
    }

    /**
     * Any exception while saving is swallowed, so the navigation home still runs. The flag is
     * committed synchronously before navigating, and onResume then navigates straight home on
     * later visits.
     */
    private void finishIntro() {
        try {
            SharedPreferences prefs = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
            prefs.edit()
                    .putBoolean("pref_form_done", true)
                    .commit();
            appState.setFormDone(true);
        } catch (Exception e) {
        }
        navigateTo(R.id.nav_home);
    }

    /**
     * Both answers move on to page 2, the network-scan question. With yes, that happens after the
     * permission dialog, or at once if permission is already held.
     */
    private void onLocationChoice(boolean yes) {
        // The bar moves before any permission dialog, so it already shows the next step while the
        // dialog is open.
        animateProgress(2);
        try {
            SharedPreferences prefs = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
            prefs.edit()
                    .putBoolean("pref_form_gps", yes)
                    .commit();
            // The stored answer can be overridden: setActiveLayout(2) turns appState's flag off
            // when the permission is missing.
            appState.setFormGps(yes);
        } catch (Exception e) {
        }
        if (yes) {
            requestLocationPermission();
        } else {
            setActiveLayout(2);
        }
    }

    /**
     * Welcome page to location question; animateProgress(1) takes the bar from 100 to 200 on a
     * fresh start.
     */
    private void onFirstContinue() {
        animateProgress(1);
        setActiveLayout(1);
    }

    /**
     * Stores the network-scan answer and moves to page 3; exceptions while saving are ignored and
     * the page still changes.
     */
    private void onNetworkScanChoice(boolean yes) {
        animateProgress(3);
        try {
            SharedPreferences prefs = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
            prefs.edit()
                    .putBoolean("pref_form_networkscanning", yes)
                    .commit();
            appState.setFormNetworkScanning(yes);
        } catch (Exception e) {
        }
        setActiveLayout(3);
    }

    /**
     * Stores the interest answer and sets the consent status in ConsentInformation and appState to
     * match it: PERSONALIZED for yes, NON_PERSONALIZED for no. Ads are initialized only after the
     * status is set. Any exception skips the rest of the block, but page 4 is still shown.
     */
    private void onInterestChoice(boolean yes) {
        animateProgress(4);
        try {
            SharedPreferences prefs = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
            prefs.edit()
                    .putBoolean("pref_form_interestbased", yes)
                    .commit();
            appState.setFormInterestBased(yes);
            if (yes) {
                ConsentInformation.getInstance(getContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
                appState.consentStatus = ConsentStatus.PERSONALIZED;
            } else {
                ConsentInformation.getInstance(getContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                appState.consentStatus = ConsentStatus.NON_PERSONALIZED;
            }
            initMobileAds();
        } catch (Exception e) {
        }
        setActiveLayout(4);
    }

    /**
     * appState's flag is set before MobileAds.initialize, so answering again or reopening the
     * intro with the same appState does not initialize a second time. The completion listener does
     * nothing.
     */
    private void initMobileAds() {
        if (!appState.isMobileAdsInitialized()) {
            appState.setMobileAdsInitialized(true);
            MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) { }
            });
        }
    }

    /**
     * Animates over 500 ms from the current position to the target. For example, with progress 1
     * and toProgress 2 the value goes from 100 to 300. progress is updated at once, so a call made
     * during a running animation starts from the new target.
     */
    private void animateProgress(int toProgress) {
        ValueAnimator anim = ValueAnimator.ofInt(progress*100, (toProgress+1)*100);
        anim.setDuration(500);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                progressBar.setProgress((Integer)animation.getAnimatedValue());
            }
        });
        anim.start();
        progress = toProgress + 1;
    }

    /**
     * On page 0 this returns false (leaving layout at -1), and the back callback then finishes the
     * activity. Otherwise it shows the previous page. The progress bar is not moved back.
     */
    public boolean goBack() {

        layout--;
        if (layout < 0) return false;

        setActiveLayout(layout);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFragmentType("IntroFragment");
        // view is the shared field that the page lookups, setActiveLayout and showBottomButtons
        // read later.
        view = inflater.inflate(R.layout.fragment_intro, container, false);
        appState.setWifi24Name("wifi24");
        appState.setWifi5Name("wifi5");
        introPage0 = view.findViewById(R.id.content_intro_0);
        introPage1 = view.findViewById(R.id.content_intro_1);
        introPage2 = view.findViewById(R.id.content_intro_2);
        introPage3 = view.findViewById(R.id.content_intro_3);
        introPage4 = view.findViewById(R.id.content_intro_4);
        progressBar = view.findViewById(R.id.intro_progressbar);
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                DebugLog.log("backpressed");
                if (!goBack()) {
                    requireActivity().finish();
                }
            }
        };
        // Tied to the view lifecycle owner, so the callback is removed with the view and is not
        // added twice when the view is recreated.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), onBackPressedCallback);

        // The wizard pages are driven only by these buttons: each answer handler saves, moves the
        // bar and then shows the next page.
        view.findViewById(R.id.button_0_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFirstContinue();
            }
        });
        view.findViewById(R.id.button_1_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLocationChoice(false);
            }
        });
        view.findViewById(R.id.button_1_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLocationChoice(true);
            }
        });
        view.findViewById(R.id.button_2_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNetworkScanChoice(false);
            }
        });
        view.findViewById(R.id.button_2_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNetworkScanChoice(true);
            }
        });
        view.findViewById(R.id.button_3_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInterestChoice(false);
            }
        });
        view.findViewById(R.id.button_3_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInterestChoice(true);
            }
        });
        view.findViewById(R.id.button_4_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishIntro();
            }
        });

        TextView mPrivacyLink = view.findViewById(R.id.contentIntroPrivacyLink);
        // Adds underline to the existing paint flags without clearing the others.
        mPrivacyLink.setPaintFlags(mPrivacyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mPrivacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUrlDialog("https://www.app-vendor.example/info/android/");
            }
        });

        int initialLayout = appState.getFormLayout();
        // Resume on the saved page. Only 1 to 4 reach setActiveLayout; 0 and any other value keep
        // the page shown by the inflated layout and start the bar at the first step.
        switch (initialLayout) {
            case 1:
                // old_layout is still 0 here, so setActiveLayout hides page 0 before showing the
                // saved page.
                setActiveLayout(1);
                animateProgress(1);
                break;
            case 2:
                setActiveLayout(2);
                animateProgress(2);
                break;
            case 3:
                setActiveLayout(3);
                animateProgress(3);
                break;
            case 4:
                setActiveLayout(4);
                animateProgress(4);
                break;
            default:
                animateProgress(0);
        }
        return view;
    }

    /**
     * Request code 1 is the one used in requestLocationPermission. An empty result array, as from
     * a cancelled request, counts as a denial. Both outcomes continue to page 2 and differ only in
     * the stored pref_form_gps; without permission, setActiveLayout turns appState's off.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        DebugLog.log("onRequestPermissionsResult");
        switch (requestCode) {
            case 1: {
                if (grantResults.length >= 1 
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                        .putBoolean("pref_form_gps", true).commit();
                    // appState's flag is not changed here, so on grant it keeps the true set by
                    // onLocationChoice and setActiveLayout(2) starts location updates. On denial
                    // setActiveLayout clears it.
                    setActiveLayout(2);
                } else {
                    getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                        .putBoolean("pref_form_gps", false).commit();
                    setActiveLayout(2);
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
    }

    /**
     * Runs on every resume. If the form is done it leaves at once; otherwise step 0 is reported,
     * but only once because of reportStep.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (appState.isFormDone()) {
            navigateTo(R.id.nav_home);
        } else {
            reportStep(0);
        }
    }

    /**
     * Does nothing without fine location permission. It first stores the last known location when
     * one exists. It then asks for a single high-accuracy fix delivered on the main looper, and
     * appState.setLocation receives each non-null result.
     */
    public void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationClient = LocationServices.getFusedLocationProviderClient(getContext());
            locationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                appState.setLocation(location);
                            }
                        }
                    });
            // The request and callback are kept in fields together with the client.
            locationRequest = LocationRequest.create();
            locationCallback = new LocationCallback() {
                @Override public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        DebugLog.log("onLocationResult NULL");
                        return;
                    }
                    // only the first delivered location is used
                    for (Location location : locationResult.getLocations()) {
                        if (location != null) {
                            appState.setLocation(location);
                        }
                        return;
                    }
                }
            };
            // With one update the request ends after the first fix; the 200/100 ms intervals only
            // control how soon it may come.
            locationRequest.setNumUpdates(1);
            locationRequest.setInterval(200);
            locationRequest.setFastestInterval(100);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationClient.requestLocationUpdates(locationRequest,locationCallback, Looper.getMainLooper());
        }
    }

    /**
     * Maps 0 to 4 onto the page views; any other index gives null.
     */
    public View getIntroView(int viewIndex) {
        switch (viewIndex) {
            default:
                return null;
            case 0:
                return introPage0;
            case 1:
                return introPage1;
            case 2:
                return introPage2;
            case 3:
                return introPage3;
            case 4:
                return introPage4;
        }
    }

    /**
     * If permission is missing, the dialog result arrives in onRequestPermissionsResult with code
     * 1; if it is held, page 2 is shown at once.
     */
    public void requestLocationPermission() {
        DebugLog.log("myRequestPermission");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                DebugLog.log("requestPermissions");
                requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
            } else {
                DebugLog.log("setActiveLayout 2");
                setActiveLayout(2);
            }
        }
    }
    
    /**
     * The URL goes through the field privacyUrl, which the positive button reads when clicked, so
     * a later call replaces the URL of an earlier dialog. A failing browser start, for example
     * with no app to handle the intent, is ignored.
     */
    public void showUrlDialog(String url) {
        privacyUrl = url;
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                //set title
                .setTitle(R.string.open_url_dialog)
                //set message
                .setMessage(privacyUrl)
                //set positive button
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //set what would happen when positive button is clicked
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
                            startActivity(browserIntent);
                        } catch (Exception mex) {
                        }
                    }
                })
                //set negative button
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //set what should happen when negative button is clicked
                    }
                })
                .show();
    }

    /**
     * Saves the index in pref_form_lp and appState first, and onCreateView resumes from that
     * value. Both newLayout and old_layout must be 0 to 4, since getIntroView returns null
     * otherwise and setVisibility would throw. The old page is hidden before the page setup and
     * the new page is shown last; when both are the same page it ends visible.
     */
    public void setActiveLayout(int newLayout) {
        SharedPreferences prefs = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        prefs.edit()
                .putInt("pref_form_lp", newLayout)
                .commit();
        appState.setFormLayout(newLayout);
        DebugLog.log("setActiveLayout " + newLayout + " mOldLayout " + old_layout);
        layout = newLayout;
        currentIntroPage = getIntroView(newLayout);
        previousIntroPage = getIntroView(old_layout);
        previousIntroPage.setVisibility(View.GONE);
        // On page 2 the GPS answer is cut back to false if permission is missing, and location
        // updates start only if it is still true.
        if (layout == 2) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                appState.setFormGps(false);
            }
            if (appState.isFormGps()) {
                startLocationUpdates();
            }
        } else if (layout == 3) {
            adProvidersList = view.findViewById(R.id.intro_adproviders);
            adProvidersLayout = view.findViewById(R.id.intro_adproviders_layout);
            adProvidersLink = view.findViewById(R.id.intro_adproviders_link);
            if (appState.adProviders != null && appState.adProviders.size() > 0) {
                providerAdapter = new AdProviderAdapter(getContext(), appState.adProviders);
                adProvidersList.setAdapter(providerAdapter);
                adProvidersLink.setPaintFlags(adProvidersLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                adProvidersLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adProvidersLink.setVisibility(View.GONE);
                        adProvidersList.setVisibility(View.VISIBLE);
                    }
                });
                adProvidersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        if(appState.adProviders.get(i) != null) {
                            String urlString = appState.adProviders.get(i).getPrivacyPolicyUrlString();
                            // An empty policy URL opens no dialog.
                            if (urlString.length() > 0) {
                                showUrlDialog(urlString);
                            }
                        } else {
                            showUrlDialog("https://support.google.com/admob/answer/9012903?hl=en");
                        }
                    }
                });
                adProvidersLayout.setVisibility(View.VISIBLE);
            } else {
                adProvidersLink.setPaintFlags(adProvidersLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                adProvidersLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showUrlDialog("https://support.google.com/admob/answer/9012903?hl=en");
                    }
                });
                adProvidersLayout.setVisibility(View.VISIBLE);
            }
        }
        // The new page's bottom buttons are hidden now and shown again by showBottomButtons after
        // 500 ms.
        if (layout >= 1 && layout <= 4) {
            switch (layout) {
                case 1:
                    view.findViewById(R.id.contentIntro1BottomButtons).setVisibility(View.GONE);
                    break;
                case 2:
                    view.findViewById(R.id.contentIntro2BottomButtons).setVisibility(View.GONE);
                    break;
                case 3:
                    view.findViewById(R.id.contentIntro3BottomButtons).setVisibility(View.GONE);
                    break;
                case 4:
                    view.findViewById(R.id.contentIntro4BottomButtons).setVisibility(View.GONE);
                    break;
            }
        }
        // The Handler is created on the calling thread's looper, which is the UI thread for these
        // click and lifecycle calls.
        new Handler().postDelayed(new Runnable() { 
            @Override
            public void run() {
                showBottomButtons();
            }
        }, 500);
        currentIntroPage.setVisibility(View.VISIBLE);
        // Becomes the page to hide on the next call; the step is reported after the page is
        // visible.
        old_layout = layout;
        reportStep(old_layout);
    }

}
