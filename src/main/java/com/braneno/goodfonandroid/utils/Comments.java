/*
 * Collects comments as a flat list in arrival order while linking each into a tree through parent,
 * childs and level. addToParent attaches by the parent's sid, looked up in a map from sid to list
 * index; add infers parents from levels alone and needs comments in display order. CommentsAdapter
 * copies the flat list into an array when created, so comments added later are not shown, and
 * indents each row by its level.
 */
package com.braneno.goodfonandroid.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braneno.goodfonandroid.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Comments {
	private final List<Comment> comments = new ArrayList<Comment>();
	/**
	 * Latest comment seen at each level, used by add() to find parents.
	 */
	private final List<Comment> lastList = new ArrayList<Comment>();
	/**
	 * Level add() is currently attaching at, with current as the parent given to comments there
	 * (null at level 0).
	 */
	private int thisLevel;
	private Comment current;

	final int getTotalCount() {
		return comments.size();
	}

	/**
	 * Maps a comment's sid to its index in comments; a repeated sid overwrites the entry, so later
	 * replies attach to the newest comment with that sid.
	 */
	private final Map<String, Integer> sidMap = new HashMap<String, Integer>();

	public final void addToParent(final String sid, final Comment c) {
		if (sid == null) {
			c.level = 0;
			comments.add(c);
			sidMap.put(c.sid, comments.size() - 1);
			return;
		}
		final Integer location = sidMap.get(sid);
		if (location != null) {
			final Comment lComment = comments.get(location);
			c.level = lComment.level + 1;
			lComment.childs.add(c);
			c.parent = lComment;
			comments.add(c);
			sidMap.put(c.sid, comments.size() - 1);
		} else {
			Utils.log("no parent founded, but link exists: " + sid + " parentLocation: ");
			c.level = 0;
			comments.add(c);
			sidMap.put(c.sid, comments.size() - 1);
		}
	}

	// Only for comments ordered by level; otherwise use addToParent()
	public final void add(final Comment c) {

		// Tracks the current parent by level using the most recent comments kept in lastList: a
		// comment back at a lower level shares the parent of the latest one there. This only works
		// when comments arrive in display order.
		if (c.level < thisLevel) {
			final int level = c.level;
			current = lastList.get(level).parent;
			thisLevel = level;
		} else if (c.level > thisLevel) {
			if (lastList.size() != thisLevel) {

				current = lastList.get(thisLevel);
				thisLevel++;
			}

		}
		comments.add(c);
		// Inserts at thisLevel rather than replacing, so older entries shift to higher indexes.
		lastList.add(thisLevel, c);
		c.parent = current;
		if (current != null) {
			current.childs.add(c);
		}
	}

	public static final class CommentsAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final Comment[] comments;

		public CommentsAdapter(final Activity activity, final Comments comments) {
			inflater = activity.getLayoutInflater();
			this.comments = new Comment[comments.getTotalCount()];
			comments.comments.toArray(this.comments);

		}

		@Override
		public final int getCount() {
			return comments.length;
		}

		@Override
		public final Object getItem(final int position) {
			// Returns the position itself, not the comment.
			return Integer.valueOf(position);
		}

		@Override
		public final long getItemId(final int position) {
			return position;
		}

		@Override
		public final View getView(final int position, final View convertView_, final ViewGroup parent) {
			View convertView = convertView_;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.comment_item, null);
				final Holder cholder = new Holder();
				cholder.text = (TextView) convertView.findViewById(R.id.comment_text);
				cholder.date = (TextView) convertView.findViewById(R.id.comment_date);
				cholder.user = (TextView) convertView.findViewById(R.id.comment_user);
				cholder.vote = (TextView) convertView.findViewById(R.id.comment_vote);
				cholder.position = -1;
				convertView.setTag(cholder);
			}
			final Holder cholder = (Holder) convertView.getTag();
			// A recycled row already bound to this position is returned without rebinding; the
			// initial -1 forces the first bind.
			if (cholder.position != position) {
				final Comment comment = comments[position];
				cholder.position = position;
				cholder.text.setText(comment.text);
				cholder.date.setText(comment.date);
				cholder.user.setText(comment.user);
				cholder.vote.setText(comment.voteString);
				// Eight pixels of left padding per level: level 2 gives 16.
				convertView.setPadding(comment.level << 3, 0, 0, 0);
			}
			return convertView;
		}

		private static final class Holder {
			int position;
			TextView text;
			TextView date;
			TextView user;
			TextView vote;
		}
	}

	public final CommentsAdapter newCommentsAdapter(final Activity activity) {
		return new CommentsAdapter(activity, this);
	}

	public static final class Comment {
		public int vote;
		public int level;
		public String date;
		public String sid;
		public String user;
		public String voteString;
		public String text;

		public final List<Comment> childs = new ArrayList<Comment>();
		public Comment parent;

		/**
		 * Ascending by vote; equal votes fall back to comparing date strings. Example: votes 3 and
		 * 5 give -2, so the 3-vote comment sorts first.
		 */
		public static final Comparator<Comment> SORT_VOTE = new Comparator<Comment>() {
			public final int compare(final Comment s1, final Comment s2) {
				final int difference = s1.vote - s2.vote;
				return difference == 0 ? s1.date.compareTo(s2.date) : difference;
			}
		};
	}
}
