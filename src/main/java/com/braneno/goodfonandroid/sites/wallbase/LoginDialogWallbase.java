/*
 * Binds the shared LoginDialog to wallbase, with "wallbase" as the name passed to it.
 */
package com.braneno.goodfonandroid.sites.wallbase;

import android.app.Activity;

import com.braneno.goodfonandroid.dialogs.LoginDialog;
import com.braneno.goodfonandroid.sites.SitesManager;

public final class LoginDialogWallbase extends LoginDialog {

	public LoginDialogWallbase(final Activity activity) {
		super(activity, SitesManager.Site.wallbase, "wallbase");
	}
}
