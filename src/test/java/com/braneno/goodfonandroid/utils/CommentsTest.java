package com.braneno.goodfonandroid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Arrays;

public class CommentsTest {

	/**
	 * Comments come in display order with their levels; each hangs under the nearest earlier comment one level up.
	 */
	@Test
	public void addBuildsTheTreeFromTheLevels() {
		final Comments comments = new Comments();
		final int[] levels = { 0, 1, 2, 1, 0, 1 };
		final Comments.Comment[] c = new Comments.Comment[levels.length];
		for (int i = 0; i < levels.length; i++) {
			c[i] = new Comments.Comment();
			c[i].level = levels[i];
			comments.add(c[i]);
		}
		final Comments.Comment[] parents = { null, c[0], c[1], c[0], null, c[4] };
		for (int i = 0; i < levels.length; i++) {
			assertSame("comment " + i, parents[i], c[i].parent);
		}
		assertEquals(Arrays.asList(c[1], c[3]), c[0].childs);
		assertEquals(Arrays.asList(c[5]), c[4].childs);
	}
}
