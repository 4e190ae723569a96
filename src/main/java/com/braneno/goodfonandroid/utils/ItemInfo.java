package com.braneno.goodfonandroid.utils;

/**
 * One wallpaper of a site. Items are equal when their url_small is equal, since that url is the
 * key of the database rows as well.
 */
public final class ItemInfo {

	public enum ImageType {
		jpg, gif
	}

	public static final class TagItem {
		public final String name;
		public final String link;

		public TagItem(final String name, final String link) {
			this.name = name;
			this.link = link;
		}
	}

	public String sid;
	/** "WxH", e.g. "1920x1080". */
	public String sizes;
	public String url_small;
	public String url_big;
	public String url_site;
	public String catalog_name;
	public String url_original;
	public String url_thumb_big;
	public String filename_wall;
	public String filename_original;
	/** Ordinal of SitesManager.Site. */
	public int site_id;
	/** The LinksHolder catalog that holds the item. */
	public int index;
	public ImageType imageType = ImageType.jpg;
	public PictureType picture_type_ = PictureType.Image;
	public TagItem[] tags;
	public boolean showAdds;
	public Comments comments;

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ItemInfo)) {
			return false;
		}
		final String other = ((ItemInfo) o).url_small;
		return url_small == null ? other == null : url_small.equals(other);
	}

	@Override
	public int hashCode() {
		return url_small == null ? 0 : url_small.hashCode();
	}
}
