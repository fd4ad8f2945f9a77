/*
 * A type with no fields or methods of its own.
 */
package com.app.api;

public class Comment {
}
