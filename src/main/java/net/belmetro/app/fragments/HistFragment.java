/*
 * Lists stored test results from the history database. When a row is tapped, it selects that
 * result in the app state by its database id and opens the result screen. The list is loaded again
 * each time the view is created.
 */
package net.belmetro.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import net.belmetro.app.DebugLog;
import net.belmetro.app.HistoryDatabase;
import net.belmetro.app.R;
import net.belmetro.app.adapter.HistoryAdapter;
import net.belmetro.app.core.TestResult;

public class HistFragment extends BaseFragment {

    /**
     * The same list the adapter shows, so a row position indexes straight into it.
     */
    ArrayList<TestResult> results;
    private HistoryAdapter adapter;

    private void loadHistory() {
        HistoryDatabase db = new HistoryDatabase(getContext());
        // Each entry is logged with its position, counting from 0.
        results = db.listTests(0,0);
        int n=0;
        for (TestResult r : results) {
            DebugLog.log("result #"+n+": "+r.toString());
            n++;
        }

        adapter = new HistoryAdapter(getContext(), results);
        final ListView mListView = view.findViewById(R.id.hist_list_lv);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                onResultSelected(position);
            }
        });


    }

    public void onResultSelected(int index) {
        // Selects by database id rather than list position, so the result screen works from the
        // stored record.
        appState.selectTest(results.get(index).getDbId());
        navigateTo(R.id.nav_result);


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFragmentType("HistFragment");

        view = inflater.inflate(R.layout.fragment_hist, container, false);

        loadHistory();

        return view;
    }
}
