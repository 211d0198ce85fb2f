/*
 * A three-button dialog: onCreate wires each button to dismiss first and then act.
 * setNavController and attachActivity must be called before the rate or feedback button is tapped,
 * because their clicks use those fields.
 */
package net.belmetro.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.navigation.NavController;

import net.belmetro.app.R;

/**
 * Asks for a rating: rate opens the store page, feedback goes to the feedback screen, close only
 * dismisses.
 */
public class ReviewDialog extends Dialog {
    private NavController navController;
    private Activity activity;

    public ReviewDialog(Context context) {
        super(context);
    }

    public void setNavController(NavController navController) {
        this.navController = navController;
    }

    public void attachActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since the window accepts feature requests only before
        // its content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_review);
        findViewById(R.id.review_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before launching, so the dialog closes whatever the launch does.
                dismiss();
                // Same store intent as the about screen; without the store app it does nothing.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=net.belmetro.app"));
                    // Restricting the intent to the store package keeps other apps, such as a
                    // browser, from handling it.
                    intent.setPackage("com.android.vending");
                    activity.startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
        findViewById(R.id.review_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Opens the feedback destination of the navigation graph once the dialog has
                // closed.
                navController.navigate(R.id.nav_feedback);
            }
        });
        findViewById(R.id.review_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
