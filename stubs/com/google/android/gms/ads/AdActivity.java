// Stand-in of the Google Mobile Ads SDK (com.google.android.gms.ads), not the real SDK.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

/**
 * The full-screen ad. Its lifecycle drives the shown ad's events: opened on create, played on the
 * first resume, clicked on a tap of its one button, closed (after played or not) on destroy.
 */
public class AdActivity extends Activity {
    interface Session {
        default void opened() {
        }

        default void played() {
        }

        void clicked();

        void closed(boolean played);
    }

    private static final Map<Integer, Session> sessions = new HashMap<>();
    private static int lastId;

    private Session session;
    private boolean played;

    static void show(Context context, Session session) {
        int id;
        synchronized (sessions) {
            id = ++lastId;
            sessions.put(id, session);
        }
        Intent intent = new Intent(context, AdActivity.class).putExtra("session", id);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (sessions) {
            session = sessions.remove(getIntent().getIntExtra("session", 0));
        }
        if (session == null) {
            finish();
            return;
        }
        // One button stands in for the creative that the real AdActivity renders.
        Button button = new Button(this);
        button.setText("Ad");
        button.setOnClickListener(v -> session.clicked());
        setContentView(button);
        session.opened();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (session != null && !played) {
            played = true;
            session.played();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (session != null) {
            Session closing = session;
            session = null;
            closing.closed(played);
        }
    }
}
