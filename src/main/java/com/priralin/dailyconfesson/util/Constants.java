package com.priralin.dailyconfesson.util;

/**
 * All values are fixed when the class loads. HOST_URL reads its system property only once, so
 * setting the property later changes nothing.
 */
public class Constants {

	// Address of the web API. By default the API stand-in on this machine (stubs/server);
	// the system property "dailyconfession.host" points the app at another one.
	public static final String HOST_URL = System.getProperty("dailyconfession.host", "http://localhost:8089");

	// Picture files (and their thumb_ versions) and user avatars: Constants.PICS_URL + filename
	public static final String PICS_URL = HOST_URL + "/pics/";
	public static final String AVATARS_URL = HOST_URL + "/avatars/";

	// API paths: Constants.HOST_URL + Constants.API_...
	public static final String API_BLESSING_PICTURE = "/api/blessing_picture";
	/**
	 * Each path is appended to HOST_URL; for example, HOST_URL + API_ADD_LIKE ends in
	 * /api/add_like.
	 */
	public static final String API_GET_ALL_PICS = "/api/all_pics";
	public static final String API_GET_LIKED_PICS = "/api/liked_pics";
	public static final String API_GET_LIKED_BY_USER_PICS = "/api/liked_by_user_pics";
	public static final String API_GET_LIKE = "/api/get_like";
	public static final String API_ADD_LIKE = "/api/add_like";
	public static final String API_UNLIKE = "/api/unlike";
	public static final String API_REGISTRATION = "/api/registration";
	public static final String API_AUTHORIZATION = "/api/authorization";
	public static final String API_GET_AVATAR = "/api/avatar";
	public static final String API_ADD_COMMENT = "/api/add_comment";
	public static final String API_GET_COMMENTS_FOR_PIC = "/api/comments_for_pic";
}
