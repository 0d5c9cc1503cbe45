/*
 * Shows establishments near the device's coordinates as rating markers on a Google map and as a
 * list, with a details panel for a tapped marker. getMapList builds a JSON request from the login
 * id, the AppConstants coordinates, the tag filter, the sort order and the search text. It posts
 * the request off the UI thread, and parseMapJson fills mapList and mapLocation before setMarkers
 * redraws the map and the adapter is refreshed. Marker taps look up mapList by the marker title,
 * fill the panel and record selectedMarkerPos, which the bookmark button uses to post a toggle.
 * The search and filter screens return through onActivityResult, which updates the request fields
 * and reloads; the list and map buttons switch layouts through a delayed Runnable.
 */
package com.telravo.halp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.AllEstablishments;
import com.telravo.halp.modal.HomeCategory;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.establishment.EstablishmentAdapter;
import com.telravo.halp.ui.establishment.EstablishmentUI;
import com.telravo.halp.ui.home.CategoryNew2;
import com.telravo.halp.ui.search.Filter;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;
import com.telravo.ui.halp.customviews.RalewaySemiBoldTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A pager page that needs onAttach to run before onCreateView, because view setup reads the
 * activity field; its host must be a SlideDrawer, since setUserVisibleHint casts to it.
 */
public class Nearby extends Fragment implements GoogleMap.OnMyLocationButtonClickListener, View.OnClickListener {

	private GoogleMap mMap;
	/**
	 * Set in onAttach and used for the map fragment lookup, the list adapter, dialogs, the
	 * bookmark request and the establishment screen.
	 */
	private Activity activity = null;
	private String loginID = "";
	/**
	 * Establishments from the last load, in reply order. parseMapJson only appends to it, so each
	 * caller of getMapList clears it first, or entries would repeat. The adapter and the marker
	 * click lookup read it.
	 */
	private ArrayList<AllEstablishments> mapList = new ArrayList<AllEstablishments>();
	/**
	 * Coordinates and rating per establishment, used to draw markers. parseMapJson clears it on
	 * each successful reply, so it follows mapList one to one.
	 */
	private ArrayList<HalpLocation> mapLocation = new ArrayList<HalpLocation>();
	private RelativeLayout main = null;   // Id, in which other views are placed
	private ImageView close = null;		  // Close image
	private NetworkImageView tag_image = null;  // Tag image view
	private RalewaySemiBoldTextView establishment_rating, cameracount, commentscount, distance; // image count, rating count and km count
	private RalewaySemiBoldTextView address, establishmentname;  // Address and establishment name
	private ImageView call, bookmarks, comments; // Call, bookmarks and comments image
	private String phoneNumber = null;   // Phone number

	private RecyclerView mRecyclerView = null;   // Recycle view
	private LinearLayoutManager mLayoutManager = null;  // Layout
	private EstablishmentAdapter mAdapter = null;  // Adapter
	private EditText search, searchInMap;  // Edittext

	private RelativeLayout frontMap = null;   // Front map layout
	private RelativeLayout backList = null;   // List layout
	private LinearLayout llMap;
	private ImageView ivList, ivMap, filter, filterInMap;
	/**
	 * Index into mapList of the establishment shown in the details panel, or -1 when none; the
	 * bookmark button acts only when this index is in range.
	 */
	private int selectedMarkerPos = -1; // Selected marker position
	private ProgressBar progressBar;    // Progress bar

	private final int REQUEST_FILTER = 1000;  // Request code for filter
	/**
	 * Tag ids chosen on the filter screen. onActivityResult replaces the whole list, and it is
	 * passed on to the establishment screen.
	 */
	private ArrayList<String> tagID = new ArrayList<String>();  // Array list to hold tag id's

	/**
	 * The tag ids joined by commas, sent as a single element of the request's tags array.
	 */
	private String tagIDStr = "";     // Tag id string

	/**
	 * These defaults are sent until the filter screen returns other values; both are also handed
	 * to that screen so it opens with the current choice.
	 */
	private String order_by = "asc";  // Order by
	private String sort_by = "distance";  // Sort by
	private String search_by = ""; // Search by
	private String fromWhere = "";

	private String selectedcategory = "";
	private TranslateAnimation searchAnimation = null;
	private TranslateAnimation tabAnimation = null;

