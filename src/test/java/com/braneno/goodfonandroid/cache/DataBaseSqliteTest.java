/*
 * Exercises DataBaseSqlite's saved, apply and favourite lists on two items. Their small URLs get
 * System.nanoTime appended, so they don't match rows left by other tests.
 */
package com.braneno.goodfonandroid.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.braneno.goodfonandroid.utils.ItemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataBaseSqliteTest {

	private static ItemInfo item(final String name) {
		final ItemInfo ii = new ItemInfo();
		ii.url_small = "http://db.test/" + name + System.nanoTime();
		ii.filename_original = ii.url_small + ".jpg";
		return ii;
	}

	@Test
	public void listsLinkToTheItemsAndDeletesDropThem() {
		DataBaseSqlite.init(RuntimeEnvironment.getApplication());
		final DataBaseSqlite db = DataBaseSqlite.getInstance();
		final ItemInfo a = item("a");
		final ItemInfo b = item("b");
		db.addItem(a, 3);
		a.sizes = "800x600";
		// Item a is changed to carry sizes between its two adds.
		db.changeItem(a, 666);
		db.addItem(b, 5);
		db.addItem(a, 7);
		// The assertions below expect addApplyLast to put a, the item added last, at the head of
		// the apply list.
		db.addApplyLast();
		db.putToFavs(Arrays.asList(a, b));
		// Putting b into favourites a second time leaves it ahead of a, as the expected order b, a
		// shows.
		db.putToFavs(Arrays.asList(b));
		// getFromIndex must show a with the sizes set before changeItem, and must leave b out even
		// though b was added too.
		final List<ItemInfo> saved = db.getFromIndex();
		assertEquals("800x600", saved.get(saved.indexOf(a)).sizes);
		assertFalse(saved.contains(b));
		assertEquals(a, db.getFromApply().get(0));
		assertEquals(Arrays.asList(b, a), db.getFromFav().subList(0, 2));

		db.deleteFromFav(Arrays.asList(b));
		assertEquals(a, db.getFromFav().get(0));
		db.deleteFromApply(Arrays.asList(a));
		assertFalse(db.getFromApply().contains(a));
		db.deleteFromSaved(Arrays.asList(a));
		assertFalse(db.getFromIndex().contains(a));
	}
}
