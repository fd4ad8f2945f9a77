/*
 * An IOException subtype that carries only a message, so handlers that catch IOException also
 * receive it.
 */
package com.app.mybirthdayreminder.application;

import java.io.IOException;

public class WrongResponseCodeException extends IOException {
	private static final long serialVersionUID = 1L;

	public WrongResponseCodeException(String string) 
	{
		super(string);
	}
}
