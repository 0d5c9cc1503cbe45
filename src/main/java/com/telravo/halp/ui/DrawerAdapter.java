/*
 * Backs the slide drawer's RecyclerView with one row per title, all using a single row layout.
 * Positions 0 to 5 each get a fixed icon, and position 0 also shows the user's review count, read
 * from the local database and cached in userCredentials. A tap on a row's text or icon calls
 * SlideDrawer.click with that row's position, each time on a newly started thread.
 */
package com.telravo.halp.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telravo.halp.R;
import com.telravo.halp.modal.User;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.ui.halp.customviews.RalewaySemiBoldTextView;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder> {
    private String mNavTitles[] = null; // String Array to store the passed titles
    private SlideDrawer activity = null;

    private User userCredentials = null;

    public DrawerAdapter(String Titles[], SlideDrawer activity) { // DrawerAdapter Constructor with titles and activity parameters
        mNavTitles = Titles;
        this.activity = activity;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder { // Creating ViewHolder for initializing resources
        private RalewaySemiBoldTextView textView;

        private ImageView rowIcon;
        private RalewaySemiBoldTextView review_count;
        private int Holderid;


        public ViewHolder(View itemView, int ViewType) {
            super(itemView);
            rowIcon = null;
            review_count = null;
            textView = (RalewaySemiBoldTextView)itemView.findViewById(R.id.rowText);
            rowIcon = (ImageView) itemView.findViewById(R.id.rowIcon);
            review_count = (RalewaySemiBoldTextView) itemView.findViewById(R.id.review_count);
            Holderid = 1;
        }

    }

    /**
     * Reads credentials from the database only while nothing is cached. Once a non-null User is
     * stored, later binds reuse it. If the database returns null, the next bind of position 0
     * reads again.
     */
    public void getUserCredentials(){
        if(userCredentials == null) {
            userCredentials = new User();
            HalpDB halpDB = new HalpDB(activity);
            userCredentials = halpDB.getUserCredentials();
        }
    }

    @Override
    public DrawerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row, parent, false); //Inflating the layout
        ViewHolder vhItem = new ViewHolder(v, viewType); //Creating ViewHolder and passing the object of type view

        // The whole-row listener does nothing. Taps are handled by the text and icon listeners set
        // in onBindViewHolder.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        return vhItem; //Returning Viewholder with view
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.textView.setText(mNavTitles[position]);
        // The listener is replaced on each bind so that it captures the current position. click
        // then runs on a new background thread, not on the UI thread.
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    public void run() {
                        activity.click(position);
                    }
                }).start();
            }
        });

        // Positions above 5 set no icon and no count visibility, so a recycled holder at such a
        // position keeps what it last showed.
        if(position == 0){
            getUserCredentials();
            holder.rowIcon.setImageResource(R.drawable.icon_slidemenu_myreviews);
            // Only position 0 shows the count, and none while no user is stored. It is set
            // visible here, as a holder recycled from another position may have it hidden.
            holder.review_count.setText(userCredentials != null ? userCredentials.user_reviews : "");
            holder.review_count.setVisibility(View.VISIBLE);
        }else if(position == 1){
            holder.rowIcon.setImageResource(R.drawable.icon_slidemenu_edit_profile);
            holder.review_count.setVisibility(View.INVISIBLE);
        }else if(position == 2){
            holder.rowIcon.setImageResource(R.drawable.icon_slidemenu_notifications_settings);
            holder.review_count.setVisibility(View.INVISIBLE);
        }else if(position == 3){
            holder.rowIcon.setImageResource(R.drawable.icon_slidemenu_linked_accounts);
            holder.review_count.setVisibility(View.INVISIBLE);
        }else if(position == 4){
            holder.rowIcon.setImageResource(R.drawable.icon_slidemenu_about_halp);
            holder.review_count.setVisibility(View.INVISIBLE);
        }
        else if(position == 5){
            holder.rowIcon.setImageResource(R.drawable.icon_slidemenu_sign_out);
            holder.review_count.setVisibility(View.INVISIBLE);
        }
        holder.rowIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        activity.click(position);

                    }
                }).start();
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null titles array gives an empty list instead of an exception.
        return (null != mNavTitles ? mNavTitles.length : 0);
    }

}
