/*
 * Runs a group chat screen for the group whose id is held in UserDetails.chatWith, with the user's
 * name and gender read from the "UserDetail" preferences. A Timer polls every 3 seconds: until a
 * full load succeeds it calls getAllMessages, and after that getNewMessages, which sends the
 * running count held in length. Each returned row is drawn by addMessageBox. The volatile polling
 * flag keeps at most one poll request in flight and has to be cleared on every success and error
 * path. Sent messages are not drawn locally; they show up when a poll returns them.
 */
package com.fensabex.livechat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.firebase.client.Firebase;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupChat extends AppCompatActivity {
LinearLayout layout;
    Firebase reference1, reference2;
    SharedPreferences prefrance;
 String username="";
    String password="";
    String gender="";
    String color1="00ff00";
    private JSONObject jsonObject;
    ImageView sendButton;
  InterstitialAd mInterstitialAd;
    EditText messageArea;
    /**
     * Delay in milliseconds that scrolllist waits before it scrolls to the bottom.
     */
    private static int splashTimeOut = 1000;
    ScrollView scrollView;
    ArrayList<String> al = new ArrayList<String>();
    int totalUsers=0;
    /**
     * Stays "" until the first full load succeeds, then holds the decimal count of group messages
     * received so far; it is sent with every incremental poll.
     */
    String length="";
    Timer timer;
    /**
     * Volatile because the timer thread checks and sets it while the response callbacks clear it.
     */
    volatile boolean polling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefrance= getSharedPreferences("UserDetail", Context.MODE_PRIVATE);
        username=prefrance.getString("username","");
        password=prefrance.getString("password","");
       gender=prefrance.getString("gender","");
        layout = (LinearLayout) findViewById(R.id.layout1);
        sendButton = (ImageView) findViewById(R.id.sendButton);
        messageArea = (EditText) findViewById(R.id.messageArea);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    String messageText = messageArea.getText().toString();
                // A 12-hour stamp with an AM/PM marker, so 09:30 becomes "09:30 AM" in an English
                // locale.
                String local=new SimpleDateFormat("hh:mm a").format(new Date()).toString();
                // Only a fully empty field is skipped; whitespace-only text is still sent.
                if(!messageText.equals("")){
                    String sendername=username;
                    // The group id travels inside sendChatGroupMessage, which reads
                    // UserDetails.chatWith.
                    sendChatGroupMessage(messageText,local,sendername);
                    scrollView.fullScroll( ScrollView.FOCUS_DOWN);
                    messageArea.setText("");
                }
            }
        });
        // Poll every 3 seconds while no answer is awaited: load the whole group history first, then only new messages
        timer = new Timer();
        // A delay of 0 makes the first poll run at once, and later polls follow every 3000 ms on
        // the timer thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A tick that arrives while a request is still pending is dropped, not deferred.
                if(polling){
                    return;
                }
                polling=true;
                Log.i("dsdff","response=======length==="+length);
                // A failed or non-"true" full load leaves length as "", so the next tick repeats
                // the full load.
                if(length.equals("")){
                getAllMessages();
                }else {
                    getNewMessages();
                }
            }
        }, 0, 3000);
    }

    /**
     * Posts with action "sendgroupchat". No retry policy is set, so Volley's default timeout and
     * retry count apply.
     */
    private void sendChatGroupMessage(final String message, final String time, final String sendername) {
        final StringRequest request =
                new StringRequest(Request.Method.POST, ApiUrl.CallMethodPhpApi,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String response) {
                                Log.i("sdf", "groupResponseeresponse======================" + response);
                                // Scrolls at once and then again after the delay, because the
                                // layout may still be settling.
                                scrollView.fullScroll( ScrollView.FOCUS_DOWN);
                                scrolllist();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // On failure nothing is shown to the user; the view only scrolls.
                        scrollView.fullScroll( ScrollView.FOCUS_DOWN);
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> parmas = new HashMap<>();
                        parmas.put("action", "sendgroupchat");
                        parmas.put("sendername",sendername);
                        parmas.put("groupid", UserDetails.chatWith);
                        parmas.put("message", message);
                        parmas.put("time", time);
                        // Sends the sender's own gender from preferences; the server returns it
                        // later in each row's gender field.
                        parmas.put("gender", gender);
                        return parmas;
                    }
                };
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    private void getAllMessages() {

        StringRequest strReq = new StringRequest(
                Request.Method.POST, ApiUrl.Callapi, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.i("dsdff", "response=======groupchat===" + response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String errorStatus = jObj.getString("status");
                        if (errorStatus.equals("true")) {
                    JSONArray chatData = jObj.getJSONArray("chat_data");
                    // Starts the running count, so a 20-message history gives "20".
                    length=String.valueOf(chatData.length());
                    for (int i = 0; i < chatData.length(); i++) {
                        try {
                            JSONObject chatMessage = chatData.getJSONObject(i);
                            Log.i("pppppppp", "category================name" + chatMessage);
                            // The server's sender field is read under the key "sandername".
                            String usersname = chatMessage.getString("sandername");
                            String message = chatMessage.getString("message");
                            // This local gender is the one the server sent for that message, and
                            // it hides the field of the same name, so each row's icon follows its
                            // sender.
                            String gender = chatMessage.getString("gender");
                            String time = chatMessage.getString("datetime");
                            // Own messages are recognised only by an exact match of the sender
                            // name with the stored user name; every other sender gets a left-hand
                            // bubble with the name as prefix.
                            if(usersname.equals(username)){
                                addMessageBox("You:-"+"     "+time+"\n"+message,usersname,gender,1);
                            }else {
                                addMessageBox(usersname+":-"+"    "+time+"\n"+message,usersname,gender,2);
                            }
                        }catch (JSONException e){}
                    }
                }
                    // Runs after every parsable response, including ones whose status is not
                    // "true".
                    scrolllist();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Cleared after parse failures too, so the timer keeps issuing requests.
                polling=false;
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Clearing the flag here keeps a single network error from stopping all later
                // polls.
                polling=false;
                Log.e("sdf", "Message from server" + error.toString());
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parmas = new HashMap<>();
                parmas.put("action", "receivegroupchat");
                parmas.put("groupid",UserDetails.chatWith);

                return parmas;

            }
        };
        // Initial timeout of 6000000 ms, or 100 minutes, with Volley's default retry count and
        // backoff.
        int socketTimeout = 6000000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        VolleySingleton.getInstance(this).addToRequestQueue(strReq);

    }

    private void scrolllist() {
        // Delaying the scroll lets newly added bubbles be measured first, so the scroll reaches
        // the true bottom.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN); // Scroll to bottom
            }
        }, splashTimeOut);
    }

    private void getNewMessages() {

        StringRequest strReq = new StringRequest(
                Request.Method.POST, ApiUrl.Callapi, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("dsdff", "response=======getallchat===" + response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    // chat_data is read before the status check, so a response without that array
                    // fails here and skips the status branch entirely.
                    JSONArray chatData = jObj.getJSONArray("chat_data");
                          String   errorStatus = jObj.getString("status");
                    if (errorStatus.equals("true")) {
                    // Adds the new rows to the count, so "20" plus 2 new rows gives "22". parseInt
                    // only ever sees a number here, because this method runs only after a full
                    // load has set length.
                    length=String.valueOf(Integer.parseInt(length)+chatData.length());
                    for (int i = 0; i < chatData.length(); i++) {
                        try {
                            JSONObject chatMessage = chatData.getJSONObject(i);
                            Log.i("pppppppp", "category================name" + chatMessage);
                                   String usersname = chatMessage.getString("sandername");
                            String message = chatMessage.getString("message");
                            String gender = chatMessage.getString("gender");
                            String time = chatMessage.getString("datetime");
                            // Applies the same name match as the full load to tell own messages
                            // from others.
                            if(usersname.equals(username)){
                                addMessageBox("You:-"+"     "+time+"\n"+message,usersname,gender,1);
                            }else {
                                addMessageBox(usersname+":-"+"    "+time+"\n"+message,usersname,gender,2);
                            }
                        }catch (JSONException e){}
                    }
                    scrolllist();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                polling=false;
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                polling=false;
                Log.e("sdf", "Message from server" + error.toString());
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parmas = new HashMap<>();
                parmas.put("action", "grouptimerchat");
                parmas.put("groupid",UserDetails.chatWith);
                // The current count goes with each request, so that value has to be updated before
                // the next tick builds its parameters.
                parmas.put("length", length);
                return parmas;
            }
        };
        int socketTimeout = 6000000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        VolleySingleton.getInstance(this).addToRequestQueue(strReq);

    }




    /**
     * Type 1 is right-aligned on bubble_in, and any gender other than "male" gets the female icon.
     * Other types are left-aligned on bubble_out and get an icon only for exactly "male" or
     * "female". The sender argument is not read.
     */
    public void addMessageBox(String message,String sender, String gender, int type) {
        TextView textView = new TextView(this);
        textView.setText(message);
        textView. setGravity(Gravity.CENTER_VERTICAL);
        textView.setCompoundDrawablePadding(10);
        textView.setPadding(30,30,30,30);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.weight=1.0f;

        if(type == 1) {
            lp2.gravity = Gravity.RIGHT;
            if(gender.equals("male")){
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.iconfinder_male,0,0,0);
            }else{
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.iconfinder_female,0,0,0);
            }
            textView.setBackgroundResource(R.drawable.bubble_in);
        }
        else{
            if(gender.equals("male")){
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.iconfinder_male,0,0,0);
            }
            if(gender.equals("female")){
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.iconfinder_female,0,0,0);
            }
            lp2.gravity = Gravity.LEFT;
            textView.setBackgroundResource(R.drawable.bubble_out);
        }
        textView.setLayoutParams(lp2);
        layout.addView(textView);
        // Scrolls after every added bubble, so a long history queues one delayed scroll per
        // message.
        scrolllist();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops future ticks; a request already queued still finishes and runs its listener.
        timer.cancel();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes the screen when the up arrow enabled in onCreate is pressed.
        finish();
        return true;

    }

}
