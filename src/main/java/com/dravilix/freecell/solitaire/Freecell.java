/*
 * Game activity that keeps BaseActivity's startup and, once that has run, gives _Version1Ads a
 * mediation endpoint with an app identifier and an analytics key.
 */
package com.dravilix.freecell.solitaire;

import android.os.Bundle;

import com.dravilix.game.BaseActivity;

public class Freecell extends BaseActivity {

	public Freecell() {
		super();
	}

	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

		_Version1Ads.setMediationUrl("https://mediation.example/AppMediation", "freecell-2-android");
        _Version1Ads.initializeFlurry("FLURRY_API_KEY");
    }
}
