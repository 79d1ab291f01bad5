/*
 * Runs a one-to-one chat screen between the logged-in user, read from the "UserDetail"
 * preferences, and the partner named in UserDetails.chatWith. A Timer polls the server every 3
 * seconds: until a full load succeeds it calls getAllMessages, and after that getNewMessages,
 * which sends the running message count held in length. Both methods render rows through
 * addMessageBox. The volatile polling flag keeps at most one poll outstanding, and every response
 * and error path has to clear it. Sending only posts the text through sendChatMessage and does not
 * draw it; the message appears when a later poll returns it.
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
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.firebase.client.Firebase;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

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

public class Chat extends AppCompatActivity {
LinearLayout layout;
    Firebase reference1, reference2;
 String username="";
    String password="";
  SharedPreferences prefrance;
    String gender;
    EditText messageArea;
    /**
     * Delay in milliseconds that scrolllist waits before it scrolls to the bottom.
     */
    private static int splashTimeOut = 1000;
    ScrollView scrollView;
    private JSONObject jsonObject;
    DatabaseReference myConnectionsRef;
    ImageView sendButton;
    final FirebaseDatabase database = FirebaseDatabase.getInstance();
    int totalUsers=0;
    ArrayList<String> al = new ArrayList<String>();
    /**
     * Stays "" until the first full load succeeds, then holds the decimal count of messages
     * received so far; it is sent with every incremental poll.
     */
    String length="";
    Timer timer;
    /**
     * Volatile because the timer thread checks and sets it while the request callbacks clear it.
     */
    volatile boolean polling;


    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Missing keys come back as "", so the user name and gender used in requests and bubbles
        // can be empty.
        prefrance= getSharedPreferences("UserDetail", Context.MODE_PRIVATE);
        username=prefrance.getString("username","");
        password=prefrance.getString("password","");
        gender=prefrance.getString("gender","");
        layout = (LinearLayout) findViewById(R.id.layout1);
        sendButton = (ImageView) findViewById(R.id.sendButton);
        messageArea = (EditText) findViewById(R.id.messageArea);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        Log.i("sendrname","sendrname================"+username);
        // UserDetails.chatWith must already be set when this activity starts; the user-list
        // adapter sets it on a row tap.
        Log.i("sendrname","sendrname================rec"+UserDetails.chatWith);
        scrollView.fullScroll(View.FOCUS_DOWN);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String messageText = messageArea.getText().toString();
                // A 12-hour stamp with an AM/PM marker, so 15:07 becomes "03:07 PM" in an English
                // locale.
                String local=new SimpleDateFormat("hh:mm a").format(new Date()).toString();

                // Only a completely empty field is ignored; text made only of spaces is still
                // sent.
                if(!messageText.equals("")){
                    String sendername=username;
                    String reciver=UserDetails.chatWith;
                    sendChatMessage(messageText,local,sendername,reciver);
                    // The field is cleared as soon as the request is queued, before the server
                    // answers.
                    messageArea.setText("");
                   scrolllist();
                }
            }
        });
        // Poll every 3 seconds while no answer is awaited: load the whole conversation first, then only new messages
        timer = new Timer();
        // A delay of 0 makes the first poll run at once, and later polls follow every 3000 ms on
        // the timer's own thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // If the previous request has not finished, this tick is dropped rather than
                // queued, so slow responses never stack up requests.
                if(polling){
                    return;
                }
                polling=true;
                Log.i("dsdff","Message from server"+length);
                // If the full load fails or answers with a status other than "true", length stays
                // "" and the next tick tries the full load again.
                if(length.equals("")){
                    getAllMessages();
                }else {
                    getNewMessages();
                }
            }
        }, 0, 3000);
        scrollView.fullScroll(View.FOCUS_DOWN);
