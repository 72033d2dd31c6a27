package com.minonix.iportal.util;

import java.util.List;

/**
 * Receives the list a query to the server produced.
 */
public interface QueryNetListener<T> {

	/**
	 * Receives the list the query produced; T is the type of its elements.
	 */
	void queryDone(List<T> t);
}
