// Stands in for the app's REST backend: the endpoints about reviews (lists, one review with its
// comments, comment, report, delete, save, photo upload and removal), computed from and into the Store.
package halpserver;

import static halpserver.Store.after;
import static halpserver.Store.failure;
import static halpserver.Store.first;
import static halpserver.Store.id;
import static halpserver.Store.obj;
import static halpserver.Store.s;
import static halpserver.Store.success;
import static halpserver.Store.yesNo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Reviews {

	static final int REVIEW_PAGE = 5, COMMENT_PAGE = 3, PHOTOS_SHOWN = 4;

	private final Store store;

	Reviews(Store store) {
		this.store = store;
	}

	/** review/more: a page of an establishment's reviews ("all", or "following": by people the caller follows). */
	JSONObject more(JSONObject request) throws JSONException {
		JSONObject viewer = store.caller(request);
		List<JSONObject> all = store.reviewsOf(s(request, "establishment_id"), viewer);
		List<JSONObject> byFollowed = new ArrayList<>();
		for (JSONObject review : all)
			if (store.follows(viewer, store.user(s(review, "user_id"))))
				byFollowed.add(review);
		List<JSONObject> listed = s(request, "review_type").equals("following") ? byFollowed : all;

		JSONArray page = new JSONArray();
		for (JSONObject review : first(after(listed, "review_id", s(request, "last_review_id")), REVIEW_PAGE)) {
			JSONObject author = store.user(s(review, "user_id"));
			JSONArray photos = store.photoPairs(review);
			page.put(obj("review_id", s(review, "review_id"), "user_id", id(author),
					"self", yesNo(id(author).equals(id(viewer))), "user_name", s(author, "name"),
					"posted_on", s(review, "posted_on"), "review", s(review, "review"),
					"thumb_url", store.thumb(s(author, "photo")), "user_type", s(author, "account_type"),
					"following", yesNo(store.follows(viewer, author)),
					"remaining_count", String.valueOf(Math.max(0, photos.length() - PHOTOS_SHOWN)),
					"comments_count", String.valueOf(store.commentsOn(review).size()), "photos", photos));
		}
		return obj("status", "success", "message", "", "more_reviews", obj("all_reviews", String.valueOf(all.size()),
				"total_followings", String.valueOf(byFollowed.size()), "reviews", page));
	}

	/** review/single: one review with its establishment, photos and newest comments. */
	JSONObject single(JSONObject request) throws JSONException {
		JSONObject viewer = store.caller(request);
		JSONObject review = store.review(s(request, "review_id"));
		if (review == null || !Store.written(review) || store.reportedBy(review, viewer))
			return failure("This review is not available.");
		JSONObject author = store.user(s(review, "user_id"));
		JSONObject e = store.establishment(s(review, "establishment_id"));
		boolean own = id(author).equals(id(viewer));
		List<JSONObject> comments = store.commentsOn(review);
		JSONArray shown = new JSONArray();
		for (JSONObject comment : first(comments, COMMENT_PAGE))
			shown.put(store.comment(comment, viewer));
		JSONObject full = obj("establishment_id", s(e, "establishment_id"), "review_id", s(review, "review_id"),
				"user_id", id(author), "establishment_name", s(e, "name"), "establishment_address1", s(e, "address1"),
				"establishment_address2", s(e, "address2"), "establishment_locality", s(e, "locality"),
				"establishment_city", s(e, "city"), "distance", Store.distance(e, request),
				"banner_url", store.image(s(e, "banner")), "self", yesNo(own), "user_type", s(author, "account_type"),
				"posted_by", s(author, "name"), "posted_on", s(review, "posted_on"),
				"profile_photo", store.thumb(s(author, "photo")),
				"following", own ? "" : yesNo(store.follows(viewer, author)), "review", s(review, "review"),
				"more_comments", String.valueOf(comments.size() - shown.length()),
				"photos", store.photoPairs(review), "comments", shown);
		return obj("status", "success", "message", "", "full_review", full);
	}

	/** review/comments: the comments after last_comment_id, newest first. */
	JSONObject comments(JSONObject request) throws JSONException {
		JSONObject viewer = store.caller(request);
		JSONObject review = store.review(s(request, "review_id"));
		if (review == null)
			return failure("This review is not available.");
		JSONArray page = new JSONArray();
		for (JSONObject comment : first(after(store.commentsOn(review), "comment_id", s(request, "last_comment_id")), COMMENT_PAGE))
			page.put(store.comment(comment, viewer));
		return obj("status", "success", "message", "", "comments", page);
	}

	/** review/add-comment: adds the caller's comment and answers it with the new total. */
	JSONObject addComment(JSONObject request) throws JSONException {
		JSONObject user = store.caller(request);
		JSONObject review = store.review(s(request, "review_id"));
		String text = s(request, "comment").trim();
		if (user == null || review == null)
			return failure("This review is not available.");
		if (text.isEmpty())
			return failure("Please enter your comment.");
		JSONObject comment = obj("comment_id", Store.nextId(store.comments, "comment_id"),
				"review_id", s(review, "review_id"), "user_id", id(user), "comment", text, "commented_on", Store.now());
		store.comments.add(comment);
		JSONObject answer = store.comment(comment, user);
		answer.put("total_comments", String.valueOf(store.commentsOn(review).size()));
		return obj("status", "success", "message", "Comment added.", "comment", answer);
	}

	/** review/report: the review leaves the reporter's lists. */
	JSONObject report(JSONObject request) throws JSONException {
		JSONObject user = store.caller(request);
		JSONObject review = store.review(s(request, "review_id"));
		if (user == null || review == null)
			return failure("This review is not available.");
		if (s(request, "reason").trim().isEmpty())
			return failure("Please enter reason for report.");
		store.reports.add(obj("user_id", id(user), "review_id", s(review, "review_id"),
				"reason", s(request, "reason").trim(), "added_on", Store.now()));
		return success("Review reported.");
	}

	/** review/delete: the author deletes the review with its photos and comments. */
	JSONObject delete(JSONObject request) throws JSONException {
		JSONObject review = ownReview(request);
		if (review == null)
			return failure("You can delete only your own reviews.");
		store.photos.removeAll(store.photosOf(review));
		store.comments.removeAll(store.commentsOn(review));
		store.reviews.remove(review);
		return success("Review deleted.");
	}

	/** review/save: review_id "0" writes a new review, another id replaces the text of the caller's review. */
	JSONObject save(JSONObject request) throws JSONException {
		JSONObject user = store.caller(request);
		String text = s(request, "review").trim();
		if (user == null || store.establishment(s(request, "establishment_id")) == null)
			return failure("This establishment is not available.");
		if (text.isEmpty())
			return failure("Please enter your review");
		JSONObject review = s(request, "review_id").equals("0") ? newReview(user, s(request, "establishment_id")) : ownReview(request);
		if (review == null)
			return failure("You can edit only your own reviews.");
		if (!Store.written(review)) {
			// A review begun by a photo upload is written now.
			review.put("posted_on", Store.now());
			store.stamp(review);
		}
		review.put("review", text);
		return obj("status", "success", "message", "Review saved.", "review_id", s(review, "review_id"));
	}

	/** review/remove-photo: removes the caller's photos named by URL from the review being written. */
	JSONObject removePhotos(JSONObject request) throws JSONException {
		store.deletePhotos(store.caller(request), request.optJSONArray("photos"));
		return success("Photos removed.");
	}

	/** review/photos-delete: deletes the photo named by URL when it is the caller's (review_id is only a hint). */
	JSONObject deletePhotos(JSONObject request) throws JSONException {
		if (store.deletePhotos(store.caller(request), request.optJSONArray("photos")) == 0)
			return failure("You can delete only your own photos.");
		return success("Photo deleted.");
	}

	/** upload/review/{establishment_id}/{login_id}/{review_id}: adds the photo; review id "0" begins a review. */
	JSONObject upload(String establishmentId, String loginId, String reviewId, byte[] image) throws JSONException {
		JSONObject user = Store.find(store.users, "login_id", loginId);
		if (user == null || store.establishment(establishmentId) == null)
			return failure("The photo could not be uploaded.");
		JSONObject review = reviewId.equals("0") ? newReview(user, establishmentId) : store.review(reviewId);
		if (review == null || image == null || !s(review, "user_id").equals(id(user)))
			return failure("The photo could not be uploaded.");
		String file = store.keep(image);
		JSONObject photo = obj("photo_id", Store.nextId(store.photos, "photo_id"), "review_id", s(review, "review_id"),
				"file", file, "posted_on", Store.now());
		store.stamp(photo);
		store.photos.add(photo);
		return obj("status", "success", "message", "Photo uploaded.", "photo_url", store.image(file),
				"review_id", s(review, "review_id"));
	}

	private JSONObject newReview(JSONObject user, String establishmentId) throws JSONException {
		JSONObject review = obj("review_id", Store.nextId(store.reviews, "review_id"), "establishment_id", establishmentId,
				"user_id", id(user), "review", "", "posted_on", Store.now());
		store.stamp(review);
		store.reviews.add(review);
		return review;
	}

	/** The request's review when the caller wrote it, else null. */
	private JSONObject ownReview(JSONObject request) {
		JSONObject review = store.review(s(request, "review_id"));
		JSONObject user = store.caller(request);
		return review != null && user != null && s(review, "user_id").equals(id(user)) ? review : null;
	}
}
