/*
 * Deviantart's login dialog, which hands LoginDialog the site and the name "deviantart".
 */
package com.braneno.goodfonandroid.sites.deviantart;

import android.app.Activity;

import com.braneno.goodfonandroid.dialogs.LoginDialog;
import com.braneno.goodfonandroid.sites.SitesManager;

public final class LoginDialogDeviantart extends LoginDialog {

	public LoginDialogDeviantart(final Activity activity) {
		super(activity, SitesManager.Site.deviantart, "deviantart");
	}
}
