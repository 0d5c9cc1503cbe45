/*
 * Converts the text of a feed response into a list of Feeds, each with an optional nested review.
 * getFeedList reads the top-level status and, only when it equals "success" ignoring case, walks
 * the "feeds" array and hands each object to getFeed. getFeed copies the entry's string fields and
 * passes an "establishment_review" object to getReview, which reads the review text and its photo
 * links.
 */
package com.telravo.halp.ui;

import android.annotation.SuppressLint;
import android.util.Log;

import com.telravo.halp.modal.Feeds;
import com.telravo.halp.modal.Feeds_Review;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedParser {

	/**
	 * Assigned only when a response's feeds array has entries and never cleared, so any other
	 * outcome returns what it already held: null on a fresh parser.
	 */
	private ArrayList<Feeds> mListFeed;

	/**
	 * This will parse the feed list from json string and return ArrayList of
	 * Feeds
	 * 
	 * @param jsonResponse
	 * @return ArrayList<Feeds>
	 */
	@SuppressLint("NewApi")
	public ArrayList<Feeds> getFeedList(String jsonResponse) {
		if (jsonResponse != null && !jsonResponse.isEmpty()) {
			try {
				JSONObject jsonFeed = new JSONObject(jsonResponse);
				if (jsonFeed != null) {
					// getString throws when "status" or "message" is absent, which skips to the
					// catch and returns the held list.
					String status = jsonFeed.getString("status");
					String message = jsonFeed.getString("message");

					Log.i("FeedParser", "status : " + status);
					Log.i("FeedParser", "message : " + message);

					if (status.equalsIgnoreCase("success")) {
						if (jsonFeed.has("feeds")) {
							JSONArray jsonFeedsArray = jsonFeed.getJSONArray("feeds");
							if (jsonFeedsArray != null && jsonFeedsArray.length() > 0) {
								mListFeed = new ArrayList<>();
								for (int hIndex = 0; hIndex < jsonFeedsArray.length(); hIndex++) {
									JSONObject jsonObject = jsonFeedsArray.getJSONObject(hIndex);
									Feeds feedDO = getFeed(jsonObject);
									mListFeed.add(feedDO);
								}
								Log.i("FeedParser", "mListFeed size : " + mListFeed.size());
							}
						}
					}
				}
			} catch (JSONException e) {
				// If an array element is not an object, the loop stops here and the entries added
				// before it are still returned.
				e.printStackTrace();
			}
			return mListFeed;
		} else {
			return null;
		}
	}

	/**
	 * This will parse the single feed from json string and return Feeds object.
	 * 
	 * @param jsonObject
	 * @return Feeds
	 */
	private Feeds getFeed(JSONObject jsonObject) {
		Feeds feedDO = null;

		if (jsonObject != null) {
			feedDO = new Feeds();
			try {
				// Keys are read in this order and the first missing one ends the copying, so a row
				// without "label" keeps null for label and every later field, index_id included.
				feedDO.feed_type = jsonObject.getString("feed_type");
				feedDO.user_id = jsonObject.getString("user_id");
				feedDO.user_name = jsonObject.getString("user_name");
				feedDO.user_thumb_url = jsonObject.getString("user_thumb_url");
				feedDO.label = jsonObject.getString("label");
				feedDO.user_account_type = jsonObject.getString("user_account_type");
				feedDO.added_on = jsonObject.getString("added_on");
				feedDO.establishment_id = jsonObject.getString("establishment_id");
				feedDO.banner_url = jsonObject.getString("banner_url");
				feedDO.establishment_name = jsonObject.getString("establishment_name");
				feedDO.establishment_address = jsonObject.getString("establishment_address");
				feedDO.establishment_city = jsonObject.getString("establishment_city");
				feedDO.following_id = jsonObject.getString("following_id");
				feedDO.following_thumb_url = jsonObject.getString("following_thumb_url");
				feedDO.following_name = jsonObject.getString("following_name");
				feedDO.reviews_count = jsonObject.getString("reviews_count");
				feedDO.review_id = jsonObject.getString("review_id");
				feedDO.followers_count = jsonObject.getString("followers_count");
				feedDO.comments_count = jsonObject.getString("comments_count");
				feedDO.self = jsonObject.getString("self");
				feedDO.index_id = jsonObject.getString("index_id");

				// get also throws when the key is absent; a JSON null or a string here leaves
				// establishment_review null.
				Object obj = jsonObject.get("establishment_review");
				if (obj instanceof JSONObject)
					feedDO.establishment_review = getReview(jsonObject.getJSONObject("establishment_review"));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return feedDO;
	}

	private Feeds_Review getReview(JSONObject jsonObject) {
		Feeds_Review reviewDO = null;
		if (jsonObject != null) {
			reviewDO = new Feeds_Review();
			try {
				// optString yields an empty string instead of throwing when a key is missing.
				reviewDO.text = jsonObject.optString("text");
				reviewDO.more_photos = jsonObject.optString("more_photos");
				if (jsonObject.has("photos")) {
					// "photos" present but null or not an array throws JSONException here, which
					// this catch handles: the review keeps its text and has no photos.
					JSONArray array = jsonObject.getJSONArray("photos");
					String strs[] = new String[array.length()];
					for (int i = 0; i < array.length(); i++) {
						// Each element is stored in its text form, whatever its JSON type.
						strs[i] = array.get(i).toString();
					}
					reviewDO.photos = strs;

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return reviewDO;
	}

}
