/*
 * Holds a count together with the Comment objects gathered for one listing.
 */
package com.app.api;

import java.util.ArrayList;

public class CommentList {
	public int count;
	public ArrayList<Comment> comments = new ArrayList<Comment>();
}
