/*
 * Activity that lists establishments to compare with a given one and returns the chosen
 * establishment's id. The launching intent must supply loginid and establishmentid extras. When
 * the network is available, an AsyncTask posts them to the compare-list endpoint, and
 * parseResponseJson fills establishments for CompareListAdapter. Picking a row sets both the
 * adapter's selectedPosition and selectedEstablishmentId and shows the OK button. OK finishes with
 * RESULT_OK and that id. The running task is cancelled in onDestroy.
 */
package com.telravo.halp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dormerix.analytics.AnalyticsScreenNames;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.EstablishmentNew;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.util.NetworkUtility;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompareList extends Activity
{
	private ListView listView = null;
	private String loginId = null;
	private String establishmentId = null;
	/**
	 * This stays null until a success response arrives. The adapter reports 0 rows while it is
	 * null.
	 */
	private ArrayList<EstablishmentNew> establishments = null;
	private RalewayRegularTextView tvNoData = null; 
	private ProgressBar progressBar = null;
	private Context mContext;
	private ImageView ok = null;
	/**
	 * This stays empty until a row is picked. The OK button is made visible only on selection.
	 */
	private String selectedEstablishmentId = "";
	/**
	 * The task is kept here only so onDestroy can cancel it.
	 */
	private AsyncTask<String, String, HalpResponse> listTask = null;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_compare_list);
		
		mContext = this;
		
		// getExtras is used without a null check, so the launching intent must carry extras.
		Bundle b = getIntent().getExtras();
		loginId = b.getString("loginid");
		establishmentId = b.getString("establishmentid");
		init();
	}
	
	private void init() 
	{
		tvNoData = (RalewayRegularTextView) findViewById(R.id.tvNoData);
		listView = (ListView) findViewById(R.id.listview);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
        
		ok = (ImageView) findViewById(R.id.ok);
		// bringToFront raises OK to the top of its parent's drawing order, so it shows above the
		// list.
		ok.bringToFront();
		ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// The result uses the same establishmentid key as the input extra.
				Intent intent = new Intent();
				intent.putExtra("establishmentid", selectedEstablishmentId);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		
		// Without a connection only a toast appears. Nothing is fetched, and nothing retries
		// later.
		if(NetworkUtility.isNetAvailable(mContext))
		{
			getList();
		}
		else
			AppConstants.showToastMessage("Internet connection not available.");
	}
	
	private void getList()
	{
		final JSONObject compareListObject = new JSONObject();
		
		try 
		{
			compareListObject.put("login_id", loginId);
			compareListObject.put("establishment_id", establishmentId);
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		System.out.println("REQUEST JSON : " + compareListObject.toString());
		
		AsyncTask<String, String, HalpResponse> task = new AsyncTask<String, String, HalpResponse>() 
		{
			NetworkManager manager = null;
		
			protected void onPreExecute() 
        	{
				super.onPreExecute();
				// The progress bar is shown on the UI thread before the request starts.
				// onPostExecute hides it whatever the outcome.
				progressBar.setVisibility(View.VISIBLE);
				manager = new NetworkManager(CompareList.this);
        	}
			
			protected HalpResponse doInBackground(String... postURL) 
			{
				HalpResponse response = manager.requestPost(compareListObject.toString(), AppConstants.BASE_URL + AppConstants.ESTABLISHMENT_COMPARE_LIST); 
				
		        return response;
			}
			
			protected void onPostExecute(HalpResponse result) 
			{
				super.onPostExecute(result);
				
				progressBar.setVisibility(View.GONE);
				
				parseResponseJson(result);
			}
		};
		
		listTask = task;
		task.execute();
	}
	
	/**
	 * SUCCESS and FAILURE codes carry a JSON body. A missing field in any entry throws
	 * JSONException, and the catch then abandons the whole list and shows the no-data text.
	 */
	private void parseResponseJson(HalpResponse halpResponse)
	{
		if(halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS || 
				halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE)
		{
			String result = halpResponse.getResponse();
			
			System.out.println(result);
			
			JSONObject jsonObj = null;
			
			try
			{
				jsonObj = new JSONObject(result);
			
				String status = jsonObj.getString("status");
				
				if(status.equals("success"))
				{
					// Each success response builds a new list, replacing any earlier one.
					establishments = new ArrayList<>();
					
					JSONArray jsonEstablishmentArray = jsonObj.getJSONArray("establishments");

					for(int i=0; i<jsonEstablishmentArray.length(); i++)
					{
						EstablishmentNew establishment = new EstablishmentNew();
						
						JSONObject jsonEstablishment = jsonEstablishmentArray.getJSONObject(i);
						
						establishment.name = jsonEstablishment.getString("name");
						establishment.establishment_id = jsonEstablishment.getString("establishment_id");
						establishment.address1 = jsonEstablishment.getString("address1");
						establishment.address2 = jsonEstablishment.getString("address2");
						establishment.locality = jsonEstablishment.getString("locality");
						establishment.city = jsonEstablishment.getString("city");
						establishment.banner = jsonEstablishment.getString("banner_url");
						// The rating can be an empty string, which the adapter shows as "0.0".
						establishment.rating = jsonEstablishment.getString("ratings");
						
						establishments.add(establishment);
					}
					
					// The list is always non-null here. An empty establishments array leads to the
					// no-data text rather than an empty list.
					if(establishments!=null && establishments.size()!=0)
					{
						tvNoData.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						listView.setAdapter(new CompareListAdapter());
					}
					else
					{
						tvNoData.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
				}
				else if(status.equals("failure"))
				{
					String message = jsonObj.getString("message");
					showAlert(message);
				}
				
			} catch (JSONException e) 
			{
				e.printStackTrace();
				tvNoData.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
		}
		else if(halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT)
		{
			String errMsg = getResources().getString(R.string.network_timeout);
	    	showAlert(errMsg);
	    	// On timeout, the no-data text replaces the list as well as showing the alert.
	    	tvNoData.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}
	
	public void showAlert(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(message)
	           .setCancelable(false)
	           .setNegativeButton("OK", new DialogInterface.OnClickListener() 
	           {
	               public void onClick(DialogInterface dialog, int id) 
	               {
	            	   dialog.dismiss();
	               }
	           });
	    
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * Single-choice adapter over establishments, where selectedPosition -1 means nothing is chosen
	 * yet. getItem always returns null and getItemId always returns 0, so callers must index
	 * establishments directly.
	 */
	public class CompareListAdapter extends BaseAdapter
	{
		private int selectedPosition = -1;
		private ViewHolder holder;
		
		@Override
		public int getCount() 
		{
			return establishments!=null ? establishments.size() : 0;
		}

		@Override
		public Object getItem(int position) 
		{
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			final EstablishmentNew establishment = establishments.get(position);
			
			if(convertView==null)
			{
				// Rows are inflated once and their views cached in a ViewHolder tag, so recycled
				// rows skip findViewById.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_compare_list, null);

				holder = new ViewHolder();
				holder.rowIcon = (NetworkImageView) convertView.findViewById(R.id.rowIcon);
				holder.name = (RalewayRegularTextView) convertView.findViewById(R.id.name);
				holder.location = (RalewayRegularTextView) convertView.findViewById(R.id.location);
				holder.rating = (RalewayRegularTextView) convertView.findViewById(R.id.rating);
				holder.radio = (ToggleButton) convertView.findViewById(R.id.radio);

				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder)convertView.getTag();
			
			// Recycled rows keep their old toggle state. Resetting it from selectedPosition on
			// each bind stops a check mark from showing on the wrong row.
			holder.radio.setChecked(position == selectedPosition);
			// The toggle and the whole row both select the same way. notifyDataSetChanged rebinds
			// the visible rows. For example, picking row 2 and then row 5 sets selectedPosition to
			// 5, so row 2 redraws unchecked.
			holder.radio.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					Log.e("HR Pos : ", ""+position);
					selectedPosition = position;
					ok.setVisibility(View.VISIBLE);
					selectedEstablishmentId = establishment.establishment_id;
					notifyDataSetChanged();
				}
			});
			
			convertView.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					Log.e("CV Pos : ", ""+position);
					selectedPosition = position;
					ok.setVisibility(View.VISIBLE);
					selectedEstablishmentId = establishment.establishment_id;
					notifyDataSetChanged();
				}
			});
			
			holder.name.setText(establishment.name);
			// The location is shown as "locality,city" with no space after the comma.
			holder.location.setText(establishment.locality + "," + establishment.city);
			
			if(establishment.rating.isEmpty())
				holder.rating.setText("0.0");
			else
				holder.rating.setText(establishment.rating);
			loadBannerImage(holder.rowIcon, establishment.banner);
			
			return convertView;
		}
	}
	
	public class ViewHolder
	{
		NetworkImageView rowIcon;
		RalewayRegularTextView name;
		RalewayRegularTextView location;
		RalewayRegularTextView rating;
		ToggleButton radio; 
	}
	
	public void loadBannerImage(NetworkImageView view, String imageURL)
	{
		// The ImageLoader is shared from the application singleton, and NetworkImageView loads the
		// banner URL through it.
		ImageLoader imageLoader = HalpApplication.getInstance().getImageLoader();
		
		view.setImageUrl(imageURL, imageLoader);
	}
	
	protected void onResume()
	{
		super.onResume();
		
		AppConstants.setStatusBarColor(this);
		
		try
        {
            HalpApplication.getInstance().trackScreenView(AnalyticsScreenNames.COMPARE_LIST);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
	}

	protected void onDestroy()
	{
		super.onDestroy();
		
		// A cancelled AsyncTask does not run onPostExecute, so a late response never touches this
		// destroyed activity's views.
		if(listTask != null)
			listTask.cancel(true);
	}
}
