// Stand-in for Firebase Realtime Database's FirebaseDatabase: the Firebase service can't be had here.
// Chat only creates it in a field initialiser; nothing reads or writes through it.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }
}
