// Stands in for the app's REST backend: the endpoints about people (sign-in, profiles, profile edits,
// password, follows, the feed, a user's reviews, photos, follows and saved places), computed from and
// into the Store.
package halpserver;

import static halpserver.Store.after;
import static halpserver.Store.failure;
import static halpserver.Store.first;
import static halpserver.Store.id;
import static halpserver.Store.obj;
import static halpserver.Store.s;
import static halpserver.Store.success;
import static halpserver.Store.where;
import static halpserver.Store.yesNo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class People {

	static final int PHOTO_PAGE = 10, LIST_PAGE = 10, FEED_PAGE = 10, PHOTOS_SHOWN = 4;

	private final Store store;

	People(Store store) {
		this.store = store;
	}

	/** user/signin: checks the password and answers the user with the profile fields. */
	JSONObject signIn(JSONObject request) throws JSONException {
		for (JSONObject user : store.users) {
			if (s(user, "email").equalsIgnoreCase(s(request, "email").trim()) && s(user, "password").equals(s(request, "password"))) {
				JSONObject answer = obj("status", "success", "message", "Login successful", "login_id", s(user, "login_id"),
						"email", s(user, "email"));
				JSONObject profile = store.profile(user, user);
				for (Iterator<?> keys = profile.keys(); keys.hasNext();) {
					String key = (String) keys.next();
					answer.put(key, profile.get(key));
				}
				return answer;
			}
		}
		return obj("status", "failure", "message", "Invalid email or password.");
	}

	/** GET profile/{login_id}/{self|user|emp}/{id}: a user's or an employee's profile. */
	JSONObject profile(String loginId, String type, String profileId) throws JSONException {
		JSONObject viewer = Store.find(store.users, "login_id", loginId);
		JSONObject user = null;
		if (type.equals("self"))
			user = viewer;
		else if (type.equals("user"))
			user = store.user(profileId);
		else if (type.equals("emp"))
			return employee(profileId);
		if (user == null)
			return obj("status", "failure", "message", "This profile is not available.");
		return obj("status", "success", "message", "", "user", store.profile(user, viewer));
	}

	private JSONObject employee(String employeeId) throws JSONException {
		JSONObject employee = Store.find(store.employees, "employee_id", employeeId);
		if (employee == null)
			return obj("status", "failure", "message", "This profile is not available.", "user", new JSONObject());
		JSONObject e = store.establishment(s(employee, "establishment_id"));
		String photo = s(employee, "photo");
		JSONObject user = obj("user_id", employeeId, "name", s(employee, "name"), "city", s(e, "city"),
				"phone_number", s(e, "phone"), "about_yourself", "Works at " + s(e, "name"),
				"profile_photo", store.image(photo), "thumb_url", store.thumb(photo), "photos", "0", "been_here", "0",
				"bookmarks", "0", "followers", "0", "following", "0", "follow", "no", "reviews", "0",
				"ratings", Store.average(where(store.employeeRatings, "employee_id", employeeId)),
				"account_type", "employee", "bio", s(employee, "bio"), "fee", s(employee, "fee"),
				"specialization", s(employee, "specialization"), "certificates", s(employee, "certificates"));
		return obj("status", "success", "message", "", "user", user);
	}

	/** profile/update: name, city, phone (answered later as phone_number) and about_yourself. */
	JSONObject update(JSONObject request) throws JSONException {
		JSONObject user = store.caller(request);
		if (user == null)
			return failure("Please sign in again.");
		if (s(request, "name").trim().isEmpty())
			return failure("Please enter your name.");
		user.put("name", s(request, "name").trim());
		user.put("city", s(request, "city").trim());
		user.put("phone_number", s(request, "phone").trim());
		user.put("about_yourself", s(request, "about_yourself").trim());
		return success("Profile updated successfully.");
	}

	/** profile/remove-picture */
	JSONObject removePicture(JSONObject request) throws JSONException {
		JSONObject user = store.caller(request);
		if (user == null)
			return failure("Please sign in again.");
		user.put("photo", "");
		return success("Profile picture removed.");
	}

	/** upload/myprofile/{login_id}: the uploaded photo becomes the user's picture. */
	JSONObject upload(String loginId, byte[] image) throws JSONException {
		JSONObject user = Store.find(store.users, "login_id", loginId);
		if (user == null || image == null)
			return failure("The photo could not be uploaded.");
		user.put("photo", store.keep(image));
		return obj("status", "success", "message", "Profile picture updated.", "profile_url", store.image(s(user, "photo")));
	}

	/** user/change-password: the old password must match. */
	JSONObject changePassword(JSONObject request) throws JSONException {
		JSONObject user = store.caller(request);
		if (user == null)
			return failure("Please sign in again.");
		if (!s(user, "password").equals(s(request, "old_password")))
			return failure("Your old password is incorrect.");
		if (s(request, "new_password").length() < 6)
			return failure("The new password must have at least 6 characters.");
		user.put("password", s(request, "new_password"));
		return success("Your password has been changed.");
	}

	/** user/follow: follow "yes" or "no" ("" turns it over); answers the state after it. */
	JSONObject follow(JSONObject request) throws JSONException {
		JSONObject user = store.caller(request);
		JSONObject other = store.user(s(request, "user_id"));
		if (user == null || other == null || user == other)
			return failure("You cannot follow this user.");
		JSONObject row = store.findFollow(id(user), id(other));
		String follow = s(request, "follow");
		boolean following = follow.equals("yes") || (follow.isEmpty() && row == null);
		if (following && row == null) {
			row = obj("follow_id", Store.nextId(store.follows, "follow_id"), "user_id", id(user), "follows", id(other),
					"added_on", Store.now());
			store.stamp(row);
			store.follows.add(row);
		} else if (!following && row != null) {
			store.follows.remove(row);
		}
		return obj("status", "success", "message", (following ? "You follow " : "You no longer follow ") + s(other, "name") + ".",
				"following", yesNo(following));
	}

	/** user/reviews: the user's reviews, newest first. */
	JSONObject reviews(JSONObject request) throws JSONException {
		JSONObject viewer = store.caller(request), user = store.subject(request);
		if (user == null)
			return failure("This user is not available.");
		JSONArray rows = new JSONArray();
		for (JSONObject review : after(store.reviewsBy(user, viewer), "review_id", s(request, "last_review_id"))) {
			JSONObject e = store.establishment(s(review, "establishment_id"));
			JSONArray thumbs = new JSONArray();
			for (JSONObject photo : store.photosOf(review))
				thumbs.put(store.thumb(s(photo, "file")));
			rows.put(obj("review_id", s(review, "review_id"), "establishment_id", s(e, "establishment_id"),
					"banner_url", store.image(s(e, "banner")), "establishment_name", s(e, "name"),
					"establishment_locality", s(e, "locality"), "establishment_address1", s(e, "address1"),
					"establishment_address2", s(e, "address2"), "posted_on", s(review, "posted_on"),
					"review", s(review, "review"), "remaining_count", String.valueOf(Math.max(0, thumbs.length() - PHOTOS_SHOWN)),
					"comments", String.valueOf(store.commentsOn(review).size()), "self", yesNo(user == viewer),
					"photos", thumbs));
		}
		return obj("status", "success", "message", "", "reviews", rows);
	}

	/** user/photos: a page of the user's photos after last_index_id, newest first. */
	JSONObject photos(JSONObject request) throws JSONException {
		JSONObject viewer = store.caller(request), user = store.subject(request);
		List<JSONObject> page = first(after(store.photosBy(id(user)), "photo_id", s(request, "last_index_id")), PHOTO_PAGE);
		if (user == null || page.isEmpty())
			return failure("No more photos.");
		JSONArray rows = new JSONArray();
		for (JSONObject photo : page) {
			JSONObject e = store.establishment(s(store.review(s(photo, "review_id")), "establishment_id"));
			rows.put(obj("index_id", s(photo, "photo_id"), "banner_url", store.image(s(e, "banner")),
					"establishment_id", s(e, "establishment_id"), "establishment_name", s(e, "name"),
					"posted_on", s(photo, "posted_on"), "photo_url", store.image(s(photo, "file")),
					"self", yesNo(user == viewer)));
		}
		return obj("status", "success", "message", "", "photos", rows);
	}

	/** user/followers: everyone the user follows, or everyone following the user (always under "followers"). */
	JSONObject followers(JSONObject request) throws JSONException {
		JSONObject viewer = store.caller(request), user = store.subject(request);
		if (user == null)
			return failure("This user is not available.");
		boolean following = s(request, "follow_type").equals("following");
		List<JSONObject> links = Store.newestFirst(where(store.follows, following ? "user_id" : "follows", id(user)), "follow_id");
		JSONArray rows = new JSONArray();
		for (JSONObject link : links) {
			JSONObject other = store.user(s(link, following ? "follows" : "user_id"));
			rows.put(obj("record_id", s(link, "follow_id"), "user_id", id(other), "name", s(other, "name"),
					"city", s(other, "city"), "thumb_url", store.thumb(s(other, "photo")),
					"reviews", String.valueOf(store.reviewsBy(other, viewer).size()),
					"followers", String.valueOf(where(store.follows, "follows", id(other)).size()),
					"following_user", yesNo(store.follows(viewer, other)), "self", yesNo(other == viewer)));
		}
		return obj("status", "success", "message", "", "followers", rows);
	}

	/** user/list-actions: a page of the user's bookmarks or been-here places; no "establishments" at the end. */
	JSONObject listActions(JSONObject request) throws JSONException {
		JSONObject viewer = store.caller(request), user = store.subject(request);
		if (user == null)
			return failure("This user is not available.");
		List<JSONObject> page = first(after(store.actionsOf(id(user), s(request, "action")), "action_id",
				s(request, "last_record_id")), LIST_PAGE);
		if (page.isEmpty())
			return success("No more places.");
		JSONArray rows = new JSONArray();
		for (JSONObject action : page) {
			JSONObject e = store.establishment(s(action, "establishment_id"));
			JSONObject category = Store.find(store.categories, "category_id", s(e, "category_id"));
			rows.put(obj("action_id", s(action, "action_id"), "establishment_id", s(e, "establishment_id"),
					"establishment_name", s(e, "name"), "address", s(e, "address1") + ", " + s(e, "locality"),
					"self", yesNo(user == viewer), "ratings", store.rating(s(e, "establishment_id")),
					"banner_url", store.image(s(e, "banner")), "category_name", s(category, "category_name")));
		}
		return obj("status", "success", "message", "", "establishments", rows);
	}

	/**
	 * user/feed: what the caller and the people they follow did (photos added, reviews written, people
	 * followed, check-ins, ratings), newest first, a page after last_index_id.
	 */
	JSONObject feed(JSONObject request) throws JSONException {
		JSONObject viewer = store.caller(request);
		if (viewer == null)
			return failure("Please sign in again.");
		Set<String> actors = new HashSet<>();
		actors.add(id(viewer));
		for (JSONObject link : where(store.follows, "user_id", id(viewer)))
			actors.add(s(link, "follows"));

		List<JSONObject> items = new ArrayList<>();
		for (JSONObject review : store.reviews) {
			if (!actors.contains(s(review, "user_id")) || store.reportedBy(review, viewer))
				continue;
			List<JSONObject> photos = store.photosOf(review);
			if (Store.written(review))
				items.add(reviewItem("reviews", "reviewed", review, review, photos, viewer));
			if (!photos.isEmpty())
				items.add(reviewItem("photos", "added photos to", review, photos.get(0), photos, viewer));
		}
		for (JSONObject link : store.follows) {
			if (!actors.contains(s(link, "user_id")))
				continue;
			JSONObject followed = store.user(s(link, "follows"));
			JSONObject item = item("following", "started following", link, store.user(s(link, "user_id")), null, viewer);
			item.put("following_id", id(followed));
			item.put("following_name", s(followed, "name"));
			item.put("following_thumb_url", store.thumb(s(followed, "photo")));
			item.put("reviews_count", String.valueOf(store.reviewsBy(followed, viewer).size()));
			item.put("followers_count", String.valueOf(where(store.follows, "follows", id(followed)).size()));
			items.add(item);
		}
		for (JSONObject action : store.actions)
			if (s(action, "action").equals("check-in") && actors.contains(s(action, "user_id")))
				items.add(item("check-in", "checked in at", action, store.user(s(action, "user_id")),
						store.establishment(s(action, "establishment_id")), viewer));
		for (JSONObject rating : store.ratings)
			if (actors.contains(s(rating, "user_id")))
				items.add(item("ratings", "rated " + s(rating, "rate") + " for", rating, store.user(s(rating, "user_id")),
						store.establishment(s(rating, "establishment_id")), viewer));

		Collections.sort(items, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("index_id"), a.optLong("index_id"));
			}
		});
		List<JSONObject> page = first(after(items, "index_id", s(request, "last_index_id")), FEED_PAGE);
		if (page.isEmpty())
			return failure("No more updates.");
		return obj("status", "success", "message", "", "feeds", new JSONArray(page));
	}

	/** A review's feed item: its text or its photos (the event is the review, or its newest photo). */
	private JSONObject reviewItem(String type, String label, JSONObject review, JSONObject event, List<JSONObject> photos,
			JSONObject viewer) throws JSONException {
		JSONObject item = item(type, label, event, store.user(s(review, "user_id")),
				store.establishment(s(review, "establishment_id")), viewer);
		JSONArray urls = new JSONArray();
		for (JSONObject photo : photos)
			urls.put(store.image(s(photo, "file")));
		item.put("review_id", s(review, "review_id"));
		item.put("comments_count", String.valueOf(store.commentsOn(review).size()));
		item.put("establishment_review", obj("text", s(review, "review"),
				"more_photos", String.valueOf(Math.max(0, photos.size() - PHOTOS_SHOWN)), "photos", urls));
		return item;
	}

	/** A feed item with every key the app reads; the ones its kind does not use are "". */
	private JSONObject item(String type, String label, JSONObject event, JSONObject actor, JSONObject e, JSONObject viewer)
			throws JSONException {
		return obj("feed_type", type, "user_id", id(actor), "user_name", s(actor, "name"),
				"user_thumb_url", store.thumb(s(actor, "photo")), "label", label, "user_account_type", s(actor, "account_type"),
				"added_on", Store.when(event), "establishment_id", s(e, "establishment_id"),
				"banner_url", e == null ? "" : store.image(s(e, "banner")), "establishment_name", s(e, "name"),
				"establishment_address", s(e, "address1"), "establishment_city", s(e, "city"),
				"following_id", "", "following_thumb_url", "", "following_name", "", "reviews_count", "",
				"review_id", "", "followers_count", "", "comments_count", "", "self", yesNo(actor == viewer),
				"index_id", String.valueOf(Store.seq(event)), "establishment_review", new JSONObject());
	}
}
