/*
 * Privacy levels expressed as the string codes "0" through "3" rather than as numbers.
 */
package com.app.api;

public class Constants {
	public static final String PrivacyAll = "0";
    public static final String PrivacyOnlyFriends = "1";
    public static final String PrivacyAllFriends = "2";
    public static final String PrivacyOnlyMe = "3";

    /**
     * Comment privacy reuses the same four codes as the general privacy values above.
     */
    public static final String CommentPrivacyAll = "0";
    public static final String CommentPrivacyOnlyFriends = "1";
    public static final String CommentPrivacyAllFriends = "2";
    public static final String CommentPrivacyOnlyMe = "3";
    
}
