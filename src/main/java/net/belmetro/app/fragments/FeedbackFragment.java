/*
 * Sends the user's feedback text and e-mail through the shared API client and moves the screen
 * from writing, to sending, to sent. sendFeedback gives the client this fragment's handler. A
 * "sendFeedback" message arriving back at that handler is what switches the screen to its sent
 * block. The handler is created in onCreateView, so sending needs the view to exist first.
 */
package net.belmetro.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import net.belmetro.app.DebugLog;
import net.belmetro.app.R;

public class FeedbackFragment extends BaseFragment {

    /**
     * Bound to the main thread's looper, because it is created in onCreateView.
     */
    public FeedbackHandler handler;

    /**
     * Called only from the handler once the client reports the send; until then the sending block
     * stays visible.
     */
    public void showSent() {
        view.findViewById(R.id.feedback_blk_sending).setVisibility(View.GONE);
        view.findViewById(R.id.feedback_blk_sent).setVisibility(View.VISIBLE);
    }


    public void sendFeedback() {
        EditText mFeedbackText = view.findViewById(R.id.feedback_text);
        EditText mEmailAddress = view.findViewById(R.id.feedback_email);
        // Set before the send call so that the reply reaches this fragment's handler.
        appState.apiClient.setHandler(handler);
        appState.apiClient.sendFeedback(appState,mFeedbackText.getText().toString(),mEmailAddress.getText().toString());
        // Only the feedback text is cleared; the e-mail field keeps its value for another message.
        mFeedbackText.setText("");
        mFeedbackText.clearFocus();
        // Hiding the keyboard is best effort; any failure is ignored and the screen still switches
        // to sending.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mFeedbackText.getWindowToken(), 0);
        } catch (Exception e) {}
        view.findViewById(R.id.feedback_blk_write).setVisibility(View.GONE);
        view.findViewById(R.id.feedback_blk_sending).setVisibility(View.VISIBLE);


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFragmentType("FeedbackFragment");
        view = inflater.inflate(R.layout.fragment_feedback, container, false);

        handler = new FeedbackHandler();
        handler.setFragment(this);



        Button feedbackButton = view.findViewById(R.id.feedback_button);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });

        return view;
    }


    /**
     * Static, so it reaches the fragment only through the reference given to setFragment, which
     * must be set before any message arrives.
     */
    private static class FeedbackHandler extends Handler {
        private FeedbackFragment fragment;
        public void setFragment(FeedbackFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {

            String type = msg.getData().getString("type");
            DebugLog.log("handleMessage "+type+" : "+msg.getData().getString("value"));
            // Only the "sendFeedback" type changes the screen; any other type is just logged.
            switch (type) {
                case "sendFeedback":
                    fragment.showSent();
                    break;
            }
        }
    }
}
