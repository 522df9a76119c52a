// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.common;

/**
 * Base of the app's ComParams. The app uses none of its members.
 */
public class ElementComParams {

	public ElementComParams() {
	}
}
