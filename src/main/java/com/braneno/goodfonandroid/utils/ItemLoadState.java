package com.braneno.goodfonandroid.utils;

/**
 * Which picture of an item is loaded: the grid thumbnail, the wallpaper-size image or the original.
 */
public enum ItemLoadState {
	small_thumb, wall_size, original_size
}
