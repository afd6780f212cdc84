/*
 * Tests Launch64Activity under Robolectric. When the base package has a launcher entry, the
 * activity starts that package, finishes and disables its own launcher component. When the base
 * package is absent, it shows a download AlertDialog whose buttons open a store page or finish
 * after a short delay. When Android/obb on the fake external storage is blocked, a
 * "ObbPermissionDialog" fragment comes first, and the download or hand-off step follows it. Each
 * test builds its state with installBaseApp and blockObb and then drives the activity through
 * start.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mibelor.c.dialog.CommonDialog;
import com.mibelor.gspace.b64.R;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Launch64ActivityTest {

    private static final String BASE = "com.mibelor.gspace";
    /**
     * Robolectric's application for the current test, whose shadowed package manager and
     * preferences the tests configure and then inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File externalDir;

    @Before
    public void setUp() {
        // Creates the fake external storage root that blockObb and the OBB tests resolve
        // Android/obb against.
        externalDir = ShadowEnvironment.addExternalDir("sdcard");
        // Removes any Android/obb left by an earlier test, so that only tests calling blockObb see
        // a blocked OBB path.
        FileUtils.deleteQuietly(new File(externalDir, "Android/obb"));
    }

    /**
     * Makes the base package look installed by registering its Main activity under a MAIN/LAUNCHER
     * filter that the shadowed package manager can resolve.
     */
    private void installBaseApp() {
        ComponentName main = new ComponentName(BASE, BASE + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private ActivityController<Launch64Activity> start(Intent intent) {
        // setup() runs create, start and resume, and idling the main looper afterwards runs posted
        // work, so dialogs and fragments shown from posted tasks exist when the test inspects
        // them.
        ActivityController<Launch64Activity> controller = Robolectric.buildActivity(Launch64Activity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private Intent launcherIntent() {
        // Resolves this app's own launch intent, which buildActivity then uses to start
        // Launch64Activity as if from the launcher.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Reads the enabled state of Launch64Activity's component, which the hand-off tests compare
     * against COMPONENT_ENABLED_STATE_DISABLED.
     */
    private int launcherState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, Launch64Activity.class));
    }

    /**
     * Puts a regular file where the Android/obb directory belongs, which is the condition that
     * makes the OBB prompt appear in these tests.
     */
    private void blockObb() throws Exception {
        File obb = new File(externalDir, "Android/obb");
        FileUtils.deleteQuietly(obb);
        // Creates the Android parent directory so that createNewFile can succeed, and the assert
        // fails the test if the file could not be made.
        obb.getParentFile().mkdirs();
        assertTrue(obb.createNewFile());
    }

    @Test
    public void baseAppInstalledStartsItAndFinishes() {
        installBaseApp();
        // Pins the reported API level to 28 for this test before the activity starts.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        Launch64Activity activity = start(launcherIntent()).get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BASE, started.getComponent().getPackageName());
        assertTrue(activity.isFinishing());
        // After handing off, the activity's launcher entry is disabled. Compare the
        // assertNotEquals in the OBB left-button test, which does not set SDK_INT.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, launcherState());
        System.out.println("Launch64Activity started " + started.getComponent() + " and finished");
    }

    @Test
    public void baseAppMissingPromptOpensMarketThenFinishes200msLater() {
        Launch64Activity activity = start(launcherIntent()).get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.version_main_needed), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.b64_download), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Uri.parse("market://details?id=" + BASE), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(dialog.isShowing());
        // The first idle runs tasks that are already due. After 100 ms more the activity has not
        // finished, and after a further 110 ms (210 ms in all) it has, which bounds the finish
        // delay between those two times.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(110));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void marketMissingOpensWebPage() {
        // With checkActivities on, startActivity throws for intents that no registered activity
        // resolves, so the market intent fails and the https fallback is taken.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.storefront.example/"));
        // Registers a browser-like activity for VIEW with the https scheme, so the fallback intent
        // can resolve while the market one cannot.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("web", "web.Browser"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("web", "web.Browser"), filter);
        Launch64Activity activity = start(launcherIntent()).get();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the data URI is compared, not the component that handles it.
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void cancelClosesPromptAndFinishes() {
        Launch64Activity activity = start(launcherIntent()).get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        // Cancel starts nothing. The finish still arrives after the same kind of delay, checked at
        // 200 ms.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returningToThePromptKeepsItOpen() {
        ActivityController<Launch64Activity> controller = start(launcherIntent());
        // A full pause/stop/restart/resume round trip, followed by 300 ms (longer than the finish
        // delay seen above), must neither dismiss the download prompt nor finish the activity.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void noLaunchExtraOrPluginActionFinishesWithoutPrompt() {
        // Two ways to skip the flow: the "lauch" extra set to false, and the plta64 action. Each
        // must finish without showing a dialog. getLatestDialog stays null across iterations only
        // because neither case shows one.
        Intent[] intents = {launcherIntent().putExtra("lauch", false),
                launcherIntent().setAction(BASE + ".action.plta64")};
        for (Intent intent : intents) {
            Launch64Activity activity = start(intent).get();
            assertTrue(activity.isFinishing());
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    private DialogFragment obbPrompt(Launch64Activity activity) {
        // Returns null once the prompt fragment has been dismissed and removed.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ObbPermissionDialog");
    }

    private void click(DialogFragment prompt, int id) {
        // Idles after the click so that the dismissal's fragment transaction and any follow-up
        // work run before the caller asserts.
        prompt.getDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void obbPromptLeftButtonDismissesAndGoesOn() throws Exception {
        installBaseApp();
        blockObb();
        Launch64Activity activity = start(launcherIntent()).get();
        DialogFragment prompt = obbPrompt(activity);
        assertTrue(prompt.getDialog().isShowing());
        // The title and right-button texts are fixed literals, while the message comes from the
        // install_unknown_apps_permission resource.
        assertEquals("提示", ((TextView) prompt.getDialog().findViewById(com.mibelor.ui.R.id.tv_title)).getText().toString());
        assertEquals(app.getString(R.string.install_unknown_apps_permission),
                ((TextView) prompt.getDialog().findViewById(com.mibelor.ui.R.id.tv_message)).getText().toString());
        assertEquals("去开启", ((TextView) prompt.getDialog().findViewById(com.mibelor.ui.R.id.tv_button_right)).getText().toString());
        // The activity stays open while the OBB prompt is showing, even though the base app is
        // installed.
        assertFalse(activity.isFinishing());

        click(prompt, com.mibelor.ui.R.id.tv_button_left);
        // The left button removes the prompt and resumes the normal path, here the hand-off to the
        // installed base package, but without disabling the launcher entry.
        assertNull(obbPrompt(activity));
        assertEquals(BASE, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, launcherState());
    }

    @Test
    public void obbPromptRightButtonOpensSettingsAndRestartClosesItOnceReadable() throws Exception {
        blockObb();
        ActivityController<Launch64Activity> controller = start(launcherIntent());
        Launch64Activity activity = controller.get();
        click(obbPrompt(activity), com.mibelor.ui.R.id.tv_button_right);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The right button opens the unknown-app-sources settings screen scoped to this app's
        // package URI.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());

        // Coming back while Android/obb is still a file keeps the prompt open.
        controller.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(obbPrompt(activity).getDialog().isShowing());

        // Replaces the blocking file with a real Android/obb/<package> directory, so the next
        // restart finds the path usable.
        File obb = new File(externalDir, "Android/obb");
        assertTrue(obb.delete());
        assertTrue(new File(obb, app.getPackageName()).mkdirs());
        // A restart without resume is enough to dismiss the prompt. With no base app installed,
        // the download AlertDialog then shows and the activity stays open.
        controller.pause().stop().restart();
        ShadowLooper.idleMainLooper();
        assertNull(obbPrompt(activity));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void obbPromptLeftButtonWithoutBaseAppLeavesDownloadPromptOpen() throws Exception {
        blockObb();
        Launch64Activity activity = start(launcherIntent()).get();
        DialogFragment prompt = obbPrompt(activity);
        click(prompt, com.mibelor.ui.R.id.tv_button_left);
        // Without the base app, dismissing the OBB prompt leads to the download AlertDialog
        // instead of a hand-off.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        // The same prompt shows again with its custom view, and a dialog without a title shows.
        prompt.show(activity.getSupportFragmentManager(), "again");
        new CommonDialog.DialogBuilder().setMessage("m").build().show(activity.getSupportFragmentManager(), "untitled");
        ShadowLooper.idleMainLooper();
        assertTrue(prompt.getDialog().isShowing());
        assertTrue(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("untitled")).getDialog().isShowing());
    }

    @Test
    public void storedOptOutSkipsObbPrompt() throws Exception {
        blockObb();
        // A true "do_not_show_again" flag in the "assistant_app_obb_permission_dialog" preferences
        // suppresses the OBB prompt even though the path is blocked, so the download dialog
        // appears directly.
        app.getSharedPreferences("assistant_app_obb_permission_dialog", 0).edit().putBoolean("do_not_show_again", true).commit();
        Launch64Activity activity = start(launcherIntent()).get();
        assertNull(obbPrompt(activity));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
