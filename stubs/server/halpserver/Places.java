// Stands in for the app's REST backend: the endpoints about categories and establishments (lists,
// detail, bookmark / check-in / been-here, photos, ratings, compare), computed from the Store.
package halpserver;

import static halpserver.Store.after;
import static halpserver.Store.failure;
import static halpserver.Store.first;
import static halpserver.Store.id;
import static halpserver.Store.obj;
import static halpserver.Store.s;
import static halpserver.Store.where;
import static halpserver.Store.yesNo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Places {

	static final int LIST_PAGE = 5, PHOTO_PAGE = 10, STRIP = 4, REVIEWS_SHOWN = 3;
	static final String[] DAYS = {"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};

	private final Store store;

	Places(Store store) {
		this.store = store;
	}

	/** tag/all: every category with its picture and tags. */
	JSONObject tags(JSONObject request) throws JSONException {
		JSONArray categories = new JSONArray();
		for (JSONObject category : store.categories)
			categories.put(obj("category_id", s(category, "category_id"), "category_name", s(category, "category_name"),
					"image_url", store.image(s(category, "image")), "tags", category.getJSONArray("tags")));
		return obj("status", "success", "message", "", "categories", categories);
	}

	/** establishment/nearby: every match, in the requested order. */
	JSONObject nearby(JSONObject request) throws JSONException {
		return obj("status", "success", "message", "", "establishments", rows(matching(request), request));
	}

	/** establishment/all: one page of matches after last_establishment_id, and how many remain. */
	JSONObject all(JSONObject request) throws JSONException {
		List<JSONObject> rest = after(matching(request), "establishment_id", s(request, "last_establishment_id"));
		List<JSONObject> page = first(rest, LIST_PAGE);
		return obj("status", "success", "message", "", "establishments", rows(page, request),
				"remaining_establishments", String.valueOf(rest.size() - page.size()));
	}

	/** The establishments with any of the tags (sent as one comma-joined string) whose name or locality holds the search text, sorted. */
	private List<JSONObject> matching(final JSONObject request) {
		Set<String> tags = new HashSet<>();
		JSONArray sent = request.optJSONArray("tags");
		for (int i = 0; sent != null && i < sent.length(); i++)
			for (String tag : sent.optString(i).split(","))
				if (!tag.trim().isEmpty())
					tags.add(tag.trim());
		String text = s(request, "search_by").trim().toLowerCase(Locale.US);

		List<JSONObject> found = new ArrayList<>();
		for (JSONObject establishment : store.establishments) {
			if (!tags.isEmpty() && Collections.disjoint(tags, tagsOf(establishment)))
				continue;
			if (!text.isEmpty() && !s(establishment, "name").toLowerCase(Locale.US).contains(text)
					&& !s(establishment, "locality").toLowerCase(Locale.US).contains(text))
				continue;
			found.add(establishment);
		}
		final String sortBy = s(request, "sort_by");
		Comparator<JSONObject> order = new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				int byKey = Double.compare(sortKey(a, sortBy, request), sortKey(b, sortBy, request));
				return byKey != 0 ? byKey : Long.compare(a.optLong("establishment_id"), b.optLong("establishment_id"));
			}
		};
		Collections.sort(found, s(request, "order_by").equals("desc") ? Collections.reverseOrder(order) : order);
		return found;
	}

	private double sortKey(JSONObject establishment, String sortBy, JSONObject request) {
		if (sortBy.equals("rate"))
			return Double.parseDouble(store.rating(s(establishment, "establishment_id")));
		if (sortBy.equals("popularity") || sortBy.equals("cost"))
			return establishment.optDouble(sortBy);
		return Double.parseDouble(Store.distance(establishment, request));
	}

	private static Set<String> tagsOf(JSONObject establishment) {
		Set<String> tags = new HashSet<>();
		JSONArray array = establishment.optJSONArray("tags");
		for (int i = 0; array != null && i < array.length(); i++)
			tags.add(array.optString(i));
		return tags;
	}

	/** The list rows the map, the list and the search results read. */
	private JSONArray rows(List<JSONObject> establishments, JSONObject request) throws JSONException {
		JSONObject viewer = store.caller(request);
		JSONArray rows = new JSONArray();
		for (JSONObject e : establishments) {
			String estId = s(e, "establishment_id");
			rows.put(obj("establishment_id", estId, "establishment_name", s(e, "name"),
					"establishment_address1", s(e, "address1"), "establishment_address2", s(e, "address2"),
					"establishment_locality", s(e, "locality"), "establishment_city", s(e, "city"),
					"establishment_phone", s(e, "phone"), "latitude", s(e, "latitude"), "longitude", s(e, "longitude"),
					"establishment_rating", store.rating(estId), "banner_url", store.image(s(e, "banner")),
					"total_photos", String.valueOf(store.photosAt(estId).size()),
					"total_reviews", String.valueOf(store.reviewsOf(estId, viewer).size()),
					"book_mark", yesNo(store.findAction(id(viewer), estId, "bookmark") != null),
					"distance", Store.distance(e, request)));
		}
		return rows;
	}

	/** establishment/get: everything the establishment screen shows, with the caller's own flags. */
	JSONObject get(JSONObject request) throws JSONException {
		JSONObject e = store.establishment(s(request, "establishment_id"));
		if (e == null)
			return failure("This establishment is not available.");
		JSONObject viewer = store.caller(request);
		String estId = s(e, "establishment_id"), userId = id(viewer);

		List<JSONObject> photos = store.photosAt(estId);
		JSONArray urls = new JSONArray(), thumbs = new JSONArray();
		for (JSONObject photo : photos)
			urls.put(store.image(s(photo, "file")));
		for (JSONObject photo : first(photos, STRIP))
			thumbs.put(store.thumb(s(photo, "file")));

		JSONObject timings = new JSONObject();
		JSONObject days = e.optJSONObject("timings");
		for (String day : DAYS)
			if (days != null && days.has(day))
				timings.put(day, days.getJSONArray(day));

		JSONObject establishment = obj("establishment_id", estId, "name", s(e, "name"),
				"address1", s(e, "address1"), "address2", s(e, "address2"), "locality", s(e, "locality"),
				"city", s(e, "city"), "phone", s(e, "phone"), "distance", Store.distance(e, request),
				"establishment_ratings", store.rating(estId), "latitude", s(e, "latitude"), "longitude", s(e, "longitude"),
				"banner", store.image(s(e, "banner")),
				"bookmark", yesNo(store.findAction(userId, estId, "bookmark") != null),
				"check_in", yesNo(store.findAction(userId, estId, "check-in") != null),
				"been_here", yesNo(store.findAction(userId, estId, "been-here") != null),
				"rating", yesNo(findRating(store.ratings, userId, "establishment_id", estId) != null),
				"establishment_link", store.base + "establishment/" + estId,
				"photos", obj("remaining", String.valueOf(photos.size() - thumbs.length()), "urls", urls, "thumb_urls", thumbs),
				"features", e.has("features") ? e.getJSONArray("features") : new JSONArray(),
				"rate_cards", rateCards(e), "timings", timings, "employees", employees(estId),
				"reviews", reviews(estId, viewer));
		return obj("status", "success", "message", "", "establishment", establishment);
	}

	private JSONObject rateCards(JSONObject e) throws JSONException {
		JSONArray cards = new JSONArray();
		JSONArray seeded = e.optJSONArray("rate_cards");
		for (int i = 0; seeded != null && i < seeded.length(); i++) {
			JSONObject card = seeded.getJSONObject(i);
			cards.put(obj("rate_card_id", s(card, "rate_card_id"), "card_url", store.image(s(card, "image")),
					"card_thumb_url", store.thumb(s(card, "image"))));
		}
		return obj("total_count", String.valueOf(cards.length()),
				"remaing_count", String.valueOf(Math.max(0, cards.length() - STRIP)), "rate_card", cards);
	}

	/** The establishment's employees, grouped under their labels. */
	private JSONArray employees(String estId) throws JSONException {
		Map<String, JSONArray> groups = new LinkedHashMap<>();
		for (JSONObject employee : where(store.employees, "establishment_id", estId)) {
			String label = s(employee, "label");
			if (!groups.containsKey(label))
				groups.put(label, new JSONArray());
			String employeeId = s(employee, "employee_id");
			groups.get(label).put(obj("employee_id", employeeId, "name", s(employee, "name"),
					"emp_age", s(employee, "age"), "profile_pic", store.image(s(employee, "photo")),
					"emp_rating", Store.average(where(store.employeeRatings, "employee_id", employeeId))));
		}
		JSONArray employees = new JSONArray();
		for (Map.Entry<String, JSONArray> group : groups.entrySet())
			employees.put(obj("label", group.getKey(), "values", group.getValue()));
		return employees;
	}

	/** The newest few reviews, and how many more there are. */
	private JSONObject reviews(String estId, JSONObject viewer) throws JSONException {
		List<JSONObject> all = store.reviewsOf(estId, viewer);
		JSONArray shown = new JSONArray();
		for (JSONObject review : first(all, REVIEWS_SHOWN)) {
			JSONObject author = store.user(s(review, "user_id"));
			shown.put(obj("review_id", s(review, "review_id"), "user_name", s(author, "name"), "user_id", id(author),
					"posted_on", s(review, "posted_on"), "review", s(review, "review"),
					"thumb_url", store.thumb(s(author, "photo")), "user_type", s(author, "account_type")));
		}
		return obj("reviews", shown, "more_reviews", all.size() - shown.length());
	}

	/** establishment/save-actions: sets or clears the caller's bookmark, check-in or been-here. */
	JSONObject saveAction(JSONObject request) throws JSONException {
		JSONObject user = store.caller(request);
		String estId = s(request, "establishment_id"), action = s(request, "action");
		if (user == null || store.establishment(estId) == null
				|| !(action.equals("bookmark") || action.equals("check-in") || action.equals("been-here")))
			return failure("This action could not be saved.");
		JSONObject row = store.findAction(id(user), estId, action);
		boolean enable = s(request, "enable").equals("yes");
		if (enable && row == null) {
			row = obj("action_id", Store.nextId(store.actions, "action_id"), "user_id", id(user),
					"establishment_id", estId, "action", action, "added_on", Store.now());
			store.stamp(row);
			store.actions.add(row);
		} else if (!enable && row != null) {
			store.actions.remove(row);
		}
		return obj("status", "success", "message", enable ? "Saved." : "Removed.", "action", action);
	}

	/** establishment/photos: a page of the establishment's photos after last_index_id, newest first. */
	JSONObject photos(JSONObject request) throws JSONException {
		List<JSONObject> page = first(after(store.photosAt(s(request, "establishment_id")), "photo_id",
				s(request, "last_index_id")), PHOTO_PAGE);
		if (page.isEmpty())
			return failure("No more photos.");
		JSONArray photos = new JSONArray();
		for (JSONObject photo : page) {
			JSONObject owner = store.user(s(store.review(s(photo, "review_id")), "user_id"));
			photos.put(obj("index_id", s(photo, "photo_id"), "user_id", id(owner), "uploaded_by", s(owner, "name"),
					"user_thumb", store.thumb(s(owner, "photo")), "posted_on", s(photo, "posted_on"),
					"establishment_photo", store.image(s(photo, "file"))));
		}
		return obj("status", "success", "message", "", "photos", photos);
	}

	/** establishment/rating: keeps the caller's rating and answers the new average. */
	JSONObject rateEstablishment(JSONObject request) throws JSONException {
		String estId = s(request, "establishment_id");
		if (store.establishment(estId) == null)
			return failure("This establishment is not available.");
		JSONObject refused = keepRating(request, store.ratings, "establishment_id", estId);
		return refused != null ? refused
				: obj("status", "success", "message", "Thanks for rating.", "rating", store.rating(estId));
	}

	/** employee/rating: keeps the caller's rating of the employee and answers the new average. */
	JSONObject rateEmployee(JSONObject request) throws JSONException {
		String employeeId = s(request, "employee_id");
		if (Store.find(store.employees, "employee_id", employeeId) == null)
			return failure("This employee is not available.");
		JSONObject refused = keepRating(request, store.employeeRatings, "employee_id", employeeId);
		return refused != null ? refused : obj("status", "success", "message", "Thanks for rating.",
				"rating", Store.average(where(store.employeeRatings, "employee_id", employeeId)));
	}

	/**
	 * Adds or replaces the caller's rating row (a new or changed rating is a new feed event); answers
	 * a failure when there is no caller or no rating from 1 to 5, else null.
	 */
	private JSONObject keepRating(JSONObject request, List<JSONObject> table, String key, String value) throws JSONException {
		JSONObject user = store.caller(request);
		double rate = request.optDouble("rate");
		if (user == null || !(rate > 0 && rate <= 5))
			return failure("Please choose a rating from 1 to 5.");
		JSONObject row = findRating(table, id(user), key, value);
		if (row == null) {
			row = obj("user_id", id(user), key, value);
			table.add(row);
		}
		row.put("rate", rate);
		row.put("added_on", Store.now());
		store.stamp(row);
		return null;
	}

	private static JSONObject findRating(List<JSONObject> table, String userId, String key, String value) {
		for (JSONObject row : where(table, key, value))
			if (s(row, "user_id").equals(userId))
				return row;
		return null;
	}

	/** establishment/compare-list: the other establishments to compare this one with. */
	JSONObject compareList(JSONObject request) throws JSONException {
		JSONArray others = new JSONArray();
		for (JSONObject e : store.establishments) {
			String estId = s(e, "establishment_id");
			if (estId.equals(s(request, "establishment_id")))
				continue;
			others.put(obj("establishment_id", estId, "name", s(e, "name"), "address1", s(e, "address1"),
					"address2", s(e, "address2"), "locality", s(e, "locality"), "city", s(e, "city"),
					"banner_url", store.image(s(e, "banner")), "ratings", store.rating(estId)));
		}
		return obj("status", "success", "message", "", "establishments", others);
	}
}
