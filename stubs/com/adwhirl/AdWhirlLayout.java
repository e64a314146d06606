/*
 * Stand-in for AdWhirl, an ad service that no registry serves: a plain empty layout where the
 * banner would be. It fetches and shows no ad.
 */
package com.adwhirl;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout {

	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	public AdWhirlLayout(Activity context, String key) {
		super(context);
	}
}
