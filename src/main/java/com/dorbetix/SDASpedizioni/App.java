/*
 * Opens a market: search for the publisher's apps in whichever activity handles it, then finishes
 * at once so it is never left on the back stack.
 */
package com.dorbetix.SDASpedizioni;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * "My apps": sends the user to the app store's list of this publisher's apps, then closes.
 */
public class App extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:dorbetix")));
		finish();
	}
}
