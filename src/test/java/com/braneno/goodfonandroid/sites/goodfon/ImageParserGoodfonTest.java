package com.braneno.goodfonandroid.sites.goodfon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.braneno.goodfonandroid.TestUtils;
import com.braneno.goodfonandroid.utils.Comments;
import com.braneno.goodfonandroid.utils.ItemInfo;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageParserGoodfonTest {

	/**
	 * An item of the old lists (no sizes, the image server in url_original) gets its size, urls and file names
	 * from the page, then its tags and its comments with their reply levels.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void parsesSizesTagsAndComments() throws Exception {
		TestUtils.startSites();
		final ItemInfo ii = new ItemInfo();
		ii.sid = "1001";
		ii.url_original = "img1";
		new ImageParserGoodfon(ii).parse();
		assertEquals("1920x1080", ii.sizes);
		assertEquals("http://img1.goodfon.ru/image/1001-1920x1080.jpg", ii.url_original);
		assertEquals(ii.url_original, ii.url_big);
		assertEquals("goodfon_1001-1920x1080.jpg", ii.filename_original);
		assertEquals(3, ii.tags.length);
		assertEquals("trees", ii.tags[1].name);

		final Activity activity = Robolectric.buildActivity(Activity.class).get();
		assertEquals("0 ivan 21.05.2013, 10:15:00 3 Beautiful forest, thanks!\n"
				+ "1 anna 21.05.2013, 11:00:00 1 Agree, a very calm picture.\n"
				+ "2 ivan 21.05.2013, 12:30:00 0 :)\n"
				+ "0 Anonymous 22.05.2013, 09:00:00 -1 Too green for me.\n",
				TestUtils.commentRows(ii.comments.newCommentsAdapter(activity)));
		// the comment after the replies is top-level again: no parent, and no child of the first
		final Field list = Comments.class.getDeclaredField("comments");
		list.setAccessible(true);
		final List<Comments.Comment> comments = (List<Comments.Comment>) list.get(ii.comments);
		assertNull(comments.get(3).parent);
		assertEquals(List.of(comments.get(1)), comments.get(0).childs);
	}
}
