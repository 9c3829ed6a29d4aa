/*
 * Hosts the ad player by reading the campaign, the settings and an optional enter animation from
 * the intent bundle. On first creation only, it adds a PlayerFragment with that animation and
 * pushes it onto the back stack. A back press lets the topmost fragment clean up through doBack()
 * and then finishes the activity.
 */
package com.bridano.sdkandroid.unity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.bridano.sdkandroid.core.BaseFragment;
import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.MovieActivityBase;
import com.bridano.sdkandroid.core.SettingsApp;

public class MovieActivity
        extends FragmentActivity
        implements MovieActivityBase {

	private static final String FRAGMENT_PLAYER_TAG = "playerFragment";
	public static final String FRAGMENT_LANDING_TAG = "landingFragment";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(this.getResources().getIdentifier("vc__activity_movie", "layout", this.getPackageName()));
		// -1 marks that no animation was given, which matches BridaNoManager leaving the key out
		// of the bundle.
		int animation = -1;
		Bundle bundle = getIntent().getExtras();
		SettingsApp settingsApp = null;
		Campaign campaign = null;
		if (bundle != null) {
			campaign = (Campaign) bundle.getSerializable("campaign");
			animation = bundle.getInt("animation", -1);
			settingsApp = (SettingsApp) bundle.getSerializable("settings");
		}
		//******************************LANCEMENT DU FRAGMENT***********************************//
		if (savedInstanceState == null)
		{
			// On recreation the fragment manager restores the fragment itself, so adding it only
			// when there is no saved state avoids a second copy.
			BaseFragment playerFragment = PlayerFragment.newInstance(campaign, settingsApp);
			try
			{
				// The given animation id is kept only if it resolves. A value of -1, a missing
				// context or resources, or a NotFoundException from getAnimation all fall back to
				// vc__fade.
				if (animation == -1 || getApplicationContext() == null ||
						getApplicationContext().getResources() == null ||
						getApplicationContext().getResources().getAnimation(animation) == null)
				{
					animation = getResources().getIdentifier("vc__fade", "anim", getPackageName());
				}
			}
			catch (Resources.NotFoundException e)
			{
				animation = getResources().getIdentifier("vc__fade", "anim", getPackageName());
			}
			getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(animation, getResources().getIdentifier("vc__slide_out_left", "anim", getPackageName()))
					.add(getResources().getIdentifier("vc__container", "id", getPackageName()), playerFragment, FRAGMENT_PLAYER_TAG)
					.addToBackStack(FRAGMENT_PLAYER_TAG)
					.commit();
		}
	}

	@Override
	public void onBackPressed()
	{
		// With an empty back stack the press is ignored and the activity stays open.
		if (getSupportFragmentManager().getBackStackEntryCount() != 0)
		{
			// The name of the top entry equals the tag it was added under, so the fragment can be
			// found by that tag.
			String tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
			BaseFragment baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
			baseFragment.doBack();

			super.onBackPressed();
			// finish() closes the activity whatever else remains on the back stack.
			finish();
		}
	}
}