scrolllist();
    }

    private void getAllMessages() {

        StringRequest strReq = new StringRequest(
                Request.Method.POST, ApiUrl.Callapi, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.i("dsdff", "response=======getallchat===" + response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String errorStatus = jObj.getString("status");
                    if (errorStatus.equals("true")) {
                        JSONArray chatData = jObj.getJSONArray("chat_data");
                        // Records how many messages the full load returned, so 12 messages give
                        // "12".
                        length=String.valueOf(chatData.length());
                        for (int i = 0; i < chatData.length(); i++) {
                            try {
                                JSONObject chatMessage = chatData.getJSONObject(i);
                                Log.i("pppppppp", "category================name" + chatMessage);
                                String name = chatMessage.getString("message_by");
                                String message = chatMessage.getString("message");
                                String time = chatMessage.getString("datetime");
                                // The message_by value names the sender first and the receiver
                                // second: with user "u1" talking to "u2", "u1_u2" draws a
                                // right-hand bubble and "u2_u1" a left-hand one. Rows involving
                                // other users are skipped.
                                if( name.equals(username+"_"+UserDetails.chatWith)){
                                    addMessageBox("You:-     "+time+"\n"+message, gender,1);
                                }else if( name.equals(UserDetails.chatWith+"_"+username)){
                                    addMessageBox( UserDetails.chatWith+"   "+time+"\n"+message, UserDetails.chatWithGender,2);
                                }
                            }catch (JSONException e){}
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Cleared after parsing, and also after a parse failure, so the timer can send the
                // next request.
                polling=false;
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Without clearing the flag here, one network error would stop all later polls.
                polling=false;
                Log.e("sdf", "Message from server" + error.toString());
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parmas = new HashMap<>();
                parmas.put("action", "receivesingleuserchat");
                parmas.put("sendername",username);
                parmas.put("recivername", UserDetails.chatWith);

                return parmas;

            }
        };
        // Passed as the initial timeout in milliseconds, 6000000 ms or 100 minutes, with Volley's
        // default retry count and backoff.
        int socketTimeout = 6000000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        VolleySingleton.getInstance(this).addToRequestQueue(strReq);

    }
    private void getNewMessages() {

        StringRequest strReq = new StringRequest(
                Request.Method.POST, ApiUrl.Callapi, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("dsdff", "response=======getallchat===" + response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String errorStatus = jObj.getString("status");
                    if (errorStatus.equals("true")) {
                        JSONArray chatData = jObj.getJSONArray("chat_data");
                        // Adds the new rows to the running count, so "12" followed by 3 new
                        // messages becomes "15". parseInt cannot see "" here, because this method
                        // only runs once length is set.
                        length=String.valueOf(Integer.parseInt(length)+chatData.length());
                        for (int i = 0; i < chatData.length(); i++) {
                            try {
                                JSONObject chatMessage = chatData.getJSONObject(i);
                                Log.i("pppppppp", "category================name" + chatMessage);
                                String name = chatMessage.getString("message_by");
                                String message = chatMessage.getString("message");
                                String time = chatMessage.getString("datetime");
                                // Applies the same sender/receiver matching as the full load.
                                if( name.equals(username+"_"+UserDetails.chatWith)){
                                    addMessageBox("You:-     "+time+"\n"+message, gender,1);
                                }else if( name.equals(UserDetails.chatWith+"_"+username)){
                                    addMessageBox( UserDetails.chatWith+"   "+time+"\n"+message, UserDetails.chatWithGender,2);
                                }
                            }catch (JSONException e){}
                        }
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
                parmas.put("action", "singleusertimerchat");
                parmas.put("sendername",username);
                parmas.put("recivername", UserDetails.chatWith);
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

    private void scrolllist() {
        // Posting the scroll after the delay lets the layout pass measure newly added bubbles; a
        // scroll made at once can stop short of them.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN); // Scroll to bottom
            }
        }, splashTimeOut);
    }

    /**
     * Posts one message with action "sendsingleuserchat". Since no retry policy is set, Volley's
     * default timeout and retry count apply.
     */
    private void sendChatMessage(final String message, final String time, final String sendername, final  String reciver) {
        final StringRequest request =
                new StringRequest(Request.Method.POST, ApiUrl.CallMethodPhpApi,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String response) {
                                Log.i("sdf", "response======================" + response);
                                // Only scrolls; the sent message is drawn when a poll brings it
                                // back.
                                scrolllist();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        Toast. makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                        Log.i("sadsdf", "profile error=========" + error.toString());
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> parmas = new HashMap<>();
                        parmas.put("action", "sendsingleuserchat");
                        parmas.put("sendername",sendername);
                        parmas.put("recivername", reciver);
                        parmas.put("message", message);
                        parmas.put("time", time);
                        // Sends the logged-in user's own gender read from preferences.
                        parmas.put("gender", gender);
                        return parmas;
                    }
                };
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Type 1 draws the user's own message right-aligned on bubble_in, and any other type draws the
     * partner's message left-aligned on bubble_out. Only the exact strings "male" and "female" add
     * an icon; any other gender shows no icon.
     */
    public void addMessageBox(String message, String gender, int type) {
        TextView textView = new TextView(this);
        textView.setText(message);
        textView. setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(30,30,30,30);
        textView.setCompoundDrawablePadding(10);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The weight has no effect unless the parent LinearLayout lays its children out
        // horizontally; the gravity set below is what aligns the bubble.
        lp2.weight=1.0f;

        if(type == 1) {
            lp2.gravity = Gravity.RIGHT;
            if(gender.equals("male")){
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.iconfinder_male,0,0,0);
            }
            if(gender.equals("female")){
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.iconfinder_female,0,0,0);
            }
            textView.setBackgroundResource(R.drawable.bubble_in);
        }
        else{
            lp2.gravity = Gravity.LEFT;
            if(gender.equals("male")){
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.iconfinder_male,0,0,0);
            }
            if(gender.equals("female")){
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.iconfinder_female,0,0,0);
            }
            textView.setBackgroundResource(R.drawable.bubble_out);
        }
        textView.setLayoutParams(lp2);
        layout.addView(textView);
        // The poll handlers always add a prefix, so their messages are never empty and always
        // trigger the delayed scroll.
        if(!message.equals("")){
        scrolllist();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops future ticks, but a request already queued still completes and runs its
        // listener.
        timer.cancel();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes the screen when the up arrow enabled in onCreate is pressed.
        finish();
        return true;

    }

}
