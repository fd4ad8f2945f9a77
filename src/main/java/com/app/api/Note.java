/*
 * Parses a Note from JSON, with method_get choosing between two field layouts.
 */
package com.app.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Note {
	public long nid;
    public long owner_id;
    public String title;
    public String text;
    public long date = 0;
    public long ncom = -1;
    public static Note parse(JSONObject obj,boolean method_get) throws NumberFormatException, JSONException{
    	
    	Note note = new Note();
    	// Under method_get nid is read as a JSON number; otherwise it arrives as text and is
    	// parsed to long.
    	if(method_get)
    		note.nid = obj.getLong("nid");
    	else
    		note.nid = Long.parseLong(obj.optString("nid"));
    	if(method_get)
    		note.owner_id = Long.parseLong(obj.getString("uid"));
    	else note.owner_id = obj.getLong("owner_id");
    	
    	// A missing title throws JSONException.
    	note.title = Api.unescape(obj.getString("title"));
    	// On this path a missing ncom throws NumberFormatException; the other path's optLong gives
    	// 0, replacing the default -1.
    	if(method_get)
    		note.ncom = Long.parseLong(obj.optString("ncom"));
    	else 
    		note.ncom = obj.optLong("ncom");
    	note.text = obj.optString("text");
    	note.date = obj.optLong("date");
    	
    	return note;
    }
}
