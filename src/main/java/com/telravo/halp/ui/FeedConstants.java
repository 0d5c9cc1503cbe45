/*
 * Holds the string values that name each kind of feed entry: following, reviews, ratings, photos
 * and check-in.
 */
package com.telravo.halp.ui;

/**
 * FeedConstants will contain keys for Feeds
 */
public class FeedConstants {

	public static  final String FEED_FOLLOWING = "following";
	public static  final String FEED_REVIEW = "reviews";
	public static  final String FEED_RATING = "ratings";
	public static  final String FEED_PHOTO = "photos";
	public static  final String FEED_CHECKIN = "check-in";
	
}
