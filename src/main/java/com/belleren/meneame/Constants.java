/*
 * String keys for values put into and read from Bundles and Intent extras, so sender and receiver
 * agree on each key. NUM_KEY_ATTEMPTS is a plain number, not a key.
 */
package com.belleren.meneame;

public class Constants {

	/**
	 * CommentsFragment uses this key both for its article argument and for its saved comments;
	 * these are kept in different Bundles, so they do not clash.
	 */
	public final static String ARGUMENT = "ARGUMENT";
	public final static String URL_ARGUMENT = "URL_ARGUMENT";
	public final static String REFRESHABLE_ARGUMENT = "REFRESHABLE_ARGUMENT";
	public final static String ARGUMENT_VOTE_PERFORMED = "ARGUMENT_VOTE_PERFORMED";
	public final static String ID_ARGUMENT = "ID_ARGUMENT";
	public final static String SEARCHING = "SEARCHING";
	public final static String SEARCH_STRING = "SEARCH_STRING";
	public final static String SPINNER_STATUS = "SPINNER_STATUS";
	public final static String SPINNER_PERIOD = "SPINNER_PERIOD";
	public final static String SPINNER_SORT = "SPINNER_SORT";
	public final static String SPINNER_FIELD = "SPINNER_FIELD";
	public final static String QUERY_ARGUMENT = "QUERY_ARGUMENT";
	public final static String READABLE_QUERY_ARGUMENT = "READABLE_QUERY_ARGUMENT";
	public final static String FIRST_EXECUTION = "FIRST_EXECUTION";
	public final static int NUM_KEY_ATTEMPTS = 5;
}
