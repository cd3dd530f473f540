// Stand-in for the Android device that hosts the app: Robolectric runs the app from its manifest's
// launcher activity, and this class carries out what a person does on the device (type, click,
// pick, back, turn, wait) and shows what is on the screen. It follows every activity the app starts
// (also from the application context), allows the permissions the app asks for as a person would,
// and has the device settings a phone has (an Android id, auto-rotate, a battery, a Wi-Fi network).
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays a person using a phone. Each action (type, click, pick a row, back, turn, restart) acts on
 * the views of the top activity, or of a dialog shown over it. Then settle() runs the main looper
 * and brings a private stack of Robolectric activity controllers in line with the activities the
 * app started or finished. screen() and shot() report what the top activity and its dialog show,
 * and step() maps one step-file line to one of these actions.
 */
public class Host {
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    private final PrintStream mOut;

    public Host(PrintStream out) {
        mOut = out;
    }

    /** The settings and state a phone has before the app starts. */
    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // The Android id, auto-rotate, battery, Wi-Fi and network values are fixed, so every run
        // sees the same device state, unlike a phone, where they change.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60");
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 87).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 291).putExtra(BatteryManager.EXTRA_VOLTAGE, 4012)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Arena-WiFi");  // getSSID() quotes it, as Android does
        shadowOf(info).setRssi(-58);
        shadowOf(info).setLinkSpeed(144);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x2A01A8C0;  // 192.168.1.42, stored little-endian as Android does
        dhcp.gateway = 0x0101A8C0;
        shadowOf(wifi).setDhcpInfo(dhcp);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(network, "mTypeName", "WIFI");  // what getTypeName() answers
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    // -- Activities --

    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        // the system's permission prompt: a person allows what the app asks for
        if (intent.getComponent() == null) {
            // A real device shows a prompt here that the person may refuse. This one grants every
            // requested permission and hands the result straight to the top activity.
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) allow(intent);
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!mStack.isEmpty()) mStack.peek().pause().stop();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            mStack.push(controller);
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No activity " + intent.getComponent(), e);
        }
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.peek().get();
    }

    /** Runs what is due on the main thread, and follows started and finished activities. */
    public void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 20; round++) {
            // The main looper is advanced in 50 ms steps of its own clock. After 20 rounds settle
            // returns even if activities are still being started or finished, where a real device
            // would keep running.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                start(next);
                changed = true;
            }
            boolean topFinished = false;
            for (Iterator<ActivityController<? extends Activity>> it = mStack.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> c = it.next();
                if (c.get().isFinishing()) {
                    topFinished |= c == mStack.peek();
                    if (c == mStack.peek()) c.pause().stop();
                    c.destroy();
                    it.remove();
                    changed = true;
                }
            }
            if (topFinished && !mStack.isEmpty()) mStack.peek().restart().resume();
            if (!changed) return;
        }
    }

    private void allow(Intent request) {
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        shadowOf(top()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Real time passes, and the device's clock with it. */
    public void waitSeconds(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            settle();
        }
    }

    // -- What a person does --

    /** The latest dialog, while it shows over the top activity. */
    private Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        Context owner = dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        return owner == top() ? dialog : null;
    }

    private View screenRoot() {
        Dialog dialog = showingDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    public View view(String idName) {
        int id = top().getResources().getIdentifier(idName, "id", top().getPackageName());
        View v = id == 0 ? null : screenRoot().findViewById(id);
        if (v == null && id != 0) v = top().findViewById(id);
        if (v == null) throw new IllegalArgumentException("No view " + idName + " on " + top().getClass().getSimpleName());
        return v;
    }

    /** A view that a person can reach: shown on the screen. */
    private View shownView(String idName) {
        View v = view(idName);
        if (!v.isShown()) throw new IllegalArgumentException(idName + " is not on the screen");
        return v;
    }

    public void type(String idName, String text) {
        ((TextView) shownView(idName)).setText(text);
        settle();
    }

    public void click(String idName) {
        View v = shownView(idName);
        if (!v.isEnabled()) throw new IllegalStateException(idName + " is disabled");
        // performClick runs the click listener without a touch event, so touch listeners that a
        // real tap would reach do not run.
        v.performClick();
        settle();
    }

    public void longClick(String idName) {
        View v = shownView(idName);
        if (!v.isEnabled()) throw new IllegalStateException(idName + " is disabled");
        v.performLongClick();
        settle();
    }

    public void clickText(String text) {
        View v = findText(screenRoot(), text);
        if (v == null) throw new IllegalArgumentException("Nothing shows \"" + text + "\"");
        // a list row is picked through its list; anything else is clicked where it is
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView && !child.isClickable()) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            if (child.isClickable()) {
                child.performClick();
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("\"" + text + "\" can't be clicked");
    }

    private View findText(View v, String text) {
        if (!shown(v)) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().replace('\n', ' ').equalsIgnoreCase(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void row(String listIdName, int position) {
        AdapterView<?> list = (AdapterView<?>) shownView(listIdName);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    public void back() {
        Dialog dialog = showingDialog();
        if (dialog != null) dialog.onBackPressed();
        else top().onBackPressed();
        settle();
    }

    /** The launcher activity anew; saved data stays. */
    public void restart() {
        // Only the activities are torn down: the process keeps running, so the Application object
        // and static fields keep their values across this restart.
        while (!mStack.isEmpty()) {
            ActivityController<? extends Activity> c = mStack.pop();
            if (!c.get().isFinishing()) c.get().finish();
            c.pause().stop().destroy();
        }
        launch();
        settle();
    }

    public void turn(String orientation) {
        RuntimeEnvironment.setQualifiers(orientation.equals("landscape") ? "+land" : "+port");
        for (ActivityController<? extends Activity> c : mStack) c.configurationChange();
        settle();
    }

    /** The person turns the device's auto-rotate setting on or off. */
    public void autoRotate(boolean on) {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, on ? 1 : 0);
        settle();
    }

    // -- What the screen shows --

    private static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE && v.getAlpha() > 0f
                && !(v.isLaidOut() && (v.getWidth() == 0 || v.getHeight() == 0));
    }

    private void collect(View v, List<String> lines) {
        if (!shown(v)) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().toString().trim();
            if (t instanceof EditText) s = s.isEmpty() ? "(" + t.getHint() + ")" : s;
            if (v.isClickable() || t instanceof CompoundButton) s = "[" + s + (v.isEnabled() ? "" : " (disabled)") + "]";
            if (t.getError() != null) s += "  <- " + t.getError();
            if (!s.isEmpty() && !s.equals("[]")) lines.add(s.replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), lines);
        }
    }

    public void screen() {
        List<String> lines = new ArrayList<>();
        collect(top().getWindow().getDecorView(), lines);
        mOut.println("== " + top().getClass().getSimpleName());
        for (String line : lines) mOut.println("   " + line);
        Dialog dialog = showingDialog();
        if (dialog != null) {
            lines.clear();
            collect(dialog.getWindow().getDecorView(), lines);
            mOut.println("   -- dialog:");
            for (String line : lines) mOut.println("      " + line);
        }
        if (ShadowToast.getTextOfLatestToast() != null) mOut.println("   -- latest toast: " + ShadowToast.getTextOfLatestToast());
    }

    public void shot(String file) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = top().getWindow().getDecorView();
        DisplayMetrics screen = top().getResources().getDisplayMetrics();
        Bitmap bmp = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLACK);
        Canvas canvas = new Canvas(bmp);
        // a floating window (a dialog, a dialog-themed activity) is drawn dimmed over what is below it
        if (top().getWindow().isFloating() && mStack.size() > 1) {
            Iterator<ActivityController<? extends Activity>> it = mStack.iterator();
            it.next();
            it.next().get().getWindow().getDecorView().draw(canvas);
            canvas.drawColor(0x99000000);
        }
        drawCentered(canvas, root);
        Dialog dialog = showingDialog();
        if (dialog != null) {
            canvas.drawColor(0x99000000);
            drawCentered(canvas, dialog.getWindow().getDecorView());
        }
        try (FileOutputStream os = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        mOut.println("   saved " + file);
    }

    private static void drawCentered(Canvas canvas, View v) {
        int save = canvas.save();
        canvas.translate((canvas.getWidth() - v.getWidth()) / 2f, (canvas.getHeight() - v.getHeight()) / 2f);
        v.draw(canvas);
        canvas.restoreToCount(save);
    }

    /** Carries out one step of a step file. */
    public void step(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "type": type(words[1], words.length > 2 ? words[2] : ""); break;
            case "click": click(words[1]); break;
            case "longclick": longClick(words[1]); break;
            case "clicktext": clickText(line.trim().substring("clicktext".length()).trim()); break;
            case "row": row(words[1], Integer.parseInt(words[2])); break;
            case "back": back(); break;
            case "restart": restart(); break;
            case "wait": waitSeconds(Double.parseDouble(words[1])); break;
            case "screen": screen(); break;
            case "turn": turn(words[1]); break;
            case "autorotate": autoRotate(words[1].equals("on")); break;
            case "shot": shot(words[1]); break;
            default: throw new IllegalArgumentException("Unknown step: " + line);
        }
    }
}
