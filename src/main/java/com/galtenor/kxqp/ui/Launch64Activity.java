/*
 * Acts as the launcher screen of a companion package whose name ends in ".b64". It finds the base
 * package by stripping that suffix, then either starts the base app or shows a prompt offering to
 * fetch it from the market. On Android R and later, onCreate first checks whether the shared OBB
 * folder can be listed. If it can't, a permission dialog sends the user to the unknown-sources
 * settings screen, and onRestart repeats the check when the user comes back. handleLaunchIntent
 * runs only from checkAndLaunch, after baseAppInstalled has been set. The activity ends either
 * directly or through a delayed handler message after the download prompt closes.
 */
package com.galtenor.kxqp.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import com.mibelor.c.dialog.CommonDialog;
import com.mibelor.gspace.b64.R;
import com.galtenor.kxqp.market.DialogUtils;
import com.galtenor.kxqp.market.MarketUtils;

import java.io.File;

public class Launch64Activity extends FragmentActivity {

    /**
     * Holds the current activity, set in onCreate; the dialogs, preferences, callbacks and package
     * lookups all use it as their context.
     */
    private static Context appContext;
    private Dialog downloadDialog;
    /**
     * Result of handleLaunchIntent: true means the activity has either finished or left the
     * download prompt open to end it. The permission dialog's dismiss listener reads it to decide
     * whether to finish.
     */
    private boolean dialogShown;
    /**
     * Latest installation check of the base package; handleLaunchIntent uses it to choose between
     * the download prompt and starting the base app.
     */
    private boolean baseAppInstalled;
    /**
     * Kept so onRestart can close the permission dialog once OBB access is found.
     */
    private CommonDialog obbPermissionDialog;
    private boolean restartPending = false;
    private Dialog extraDialog = null;

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread
     * creating the activity; messages with any other what value are ignored.
     */
    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 11) {
                removeMessages(11);
                finish();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Launch64Activity", String.format("Launch64Activity/onCreate:thread(%s)", Thread.currentThread().getName()));
        // Must come before everything below, since the helpers and callbacks read this static
        // field rather than this.
        appContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // An empty FrameLayout gives the activity a blank content view; everything the user sees
        // comes from dialogs.
        FrameLayout contentView = new FrameLayout(appContext);
        setContentView(contentView);
        // Only Android R and later gate the launch on OBB access; older versions go straight to
        // checkAndLaunch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            boolean canReadObb = canReadObbDir();
            Log.d("Launch64Activity", String.format("Launch64Activity/onCreate:thread(%s) canReadObb(%s)", Thread.currentThread().getName(), canReadObb));
            if (canReadObb) {
                checkAndLaunch();
            } else {
                View view = LayoutInflater.from(appContext).inflate(R.layout.common_checkbox_textview, null, false);
                // When the stored flag is true on a later start, the dialog is skipped and
                // checkAndLaunch runs directly.
                final SharedPreferences prefs = appContext.getSharedPreferences("assistant_app_obb_permission_dialog", MODE_PRIVATE);
                final boolean doNotShowAgain = prefs.getBoolean("do_not_show_again", false);
                view.findViewById(R.id.tv_descripte).setVisibility(View.GONE);
                CheckBox checkBox = view.findViewById(R.id.checkbox);
                // The checkbox is hidden, yet it is still seeded with the stored value, and its
                // listener writes each change back to the preference.
                checkBox.setVisibility(View.GONE);
                checkBox.setChecked(doNotShowAgain);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        prefs.edit().putBoolean("do_not_show_again", isChecked).apply();
                    }
                });

                if (doNotShowAgain) {
                    checkAndLaunch();
                } else {
                    // The left button continues without access. The right button opens the system
                    // screen for installing unknown apps for this package and leaves the dialog
                    // open.
                    obbPermissionDialog = new CommonDialog.DialogBuilder().setTitle("提示")
                            .setMessage(appContext.getString(R.string.install_unknown_apps_permission))
                            .setCustomView(view)
                            .setLeftButtonText("取消")
                            .setRightButtonText("去开启")
                            .setLeftButtonListener(new CommonDialog.ButtonClickListener() {
                                @Override
                                public void onClick(DialogFragment dialog) {
                                    // checkAndLaunch runs before dismiss so that dialogShown is
                                    // already set when the dismiss listener reads it.
                                    checkAndLaunch();
                                    dialog.dismiss();
                                }
                            })
                            .setRightButtonListener(new CommonDialog.ButtonClickListener() {
                                @Override
                                public void onClick(DialogFragment dialog) {
                                    Uri packageURI = Uri.parse("package:" + appContext.getPackageName());
                                    Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", packageURI);
                                    // NEW_TASK starts the settings screen in its own task; coming
                                    // back from it restarts this activity through onRestart, which
                                    // checks access again.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // A dismissal before checkAndLaunch (Back, an outside touch) ends
                                    // the activity. After it, checkAndLaunch has either finished the
                                    // activity or left the download prompt open, which ends it itself.
                                    if (!dialogShown) {
                                        finish();
                                    }
                                }
                            })
                            .build();
                    obbPermissionDialog.show(getSupportFragmentManager(), "ObbPermissionDialog");
                }
            }
        } else {
            checkAndLaunch();
        }
    }

    /**
     * Tests access by listing the parent of this app's OBB directory, the shared OBB root. It
     * counts as readable only when the folder exists and listFiles returns at least one entry, so
     * an empty or unlistable folder reads as no access.
     */
    private boolean canReadObbDir() {
        File obbDir = new File(getObbDir().getParent());
        if (obbDir.exists()) {
            File[] files = obbDir.listFiles();
            return files != null && files.length > 0;
        } else {
            return false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs when the user returns, for example from the settings screen. Without access nothing
        // happens and the permission dialog stays up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            boolean canReadObb = canReadObbDir();
            Log.d("Launch64Activity", String.format("Launch64Activity/onRestart:thread(%s) canReadObb(%s)", Thread.currentThread().getName(), canReadObb));
            if (canReadObb) {
                // Once access is granted, the launch check runs and the pending permission dialog
                // is then closed.
                checkAndLaunch();
                if (obbPermissionDialog != null) {
                    obbPermissionDialog.dismissAllowingStateLoss();
                }
            }
        }
    }

    private void checkAndLaunch() {
        // Only a package ending in ".b64" has a base app to look for; any other package just
        // finishes.
        if (appContext.getPackageName().endsWith(".b64")) {
            // 主包安装状态
            baseAppInstalled = hideLauncherIfInstalled(appContext);
            // 是否显示提示弹窗
            dialogShown = handleLaunchIntent();
            // False only when the intent asked for no launch handling, so nothing is left on
            // screen.
            if (!dialogShown) {
                finish();
                Log.d("Launch64Activity", "onCreate:finish ");
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An int extra "type" equal to 2 makes the activity finish as soon as it leaves the
        // foreground; without the extra, the default -1 keeps it alive.
        if (getIntent() != null && getIntent().getIntExtra("type", -1) == 2) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns false, with no UI, when the extra "lauch" (read as spelled, default true) is false
     * or the action contains ".action.plta64". Otherwise it returns true, after either showing the
     * download prompt when the base app is missing or starting the base app's launch intent and
     * finishing.
     */
    private boolean handleLaunchIntent() {
        boolean need = true;
        boolean launch = true;
        Intent intent = getIntent();
        if (intent != null) {
            launch = intent.getBooleanExtra("lauch", true);
            String action = intent.getAction();
            if (!launch || (action != null && action.contains(".action.plta64"))) {
                need = false;
            }
        }
        if (!need) return false;

        // The prompt is built once per activity instance and reused on later calls, such as the
        // re-check from onRestart.
        if (downloadDialog == null) {
            downloadDialog = DialogUtils.createDialog(appContext, appContext.getString(R.string.version_main_needed), true, null, appContext.getString(R.string.b64_download), new DialogUtils.ClickCallback() {

                @Override
                public void onCancel(Dialog dialog) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onConfirm(Dialog dialog) {
                    if (dialog != null && dialog.isShowing()) {
                        // Hands the base package name to MarketUtils.launchMarket before closing
                        // the prompt; for x.y.b64 that name is x.y.
                        MarketUtils.launchMarket(appContext, getBasePackageName(appContext));
                        dialog.dismiss();
                    }
                }
            });
            downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // A 200 ms delayed message finishes the activity after the dialog is gone.
                    // removeMessages in the handler collapses repeated dismissals into a single
                    // finish. A prompt shown again since (the re-check in onRestart) stays open.
                    if (!downloadDialog.isShowing()) {
                        finishHandler.sendEmptyMessageDelayed(11, 200);
                    }
                }
            });
        }

        // Dismissing an open prompt here also fires its dismiss listener; because show() below
        // reopens it, the listener's isShowing check sees it visible and posts no finish.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
        if (!baseAppInstalled && downloadDialog != null) {
            downloadDialog.show();
        } else if (baseAppInstalled && launch) {
            startActivity(getPackageManager().getLaunchIntentForPackage(getBasePackageName(appContext)));
            finish();
        }

        return true;
    }

    /**
     * Any failure from getPackageInfo, including NameNotFoundException for an absent package,
     * counts as not installed; flags 0 asks for no extra package details.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            installed = info != null;
        } catch (Throwable e) {
            installed = false;
        }

        return installed;
    }

    /**
     * 根据APP是否安装判断是否隐藏Launcher
     */
    public static boolean hideLauncherIfInstalled(Context context) {
        String packageName = getBasePackageName(context);
        boolean found = isPackageInstalled(context, packageName);
        Log.d("Launch64Activity", "hideLaunch: " + found + packageName);
        if (found) {
            // For a package without the suffix, the base name equals its own name, so it finds
            // itself installed; this test keeps it from hiding its own launcher in that case.
            if (!TextUtils.equals(context.getPackageName(), packageName)) {
                setComponentEnabled(false, Launch64Activity.class.getName(), context);
            }
        }
        return found;
    }

    /**
     * 获取主包包名
     */
    public static String getBasePackageName(Context context) {
        // Strips only a trailing ".b64", since the dot is escaped and the pattern is anchored at
        // the end: "com.a.b64" gives "com.a", and any other name comes back unchanged.
        return context.getPackageName().replaceAll("\\.b64$", "");
    }

    /**
     * 设置是否隐藏Launcher
     */
    public static void setComponentEnabled(boolean on, String clsName, Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, clsName);
        int state = pm.getComponentEnabledSetting(componentName);
        // Disabling applies only on Android P and older, and only when the component is in the
        // default or enabled state; on newer versions a request to hide does nothing. Enabling
        // resets the component to its manifest default. DONT_KILL_APP keeps the running process
        // alive while the state changes.
        if (!on && (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } else if (on) {
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }
}
