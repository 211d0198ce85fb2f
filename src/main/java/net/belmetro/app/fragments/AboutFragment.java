/*
 * Builds the about screen. Its store button opens the app's store page, and its logo counts taps
 * and opens a review dialog from the sixth tap on. The tap count is kept in the fragment and reset
 * whenever the view is recreated.
 */
package net.belmetro.app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import net.belmetro.app.R;
import net.belmetro.app.dialog.ReviewDialog;

public class AboutFragment extends BaseFragment {

	/**
	 * Logo taps since the view was last created.
	 */
	private int clickCount = 0;

	/**
	 * Restricts the view intent to the store app; if that app is missing, startActivity throws and
	 * the tap does nothing.
	 */
	private void openPlayStore() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=net.belmetro.app"));
			intent.setPackage("com.android.vending");
			startActivity(intent);
		} catch (Exception e) {
		}
	}


	public void showRatingDialog() {
		NavController controller = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
		ReviewDialog reviewDialog = new ReviewDialog(this.getContext());
		reviewDialog.setNavController(controller);
		reviewDialog.attachActivity(getActivity());
		reviewDialog.show();
		// Full width and content height, applied once the dialog is shown.
		reviewDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void onLogoClicked() {
		clickCount++;
		// The test is strictly greater than 5, so taps 1 to 5 do nothing and the sixth and every
		// later tap open the dialog.
		if (clickCount > 5) showRatingDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		this.clickCount=0;
		setFragmentType("AboutFragment");

		view = inflater.inflate(R.layout.fragment_about, container, false);

		view.findViewById(R.id.about_gp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPlayStore();
			}
		});
		view.findViewById(R.id.about_logo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLogoClicked();
			}
		});

		return view;
	}


}
