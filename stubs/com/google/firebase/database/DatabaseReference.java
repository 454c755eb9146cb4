/*
 * Stand-in for the Firebase Realtime Database client's DatabaseReference: a path in the
 * in-process database of FirebaseDatabase. Callbacks arrive on the main thread, as the real
 * client delivers them.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private final FirebaseDatabase database;
    private final String path;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String key) {
        return new DatabaseReference(database, path + "/" + key);
    }

    /** Stores the value, tells the path's listeners, then calls the completion listener. */
    public void setValue(final Object value, final CompletionListener listener) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                database.values.put(path, value);
                for (ValueEventListener l : new ArrayList<>(listenersHere())) {
                    l.onDataChange(new DataSnapshot(value));
                }
                if (listener != null) {
                    listener.onComplete(null, DatabaseReference.this);
                }
            }
        });
    }

    /** Registers the listener and delivers the path's current value to it. */
    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        listenersHere().add(listener);
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (listenersHere().contains(listener)) {
                    listener.onDataChange(new DataSnapshot(database.values.get(path)));
                }
            }
        });
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        listenersHere().remove(listener);
    }

    private List<ValueEventListener> listenersHere() {
        List<ValueEventListener> list = database.listeners.get(path);
        if (list == null) {
            list = new ArrayList<>();
            database.listeners.put(path, list);
        }
        return list;
    }
}
