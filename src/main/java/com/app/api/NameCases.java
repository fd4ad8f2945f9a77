/*
 * String codes for the grammatical cases in which a name can be requested.
 */
package com.app.api;

/**
 * Значение падежа имени/фамилии
 */
public class NameCases
{
	public static final String NOM = "nom";
    /**
     * GET holds the code "gen", not "get".
     */
    public static final String GET = "gen";
    public static final String DAT = "dat";
    public static final String ACC = "acc";
    public static final String INS = "ins";
    public static final String ABL = "abl"; 
}
