/*
 * Declares an empty class with no fields or methods.
 */
package com.talbevik.androidsdk;

public class NDContext {
}
