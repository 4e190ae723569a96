package com.braneno.goodfonandroid.sites;

import com.braneno.goodfonandroid.sites.badfon.ImageParserBadfon;
import com.braneno.goodfonandroid.sites.goodfon.ImageParserGoodfonApi;
import com.braneno.goodfonandroid.utils.ItemInfo;

/**
 * Completes an item from its site: sizes, original url, tags and comments, as each site allows.
 */
public abstract class ImageParser {

	protected final ItemInfo ii;

	protected ImageParser(final ItemInfo ii) {
		this.ii = ii;
	}

	/**
	 * Works on the network: call it off the UI thread. Returns the same item, filled as far as the
	 * site answered.
	 */
	public abstract ItemInfo parse();

	/**
	 * @throws IllegalArgumentException if the site has no parser yet
	 */
	public static ImageParser createImageParser(final SitesManager.Site site, final ItemInfo ii) {
		switch (site) {
		case goodfon:
			return new ImageParserGoodfonApi(ii);
		case badfon:
			return new ImageParserBadfon(ii);
		default:
			throw new IllegalArgumentException("ImageParser not implemented " + site.toString());
		}
	}
}
