package com.braneno.goodfonandroid.fragments;

import com.braneno.goodfonandroid.utils.ItemInfo;

import java.util.List;

/**
 * Removes items from the database list that a screen shows.
 */
public interface DatabaseManager {
	void deleteFrom(List<ItemInfo> items);
}
