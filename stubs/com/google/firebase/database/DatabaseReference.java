// Stand-in for Firebase Realtime Database's DatabaseReference: the Firebase service can't be had here.
// Chat only declares a field of this type.
package com.google.firebase.database;

public class DatabaseReference {
}
