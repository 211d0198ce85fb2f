/*
 * Base fragment that logs each lifecycle step through DebugLog, fetches the shared AppState in
 * onCreate, and keeps visible true between onResume and onPause. setFragmentType records the
 * fragment's name in AppState and in the "PREFERENCE" preferences under "lastFragment". It
 * therefore needs onCreate to have run and the fragment to be attached to an activity. navigateTo
 * tries the activity's navigation host first and then the controller found from the fragment's
 * stored view, and swallows the error if both fail.
 */
package net.belmetro.app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import net.belmetro.app.DebugLog;
import net.belmetro.app.R;
import net.belmetro.app.core.AppState;

public class BaseFragment extends Fragment {
    /**
     * Package-private so subclasses in this package use it directly; it is null until onCreate.
     */
    AppState appState;
    private String fragmentType = "not specified";
    /**
     * WifiSpeedTestFragment's periodicRun reads this to decide whether to consume a network-type
     * change.
     */
    public boolean visible = false;
    /**
     * Set by subclasses when they inflate their layout; navigateTo's fallback looks up the
     * controller from it.
     */
    public View view;

    public BaseFragment() {
    }

    public String getFragmentType() {
        return fragmentType;
    }

    public void setFragmentType(String fragmentType) {
        this.fragmentType = fragmentType;
        // Called before onCreate, appState is still null and this line throws, before anything is
        // written to preferences.
        appState.setLastFragment(fragmentType);
        // getActivity returns null when the fragment is detached, so this also needs an attached
        // activity.
        SharedPreferences mPrefs = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        mPrefs.edit()
                .putString("lastFragment", fragmentType)
                .apply();
        DebugLog.log("MyFragment (" + this.fragmentType + ") setFragmentType");
    }

    public void navigateTo(@IdRes int id) {
        try {
            // requireActivity throws when the fragment is detached, and navigate throws for an id
            // that is not reachable from the current destination; both cases fall through to the
            // fallback.
            NavController navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);
            navController.navigate(id);
        } catch (Exception e) {
            try {
                // If view is null or has no controller, the second exception is swallowed and no
                // navigation happens.
                NavController navController = Navigation.findNavController(view);
                navController.navigate(id);
            } catch (Exception e2) {
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.log("MyFragment (--) onCreate");
        appState = AppState.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        DebugLog.log("MyFragment (" + fragmentType + ") onCreateView");
        // With the no-argument constructor the base Fragment inflates nothing and returns null, so
        // subclasses return their own view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("MyFragment (" + fragmentType + ") onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
        DebugLog.log("MyFragment (" + fragmentType + ") onPause");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DebugLog.log("MyFragment (" + fragmentType + ") onViewCreated");
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        DebugLog.log("MyFragment (" + fragmentType + ") onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.log("MyFragment (" + fragmentType + ") onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugLog.log("MyFragment (" + fragmentType + ") onStop");
    }
}
