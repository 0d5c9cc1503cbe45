/*
 * Shows the users that a given user follows, or the users who follow them, as fetched from the
 * server, and lets the signed-in user follow or unfollow from each row. onCreate reads the intent
 * extras, sets up the list and calls reloadScreen. That clears the shown rows, resets lastRecordID
 * to "0" and starts getFollowers, whose background POST is parsed by parseResponseJson into
 * Followers objects for the inner adapter. Tapping a row's button stores the row index in
 * unfollowPosition and calls setFollow; its response handler then removes or marks that row, or
 * reloads everything when the status is not success. onBackPressed hands the final row count back
 * to the caller, unless a from_pnf extra was given, in which case it opens SlideDrawer instead.
 */
package com.telravo.halp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.Followers;
import com.telravo.halp.modal.User;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;
import com.telravo.ui.halp.customviews.RalewaySemiBoldTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowingActivity extends Activity
{
	/**
	 * Created with a null list, so it shows nothing until parseResponseJson passes rows through
	 * refreshList.
	 */
	private FollowingAdapter followingAdapter;
	/**
	 * Null until the first success response that has a followers array; the adapter then holds
	 * this same object, so later changes here show once the adapter is notified.
	 */
	private ArrayList<Followers> listFollowers;
	private ListView lvFollowing;
	/**
	 * Sent as last_record_id. It is "0" after each reload and is then set to the record_id of the
	 * last row parsed.
	 */
	private String lastRecordID = "0";
	/**
	 * From the followtype extra. "following" (any case) selects following mode; getFollowers and
	 * getView treat every other value as followers, while onBackPressed and onResume act only on
	 * "following" or "followers".
	 */
	private String ACTION_TYPE = "";
	private RalewayRegularTextView topnavibar = null;
	private LinearLayout progresslayout = null;
	private ProgressDialog progressDialog;
	/**
	 * Index of the row whose button was tapped last, or -1 before any tap. parseFollowResponseJson
	 * uses it to find the row to change.
	 */
	private int unfollowPosition = -1;
	/**
	 * "yes" means the lists belong to the signed-in user.
	 */
	private String strSelf = "";
	private String user_id = "";
	/**
	 * Stays empty unless the from_pnf extra is present, and onBackPressed branches on it.
	 */
	private String from = "";
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.following );
		
		// The intent must carry extras, and followtype must be present, because ACTION_TYPE is
		// later compared without a null check.
		Bundle bundle = getIntent().getExtras();
		ACTION_TYPE = bundle.getString( "followtype" );
		strSelf = bundle.getString( "self" );
		user_id = bundle.getString( "user_id" );
		if(bundle.containsKey( "from_pnf" ))
		{
			from = bundle.getString( "from_pnf" );
		}
		
		System.out.println("ACTION_TYPE:: "+ACTION_TYPE);
		
		lvFollowing = (ListView) findViewById( R.id.lvFollowing );
		followingAdapter = new FollowingAdapter( this, null );
		lvFollowing.setAdapter( followingAdapter );

		topnavibar = (RalewayRegularTextView) findViewById( R.id.topnavibar );
		progresslayout = (LinearLayout) findViewById( R.id.progresslayout );
		
		
		// Runs after topnavibar and progresslayout are looked up, because setProgressVisibility
		// and getFollowers both use them.
		reloadScreen();
		
	}
	
	/**
	 * Builds the request from the stored login and the extras, sets the screen title to match the
	 * mode, and posts it off the main thread to user/followers.
	 */
	private void getFollowers()
	{
		User user = new User();
		HalpDB halpDB = new HalpDB( FollowingActivity.this );
		user = halpDB.getUserCredentials();
		
		// Declared final so the anonymous AsyncTask can read it from doInBackground.
		final JSONObject followingJson = new JSONObject();
		try
		{
			followingJson.put( "login_id" , halpDB.getLoginID() );
			if(ACTION_TYPE.equalsIgnoreCase( "following" ))
			{
				followingJson.put( "follow_type" , "following");
				topnavibar.setText( "Following" );
			}
			else
			{
				followingJson.put( "follow_type" , "followers" );
				topnavibar.setText( "Followers" );
			}
			
			followingJson.put( "self" , strSelf );
			// The signed-in user's own lists use the stored user_id; another user's, the user_id extra.
			followingJson.put( "user_id" , strSelf.equalsIgnoreCase( "yes" ) ? user.user_id : user_id );
			followingJson.put( "last_record_id" , lastRecordID );
			
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
		
		System.out.println( "String JSON : " + followingJson );
		
		// onPreExecute shows the loader on the UI thread, doInBackground performs the blocking
		// POST, and onPostExecute parses the result back on the UI thread.
		AsyncTask<String, String, HalpResponse> asyncTask = new AsyncTask<String, String, HalpResponse>()
		{
			
			NetworkManager	manager	= null;
			
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				
				showLoader( FollowingActivity.this, "Fetching followers..." );
				manager = new NetworkManager( FollowingActivity.this );
				
			}
			
			@Override
			protected HalpResponse doInBackground( String... params )
			{
				HalpResponse response = manager.requestPost( followingJson.toString(), AppConstants.BASE_URL + "user/followers" );
				return response;
			}
			
			@Override
			protected void onPostExecute( HalpResponse response )
			{
				super.onPostExecute( response );
				// parseResponseJson already hides the loader for SUCCESS and FAILURE codes. This
				// second call covers the other codes, such as a timeout.
				parseResponseJson( response );
				hideLoader();
			}
		};
		asyncTask.execute();
	}
	
	/**
	 * Swaps the title bar for the progress layout. reloadScreen turns it on, and only the
	 * SUCCESS/FAILURE path of parseResponseJson turns it off again, so after a timeout the
	 * progress layout stays in view.
	 */
	private void setProgressVisibility( boolean isVisible )
	{
		if(isVisible)
		{
			progresslayout.setVisibility( View.VISIBLE );
			topnavibar.setVisibility( View.GONE );
		}
		else
		{
			topnavibar.setVisibility( View.VISIBLE );
			progresslayout.setVisibility( View.GONE );
		}
	}
	
	/**
	 * Both SUCCESS and FAILURE transport codes carry a body to parse, and the JSON status field
	 * then decides whether rows are shown or a message is toasted.
	 */
	private void parseResponseJson( HalpResponse response )
	{
		if(response.getResponseCode() == AppConstants.NetworkResponse.SUCCESS || response.getResponseCode() == AppConstants.NetworkResponse.FAILURE)
		{
			hideLoader();
			String result = response.getResponse();
			System.out.println( "Result : " + result );
			try
			{
				JSONObject jsonObj = new JSONObject( result );
				
				String status = jsonObj.getString( "status" );
				if(status.equals( "success" ))
				{
					if(jsonObj.has( "followers" ))
					{
						JSONArray jsonArray = jsonObj.getJSONArray( "followers" );
						
						// Each success builds a new list, so rows from earlier responses are
						// replaced, not appended. For example, three records give three rows and
						// leave lastRecordID equal to the third record_id.
						listFollowers = new ArrayList<Followers>();
						for( int i = 0; i < jsonArray.length(); i++ )
						{
							JSONObject followerJson = jsonArray.getJSONObject( i );
							Followers followers = new Followers();
							
							// A missing or mistyped key throws JSONException and skips
							// refreshList, so the adapter keeps showing its previous list.
							followers.record_id = followerJson.getString( "record_id" );
							followers.user_id = followerJson.getInt( "user_id" );
							followers.name = followerJson.getString( "name" );
							followers.city = followerJson.getString( "city" );
							followers.thumb_url = followerJson.getString( "thumb_url" );
							followers.reviews = followerJson.getInt( "reviews" );
							followers.followers = followerJson.getInt( "followers" );
							followers.following_user = followerJson.getString( "following_user" );
							followers.self = followerJson.getString( "self" );
							
							lastRecordID = followers.record_id;
							listFollowers.add( followers );
						}
						
						followingAdapter.refreshList( listFollowers );
					}
					
				}
				else if(status.equals( "failure" ))
				{
					AppConstants.showToastMessage( jsonObj.getString( "message" ) );
					// A failure status closes the screen only when no rows are showing; otherwise
					// only the toast appears.
					if(listFollowers == null || listFollowers.size() == 0)
					{
						finish();
					}
				}
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}
			setProgressVisibility( false );
		}
		else if(response.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT)
		{
			// On a timeout only the alert is shown, and the list is left as it was.
			showAlert( getResources().getString( R.string.network_timeout ), "OK", null, null );
		}
	}
	
	/**
	 * Builds a non-cancelable dialog with a fixed Warning title; both buttons only dismiss it.
	 */
	public void showAlert( String message, String firstButton, String secondButton, final String from )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( FollowingActivity.this );
		builder.setTitle( "Warning" ).setMessage( message ).setCancelable( false );
		builder.setPositiveButton( firstButton, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int id )
			{
				dialog.dismiss();
				
			}
		} );
		builder.setNegativeButton( secondButton, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int id )
			{
				dialog.dismiss();
			}
		} );
		
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	/**
	 * From Lollipop on, it uses the Material light alert theme. The dialog can't be cancelled by
	 * the user, so only hideLoader closes it, and each call replaces the dialog held in
	 * progressDialog.
	 */
	@SuppressLint ( "InlinedApi" )
	private void showLoader( Context context, String message )
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			progressDialog = new ProgressDialog( context, android.R.style.Theme_Material_Light_Dialog_Alert );
		}
		else
		{
			progressDialog = new ProgressDialog( context );
		}
		progressDialog.setMessage( message );
		progressDialog.setCancelable( false );
		progressDialog.setCanceledOnTouchOutside( false );
		
		progressDialog.show();
	}
	
	/**
	 * Nulls the field after dismissing, so repeated calls (from parseResponseJson, onPostExecute
	 * and onPause) do nothing after the first.
	 */
	private void hideLoader()
	{
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	@Override
	protected void onPause()
	{
		hideLoader();
		super.onPause();
	}
	
	/**
	 * followType comes from the tapped button's tag: "no" on the following screen (unfollow),
	 * "yes" on the followers screen (follow). The user_id parameter hides the field of the same
	 * name, and the request goes to AppConstants.USER_FOLLOW.
	 */
	private void setFollow( final String followType, final String user_id )
	{
		final JSONObject jsonObject = new JSONObject();
		HalpDB halpDB = new HalpDB( FollowingActivity.this );
		User user = new User();
		user = halpDB.getUserCredentials();
		String login_id = halpDB.getLoginID();
		try
		{
			jsonObject.put( "login_id", login_id );
			jsonObject.put( "user_id", user_id );
			jsonObject.put( "follow", followType );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
		System.out.println( "REQUEST JSON : " + jsonObject.toString() );
		
		AsyncTask<String, String, HalpResponse> asynTask = new AsyncTask<String, String, HalpResponse>()
		{
			// A dialog local to this task, separate from the activity's progressDialog, so
			// hideLoader and onPause never close it.
			ProgressDialog	progressDialog	= null;
			NetworkManager	manager			= null;
			
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				manager = new NetworkManager( FollowingActivity.this );
				try
				{
					if(progressDialog == null)
					{
						progressDialog = ProgressDialog.show( FollowingActivity.this, "", "Loading...", true );
						// Swallow key presses so the dialog cannot be dismissed while the request runs
						progressDialog.setOnKeyListener( new DialogInterface.OnKeyListener()
						{
							@Override
							public boolean onKey( DialogInterface adialog, int keyCode, KeyEvent event )
							{
								try
								{
									progressDialog.setCancelable( false );
								}
								catch( Exception ex )
								{
									ex.printStackTrace();
								}
								// Returning true consumes every key event, Back included.
								return true;
							}
						} );
					}
				}
				catch( Exception ex )
				{
					ex.printStackTrace();
				}
			}
			
			@Override
			protected HalpResponse doInBackground( String... params )
			{
				HalpResponse response = manager.requestPost( jsonObject.toString(), AppConstants.BASE_URL + AppConstants.USER_FOLLOW );
				return response;
				
			}
			
			@Override
			protected void onPostExecute( HalpResponse result )
			{
				super.onPostExecute( result );
				
				if(progressDialog != null)
				{
					progressDialog.dismiss();
				}
				// Dismissed first, so a loader started by reloadScreen inside the parse is not the
				// one closed here.
				parseFollowResponseJson( result );
			}
		};
		asynTask.execute();
	}
	
	/**
	 * Updates the row at unfollowPosition in place when the status is success. For example, on the
	 * following screen a success after tapping row 2 removes it, and later rows shift up by one.
	 */
	private void parseFollowResponseJson( HalpResponse halpResponse )
	{
		if(halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS || halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE)
		{
			String result = halpResponse.getResponse();
			try
			{
				JSONObject jsonObject = new JSONObject( result );
				String status = jsonObject.getString( "status" );
				if(status.equalsIgnoreCase( "success" ))
				{
					
					// On the following screen a successful unfollow removes the row. On the
					// followers screen the row stays and is marked followed, so getView shows
					// Following.
					if(unfollowPosition != -1 && ACTION_TYPE.equalsIgnoreCase( "following" ))
					{
						listFollowers.remove( unfollowPosition );
						followingAdapter.refreshList( listFollowers );
					}
					else
					{
						listFollowers.get( unfollowPosition ).following_user = "yes";
						followingAdapter.refreshList( listFollowers );
					}
					
				}
				else
				{
					// Any other status refetches the list from the start, because reloadScreen
					// resets lastRecordID to "0".
					reloadScreen();
				}
				
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}
			
		}
		else if(halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT)
		{
			showAlert( getResources().getString( R.string.network_timeout ) );
		}
	}
	
	/**
	 * Its OK button also dismisses the activity's loader if one is still showing, but leaves the
	 * field set; hideLoader still nulls it later.
	 */
	public void showAlert( String message )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( FollowingActivity.this );
		builder.setMessage( message ).setCancelable( false ).setNegativeButton( "OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int id )
			{
				dialog.dismiss();
				
				if(progressDialog != null)
				{
					progressDialog.dismiss();
				}
			}
		} );
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Resets the cursor to "0" so the server returns the list from the beginning, and shows the
	 * progress layout before the request starts.
	 */
	private void reloadScreen()
	{
		// Clearing here changes the same list object the adapter holds, so the adapter is told at
		// once rather than when the next response arrives.
		if(listFollowers != null)
		{
			listFollowers.clear();
			followingAdapter.notifyDataSetChanged();
		}
		lastRecordID = "0";
		setProgressVisibility( true );
		getFollowers();
	}
	
	@Override
	public void onBackPressed()
	{
		
		// When opened with from_pnf, it opens SlideDrawer instead of returning a result to the
		// caller.
		if((from!=null)&&(!from.isEmpty()))
		{
			Intent intent=new Intent(this,SlideDrawer.class);
			startActivity(intent);
			finish();
		}
		else
		{
		
		try
		{
			Intent intent = new Intent();
			// The count is the number of rows now held. For example, twelve rows followed by one
			// successful unfollow returns followingCount 11; if nothing loaded, it returns 0.
			if(listFollowers != null)
			{
				if(ACTION_TYPE.equalsIgnoreCase( "following" ))
				{
					intent.putExtra( "followingCount", listFollowers.size() );
				}
				else if(ACTION_TYPE.equalsIgnoreCase( "followers" ))
				{
					intent.putExtra( "followersCount", listFollowers.size() );
				}
			}
			else
			{
				if(ACTION_TYPE.equalsIgnoreCase( "following" ))
				{
					intent.putExtra( "followingCount", 0 );
				}
				else if(ACTION_TYPE.equalsIgnoreCase( "followers" ))
				{
					intent.putExtra( "followersCount", 0 );
				}
			}
			
			setResult( RESULT_OK, intent );
			finish();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, not only the first, so the status bar color and screen-view
		// tracking repeat each time the screen returns.
		AppConstants.setStatusBarColor(this);
		try
		{
			if(ACTION_TYPE.equalsIgnoreCase( "following" ))
			{
				HalpApplication.getInstance().trackScreenView( "Following" );
			}
			else if(ACTION_TYPE.equalsIgnoreCase( "followers" ))
			{
				HalpApplication.getInstance().trackScreenView( "Followers" );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Works from the list reference passed in. getItem returns null and getItemId returns 0, so
	 * row actions depend on the position captured in getView.
	 */
	class FollowingAdapter extends BaseAdapter
	{
		private Context				mContext;
		private ArrayList<Followers>	listFollowers;
		private ViewHolder holder;
		
		public FollowingAdapter(Context context, ArrayList<Followers> listFollowers)
		{
			super();
			mContext = context;
			this.listFollowers = listFollowers;
		}
		
		/**
		 * Takes the new reference rather than copying it, so later removals from the activity's
		 * list are seen here after notify.
		 */
		public void refreshList( ArrayList<Followers> listFollowers )
		{
			this.listFollowers = listFollowers;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			// A null list counts as empty, which is the state right after onCreate.
			return (listFollowers != null) ? listFollowers.size() : 0;
		}
		
		@Override
		public Object getItem( int position )
		{
			return null;
		}
		
		@Override
		public long getItemId( int position )
		{
			return 0;
		}
		
		@Override
		public View getView( final int position, View convertView, ViewGroup parent )
		{
			// New rows are inflated and their views cached in a ViewHolder stored as the tag;
			// recycled rows read that holder back.
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from( mContext ).inflate( R.layout.following_cell, null );

				holder.ivPhotoUserThumb = (NetworkImageView) convertView.findViewById( R.id.ivPhotoUserThumb );
				holder.tvPhotoUserName = (RalewayRegularTextView) convertView.findViewById( R.id.tvPhotoUserName );
				holder.tvAddress = (RalewayRegularTextView) convertView.findViewById( R.id.tvAddress );
				holder.tvLabel = (RalewayRegularTextView) convertView.findViewById( R.id.tvLabel );
				holder.tvFollow = (RalewaySemiBoldTextView) convertView.findViewById( R.id.tvFollow );
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			final Followers followers = listFollowers.get( position );
			loadImage( holder.ivPhotoUserThumb, followers.thumb_url );
			
			holder.tvPhotoUserName.setText( followers.name );
			holder.tvAddress.setText( followers.city );
			holder.tvLabel.setText( followers.reviews + " Reviews, " + followers.followers + " Followers" );
			
			// Following mode always shows Unfollow with tag "no". Followers mode sets tag "yes"
			// and styles the button from following_user; a value other than yes or no keeps
			// whatever look the recycled view had.
			if(ACTION_TYPE.equalsIgnoreCase( "following" ))
			{
				holder.tvFollow.setText( "Unfollow" );
				holder.tvFollow.setTag( "no" );
			}
			else
			{
				if(followers.following_user.equalsIgnoreCase( "yes" ))
				{
					holder.tvFollow.setText( "Following" );
					// Disabled so a row that is already followed can't send a second follow
					// request.
					holder.tvFollow.setEnabled( false );
					holder.tvFollow.setBackgroundResource( R.drawable.btn_following );
					holder.tvFollow.setTextColor( getResources().getColor( R.color.feed_sub_title_color ) );
				}
				else if(followers.following_user.equalsIgnoreCase( "no" ))
				{
					holder.tvFollow.setText( "Follow" );
					holder.tvFollow.setEnabled( true );
					holder.tvFollow.setBackgroundResource( R.drawable.change );
					holder.tvFollow.setTextColor( getResources().getColor( R.color.white ) );
				}
				
				holder.tvFollow.setTag( "yes" );
			}
			
			holder.tvFollow.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick( View v )
				{
					// The row index is captured as final when the row is bound and read when the
					// button is clicked.
					unfollowPosition = position;
					String followType = (String) holder.tvFollow.getTag();
					
					// The int user_id becomes a string by concatenation with "".
					setFollow( followType, "" + followers.user_id );
					
				}
			} );
			
				return convertView;
			}
			
		/**
		 * Loads the thumbnail through Volley's NetworkImageView, using the image loader shared by
		 * the application.
		 */
		private void loadImage( NetworkImageView view, String imageURL )
			{
				ImageLoader imageLoader = HalpApplication.getInstance().getImageLoader();
				view.setImageUrl( imageURL, imageLoader );
			}
		
		/**
		 * Holds one row's views so recycled rows skip the findViewById lookups.
		 */
		class ViewHolder
			{
				NetworkImageView ivPhotoUserThumb;
				RalewayRegularTextView tvPhotoUserName;
				RalewayRegularTextView tvAddress;
				RalewayRegularTextView tvLabel;
				RalewaySemiBoldTextView tvFollow;
			}
			
	}
}
