package com.telravo.halp.modal;

/**
 * An employee's profile, as the profile reply gives it. Every value is the server's text;
 * ratings is a number such as "4.5".
 */
public class EmployeeDO {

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
	public String account_type;
	public String bio;
	public String fee;
	public String specialization;
	public String certificates;

	public EmployeeDO() {
	}
}
