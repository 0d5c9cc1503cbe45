package com.telravo.halp.modal;

/**
 * The "user" object of the profile reply, as shown on the user's own profile. Every value is
 * the server's text, counts included.
 */
public class UserNew {

	public String user_id;
	public String name;
	public String city;
	public String phone_number;
	public String about_yourself;
	public String profile_photo;
	public String thumb_url;
	public String photos;
	public String been_here;
	public String bookmarks;
	public String followers;
	public String following;
	public String follow;
	public String reviews;
	public String ratings;
	/**
	 * EmployeeDO adds no fields, so bio, fee, specialization and certificates live here for both.
	 */
	public String account_type;
	public String bio;
	public String fee;
	public String specialization;
	public String certificates;

	public UserNew() {
	}
}
