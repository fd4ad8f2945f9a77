/*
 * Holds a saved photo's id and owner id, as saveWallPhoto fills them.
 */
package com.app.api;

public class Photo {
	public long pid;
	public long owner_id;
}
