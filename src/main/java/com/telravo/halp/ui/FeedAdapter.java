/*
 * Binds a list of Feeds records to list rows. Each row is one inflated layout with five sections,
 * and getView shows only the section matching the item's feed_type: photos, reviews, following,
 * check-in or ratings. The current user's id is read from HalpDB at construction and on each
 * setData; every section uses it to print "You" and disable the name link for the user's own
 * entries. Row taps open profile, establishment or single-review screens, reading the item again
 * from the shared list at click time. Tapping the first small photo opens a full-screen dialog
 * whose delete icon confirms, posts a removal request in an AsyncTask, then drops the item and
 * refreshes the adapter on success.
 */
package com.telravo.halp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.Feeds;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.establishment.EstablishmentUI;
import com.telravo.halp.ui.establishment.SingleReviewNew;
import com.telravo.halp.ui.profiles.MyProfile;
import com.telravo.halp.ui.profiles.UserProfile;
import com.telravo.halp.util.NetworkUtility;
import com.telravo.halp.util.TimeConversion;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedAdapter extends BaseAdapter {
	/**
	 * Holds the caller's list itself, not a copy, because both the constructor and setData assign
	 * the reference. A successful image delete removes from this same list, so the caller's list
	 * loses the item too.
	 */
	private ArrayList<Feeds> mListFeed = new ArrayList<Feeds>();
	private Activity activity;
	/**
	 * Reassigned on every getView call to the holder of the row being bound. No click listener
	 * reads it, so later binds don't change what an earlier row's listeners do.
	 */
	private ViewHolder holder;
	/**
	 * Starts empty and is replaced from HalpDB by the constructor and by setData before any row is
	 * bound.
	 */
	private String userID = "";
	
	public FeedAdapter(Activity context, ArrayList<Feeds> listFeed, String userID)
	{
		this.activity = context;
		this.mListFeed = listFeed;

		// getUserCredentials must return a record here, since its user_id is read with no null
		// check. Appending "" turns the id into text for the string comparisons made in getView.
		HalpDB halpDB = new HalpDB(activity);
		this.userID = halpDB.getUserCredentials().user_id+"";
	}

	
	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached to its list before any data
		// arrives.
		return (mListFeed != null ? mListFeed.size() : 0);
	}

	
	/**
	 * Swaps in a new list and re-reads the user id from HalpDB. It does not call
	 * notifyDataSetChanged, so the caller must do that for the rows to redraw.
	 */
	public void setData(ArrayList<Feeds> listFeed, String userID)
	{
		this.mListFeed = listFeed;

		HalpDB halpDB = new HalpDB(activity);
		this.userID = halpDB.getUserCredentials().user_id+"";
	}
	
	
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Binds one row. It reuses the holder stored in a recycled view's tag, or inflates feed_cell_n
	 * and looks up every child once. It then hides all five sections, shows the one for this
	 * item's type and fills it. Every text, image, enabled state and click listener of the shown
	 * section is set on each call, because a recycled view still carries what it showed for its
	 * last item.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			holder = new ViewHolder();
			
			LayoutInflater li = LayoutInflater.from(activity);
			convertView = li.inflate(R.layout.feed_cell_n, null);

			holder.llPhotos 			= (LinearLayout) convertView.findViewById(R.id.llPhotos);
			holder.llReview 			= (LinearLayout) convertView.findViewById(R.id.llReview);
			holder.llFollowing 			= (LinearLayout) convertView.findViewById(R.id.llFollowing);
			holder.llCheckin 			= (LinearLayout) convertView.findViewById(R.id.llCheckin);
			holder.llRating				= (LinearLayout) convertView.findViewById(R.id.llRating);
			
			holder.llSmallPhotos		= (LinearLayout) convertView.findViewById(R.id.llSmallPhotos);

			holder.llPhotoUser			= (LinearLayout) convertView.findViewById(R.id.llPhotoUser);
			holder.llPhotoUser2			= (LinearLayout) convertView.findViewById(R.id.llPhotoUser2);

			holder.llFollowUser			= (LinearLayout) convertView.findViewById(R.id.llFollowUser);
			holder.llFollowUser2		= (LinearLayout) convertView.findViewById(R.id.llFollowUser2);

			holder.llReviewUser			= (LinearLayout) convertView.findViewById(R.id.llReviewUser);
			holder.llReviewUser2		= (LinearLayout) convertView.findViewById(R.id.llReviewUser2);

			holder.llCheckinUser		= (LinearLayout) convertView.findViewById(R.id.llCheckinUser);
			holder.llCheckinUser2		= (LinearLayout) convertView.findViewById(R.id.llCheckinUser2);

			holder.llRatingUser			= (LinearLayout) convertView.findViewById(R.id.llRatingUser);
			holder.llRatingUser2		= (LinearLayout) convertView.findViewById(R.id.llRatingUser2);

			
			
			holder.tvPhotoUserName 			= (RalewayRegularTextView) convertView.findViewById(R.id.tvPhotoUserName);
			holder.tvPhotoLabel				= (RalewayRegularTextView) convertView.findViewById(R.id.tvPhotoLabel);
			holder.tvPhotoAddedOn			= (RalewayRegularTextView) convertView.findViewById(R.id.tvPhotoAddedOn);
			holder.tvPhotoEstablishmentName = (RalewayRegularTextView) convertView.findViewById(R.id.tvPhotoEstablishmentName);
			holder.tvPhotoAddress			= (RalewayRegularTextView) convertView.findViewById(R.id.tvPhotoAddress);
			holder.tvMorePhotos			    = (RalewayRegularTextView) convertView.findViewById(R.id.tvMorePhotos);
			
			holder.tvReviewUserName 		= (RalewayRegularTextView) convertView.findViewById(R.id.tvReviewUserName);
			holder.tvReviewLabel			= (RalewayRegularTextView) convertView.findViewById(R.id.tvReviewLabel);
			holder.tvReviewAddedOn			= (RalewayRegularTextView) convertView.findViewById(R.id.tvReviewAddedOn);
			holder.tvReviewEstablishmentName = (RalewayRegularTextView) convertView.findViewById(R.id.tvReviewEstablishmentName);
			holder.tvReviewAddress			= (RalewayRegularTextView) convertView.findViewById(R.id.tvReviewAddress);
			holder.tvReviewComment 			= (RalewayRegularTextView) convertView.findViewById(R.id.tvReviewComment);
			holder.tvReviewCommentCount 	= (RalewayRegularTextView) convertView.findViewById(R.id.tvReviewCommentCount);

			holder.tvFollowingUserName 		= (RalewayRegularTextView) convertView.findViewById(R.id.tvFollowingUserName);
			holder.tvFollowingLabel			= (RalewayRegularTextView) convertView.findViewById(R.id.tvFollowingLabel);
			holder.tvFollowingAddedOn		= (RalewayRegularTextView) convertView.findViewById(R.id.tvFollowingAddedOn);
			holder.tvFollowingEstablishmentName = (RalewayRegularTextView) convertView.findViewById(R.id.tvFollowingEstablishmentName);
			holder.tvFollowingAddress		= (RalewayRegularTextView) convertView.findViewById(R.id.tvFollowingAddress);
			
			holder.tvCheckinUserName 		= (RalewayRegularTextView) convertView.findViewById(R.id.tvCheckinUserName);
			holder.tvCheckinLabel			= (RalewayRegularTextView) convertView.findViewById(R.id.tvCheckinLabel);
			holder.tvCheckinAddedOn			= (RalewayRegularTextView) convertView.findViewById(R.id.tvCheckinAddedOn);
			holder.tvCheckinEstablishmentName = (RalewayRegularTextView) convertView.findViewById(R.id.tvCheckinEstablishmentName);
			holder.tvCheckinAddress			= (RalewayRegularTextView) convertView.findViewById(R.id.tvCheckinAddress);

			holder.tvRatingUserName 		= (RalewayRegularTextView) convertView.findViewById(R.id.tvRatingUserName);
			holder.tvRatingLabel			= (RalewayRegularTextView) convertView.findViewById(R.id.tvRatingLabel);
			holder.tvRatingAddedOn			= (RalewayRegularTextView) convertView.findViewById(R.id.tvRatingAddedOn);
			holder.tvRatingEstablishmentName = (RalewayRegularTextView) convertView.findViewById(R.id.tvRatingEstablishmentName);
			holder.tvRatingAddress			= (RalewayRegularTextView) convertView.findViewById(R.id.tvRatingAddress);
			

			
			
			holder.ivPhotoUserThumb			= (NetworkImageView) convertView.findViewById(R.id.ivPhotoUserThumb);
			holder.ivPhotoBanner			= (NetworkImageView) convertView.findViewById(R.id.ivPhotoBanner);
			holder.ivPhoto_0				= (NetworkImageView) convertView.findViewById(R.id.ivPhoto_0);
			holder.ivPhoto_1				= (NetworkImageView) convertView.findViewById(R.id.ivPhoto_1);
			holder.ivPhoto_2				= (NetworkImageView) convertView.findViewById(R.id.ivPhoto_2);
			holder.ivPhoto_3				= (NetworkImageView) convertView.findViewById(R.id.ivPhoto_3);
			
			holder.ivReviewUserThumb		= (NetworkImageView) convertView.findViewById(R.id.ivReviewUserThumb);
			holder.ivReviewBanner			= (NetworkImageView) convertView.findViewById(R.id.ivReviewBanner);

			holder.ivFollowingUserThumb		= (NetworkImageView) convertView.findViewById(R.id.ivFollowingUserThumb);
			holder.ivFollowingBanner		= (NetworkImageView) convertView.findViewById(R.id.ivFollowingBanner);
			
			holder.ivCheckinUserThumb		= (NetworkImageView) convertView.findViewById(R.id.ivCheckinUserThumb);
			holder.ivCheckinBanner			= (NetworkImageView) convertView.findViewById(R.id.ivCheckinBanner);
			
			holder.ivRatingUserThumb		= (NetworkImageView) convertView.findViewById(R.id.ivRatingUserThumb);
			holder.ivRatingBanner			= (NetworkImageView) convertView.findViewById(R.id.ivRatingBanner);
			
			// Storing the holder in the tag lets the else branch skip all findViewById lookups
			// when a view is reused.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The section code reads fields of this item directly, while the name-link listeners look
		// the item up again by position when tapped.
		final Feeds feedDO = mListFeed.get(position);
		String feedType = feedDO.feed_type;
		
		
		// Every section starts hidden. If feed_type matches none of the five names below, the row
		// stays blank.
		holder.llPhotos			.setVisibility(View.GONE);
		holder.llReview			.setVisibility(View.GONE);
		holder.llFollowing		.setVisibility(View.GONE);
		holder.llCheckin		.setVisibility(View.GONE);
		holder.llRating			.setVisibility(View.GONE);
		
		
		// Type names are compared ignoring case, so "Photos" and "PHOTOS" both select this
		// section.
		if(feedType.equalsIgnoreCase("photos"))
		{
			holder.llPhotos.setVisibility(View.VISIBLE);
			
			//General details
			
			if(userID.equals(feedDO.user_id))
			{
				// The item's author is the current user, so "You" replaces the name and the link
				// is disabled. A disabled view does not run its click listener, so this link never
				// opens a profile for the user's own entry.
				holder.tvPhotoUserName.setText("You");
				holder.llPhotoUser.setEnabled(false);
			}
			else
			{
				holder.tvPhotoUserName.setText(feedDO.user_name);
				holder.llPhotoUser.setEnabled(true);
			}
			
			// following_id is compared as well, and a match replaces the establishment name with
			// "You" and disables that link.
			if(userID.equals(feedDO.following_id))
			{
				holder.tvPhotoEstablishmentName.setText("You");
				holder.llPhotoUser2.setEnabled(false);
			}
			else
			{
				holder.tvPhotoEstablishmentName.setText(feedDO.establishment_name);
				holder.llPhotoUser2.setEnabled(true);
			}
			
			holder.tvPhotoLabel.setText(feedDO.label);
			holder.tvPhotoAddedOn.setText(TimeConversion.getElapsedTimeString(feedDO.added_on));
			// Address and city are joined with a bare comma: "12 Main St" and "Springfield" give
			// "12 Main St,Springfield".
			holder.tvPhotoAddress.setText(feedDO.establishment_address+","+feedDO.establishment_city);
			
			// The count comes from the server's more_photos field, not the array length, and is
			// split over two lines, e.g. "3\nmore".
			holder.tvMorePhotos.setText(feedDO.establishment_review.more_photos+"\n" + "more");
			
			
			//Set Images
			
			if(feedDO.user_thumb_url.length() > 0)
			{
				loadImage(holder.ivPhotoUserThumb, feedDO.user_thumb_url);
			}
			else
			{
				loadImage(holder.ivPhotoUserThumb, null);
			}
			
			if(feedDO.banner_url.length() > 0)
			{
				loadImage(holder.ivPhotoBanner, feedDO.banner_url);
			}
			else
			{
				loadImage(holder.ivPhotoBanner, null);
			}
			
			
			
			
			//Small photos
			
			if(feedDO.establishment_review.photos == null || feedDO.establishment_review.photos.length == 0)
			{
				// An absent or empty photo array hides the thumbnail strip and the first photo.
				holder.llSmallPhotos.setVisibility(View.GONE);
				holder.ivPhoto_0.setVisibility(View.GONE);
			}
			else
			{
				// A recycled row may have hidden these for a feed with no or one photo.
				holder.llSmallPhotos.setVisibility(View.VISIBLE);
				holder.ivPhoto_0.setVisibility(View.VISIBLE);
				int numOfPhotos = feedDO.establishment_review.photos.length;

				// Prints the photo count to standard output, which Android sends to the log.
				System.out.println("numOfPhotos : " + numOfPhotos);
				
				// A single photo needs no strip, since only ivPhoto_0 is used. The GONE set on the
				// label here becomes INVISIBLE in the next check, because 1 is also at most 4.
				if(numOfPhotos == 1)
				{
					holder.tvMorePhotos.setVisibility(View.GONE);
					holder.llSmallPhotos.setVisibility(View.GONE);
				}
				
				// Two to four photos all fit, so the label is hidden but keeps its space. Above
				// four, the label shows the server count and only four slots load; e.g. 7 photos
				// load photos[3] down to photos[0].
				if(numOfPhotos <= 4)
				{
					holder.tvMorePhotos.setVisibility(View.INVISIBLE);
				}
				else
				{
					holder.tvMorePhotos.setVisibility(View.VISIBLE);
					// Only the first four photos are shown
					numOfPhotos = 4;
				}
				
				try {
					// Cases fall through on purpose: starting at the count (capped at 4), each
					// case loads its slot and drops to the next, so count 3 loads photos[2], [1]
					// and [0]. A break in an upper case would leave the lower thumbnails empty.
					// Slots past the count and slots with an empty URL are cleared, so none keeps
					// what a recycled row showed.
					if(numOfPhotos < 4)
						loadImage(holder.ivPhoto_3, null);
					if(numOfPhotos < 3)
						loadImage(holder.ivPhoto_2, null);
					if(numOfPhotos < 2)
						loadImage(holder.ivPhoto_1, null);
					switch (numOfPhotos) {
					case 4:
						if(feedDO.establishment_review.photos[3].length() > 0)
						{
							loadImage(holder.ivPhoto_3, feedDO.establishment_review.photos[3]);
						}
						else
						{
							loadImage(holder.ivPhoto_3, null);
						}
					
					case 3:
						if(feedDO.establishment_review.photos[2].length() > 0)
						{
							loadImage(holder.ivPhoto_2, feedDO.establishment_review.photos[2]);
						}
						else
						{
							loadImage(holder.ivPhoto_2, null);
						}

					case 2:
						if(feedDO.establishment_review.photos[1].length() > 0)
						{
							loadImage(holder.ivPhoto_1, feedDO.establishment_review.photos[1]);
						}
						else
						{
							loadImage(holder.ivPhoto_1, null);
						}
						
					case 1:
						if(feedDO.establishment_review.photos[0].length() > 0)
						{
							loadImage(holder.ivPhoto_0, feedDO.establishment_review.photos[0]);
						}
						else
						{
							loadImage(holder.ivPhoto_0, null);
						}
						break;
						
					default:
						break;
					}
				} catch (Exception e) {
					// A null entry in the photo array throws on length(). The catch hides the
					// more-photos label and stops loading the remaining, lower slots.
					holder.tvMorePhotos.setVisibility(View.GONE);
					e.printStackTrace();
				}
			}
			
			
			
			//Listeners
			
			holder.llPhotoUser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The item is fetched again by position when tapped, so the tap acts on
					// whatever item sits at that position in the list at that moment.
					Feeds feed = mListFeed.get(position);

					// The user's own entries open MyProfile with no extras. Anyone else's open
					// UserProfile with the "userid" extra.
					if(feed.user_id.equalsIgnoreCase(userID))
					{
						Intent intent = new Intent(activity, MyProfile.class);
						activity.startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(activity, UserProfile.class);
						intent.putExtra("userid", feed.user_id);
						activity.startActivity(intent);
					}
				}
			});

			holder.llPhotoUser2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				
					// The establishment opens only when AppConstants.getGPSStatus returns true;
					// otherwise the tap does nothing here. The screen gets the stored latitude and
					// longitude and an empty tags list.
					if(AppConstants.getGPSStatus(activity))
					{
						Feeds feed = mListFeed.get(position);
						
						Intent intent = new Intent(activity, EstablishmentUI.class);
						intent.putExtra("establishmentid", feed.establishment_id);
						intent.putExtra("latitude", AppConstants.latitude);
						intent.putExtra("longitude", AppConstants.longitude);
						intent.putStringArrayListExtra("tags", new ArrayList<String>());
						activity.startActivity(intent);
					}
				}
			});

			holder.ivPhoto_0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the item captured at bind time, unlike the name links, so the dialog
					// shows this row's data even if the list shifts later.
					showFullImageDialog(position, feedDO);
				}
			});
		}
		else if(feedType.equalsIgnoreCase("reviews"))
		{
			holder.llReview.setVisibility(View.VISIBLE);
			
			//GENERAL DETAILS
			
			if(userID.equals(feedDO.user_id))
			{
				holder.tvReviewUserName.setText("You");
				holder.llReviewUser.setEnabled(false);
			}
			else
			{
				holder.tvReviewUserName.setText(feedDO.user_name);
				holder.llReviewUser.setEnabled(true);
			}
			
			if(userID.equals(feedDO.following_id))
			{
				holder.tvReviewEstablishmentName.setText("You");
				holder.llReviewUser2.setEnabled(false);
			}
			else
			{
				holder.tvReviewEstablishmentName.setText(feedDO.establishment_name);
				holder.llReviewUser2.setEnabled(true);
			}
			
			holder.tvReviewLabel.setText(feedDO.label);
			holder.tvReviewAddedOn.setText(TimeConversion.getElapsedTimeString(feedDO.added_on));
			// Unlike the other sections, the reviews address puts a space after the comma.
			holder.tvReviewAddress.setText(feedDO.establishment_address+", "+feedDO.establishment_city);
			holder.tvReviewComment.setText(feedDO.establishment_review.text);
			
			// Only a count equal to "1" after trimming gets the singular. For example, "1" gives
			// "1 Comment", "0" gives "0 Comments" and "12" gives "12 Comments"; the plural branch
			// prints the untrimmed text.
			if(!(feedDO.comments_count.isEmpty()) && feedDO.comments_count.trim().equalsIgnoreCase("1"))
			{
				holder.tvReviewCommentCount.setText("1 Comment");
			}
			else
			{
				holder.tvReviewCommentCount.setText(feedDO.comments_count + " Comments");
			}
			
			//Set Images
			
			if(feedDO.user_thumb_url.length() > 0)
			{
				loadImage(holder.ivReviewUserThumb, feedDO.user_thumb_url);
			}
			else
			{
				loadImage(holder.ivReviewUserThumb, null);
			}
			
			if(feedDO.banner_url.length() > 0)
			{
				loadImage(holder.ivReviewBanner, feedDO.banner_url);
			}
			else
			{
				loadImage(holder.ivReviewBanner, null);
			}
			
			
			
			
			//Listeners
			
			holder.llReviewUser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Feeds feed = mListFeed.get(position);

					if(feed.user_id.equalsIgnoreCase(userID))
					{
						Intent intent = new Intent(activity, MyProfile.class);
						activity.startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(activity, UserProfile.class);
						intent.putExtra("userid", feed.user_id);
						activity.startActivity(intent);
					}
				}
			});

			holder.llReviewUser2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if(AppConstants.getGPSStatus(activity))
					{
						Feeds feed = mListFeed.get(position);
						
						Intent intent = new Intent(activity, EstablishmentUI.class);
						intent.putExtra("establishmentid", feed.establishment_id);
						intent.putExtra("latitude", AppConstants.latitude);
						intent.putExtra("longitude", AppConstants.longitude);
						intent.putStringArrayListExtra("tags", new ArrayList<String>());
						activity.startActivity(intent);
					}
				}
			});

			holder.tvReviewComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// isReviewClick is a shared static flag set just before the single-review
					// screen starts, and "from" is set to "Feed". The login id is read from a new
					// HalpDB on every tap.
					AppConstants.isReviewClick = true;
					HalpDB halpDB = new HalpDB(activity);
					Feeds feed = mListFeed.get(position);
					Intent intent = new Intent(activity, SingleReviewNew.class);
					intent.putExtra("login_id", halpDB.getLoginID());
					intent.putExtra("review_id", feed.review_id);
					intent.putExtra("latitude", AppConstants.latitude);
					intent.putExtra("longitude", AppConstants.longitude);
					intent.putExtra("from", "Feed");

					activity.startActivity(intent);

				}
			});

			// Tapping the count opens the same single-review screen, with the same extras, as
			// tapping the comment text.
			holder.tvReviewCommentCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					AppConstants.isReviewClick = true;
					HalpDB halpDB = new HalpDB(activity);
					Feeds feed = mListFeed.get(position);
					Intent intent = new Intent(activity, SingleReviewNew.class);
					intent.putExtra("login_id", halpDB.getLoginID());
					intent.putExtra("review_id", feed.review_id);
					intent.putExtra("latitude", AppConstants.latitude);
					intent.putExtra("longitude", AppConstants.longitude);
					intent.putExtra("from", "Feed");

					activity.startActivity(intent);
				}
			});
		}
		else if(feedType.equalsIgnoreCase("following"))
		{
			holder.llFollowing.setVisibility(View.VISIBLE);

			
			//General Details
			
			if(userID.equals(feedDO.user_id))
			{
				holder.tvFollowingUserName.setText("You");
				holder.llFollowUser.setEnabled(false);
			}
			else
			{
				holder.tvFollowingUserName.setText(feedDO.user_name);
				holder.llFollowUser.setEnabled(true);
			}
			
			if(userID.equals(feedDO.following_id))
			{
				holder.tvFollowingEstablishmentName.setText("You");
				holder.llFollowUser2.setEnabled(false);
			}
			else
			{
				// In a follow entry the second name is the followed user's name, not an
				// establishment's.
				holder.tvFollowingEstablishmentName.setText(feedDO.following_name);
				holder.llFollowUser2.setEnabled(true);
			}
			
			holder.tvFollowingLabel.setText(feedDO.label);
			holder.tvFollowingAddedOn.setText(TimeConversion.getElapsedTimeString(feedDO.added_on));
			
			// Builds a line such as "3 reviews, 1 follower". A trimmed value of "1" gives the
			// singular word; any other value, including an empty one, is printed raw before the
			// plural word.
			String strReviewLabel;
			String strFollowerLabel;
			
			if(feedDO.reviews_count.trim().equals("1"))
			{
				strReviewLabel = "1 review";
			}
			else
			{
				strReviewLabel = feedDO.reviews_count+" reviews";
			}
			if(feedDO.followers_count.trim().equals("1"))
			{
				strFollowerLabel = "1 follower";
			}
			else
			{
				strFollowerLabel = feedDO.followers_count+" followers";
			}
 			
			holder.tvFollowingAddress.setText(strReviewLabel+", "+strFollowerLabel);
			
			
			
			//Set Images
			
			if(feedDO.user_thumb_url.length() > 0)
			{
				loadImage(holder.ivFollowingUserThumb, feedDO.user_thumb_url);
			}
			else
			{
				loadImage(holder.ivFollowingUserThumb, null);
			}
			
			// Here the banner slot shows the followed user's thumbnail instead of an establishment
			// banner.
			if(feedDO.following_thumb_url.length() > 0)
			{
				loadImage(holder.ivFollowingBanner, feedDO.following_thumb_url);
			}
			else
			{
				loadImage(holder.ivFollowingBanner, null);
			}
			
			
			
			
			//Listeners
			
			holder.llFollowUser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Feeds feed = mListFeed.get(position);

					if(feed.user_id.equalsIgnoreCase(userID))
					{
						Intent intent = new Intent(activity, MyProfile.class);
						activity.startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(activity, UserProfile.class);
						intent.putExtra("userid", feed.user_id);
						activity.startActivity(intent);
					}
				}
			});

			holder.llFollowUser2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					
					// Opens UserProfile for following_id with no GPS check. When following_id is
					// the current user, the row was disabled above, so this listener does not run.
					Feeds feed = mListFeed.get(position);
					
					Intent intent = new Intent(activity, UserProfile.class);
					intent.putExtra("userid", feed.following_id);
					activity.startActivity(intent);
					
				}
			});
		}
		else if(feedType.equalsIgnoreCase("check-in"))
		{
			// Check-ins fill the same fields as the photos section, without the photo strip:
			// names, label, elapsed time, comma-joined address, thumbnail and banner.
			holder.llCheckin.setVisibility(View.VISIBLE);

			
			//General Details
			
			if(userID.equals(feedDO.user_id))
			{
				holder.tvCheckinUserName.setText("You");
				holder.llCheckinUser.setEnabled(false);
			}
			else
			{
				holder.tvCheckinUserName.setText(feedDO.user_name);
				holder.llCheckinUser.setEnabled(true);
			}
			
			if(userID.equals(feedDO.following_id))
			{
				holder.tvCheckinEstablishmentName.setText("You");
				holder.llCheckinUser2.setEnabled(false);
			}
			else
			{
				holder.tvCheckinEstablishmentName.setText(feedDO.establishment_name);
				holder.llCheckinUser2.setEnabled(true);
			}
			
			holder.tvCheckinLabel.setText(feedDO.label);
			holder.tvCheckinAddedOn.setText(TimeConversion.getElapsedTimeString(feedDO.added_on));
			holder.tvCheckinAddress.setText(feedDO.establishment_address+","+feedDO.establishment_city);
			
			
			
			
			//Set Images
			
			if(feedDO.user_thumb_url.length() > 0)
			{
				loadImage(holder.ivCheckinUserThumb, feedDO.user_thumb_url);
			}
			else
			{
				loadImage(holder.ivCheckinUserThumb, null);
			}
			
			if(feedDO.banner_url.length() > 0)
			{
				loadImage(holder.ivCheckinBanner, feedDO.banner_url);
			}
			else
			{
				loadImage(holder.ivCheckinBanner, null);
			}
			
			
			
			
			//Listeners
			
			holder.llCheckinUser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Feeds feed = mListFeed.get(position);

					if(feed.user_id.equalsIgnoreCase(userID))
					{
						Intent intent = new Intent(activity, MyProfile.class);
						activity.startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(activity, UserProfile.class);
						intent.putExtra("userid", feed.user_id);
						activity.startActivity(intent);
					}
				}
			});

			holder.llCheckinUser2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if(AppConstants.getGPSStatus(activity))
					{
						Feeds feed = mListFeed.get(position);
						
						Intent intent = new Intent(activity, EstablishmentUI.class);
						intent.putExtra("establishmentid", feed.establishment_id);
						intent.putExtra("latitude", AppConstants.latitude);
						intent.putExtra("longitude", AppConstants.longitude);
						intent.putStringArrayListExtra("tags", new ArrayList<String>());
						activity.startActivity(intent);
					}
				}
			});
		}
		else if(feedType.equalsIgnoreCase("ratings"))
		{
			holder.llRating.setVisibility(View.VISIBLE);

			
			//General Details
			
			if(userID.equals(feedDO.user_id))
			{
				holder.tvRatingUserName.setText("You");
				holder.llRatingUser.setEnabled(false);
			}
			else
			{
				holder.tvRatingUserName.setText(feedDO.user_name);
				holder.llRatingUser.setEnabled(true);
			}
			
			if(userID.equals(feedDO.following_id))
			{
				holder.tvRatingEstablishmentName.setText("You");
				holder.llRatingUser2.setEnabled(false);
			}
			else
			{
				holder.tvRatingEstablishmentName.setText(feedDO.establishment_name);
				holder.llRatingUser2.setEnabled(true);
			}
			
			holder.tvRatingLabel.setText(feedDO.label);
			holder.tvRatingAddedOn.setText(TimeConversion.getElapsedTimeString(feedDO.added_on));
			holder.tvRatingAddress.setText(feedDO.establishment_address+","+feedDO.establishment_city);
			
			
			
			
			//Set Images
			
			if(feedDO.user_thumb_url.length() > 0)
			{
				loadImage(holder.ivRatingUserThumb, feedDO.user_thumb_url);
			}
			else
			{
				// Only the rating section sets a fallback drawable when a URL is empty. It goes on
				// the background, and the image a recycled view held is cleared so it shows.
				holder.ivRatingUserThumb.setBackgroundResource(R.drawable.user_temp_new);
				loadImage(holder.ivRatingUserThumb, null);
			}
			
			if(feedDO.banner_url.length() > 0)
			{
				loadImage(holder.ivRatingBanner, feedDO.banner_url);
			}
			else
			{
				holder.ivRatingBanner.setBackgroundResource(R.drawable.user_temp_new);
				loadImage(holder.ivRatingBanner, null);
			}
			
			
			
			
			//Listeners
			
			holder.llRatingUser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Feeds feed = mListFeed.get(position);

					if(feed.user_id.equalsIgnoreCase(userID))
					{
						Intent intent = new Intent(activity, MyProfile.class);
						activity.startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(activity, UserProfile.class);
						intent.putExtra("userid", feed.user_id);
						activity.startActivity(intent);
					}
				}
			});

			holder.llRatingUser2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if(AppConstants.getGPSStatus(activity))
					{
						Feeds feed = mListFeed.get(position);
						
						Intent intent = new Intent(activity, EstablishmentUI.class);
						intent.putExtra("establishmentid", feed.establishment_id);
						intent.putExtra("latitude", AppConstants.latitude);
						intent.putExtra("longitude", AppConstants.longitude);
						intent.putStringArrayListExtra("tags", new ArrayList<String>());
						activity.startActivity(intent);
					}
				}
			});
		}

		
		// The same view goes back whether it was freshly inflated or recycled.
		return convertView;
	}
	
	
	
	/**
	 * Caches every child view of feed_cell_n for one row, grouped by section, so getView does the
	 * lookups only when it inflates a new row.
	 */
	class ViewHolder
	{
		LinearLayout llPhotos, llReview, llFollowing, llCheckin, llRating, llSmallPhotos;
		LinearLayout llPhotoUser, llPhotoUser2, llReviewUser, llReviewUser2, llFollowUser, llFollowUser2;
		LinearLayout llCheckinUser, llCheckinUser2, llRatingUser, llRatingUser2;
		RalewayRegularTextView tvPhotoUserName, tvPhotoLabel, tvPhotoAddedOn, tvPhotoEstablishmentName, tvPhotoAddress, tvMorePhotos;
		RalewayRegularTextView tvReviewUserName, tvReviewLabel, tvReviewAddedOn, tvReviewEstablishmentName, tvReviewAddress, tvReviewComment, tvReviewCommentCount;
		RalewayRegularTextView tvFollowingUserName, tvFollowingLabel, tvFollowingAddedOn, tvFollowingEstablishmentName, tvFollowingAddress;
		RalewayRegularTextView tvCheckinUserName, tvCheckinLabel, tvCheckinAddedOn, tvCheckinEstablishmentName, tvCheckinAddress;
		RalewayRegularTextView tvRatingUserName, tvRatingLabel, tvRatingAddedOn, tvRatingEstablishmentName, tvRatingAddress;
		NetworkImageView ivPhotoUserThumb, ivPhotoBanner, ivPhoto_0, ivPhoto_1,ivPhoto_2, ivPhoto_3;
		NetworkImageView ivReviewUserThumb, ivReviewBanner, ivFollowingUserThumb, ivFollowingBanner;
		NetworkImageView ivCheckinUserThumb, ivCheckinBanner, ivRatingUserThumb, ivRatingBanner;
	}

	
	
	/**
	 * Every image in the adapter, the full-image dialog included, goes through the ImageLoader
	 * from HalpApplication. A null URL clears the view, which callers use to blank a slot left
	 * over from a recycled row.
	 */
	private void loadImage(NetworkImageView view, String imageURL)
	{
		ImageLoader imageLoader = HalpApplication.getInstance().getImageLoader(); 
		view.setImageUrl(imageURL, imageLoader);
	}
	
	
	
	/**
	 * Shared by every full-image dialog. Each new dialog sets it back to true, as its footer starts
	 * shown.
	 */
	boolean isFooterShowing = true;	
	/**
	 * Holds the most recently opened full-image dialog. parseRemoveFeedImageJson dismisses
	 * whatever dialog this refers to when it handles a delete response.
	 */
	Dialog dialog;
	
	/**
	 * Opens a full-screen dialog showing the item's first photo, with the author's thumbnail, name
	 * and elapsed time in a footer. Tapping the big image toggles the footer. The delete icon,
	 * shown only on the current user's own items, starts the confirmation in deleteFeedImage. The
	 * dialog is kept in the dialog field so a later delete response can close it.
	 */
	@SuppressLint("InlinedApi")
	private void showFullImageDialog(final int position, final Feeds feeds)
	{
		isFooterShowing = true;
		// Lollipop and newer get a Material light theme without an action bar; older versions get
		// a black theme without a title bar. The annotation silences lint's warning about the
		// newer-API constant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
		}else{
			dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar);
		}
		
		LayoutInflater li = LayoutInflater.from(activity);
		View view = li.inflate(R.layout.full_image, null);
		
		dialog.setContentView(view);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		
		// The dialog is shown before its children are filled; the lookups below use the inflated
		// view it holds, so they still work afterwards.
		dialog.show();
		
		NetworkImageView imgBigImage 	= (NetworkImageView) view.findViewById(R.id.imgBigImage);
		final LinearLayout llDetails 	= (LinearLayout) view.findViewById(R.id.llDetails);
		NetworkImageView imgSmallThumb 	= (NetworkImageView) view.findViewById(R.id.imgSmallThumb);
		TextView tvUserName 			= (TextView) view.findViewById(R.id.tvUserName);
		TextView tvAddedOn 				= (TextView) view.findViewById(R.id.tvAddedOn);
		ImageView ivDelete			= (ImageView) view.findViewById(R.id.ivDelete);
		
		
		
		// An exact, case-sensitive match on user_id decides whether the delete icon appears.
		if(feeds.user_id.equals(userID))
		{
			ivDelete.setVisibility(View.VISIBLE);
			tvUserName.setText("You");
		}
		else
		{
			ivDelete.setVisibility(View.GONE);
			tvUserName.setText(feeds.user_name);
		}
		tvAddedOn.setText(TimeConversion.getElapsedTimeString(feeds.added_on));
		
		// Always the first photo, matching ivPhoto_0, the only thumbnail that opens this dialog.
		loadImage(imgBigImage, feeds.establishment_review.photos[0]);
		loadImage(imgSmallThumb, feeds.user_thumb_url);
		
		imgBigImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap on the big image flips the footer between VISIBLE and GONE.
				if(isFooterShowing)
				{
					isFooterShowing = false;
					llDetails.setVisibility(View.GONE);
				}
				else
				{
					isFooterShowing = true;
					llDetails.setVisibility(View.VISIBLE);
				}
			}
		});
		
		
		ivDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Connectivity is checked before the confirmation appears. Without a connection
				// only a toast shows, and nothing is sent.
				if(NetworkUtility.isNetAvailable(activity))
				{
					deleteFeedImage(feeds.establishment_review.photos[0], feeds.review_id, feeds);
				}
				else
				{
					AppConstants.showToastMessage("Internet connection not available.");
				}
			}
		});
	}

	
	
	/**
	 * Asks for confirmation, then posts a JSON body of login_id, review_id and a one-element
	 * photos array to BASE_URL + REVIEW_PHOTOS_DELETE. The NetworkManager is created in
	 * onPreExecute on the main thread and the POST runs in doInBackground. onPostExecute hands the
	 * response to parseRemoveFeedImageJson back on the main thread, where the list and adapter may
	 * be changed.
	 */
	private void deleteFeedImage(final String imageUrl, final String reviewID, final Feeds feed)
	{
		// Confirmation dialog for deleting the image
		HalpDB halpDB = new HalpDB(activity);
		// The login id is read once, when the confirmation opens, and captured for the request.
		final String loginID = halpDB.getLoginID()+"";

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Not cancelable, so only OK or Cancel closes the confirmation.
		builder.setMessage("Do you want to delete the image?").setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						// The confirmation closes before the request starts. The full-image dialog
						// stays open until the response is handled.
						dialog.dismiss();
						
						final JSONObject removeFeedImageJson = new JSONObject();
						JSONArray photos = new JSONArray();
						photos.put(imageUrl);
						
						// Add login id, review id and photo to json object
						try {
							removeFeedImageJson.put("login_id", loginID);
							removeFeedImageJson.put("review_id", reviewID);
							removeFeedImageJson.put("photos", photos);
						} catch (JSONException e) {
							// JSONObject.put throws only for a null key or a non-finite number,
							// and neither can occur with these string keys. If it did throw, the
							// partly filled object would still be sent.
							e.printStackTrace();
						}

						System.out.println("REQUEST JSON : " + removeFeedImageJson.toString());
						
						new AsyncTask<String, String, HalpResponse>() {
								NetworkManager manager = null;

								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									manager = new NetworkManager(activity);
								}

								@Override
								protected HalpResponse doInBackground(String... params) {
									// Runs on the background thread. Whatever response code comes
									// back is passed on to onPostExecute.
									HalpResponse response = manager.requestPost(
											removeFeedImageJson.toString(),
											AppConstants.BASE_URL
													+ AppConstants.REVIEW_PHOTOS_DELETE);
									return response;
								}

								@Override
								protected void onPostExecute(HalpResponse result) {
									super.onPostExecute(result);
									System.out.println("==result==>" + result);
									// The item itself is passed, not its position, so a list that
									// changed during the request loses only this item.
									parseRemoveFeedImageJson(result, feed);
								}

						}.execute();

					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					// Cancel only closes the confirmation; the full-image dialog stays open.
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
		
		
	

	/**
	 * Handles the delete response. SUCCESS and FAILURE codes both carry a JSON body with a status
	 * field: "success" removes the item and refreshes the rows, and "failure" shows the server's
	 * message. In both cases, and when the body fails to parse, the finally block closes the
	 * full-image dialog. A TIMEOUT code shows the timeout text, and any other code does nothing.
	 */
	private void parseRemoveFeedImageJson(HalpResponse halpResponse, Feeds feed) {
		if ((halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS)
				|| (halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE)) {

			String result = halpResponse.getResponse();
			System.out.println(result);
			try {
				JSONObject jsonObj = new JSONObject(result);
				// getString throws JSONException when status is missing, which lands in the catch
				// below. A status other than the two handled leaves the list unchanged.
				String status = jsonObj.getString("status");

				if (status.equals("success")) {
					// ArrayList.remove(Object) drops the first element equal to feed under
					// Feeds.equals. Because the list is shared, the caller's list loses it too,
					// and notifyDataSetChanged redraws the rows.
					mListFeed.remove(feed);
					notifyDataSetChanged();
				}

				else if (status.equals("failure")) {
					String message = jsonObj.getString("message");
					showAlert(message);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				if (dialog != null)
					dialog.dismiss();
			}
		} else if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {
			// On timeout the full-image dialog is left open, so its delete icon stays available.
			showAlert(activity.getResources().getString(R.string.network_timeout));
		}
	}
	
	
	
	/**
	 * Shows the message in a non-cancelable alert whose single OK button only dismisses it.
	 */
	public void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message).setCancelable(false)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	
}
