/*
 * Lets the user check a login, log out, or reset the onboarding answers. saveCredentials passes
 * the typed login to apiClient.checkUser, stores the login and the returned string in prefs and
 * appState, and sets checking. A 500 ms polling task then waits for appState's check-done flag and
 * shows the logout or check button depending on the user id. logout clears the stored credentials.
 * resetSettings clears the intro answers and sends the user back to the intro.
 */
package net.belmetro.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.ads.consent.ConsentStatus;

import net.belmetro.app.R;

public class SettingsFragment extends BaseFragment {

    private Button resetButton;
    private Button logoutButton;
    private Button checkButton;
    EditText loginField;
    EditText passwordField;
    
    Handler handler = new Handler();
    private int pollCount = 0;
    /**
     * True from a check request until pollLogin handles its result; further check clicks are
     * ignored meanwhile.
     */
    private boolean checking = false;

    /**
     * Polls every 500 ms, while the view exists, for the result of a login check started by
     * saveCredentials.
     */
    private Runnable pollTask = new Runnable() {
        @Override public void run() {
            pollLogin();
            handler.postDelayed(this, 500);
        }
    };

    /**
     * The check button is hidden until pollLogin shows a result. Both fields are cleared and the
     * keyboard is hidden before the request; failures while hiding the keyboard are ignored.
     */
    private void saveCredentials() {
        if (checking) return;
        checking = true;
        checkButton.setVisibility(View.GONE);
        String loginString = loginField.getText().toString();
        String passwordString = passwordField.getText().toString();
        loginField.setText("");
        loginField.clearFocus();
        passwordField.setText("");
        passwordField.clearFocus();
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(loginField.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        } catch (Exception e) {
        }
        // What is stored as user_passwd is the string checkUser returns, not the typed password.
        String passwordHashedString = appState.apiClient.checkUser(appState, loginString, passwordString, true);
        getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
            .edit()
            .putString("user_login", loginString)
            .putString("user_passwd", passwordHashedString)
            .commit();
        appState.setUserLogin(loginString);
        appState.setUserPassword(passwordHashedString);
    }

    /**
     * Clears the fields, appState's user and the saved prefs keys, sets the user id to 0 and shows
     * the check button. A check still in progress is not cancelled.
     */
    private void logout() {
        loginField.setText("");
        passwordField.setText("");
        appState.setUserLogin("");
        appState.setUserPassword("");
        appState.setUserId(0);
        getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
            .edit()
            .remove("user_login")
            .remove("user_passwd")
            .commit();
        showLoggedIn(false);
    }

    /**
     * Removes every intro key and resets the matching appState values, including form page 0 and
     * form done false. IntroFragment therefore starts again at page 0 and does not jump home.
     * Consent goes back to UNKNOWN before navigating.
     */
    private void resetSettings() {
        appState.generateId();
        getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
            .edit()
            .remove("pref_form_lp")
            .remove("pref_form_gps")
            .remove("pref_form_networkscanning")
            .remove("pref_form_interestbased")
            .remove("pref_form_done")
            .remove("mob")
            .remove("pref_mobile_warn_closed")
            .commit();
        appState.setFormGps(false);
        appState.setFormNetworkScanning(false);
        appState.setFormInterestBased(false);
        appState.setFormDone(false);
        appState.setFormLayout(0);
        appState.setGeneratedId(appState.getDefaultMob());
        appState.setMobileWarnClosed(false);
        appState.consentStatus = ConsentStatus.UNKNOWN;
        navigateTo(R.id.nav_intro);
    }

    /**
     * Acts only when a check has finished and this fragment started it; a user id above 0 means
     * logged in. Clearing the done flag makes the next check wait for its own result.
     */
    private void pollLogin() {
        pollCount++;
        if (appState.isUserCheckDone() && checking) {
            if (appState.getUserId() > 0) {
                showLoggedIn(true);
                loginField.setText(appState.getUserLogin());
            } else {
                showLoggedIn(false);
            }
            checking = false;
            appState.setUserCheckDone(false);
        }
    }

    private void showLoggedIn(boolean logged) {
        if (logged) {
            checkButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            logoutButton.setVisibility(View.GONE);
            checkButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFragmentType("SettingsFragment");

		view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Posting delays the first poll until after the fields and buttons below are bound.
        handler.post(pollTask);
        loginField = view.findViewById(R.id.settings_userlogin);
        passwordField = view.findViewById(R.id.settings_userpassword);
        // Reset settings button //
        resetButton = view.findViewById(R.id.reset_settings_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSettings();
            }
        });
        
        checkButton = view.findViewById(R.id.user_check);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCredentials();
            }
        });

        logoutButton = view.findViewById(R.id.user_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        // Only the logged-in state is set here; otherwise the buttons keep their visibility from
        // the layout.
        if (appState.getUserId() > 0) {
            showLoggedIn(true);
            loginField.setText(appState.getUserLogin());
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the poll loop so it does not run after the view is destroyed.
        handler.removeCallbacks(pollTask);
    }

}
