/*
 * Holds a single private name field and no accessors.
 */
package com.talbevik.util;

public class ItemContacts {
	private String name;
}
