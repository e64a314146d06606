package com.ixvaria.christmas_memory;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Android calls onPrepareDialog each time showDialog shows a managed dialog; Robolectric's own
 * shadow calls it only when it creates the dialog. This one does as Android does.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// A dialog not yet created goes to the stock path, which creates and prepares it.
		Dialog dialog = getDialogById(id);
		if (dialog == null) return super.showDialog(id, args);
		// onPrepareDialog is protected in Activity, so it is reached by reflection.
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
				ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
		dialog.show();
		// As Android's showDialog does, reports the dialog as shown.
		return true;
	}
}
