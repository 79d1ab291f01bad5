package com.fensabex.livechat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import chatserver.ChatServer;

import com.android.volley.NetworkDispatcher;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {
    private ChatServer server;

    @Before
    public void startServer() throws Exception {
        server = ChatServer.start(0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void userRowShowsNameAndGenderIcon() {
        ArrayList<GatterGetMyAdapterUser> users = new ArrayList<>();
        users.add(new GatterGetMyAdapterUser("bob", "male"));
        users.add(new GatterGetMyAdapterUser("carol", "female"));
        AdapterMyAdapterUser adapter = new AdapterMyAdapterUser(users, RuntimeEnvironment.getApplication());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 2; i++) {
            AdapterMyAdapterUser.MyViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            assertEquals(users.get(i).name, holder.advertTitle.getText().toString());
            assertEquals(i == 0 ? R.drawable.if_male_icon : R.drawable.if_female_icon,
                    shadowOf(holder.advertImage.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void privateChatLoadsPollsAndSends() throws Exception {
        sendPrivate("alice", "bob", "hello", "female");
        sendPrivate("bob", "alice", "hi", "male");
        logIn("alice", "female");
        UserDetails.chatWith = "bob";
        UserDetails.chatWithGender = "male";
        ActivityController<Chat> controller = Robolectric.buildActivity(Chat.class).setup();
        Chat chat = controller.get();
        checkChatScreen(controller, chat.layout, chat.messageArea, chat.sendButton, "bob", LiveChatTest::privateChat,
                () -> sendPrivate("bob", "alice", "fine", "male"));
        assertEquals("alice_bob", privateChat().getJSONObject(2).getString("message_by"));
    }

    @Test
    public void groupChatLoadsPollsAndSends() throws Exception {
        sendGroup("alice", "hello", "female");
        sendGroup("dave", "hi", "male");
        logIn("alice", "female");
        UserDetails.chatWith = "g1";
        ActivityController<GroupChat> controller = Robolectric.buildActivity(GroupChat.class).setup();
        GroupChat group = controller.get();
        checkChatScreen(controller, group.layout, group.messageArea, group.sendButton, "dave:-", LiveChatTest::groupChat,
                () -> sendGroup("dave", "fine", "male"));
        JSONObject sent = groupChat().getJSONObject(2);
        assertEquals("alice", sent.getString("sandername"));
        assertEquals("female", sent.getString("gender"));
    }

    /**
     * Checks an open chat screen, with two messages on the server, alice's then the other's: both show, an
     * empty message sends nothing, a typed one is stored and shows through the poll, and so does the other's next one.
     * An answer that comes after the next poll is due is not fetched twice, polls share one request queue, and they
     * stop when the screen is closed.
     */
    private static void checkChatScreen(ActivityController<?> controller, LinearLayout layout, EditText messageArea,
                                View sendButton, String other, Supplier<JSONArray> stored, Runnable otherSends)
            throws Exception {
        waitFor(() -> layout.getChildCount() == 2);
        assertMessage(layout, 0, "You:-", "hello", R.drawable.iconfinder_female, Gravity.RIGHT);
        assertMessage(layout, 1, other, "hi", R.drawable.iconfinder_male, Gravity.LEFT);

        sendButton.performClick();
        messageArea.setText("how are you");
        sendButton.performClick();
        waitFor(() -> stored.get().length() >= 3);
        assertEquals("how are you", stored.get().getJSONObject(2).getString("message"));
        otherSends.run();
        Thread.sleep(6500); // the answers wait on the main thread while two polls fall due
        waitFor(() -> layout.getChildCount() == 4);
        assertMessage(layout, 2, "You:-", "how are you", R.drawable.iconfinder_female, Gravity.RIGHT);
        assertMessage(layout, 3, other, "fine", R.drawable.iconfinder_male, Gravity.LEFT);
        assertEquals(4, stored.get().length());
        long dispatchers = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        assertTrue(dispatchers + " network threads", dispatchers <= 4);

        controller.pause().stop().destroy();
        otherSends.run();
        Thread.sleep(3500);
        shadowOf(getMainLooper()).idle();
        assertEquals(4, layout.getChildCount());
    }

    @Test
    public void loginListsOtherUsersAndOpensChats() throws Exception {
        post(ApiUrl.CallFetchSingleUserData, "username", "bob", "gender", "male");
        post(ApiUrl.CallFetchSingleUserData, "username", "carol", "gender", "female");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.nameArea.setText("alice");
        ((RadioButton) main.findViewById(R.id.femaleButton)).setChecked(true);
        main.findViewById(R.id.loginButton).performClick();
        waitFor(() -> main.usersList.getChildCount() == 2);
        assertEquals("bob", ((TextView) main.usersList.getChildAt(0).findViewById(R.id.advertTitle)).getText().toString());
        assertEquals("carol", ((TextView) main.usersList.getChildAt(1).findViewById(R.id.advertTitle)).getText().toString());
        SharedPreferences prefs = main.getSharedPreferences(ApiUrl.shareUserDetail, Context.MODE_PRIVATE);
        assertEquals("alice", prefs.getString("username", ""));
        assertEquals("female", prefs.getString("gender", ""));

        main.usersList.getChildAt(1).performClick();
        assertEquals("carol", UserDetails.chatWith);
        assertEquals("female", UserDetails.chatWithGender);
        assertEquals(Chat.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.groupArea.setText("g7");
        main.findViewById(R.id.groupButton).performClick();
        assertEquals("g7", UserDetails.chatWith);
        assertEquals(GroupChat.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static void logIn(String username, String gender) {
        RuntimeEnvironment.getApplication().getSharedPreferences(ApiUrl.shareUserDetail, Context.MODE_PRIVATE).edit()
                .putString("username", username).putString("gender", gender).commit();
    }

    private static void sendPrivate(String sender, String receiver, String message, String gender) {
        post(ApiUrl.Callapi, "action", "sendsingleuserchat", "sendername", sender, "recivername", receiver,
                "message", message, "time", "10:00 AM", "gender", gender);
    }

    private static void sendGroup(String sender, String message, String gender) {
        post(ApiUrl.Callapi, "action", "sendgroupchat", "sendername", sender, "groupid", "g1",
                "message", message, "time", "10:00 AM", "gender", gender);
    }

    private static JSONArray privateChat() {
        return post(ApiUrl.Callapi, "action", "receivesingleuserchat", "sendername", "alice", "recivername", "bob")
                .optJSONArray("chat_data");
    }

    private static JSONArray groupChat() {
        return post(ApiUrl.Callapi, "action", "receivegroupchat", "groupid", "g1").optJSONArray("chat_data");
    }

    private static void assertMessage(LinearLayout layout, int index, String from, String message, int icon, int gravity) {
        TextView view = (TextView) layout.getChildAt(index);
        String text = view.getText().toString();
        assertTrue(text, text.startsWith(from) && text.endsWith("\n" + message));
        assertEquals(icon, shadowOf(view.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(gravity, ((LinearLayout.LayoutParams) view.getLayoutParams()).gravity);
    }

    /** Sends a form to the server stand-in the way the app does, through the proxy settings. */
    private static JSONObject post(String url, String... fields) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, where Volley hands its answers on, until the condition holds: 10 s at most. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }
}
