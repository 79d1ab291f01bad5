/*
 * Binds a list of user records to RecyclerView rows, each showing the user's name and a gender
 * icon. Tapping a row writes that user's name and gender into the static fields
 * UserDetails.chatWith and UserDetails.chatWithGender and then starts the Chat activity, which
 * reads them to choose the conversation.
 */
package com.fensabex.livechat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterMyAdapterUser extends RecyclerView.Adapter<AdapterMyAdapterUser.MyViewHolder> {

    /**
     * Holds the caller's list itself rather than a copy of it, so later changes the caller makes
     * to that list appear once the adapter is notified.
     */
    private ArrayList<GatterGetMyAdapterUser> recyclerModels;
    Context context;
    SharedPreferences prefrance,prefranceid;
    String sharid;

    public AdapterMyAdapterUser(ArrayList<GatterGetMyAdapterUser> model, Context con) {
        recyclerModels = model;
        context=con;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item, parent, false);

        return new  MyViewHolder(view);
    }

    /**
     * Only the title and image views are looked up here; the location, category and upload-time
     * fields stay null.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView advertTitle;
        public ImageView advertImage;
        public TextView advertLocation;
        public TextView advertCategory;
        public TextView advertUploadTime;
        MyViewHolder(View itemView) {
            super(itemView);
            advertTitle =  (TextView) itemView.findViewById(R.id.advertTitle);
            advertImage = (ImageView) itemView.findViewById(R.id.advertImage);

        }
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final GatterGetMyAdapterUser recyclerModel = recyclerModels.get(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both static fields must be set before startActivity, because Chat reads
                // UserDetails.chatWith in its request parameters and chatWithGender when it draws
                // the partner's bubbles.
                UserDetails.chatWith = recyclerModel.name;
                UserDetails.chatWithGender = recyclerModel.gender;
                context.startActivity(new Intent(context, Chat.class));
            }
        });
        holder.advertTitle.setText(recyclerModel.name);

        String genderview=recyclerModel.gender;

        // Any gender other than exactly "male", including "Male" or an empty string, shows the
        // female icon.
        if(genderview.equals("male")){
            holder.advertImage.setImageResource(R.drawable.if_male_icon);
        }else {
            holder.advertImage.setImageResource(R.drawable.if_female_icon);
        }
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so a view holder is only ever
        // reused for the same position.
        return position;
    }

}
