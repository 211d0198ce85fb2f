/*
 * Shows a list of nearby servers once appState reports them loaded. onCreateView asks the API
 * client to load them, but only when a location is known. It then starts a 500 ms polling task,
 * and the first tick that sees the servers loaded builds the list adapter. onDestroyView stops the
 * polling.
 */
package net.belmetro.app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import net.belmetro.app.R;
import net.belmetro.app.adapter.NearServerAdapter;

public class NearFragment extends BaseFragment {

    private NearServerAdapter deviceAdapter;

    Handler handler = new Handler();
    private int tickCount = 0;
    /**
     * Reset in onCreateView, so every new view builds its own list.
     */
    private boolean loaded = false;

    /**
     * Re-posts itself every 500 ms while the view exists. The list is built on the first tick that
     * sees the servers loaded, once for each view.
     */
    private Runnable refreshTask = new Runnable() {
        @Override public void run() {
            tick();
            handler.postDelayed(this, 500);
        }
    };

    private void tick() {
        tickCount++;
        if (!loaded && appState.isNearServersLoaded()) {
            loaded = true;
            setupList();
        }
    }

    /**
     * Without a location no load is requested, and the list appears only if appState already
     * reports the servers loaded.
     */
    public void refreshData() {
        if (appState.getLocation() != null) {
            appState.apiClient.loadNearServers(appState);
        }
    }

    /**
     * The adapter wraps appState.nearServers as given; item clicks have no effect.
     */
    public void setupList() {
        deviceAdapter = new NearServerAdapter(view.getContext(),
                appState.nearServers);
        ListView deviceListView = view.findViewById(R.id.near_list_lv);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFragmentType("NearFragment");

		view = inflater.inflate(R.layout.fragment_near, container, false);
        refreshData();
        loaded = false;
        // post runs the first tick on the next message loop pass, after the view is returned.
        handler.post(refreshTask);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the pending callback stops the self-reposting loop.
        handler.removeCallbacks(refreshTask);
    }

}
