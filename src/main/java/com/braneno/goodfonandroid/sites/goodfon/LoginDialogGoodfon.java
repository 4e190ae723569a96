/*
 * Binds the shared LoginDialog to goodfon, with "GoodFon" as the name passed to it.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import android.app.Activity;

import com.braneno.goodfonandroid.dialogs.LoginDialog;
import com.braneno.goodfonandroid.sites.SitesManager;

public final class LoginDialogGoodfon extends LoginDialog {

	public LoginDialogGoodfon(final Activity activity) {
		super(activity, SitesManager.Site.goodfon, "GoodFon");
	}
}
