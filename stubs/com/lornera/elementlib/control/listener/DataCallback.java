// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.control.listener;

/**
 * Result of one request made through ServerDataManager, delivered on the main thread.
 * statusCode is the HTTP status (200 on success, -1 when no answer came back); obj is the body
 * parsed with Gson into the request's parse class, or null; json is the raw response body on
 * success and the error body or message otherwise.
 */
public interface DataCallback<T> {

	void processData(int statusCode, T obj, String json);
}
