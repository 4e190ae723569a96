/*
 * Three picture kinds, Image, Gif and Video, carrying no data.
 */
package com.braneno.goodfonandroid.utils;

public enum PictureType {
	Image, Gif, Video
}