	private final int REQUEST_SEARCH = 1001;  // Request code for search
	/**
	 * Restored into both search fields on every flip, and cleared when the page is shown again.
	 */
	private String search_field_text = "";

	// Animation related items
	private boolean showingBack;
	/**
	 * showingBack starts false, with the map in front; both flips are rebuilt on each list or map
	 * tap and run by rotate through handler.
	 */
	private KVKFlipAnimation frontFlip, backFlip;
	private Handler handler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A main-looper handler, so rotate runs on the UI thread when it is posted with a delay.
		handler = new Handler(getContext().getMainLooper());
		search_field_text = "";
		// Initialize the rootview
		View view = inflater.inflate(R.layout.nearby, container, false);
		// Front layout - contains google map
		frontMap = (RelativeLayout) view.findViewById(R.id.frontMap);
		frontMap.setVisibility(View.VISIBLE);

		// The map fragment is looked up in the activity's fragment manager, not in a child
		// manager, so the activity field must already be set.
		MapFragment mapFragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.map);
		mMap = mapFragment.getMap();
		mMap.getUiSettings().setRotateGesturesEnabled(false);
		setUpMap();
		// Establishment view - displays the selected establishment details
		main = (RelativeLayout) view.findViewById(R.id.main);
		// The details panel stays hidden until a marker is tapped.
		main.setVisibility(View.GONE);
		// Establishment close
		close = (ImageView) view.findViewById(R.id.close);
		close.setOnClickListener(this);
		// Establishment tag image
		tag_image = (NetworkImageView) view.findViewById(R.id.tag_image);
		// Establishment ratings
		establishment_rating = (RalewaySemiBoldTextView) view.findViewById(R.id.establishment_rating);
		// Camera count
		cameracount = (RalewaySemiBoldTextView) view.findViewById(R.id.cameracount);
		// Comments count
		commentscount = (RalewaySemiBoldTextView) view.findViewById(R.id.commentscount);

		distance = (RalewaySemiBoldTextView) view.findViewById(R.id.distance);
		// Establishment address
		address = (RalewaySemiBoldTextView) view.findViewById(R.id.address);
		// Establishment name
		establishmentname = (RalewaySemiBoldTextView) view.findViewById(R.id.establishmentname);
		// Phone call
		call = (ImageView) view.findViewById(R.id.call);
		call.setOnClickListener(this);
		// Bookmarks
		bookmarks = (ImageView) view.findViewById(R.id.bookmarks);
		bookmarks.setOnClickListener(this);
		// Establishment comments
		comments = (ImageView) view.findViewById(R.id.comments);
		comments.setOnClickListener(this);
		// Search layout
		search = (EditText) view.findViewById(R.id.search);
		AppConstants.setFont(search, false);
		search.setEnabled(true);
		search.clearFocus();
		// Tapping the field opens the search screen with the current text instead of editing here;
		// its answer comes back under REQUEST_SEARCH.
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(getActivity(), SearchActivity.class);
				in.putExtra("location", "Hyderabad");
				in.putExtra("from", "NEARBY");
				in.putExtra("search_by", search.getText().toString().trim());
				startActivityForResult(in, REQUEST_SEARCH);

			}
		});

		// Tapping anywhere on the details panel hides it; the close button does the same and also
		// clears the selection.
		main.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				main.setVisibility(View.GONE);
			}
		});

		// Search layout for Map
		searchInMap = (EditText) view.findViewById(R.id.searchInMap);
		AppConstants.setFont(searchInMap, false);
		searchInMap.setEnabled(true);
		searchInMap.clearFocus();
		searchInMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(getActivity(), SearchActivity.class);
				in.putExtra("location", "Hyderabad");
				in.putExtra("from", "NEARBY");
				in.putExtra("search_by", searchInMap.getText().toString().trim());
				startActivityForResult(in, REQUEST_SEARCH);

			}
		});

		llMap = (LinearLayout) view.findViewById(R.id.llMap);

		ivList = (ImageView) view.findViewById(R.id.ivList);
		ivList.setOnClickListener(this);
		ivMap = (ImageView) view.findViewById(R.id.ivMap);
		ivMap.setOnClickListener(this);
		backList = (RelativeLayout) view.findViewById(R.id.backList);
		// Both layouts are left visible here; rotate animates them against each other when the
		// user switches views.
		backList.setVisibility(View.VISIBLE);

		mRecyclerView = (RecyclerView) view.findViewById(R.id.listview);
		mLayoutManager = new LinearLayoutManager(activity);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());

		filter = (ImageView) view.findViewById(R.id.filter);
		filterInMap = (ImageView) view.findViewById(R.id.filterInMap);
		filter.setOnClickListener(this);
		filterInMap.setOnClickListener(this);

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		// The pager may have marked this page visible before its view was made; load it now.
		if (getUserVisibleHint()) {
			// Called while getView() is still null, so shown is false and the load below runs now
			// that progressBar exists.
			setUserVisibleHint(true);
		}

		return view;
	}

	/********************************************************************************************************
	 * When the user comes from other tabs(Search & Favourites) to Near By tab the user should updated with
	 *    the latest information near by the users location
	 ********************************************************************************************************/
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// A restored page keeps its visible mark, loads in onCreateView and is marked again after.
		boolean shown = getUserVisibleHint() && getView() != null;
		// shown is read before the super call so it reflects the previous mark. The load runs only
		// when the page turns visible, was not already shown, and has a built view.
		super.setUserVisibleHint(isVisibleToUser);
		// The pager marks the first page it shows visible before attaching it, when there is no
		// activity or view yet; onCreateView then loads the page.
		if (isVisibleToUser && !shown && progressBar != null) {
			try {
				if (main != null) {
					main.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Marks the near-by page as current in the shared constants and hides the drawer's own
			// search field. It then drops any search text so the reload has no text filter; tags
			// and sort order are kept.
			AppConstants.isNearBy = true;
			SlideDrawer mSlideDrawer = (SlideDrawer) getActivity();
			mSlideDrawer.search.setVisibility(View.GONE);
			search_by = "";
			search_field_text = "";
			if (search != null) {
				search.setText(search_field_text);
			}
			if (searchInMap != null) {
				searchInMap.setText(search_field_text);
			}
			// Cleared before getMapList because parsing appends.
			mapList.clear();
			getMapList();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	/**
	 * Registers this fragment as the my-location button listener of the map.
	 */
	private void setUpMap() {
		if (mMap != null) {
			mMap.setOnMyLocationButtonClickListener(this);
		}
	}

	/**
	 * Runs on the UI thread. It reads the login id, builds the request, shows the progress bar,
	 * posts on a background thread and parses the reply back on the UI thread. Clear mapList
	 * before calling it.
	 */
	public void getMapList() {
		HalpDB halpDB = new HalpDB(getActivity());
		loginID = halpDB.getLoginID();

		// Request: login id, location, tags, order, sort and search text
		final JSONObject establishmentlist = new JSONObject();
		JSONArray establishmentTags = new JSONArray();
		try {
			establishmentlist.put("login_id", loginID);
			establishmentlist.put("latitude", AppConstants.latitude);
			establishmentlist.put("longitude", AppConstants.longitude);

			// Tags are sent only when a filter chose some; otherwise the array is empty.
			if (tagID != null && tagID.size() > 0) {
				establishmentTags.put(tagIDStr);
			}
			establishmentlist.put("tags", establishmentTags);

			establishmentlist.put("order_by", order_by);
			establishmentlist.put("sort_by", sort_by);
			establishmentlist.put("search_by", search_by);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		System.out.println("REQUEST : " + establishmentlist.toString());
		new AsyncTask<String, String, HalpResponse>() {
			NetworkManager manager = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				manager = new NetworkManager(getActivity());

				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected HalpResponse doInBackground(String... params) {
				HalpResponse response = null;
				// The POST runs in doInBackground, off the UI thread, and its reply is handed to
				// onPostExecute unchanged.
				response = manager.requestPost(establishmentlist.toString(), AppConstants.BASE_URL
				    + AppConstants.NEAR_BY);
				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse result) {
				super.onPostExecute(result);
				// Parsing, marker drawing and the adapter update all happen on the UI thread
				// before the bar is hidden.
				parseMapJson(result);
				progressBar.setVisibility(View.GONE);
			}

		}.execute();
	}

	/**
	 * Redraws every marker from mapLocation. Each marker is a custom view showing the rating,
	 * turned into a bitmap, placed at the parsed coordinates and titled with the establishment id,
	 * which is the key the click lookup uses.
	 */
	private void setMarkers() {
		// Clearing first keeps a reload from stacking new markers on old ones.
		mMap.clear();
		for (int i = 0; i < mapLocation.size(); i++) {
			HalpLocation halpLocation = new HalpLocation();
			halpLocation = mapLocation.get(i);

			LayoutInflater layoutInflater = (LayoutInflater) (getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			View root = layoutInflater.inflate(R.layout.map_marker_custom_layout, null);

			RalewayRegularTextView num_txt = (RalewayRegularTextView) root.findViewById(R.id.num_txt);
			ImageView marker_image = (ImageView) root.findViewById(R.id.marker_image);
			marker_image.setTag(halpLocation.id);
			num_txt.setText(halpLocation.rating + "");

			// Coordinates arrive as strings. A value that does not parse throws, which stops
			// drawing and is caught by parseMapJson's handler.
			LatLng mMarkerLatLng = new LatLng(Double.parseDouble(halpLocation.latitude),
			    Double.parseDouble(halpLocation.longitude));
			MarkerOptions mOption = new MarkerOptions();
			mOption.position(mMarkerLatLng);
			mOption.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), root)));
			mOption.title(halpLocation.id);
			mMap.addMarker(mOption);
			// Only the first establishment moves the camera, to zoom level 11 around it.
			if (i == 0) {
				// Zoom the camera to the first marker
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mMarkerLatLng, 11));
			}

			// The listener is set again on each pass and the map keeps the last one. Because it
			// looks establishments up by title, every registration behaves the same.
			mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					try {
						// Show the details of the establishment whose id is the marker title
						for (int i = 0; i < mapList.size(); i++) {
							final AllEstablishments establishments = mapList.get(i);
							// Ids are matched case-insensitively and the loop stops at the first
							// match. If nothing matches, the panel still opens with its previous
							// contents.
							if (marker.getTitle().equalsIgnoreCase(establishments.establishment_id)) {
								loadImage(tag_image, establishments.banner_url);

								establishment_rating.setText(Float
								    .parseFloat(establishments.establishment_rating) + "");

								cameracount.setText(establishments.total_photos);
								commentscount.setText(establishments.total_reviews);

								// Distance is converted from miles to km
								distance.setText((String.format("%.1f",
								    Float.parseFloat(establishments.distance) * 1.60934) + "km"));
								address.setText(establishments.establishment_locality + ", "
								    + establishments.establishment_city);
								establishmentname.setText(establishments.establishment_name);
								phoneNumber = establishments.establishment_phone;

								selectedMarkerPos = i;
								if (establishments.book_mark.equalsIgnoreCase("yes")) {

									bookmarks.setImageResource(R.drawable.icon_establishment_list_bookmark_on);
								} else {
									bookmarks.setImageResource(R.drawable.icon_establishment_list_bookmark_off);
								}

								// The banner opens the establishment screen only when GPS is on,
								// passing the id, the coordinates and the current tag filter.
								tag_image.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (AppConstants.getGPSStatus(activity)) {
											Intent intent = new Intent(activity, EstablishmentUI.class);
											intent.putExtra("establishmentid", establishments.establishment_id);
											intent.putExtra("latitude", establishments.latitude);
											intent.putExtra("longitude", establishments.longitude);
											intent.putStringArrayListExtra("tags", tagID);

											activity.startActivity(intent);
										}
									}
								});

								break;
							} // End of if

						} // End of for
						main.setVisibility(View.VISIBLE);
					} catch (Exception ex) {
					}
					// Returning true consumes the click, so the map skips its default marker
					// behavior of showing an info window and moving the camera.
					return true;
				}
			});
		}
	}

	/**
	 * Renders a view into a bitmap for a marker icon. The context must be an Activity, since it is
	 * cast to read the display size. The pixel counts passed as measure specs have zero mode bits,
	 * which means unspecified, so the view measures at its content size and the bitmap takes that
	 * size.
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
		    ViewGroup.LayoutParams.WRAP_CONTENT));
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * Accepts replies whose code is SUCCESS or FAILURE, since both carry a JSON body with a status
	 * field; other codes are ignored. On "success" it rebuilds mapLocation, appends to mapList,
	 * redraws markers and refreshes the adapter if one exists. On "failure" it only clears the
	 * map. A missing key throws and is printed, leaving the entries parsed so far in both lists
	 * without a redraw.
	 */
	private void parseMapJson(HalpResponse halpResponse) {

		if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS
		    || halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {

			String result = halpResponse.getResponse();
			System.out.println(result);

			try {
				JSONObject jsonObj = new JSONObject(result);
				String status = jsonObj.getString("status");
				if (status.equals("success")) {
					if (mapLocation != null) {
						mapLocation.clear();
					}
					JSONArray establishmentArray = jsonObj.getJSONArray("establishments");
					for (int i = 0; i < establishmentArray.length(); i++) {
						JSONObject establishmentJson = establishmentArray.getJSONObject(i);

						AllEstablishments mEstablishment = new AllEstablishments();
						HalpLocation mLocation = new HalpLocation();
						mEstablishment.establishment_id = establishmentJson.getString("establishment_id");
						mEstablishment.establishment_name = establishmentJson.getString("establishment_name");
						mEstablishment.establishment_address1 = establishmentJson.getString("establishment_address1");
						mEstablishment.establishment_address2 = establishmentJson.getString("establishment_address2");
						mEstablishment.establishment_locality = establishmentJson.getString("establishment_locality");
						mLocation.id = mEstablishment.establishment_id;
						mLocation.latitude = establishmentJson.getString("latitude");
						mLocation.longitude = establishmentJson.getString("longitude");
						mLocation.rating = establishmentJson.getString("establishment_rating");

						// Coordinates and rating are shared between the two records, so markers
						// and the list show the same values.
						mEstablishment.latitude = mLocation.latitude;
						mEstablishment.longitude = establishmentJson.getString("longitude");
						mEstablishment.distance = establishmentJson.getString("distance");
						mEstablishment.establishment_city = establishmentJson.getString("establishment_city");
						mEstablishment.establishment_phone = establishmentJson.getString("establishment_phone");

						mEstablishment.establishment_rating = mLocation.rating;

						mEstablishment.banner_url = establishmentJson.getString("banner_url");
						mEstablishment.total_photos = establishmentJson.getString("total_photos");
						mEstablishment.total_reviews = establishmentJson.getString("total_reviews");
						mEstablishment.book_mark = establishmentJson.getString("book_mark");
						mapList.add(mEstablishment);
						mapLocation.add(mLocation);
					} // End of for
					setMarkers();
					// set mapList to the recycler view
					try {
						if (mapList != null) {
							// The adapter exists only once the list button has been tapped; before
							// that, the list is built from mapList on that tap.
							if (mAdapter != null) {
								mAdapter.setData(mapList);
								mAdapter.notifyDataSetChanged();
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if (status.equals("failure")) {
					mMap.clear();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Marker data for one establishment. Values are kept as the strings received and parsed only
	 * when a marker is drawn.
	 */
	class HalpLocation {
		String id = "";
		String latitude = "";
		String longitude = "";
		String rating = "";
	}

	/**
	 * Shows a non-cancelable message that only its OK button closes; used for failure messages the
	 * server asks to display.
	 */
	public void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message)
		    .setCancelable(false)
		    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
				    // Cancel the dialog
				    dialog.dismiss();
			    }
		    });

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Returning false lets the map run its default my-location behavior, which moves the camera to
	 * the device's location.
	 */
	@Override
	public boolean onMyLocationButtonClick() {
		return false;
	}

	/**
	 * Handles every click this fragment registers for. close and call are matched by view object,
	 * and the rest by id.
	 */
	@Override
	public void onClick(View v) {
		if (v == close) {
			// Clearing the selection makes later bookmark taps do nothing until another marker is
			// tapped.
			selectedMarkerPos = -1;
			main.setVisibility(View.GONE);

		} else if (v == call) {
			// Asks for confirmation first, showing the trimmed number from the last tapped marker.
			// Call then starts ACTION_CALL with a tel: URI, which the platform allows only with
			// the call-phone permission.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(phoneNumber.trim())
			    .setCancelable(false)
			    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
					    // Cancel the dialog
					    dialog.dismiss();
				    }
			    })
			    .setPositiveButton("Call", new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int id) {
					    dialog.dismiss();
					    Intent intent = new Intent(Intent.ACTION_CALL);
					    intent.setData(Uri.parse("tel:" + phoneNumber.trim()));
					    startActivity(intent);
				    }
			    });
			AlertDialog alert = builder.create();
			alert.show();
		} else if (v.getId() == R.id.ivList) {
			System.out.println("Map to List");
			AppConstants.hideSoftKeyboard(getContext(), searchInMap);
			searchInMap.setText("");
			// A new adapter is built on each switch to the list and fed the current mapList;
			// parseMapJson refreshes this adapter on later loads.
			mAdapter = new EstablishmentAdapter(activity);
			mAdapter.setData(mapList);
			mRecyclerView.setAdapter(mAdapter);
			frontFlip = new KVKFlipAnimation(frontMap, backList);
			backFlip = new KVKFlipAnimation(frontMap, backList);
			// Removing any pending run before posting means taps within 100 ms collapse into a
			// single flip.
			handler.removeCallbacks(rotate);
			handler.postDelayed(rotate, 100);

		} else if (v.getId() == R.id.ivMap) {
			System.out.println("List to Map");
			AppConstants.hideSoftKeyboard(getContext(), search);
			search.setText("");
			frontFlip = new KVKFlipAnimation(frontMap, backList);
			backFlip = new KVKFlipAnimation(frontMap, backList);
			handler.removeCallbacks(rotate);
			handler.postDelayed(rotate, 100);
		} else if (v.getId() == R.id.bookmarks) {
			// The bounds check keeps a stale index from reaching mapList after a reload has made
			// the list shorter.
			if ((selectedMarkerPos != -1) && (mapList != null && mapList.size() > selectedMarkerPos)) {
				bookmarkEstablishment(selectedMarkerPos);
			} else {
				Log.e("NearBy", "Bookmark not done.");
			}
		} else if (v.getId() == R.id.filterInMap || v.getId() == R.id.filter) {

			// Get categories to display
			ArrayList<HomeCategory> mTempCategories = CategoryNew2.mListCategories;

			Intent in = new Intent(getActivity(), Filter.class);
			in.putExtra("categories", mTempCategories);
			in.putExtra("selectedcategory", "");
			in.putExtra("from", "search");
			in.putExtra("order_by", order_by);
			in.putExtra("sort_by", sort_by);
			startActivityForResult(in, REQUEST_FILTER);

		}
	}

	/**
	 * Loads the image into the view through the app's shared Volley ImageLoader.
	 */
	public void loadImage(NetworkImageView networkImageView, String url) {
		ImageLoader mImageLoader = HalpApplication.getInstance().getImageLoader();
		networkImageView.setImageUrl(url, mImageLoader);
	}

	// Bookmark an establishment
	private void bookmarkEstablishment(int position) {

		// Builds a toggle request in which enable is the opposite of the stored flag: "yes" sends
		// "no", and any other value sends "yes".
		final AllEstablishments establishments = mapList.get(position);
		HalpDB halpDB = new HalpDB(activity);
		final String loginId = halpDB.getLoginID();
		final String bookmark = establishments.book_mark;
		final String action = "bookmark";
		JSONObject favJson = new JSONObject();
		try {
			favJson.put("login_id", loginId);
			favJson.put("establishment_id", establishments.establishment_id);
			favJson.put("action", action);
			if (bookmark.equalsIgnoreCase("yes")) {
				favJson.put("enable", "no");
			} else {
				favJson.put("enable", "yes");
			}
			// The shared panel icon is passed along so the reply can update it.
			processAction(action, favJson.toString(), position, bookmarks);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Posts the action JSON on a background thread behind a progress dialog, then hands the reply,
	 * position and icon to parseActionResponse on the UI thread.
	 */
	private void processAction(final String action, final String json, final int position, final ImageView bookmark) {

		new AsyncTask<String, String, HalpResponse>() {
			NetworkManager manager = null;
			ProgressDialog progressDialog = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				manager = new NetworkManager(activity);
				try {
					if (progressDialog == null) {
						progressDialog = ProgressDialog.show(activity, "", "Loading...", true);
						// The key listener consumes every key, so Back cannot close the dialog;
						// only onPostExecute dismisses it.
						progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface adialog, int keyCode, KeyEvent event) {
								try {
									progressDialog.setCancelable(false);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								return true;
							}
						});
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			protected HalpResponse doInBackground(String... params) {
				HalpResponse response = null;
				response = manager.requestPost(json, AppConstants.BASE_URL + AppConstants.ESTABLISHMENT_SAVE_ACTIONS);
				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse result) {
				super.onPostExecute(result);
				// The reply is applied before the dialog closes, so the icon is already updated
				// when the dialog disappears.
				parseActionResponse(result, position, bookmark);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

		}.execute();
	}

	// Parse the response of the bookmark action
	private void parseActionResponse(HalpResponse halpResponse, int position, ImageView bookmark) {

		// As in parseMapJson, both SUCCESS and FAILURE codes carry a status field. When a bookmark
		// action succeeds, the local flag and icon are flipped from their current value, not read
		// from the reply. A failure reply shows its message only when display is "show", and parse
		// errors are dropped silently.
		if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS
		    || halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {

			String result = halpResponse.getResponse();
			System.out.println(result);

			try {
				JSONObject jsonObj = new JSONObject(result);
				String status = jsonObj.getString("status");
				if (status != null && status.equals("success")) {
					String action = jsonObj.getString("action");
					if (action.equalsIgnoreCase("bookmark")) {
						if (mapList.get(position).book_mark.equalsIgnoreCase("yes")) {
							mapList.get(position).book_mark = "no";
							bookmark.setImageResource(R.drawable.icon_establishment_list_bookmark_off);
						} else {
							mapList.get(position).book_mark = "yes";
							bookmark.setImageResource(R.drawable.icon_establishment_list_bookmark_on);
						}
					}

				} else if (status != null && status.equals("failure")) {
					String display = jsonObj.getString("display");
					if (display != null && display.equalsIgnoreCase("show")) {
						String message = jsonObj.getString("message");
						showAlert(message);
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Acts only on RESULT_OK replies from the filter and search screens; both update the request
	 * fields and reload from an empty list.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("Nearby", "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_FILTER && data != null) {
				Bundle bundle = data.getExtras();
				order_by = bundle.getString("orderby");
				sort_by = bundle.getString("sortby");
				search_by = bundle.getString("searchby");
				tagID = bundle.getStringArrayList("tagid");

				// Rebuilt from scratch: for ["3", "7"] the loop adds "3," then "7", giving "3,7";
				// an empty list leaves it empty.
				tagIDStr = "";
				for (int i = 0; i < tagID.size(); i++) {
					if (i == tagID.size() - 1) {
						tagIDStr += tagID.get(i);
					} else {
						tagIDStr += tagID.get(i) + ",";
					}
				}
				// Reload the establishments with the new filter
				mapList.clear();
				getMapList();
			} else if (requestCode == REQUEST_SEARCH) {
				if (data != null) {
					search_by = data.getExtras().getString("searchby");
					// The search text is kept so rotate can restore it into both fields after a
					// flip.
					search_field_text = search_by;
					search.setText(search_by);
					searchInMap.setText(search_by);
					// Reload the establishments with the new search text
					mapList.clear();
					getMapList();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning to the page hides the details panel; main is null if the view was never built.
		if (main != null) {
			main.setVisibility(View.GONE);
		}
		try {
			// A screen-tracking failure is only printed, so it never stops the page from resuming.
			HalpApplication.getInstance().trackScreenView("Near By");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	// Flips between the map and the list
	Runnable rotate = new Runnable() {
		// Each run restores the search text in both fields and then flips. The first run plays
		// frontFlip forward and sets showingBack, the next reverses backFlip to return, and runs
		// alternate from then on. Both layouts get the same animation, so they move together.
		@Override
		public void run() {
			try {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						search.setText(search_field_text);
						searchInMap.setText(search_field_text);
					}
				});

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (!showingBack) {

				frontMap.startAnimation(frontFlip);
				backList.startAnimation(frontFlip);
				showingBack = true;
			} else {
				showingBack = false;
				backFlip.reverse();
				frontMap.startAnimation(backFlip);
				backList.startAnimation(backFlip);
			}
		}
	};
}
