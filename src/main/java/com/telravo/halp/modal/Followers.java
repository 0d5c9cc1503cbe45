package com.telravo.halp.modal;

/**
 * One row of the following / followers list. following_user is "yes" when the signed-in user
 * follows this person.
 */
public class Followers {

	public String record_id;
	/**
	 * user_id, reviews and followers are ints, while record_id stays text.
	 */
	public int user_id;
	public String name;
	public String city;
	public String thumb_url;
	public int reviews;
	public int followers;
	public String following_user;
	public String self;

	public Followers() {
	}
}
