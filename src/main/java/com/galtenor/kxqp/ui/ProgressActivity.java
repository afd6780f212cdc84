/*
 * Shows the progress layout in a full-size, bottom-anchored window and stays until a local
 * broadcast with action "assistant.action.finish.self" arrives, at which point it finishes itself.
 * The receiver is registered with LocalBroadcastManager in onCreate and removed in onDestroy, so
 * only broadcasts sent through that in-process manager reach it.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mibelor.gspace.b64.R;

public class ProgressActivity extends Activity {
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action again even though the IntentFilter already limits it; any other
            // action is ignored.
            if ("assistant.action.finish.self".equals(intent.getAction())) {
                finish();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ProgressActivity", String.format("ProgressActivity/onCreate:thread(%s)", Thread.currentThread().getName()));
        setContentView(R.layout.progress_activity);

        // Setting the window to MATCH_PARENT in both directions with bottom gravity replaces
        // whatever size and position the window theme gives.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        getWindow().setGravity(Gravity.BOTTOM);

        IntentFilter intentFilter = new IntentFilter("assistant.action.finish.self");
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("ProgressActivity", String.format("ProgressActivity/onDestroy:thread(%s)", Thread.currentThread().getName()));
        // Unregistering pairs with the registration in onCreate, so the manager holds no reference
        // to a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }
}
