package com.telravo.halp.modal;

/**
 * The signed-in user as HalpDB stores it (one row in the user table), and the values the profile
 * and drawer screens show. The counts are kept as text because they go straight to TextViews.
 */
public class User {

	public String name;
	public String email;
	public String password;
	public String server_token;
	/**
	 * Login sets this to "NATIVE" for an email sign-in.
	 */
	public String login_type;
	public String phone;
	public String about;
	public String current_location;
	public String login_id;
	public String user_followers;
	public String user_following;
	public String user_reviews;
	public String user_beenhere;
	public String user_bookmarks;
	public String user_rating;
	public String photoURL;
	public String user_id;
	/**
	 * Login leaves this null.
	 */
	public String device_token;

	public User() {
	}
}
