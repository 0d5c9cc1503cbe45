// Stands in for the app's REST backend: the backend's data, loaded from stubs/data/seed.json and kept in
// memory, with the look-ups, counts and JSON helpers the endpoint classes share.
package halpserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Store {

	final List<JSONObject> users, categories, establishments, employees, reviews, photos, comments,
			follows, actions, ratings, employeeRatings, reports;
	/** Uploaded photos by file name, served under images/ like the seed's images. */
	final Map<String, byte[]> uploads = new HashMap<>();
	final File imagesDir;
	/** The server's root URL, set once its port is known; image URLs start with it. */
	String base = "";
	/** Feed order: every review, photo, follow, action and rating gets the next number when it happens. */
	private long lastSeq = 0;

	Store(File seedFile) throws IOException, JSONException {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
		users = table(seed, "users");
		categories = table(seed, "categories");
		establishments = table(seed, "establishments");
		employees = table(seed, "employees");
		reviews = table(seed, "reviews");
		photos = table(seed, "photos");
		comments = table(seed, "comments");
		follows = table(seed, "follows");
		actions = table(seed, "actions");
		ratings = table(seed, "ratings");
		employeeRatings = table(seed, "employee_ratings");
		reports = table(seed, "reports");
		imagesDir = new File(seedFile.getAbsoluteFile().getParentFile(), "images");

		// The seed's events are numbered in the order of their timestamps.
		List<JSONObject> events = new ArrayList<>();
		events.addAll(reviews);
		events.addAll(photos);
		events.addAll(follows);
		events.addAll(actions);
		events.addAll(ratings);
		Collections.sort(events, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return when(a).compareTo(when(b));
			}
		});
		for (JSONObject event : events)
			stamp(event);
	}

	private static List<JSONObject> table(JSONObject seed, String name) throws JSONException {
		List<JSONObject> rows = new ArrayList<>();
		JSONArray array = seed.optJSONArray(name);
		for (int i = 0; array != null && i < array.length(); i++)
			rows.add(array.getJSONObject(i));
		return rows;
	}

	// ---- JSON helpers

	/** Builds an object from key, value pairs. */
	static JSONObject obj(Object... keysAndValues) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2)
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	/** A request's or row's value as text, "" when absent or JSON null. */
	static String s(JSONObject o, String key) {
		return o == null || o.isNull(key) ? "" : o.optString(key, "");
	}

	static String yesNo(boolean value) {
		return value ? "yes" : "no";
	}

	static JSONObject success(String message) throws JSONException {
		return obj("status", "success", "message", message);
	}

	static JSONObject failure(String message) throws JSONException {
		return obj("status", "failure", "display", "show", "message", message);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/** The time a row happened at: posted_on for reviews and photos, added_on for the rest. */
	static String when(JSONObject row) {
		return row.has("posted_on") ? s(row, "posted_on") : s(row, "added_on");
	}

	/** Gives a new event the next feed number. */
	void stamp(JSONObject row) throws JSONException {
		row.put("seq", ++lastSeq);
	}

	static long seq(JSONObject row) {
		return row.optLong("seq");
	}

	// ---- tables

	static JSONObject find(List<JSONObject> rows, String key, String value) {
		for (JSONObject row : rows)
			if (s(row, key).equals(value))
				return row;
		return null;
	}

	static List<JSONObject> where(List<JSONObject> rows, String key, String value) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject row : rows)
			if (s(row, key).equals(value))
				found.add(row);
		return found;
	}

	static String nextId(List<JSONObject> rows, String key) {
		long max = 0;
		for (JSONObject row : rows)
			max = Math.max(max, row.optLong(key));
		return String.valueOf(max + 1);
	}

	/** Sorts rows newest first by their numeric id. */
	static List<JSONObject> newestFirst(List<JSONObject> rows, final String idKey) {
		Collections.sort(rows, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong(idKey), a.optLong(idKey));
			}
		});
		return rows;
	}

	/**
	 * The rows after the cursor: all of them for "0" or "", those after the row whose key equals the
	 * cursor, or, when that row is gone, those with a smaller id (rows sorted newest first).
	 */
	static List<JSONObject> after(List<JSONObject> rows, String key, String cursor) {
		if (cursor.isEmpty() || cursor.equals("0"))
			return rows;
		for (int i = 0; i < rows.size(); i++)
			if (s(rows.get(i), key).equals(cursor))
				return rows.subList(i + 1, rows.size());
		List<JSONObject> older = new ArrayList<>();
		long last = cursor.matches("[0-9]+") ? Long.parseLong(cursor) : 0;
		for (JSONObject row : rows)
			if (row.optLong(key) < last)
				older.add(row);
		return older;
	}

	static <T> List<T> first(List<T> rows, int count) {
		return rows.subList(0, Math.min(count, rows.size()));
	}

	// ---- images

	/** The absolute URL of an image file, "" for none. */
	String image(String file) {
		return file.isEmpty() ? "" : base + "images/" + file;
	}

	/** The thumbnail URL; the app gets the full image by removing "/thumbs". */
	String thumb(String file) {
		return file.isEmpty() ? "" : base + "images/thumbs/" + file;
	}

	/** Keeps an uploaded image and answers its new file name. */
	String keep(byte[] image) {
		boolean png = image.length > 3 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
		String file = "upload_" + (uploads.size() + 1) + (png ? ".png" : ".jpg");
		uploads.put(file, image);
		return file;
	}

	/** The file an image URL (full or thumbnail) names. */
	static String fileOf(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	// ---- users

	/** The signed-in user a request comes from, by its login_id. */
	JSONObject caller(JSONObject request) {
		return find(users, "login_id", s(request, "login_id"));
	}

	JSONObject user(String userId) {
		return find(users, "user_id", userId);
	}

	/** The user a list is about: the caller when "self" is "yes" or no user_id came, else that user. */
	JSONObject subject(JSONObject request) {
		String userId = s(request, "user_id");
		if (s(request, "self").equals("yes") || userId.isEmpty() || userId.equals("null") || userId.equals("0"))
			return caller(request);
		return user(userId);
	}

	static String id(JSONObject user) {
		return user == null ? "" : s(user, "user_id");
	}

	boolean follows(JSONObject follower, JSONObject followed) {
		return findFollow(id(follower), id(followed)) != null;
	}

	JSONObject findFollow(String followerId, String followedId) {
		for (JSONObject row : follows)
			if (s(row, "user_id").equals(followerId) && s(row, "follows").equals(followedId))
				return row;
		return null;
	}

	/** The profile fields the app reads for a user, with the counts computed from the data. */
	JSONObject profile(JSONObject user, JSONObject viewer) throws JSONException {
		String userId = id(user);
		String photo = s(user, "photo");
		return obj("user_id", userId, "name", s(user, "name"), "city", s(user, "city"),
				"phone_number", s(user, "phone_number"), "about_yourself", s(user, "about_yourself"),
				"profile_photo", image(photo), "thumb_url", thumb(photo),
				"reviews", String.valueOf(reviewsBy(user, viewer).size()),
				"photos", String.valueOf(photosBy(userId).size()),
				"been_here", String.valueOf(actionsOf(userId, "been-here").size()),
				"bookmarks", String.valueOf(actionsOf(userId, "bookmark").size()),
				"followers", String.valueOf(where(follows, "follows", userId).size()),
				"following", String.valueOf(where(follows, "user_id", userId).size()),
				"ratings", String.valueOf(where(ratings, "user_id", userId).size()),
				"follow", yesNo(follows(viewer, user)), "account_type", s(user, "account_type"),
				"bio", s(user, "bio"), "fee", s(user, "fee"), "specialization", s(user, "specialization"),
				"certificates", s(user, "certificates"));
	}

	// ---- establishments

	JSONObject establishment(String establishmentId) {
		return find(establishments, "establishment_id", establishmentId);
	}

	/** The average of the users' ratings, "0.0" when nobody rated. */
	String rating(String establishmentId) {
		return average(where(ratings, "establishment_id", establishmentId));
	}

	static String average(List<JSONObject> rated) {
		double sum = 0;
		for (JSONObject row : rated)
			sum += row.optDouble("rate");
		return String.format(Locale.US, "%.1f", rated.isEmpty() ? 0 : sum / rated.size());
	}

	JSONObject findAction(String userId, String establishmentId, String action) {
		for (JSONObject row : actions)
			if (s(row, "user_id").equals(userId) && s(row, "establishment_id").equals(establishmentId)
					&& s(row, "action").equals(action))
				return row;
		return null;
	}

	List<JSONObject> actionsOf(String userId, String action) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject row : where(actions, "user_id", userId))
			if (s(row, "action").equals(action))
				found.add(row);
		return newestFirst(found, "action_id");
	}

	/** Distance in miles from the request's latitude/longitude (0 when it sent none). */
	static String distance(JSONObject establishment, JSONObject request) {
		double lat1, lng1;
		try {
			lat1 = Double.parseDouble(s(request, "latitude"));
			lng1 = Double.parseDouble(s(request, "longitude"));
		} catch (NumberFormatException e) {
			return "0.00";
		}
		double lat2 = establishment.optDouble("latitude"), lng2 = establishment.optDouble("longitude");
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return String.format(Locale.US, "%.2f", 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	// ---- reviews and photos

	JSONObject review(String reviewId) {
		return find(reviews, "review_id", reviewId);
	}

	/** A review counts once it has text; one made by a photo upload has none until it is saved. */
	static boolean written(JSONObject review) {
		return !s(review, "review").isEmpty();
	}

	boolean reportedBy(JSONObject review, JSONObject viewer) {
		for (JSONObject row : where(reports, "review_id", s(review, "review_id")))
			if (s(row, "user_id").equals(id(viewer)))
				return true;
		return false;
	}

	/** The written reviews the viewer may see, from the given ones, newest first. */
	List<JSONObject> visible(List<JSONObject> candidates, JSONObject viewer) {
		List<JSONObject> shown = new ArrayList<>();
		for (JSONObject review : candidates)
			if (written(review) && !reportedBy(review, viewer))
				shown.add(review);
		return newestFirst(shown, "review_id");
	}

	List<JSONObject> reviewsOf(String establishmentId, JSONObject viewer) {
		return visible(where(reviews, "establishment_id", establishmentId), viewer);
	}

	List<JSONObject> reviewsBy(JSONObject user, JSONObject viewer) {
		return visible(where(reviews, "user_id", id(user)), viewer);
	}

	List<JSONObject> photosOf(JSONObject review) {
		return newestFirst(where(photos, "review_id", s(review, "review_id")), "photo_id");
	}

	List<JSONObject> photosBy(String userId) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject photo : photos)
			if (s(review(s(photo, "review_id")), "user_id").equals(userId))
				found.add(photo);
		return newestFirst(found, "photo_id");
	}

	List<JSONObject> photosAt(String establishmentId) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject photo : photos)
			if (s(review(s(photo, "review_id")), "establishment_id").equals(establishmentId))
				found.add(photo);
		return newestFirst(found, "photo_id");
	}

	/** A review's photos as the review screens read them: thumb_url and image_url. */
	JSONArray photoPairs(JSONObject review) throws JSONException {
		JSONArray pairs = new JSONArray();
		for (JSONObject photo : photosOf(review))
			pairs.put(obj("thumb_url", thumb(s(photo, "file")), "image_url", image(s(photo, "file"))));
		return pairs;
	}

	List<JSONObject> commentsOn(JSONObject review) {
		return newestFirst(where(comments, "review_id", s(review, "review_id")), "comment_id");
	}

	JSONObject comment(JSONObject comment, JSONObject viewer) throws JSONException {
		JSONObject author = user(s(comment, "user_id"));
		return obj("comment_id", s(comment, "comment_id"), "commentor_id", id(author),
				"commentor_type", s(author, "account_type"), "commented_by", s(author, "name"),
				"profile_photo", thumb(s(author, "photo")), "commented_on", s(comment, "commented_on"),
				"comment", s(comment, "comment"), "self", yesNo(id(author).equals(id(viewer))));
	}

	/**
	 * Deletes the photos the URLs name that belong to the user. A review begun by an upload stays
	 * (unlisted until it has text), since the editor goes on saving and uploading under its id.
	 * Answers how many photos went.
	 */
	int deletePhotos(JSONObject user, JSONArray urls) {
		int deleted = 0;
		for (int i = 0; urls != null && i < urls.length(); i++) {
			JSONObject photo = find(photos, "file", fileOf(urls.optString(i)));
			if (photo == null)
				continue;
			JSONObject review = review(s(photo, "review_id"));
			if (user == null || !s(review, "user_id").equals(id(user)))
				continue;
			photos.remove(photo);
			deleted++;
		}
		return deleted;
	}
}
