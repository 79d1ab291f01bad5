package com.fensabex.livechat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    EditText nameArea, groupArea;
    RadioButton maleButton;
    RecyclerView usersList;
    ArrayList<GatterGetMyAdapterUser> users = new ArrayList<GatterGetMyAdapterUser>();
    AdapterMyAdapterUser adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        nameArea = (EditText) findViewById(R.id.nameArea);
        groupArea = (EditText) findViewById(R.id.groupArea);
        maleButton = (RadioButton) findViewById(R.id.maleButton);
        usersList = (RecyclerView) findViewById(R.id.usersList);
        adapter = new AdapterMyAdapterUser(users, this);
        usersList.setLayoutManager(new LinearLayoutManager(this));
        usersList.setAdapter(adapter);
        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = nameArea.getText().toString();
                String gender = maleButton.isChecked() ? "male" : "female";
                SharedPreferences.Editor editor = getSharedPreferences(ApiUrl.shareUserDetail, Context.MODE_PRIVATE).edit();
                editor.putString("username", username);
                editor.putString("gender", gender);
                editor.apply();
                login(username, gender);
            }
        });
        findViewById(R.id.groupButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserDetails.chatWith = groupArea.getText().toString();
                startActivity(new Intent(MainActivity.this, GroupChat.class));
            }
        });
    }

    private void login(final String username, final String gender) {
        StringRequest request = new StringRequest(Request.Method.POST, ApiUrl.CallFetchSingleUserData,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            if (jObj.getString("status").equals("true")) {
                                JSONArray userData = jObj.getJSONArray("user_data");
                                users.clear();
                                for (int i = 0; i < userData.length(); i++) {
                                    JSONObject user = userData.getJSONObject(i);
                                    users.add(new GatterGetMyAdapterUser(user.getString("name"), user.getString("gender")));
                                }
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("login", "Message from server" + error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parmas = new HashMap<>();
                parmas.put("username", username);
                parmas.put("gender", gender);
                return parmas;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }
}
