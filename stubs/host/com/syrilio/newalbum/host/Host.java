package com.syrilio.newalbum.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.syrilio.newalbum.Audio618313;
import com.syrilio.newalbum.Audio618313_PlaylistManager;
import com.syrilio.newalbum.AudioCacheService;
import com.syrilio.newalbum.AudioItem;
import com.syrilio.newalbum.AudioListAdapter;
import com.syrilio.newalbum.AudioService;
import com.syrilio.newalbum.Playlist;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN (host, test class path) for the phone around the app: launches Audio618313 from its
 * launcher intent, runs its services (ServiceHost), its loopers, AsyncTasks and the media device
 * (MediaDevice), and takes a user's actions, one a line:
 * tap N, click ID, option ID, context N TITLE, seek MS, wait MS, allow, deny, rotate, restart,
 * show, shot FILE.png. Tests and the start (Start) use this one host.
 */
public final class Host {
    /** Simulated time one step of wait moves the clock. */
    private static final long STEP_MS = 10;

    private final AtomicInteger runningTasks = new AtomicInteger();
    private ActivityController<Audio618313> controller;
    private boolean landscape;

    private Host() {
    }

    /** Launches the app as the launcher does, with extras added to the launch intent if given. */
    public static Host start() {
        return start(null);
    }

    public static Host start(Intent extras) {
        final Host host = new Host();
        ServiceHost.get();
        newProcess();
        MediaDevice.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Shared storage as a targetSdk 28 app sees it: the public folders under the external
        // storage directory, and a media store that keeps the paths it is given.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        // Writing system settings is a special permission the user grants on the settings screen.
        writeSettings(false);
        final ExecutorService threads = Executors.newCachedThreadPool();
        // AsyncTasks started with execute() run here at the same time, each on its own pool
        // thread, unlike Android, where execute() runs them one after another on a single serial
        // executor. The counter lets settle() treat the app as busy until every task has returned.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            host.runningTasks.incrementAndGet();
            threads.execute(() -> {
                try {
                    command.run();
                } finally {
                    host.runningTasks.decrementAndGet();
                }
            });
        });
        host.launch(extras);
        return host;
    }

    /**
     * A new launch is a new process: the state the app and its libraries keep in static fields
     * starts empty, as it does on a phone.
     */
    private static void newProcess() {
        resetStatic(LocalBroadcastManager.class, "mInstance");
        resetStatic(Audio618313_PlaylistManager.class, "currentPlaylist");
        resetStatic(AudioCacheService.class, "caches");
        resetStatic(AudioService.class, "instance");
        resetStatic(Playlist.class, "appContext");
    }

    private static void resetStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void launch(Intent extras) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        controller = Robolectric.buildActivity(Audio618313.class, intent).setup();
        settle(2000);
    }

    /**
     * Ends the screen and the services, as when the app is closed, then launches it again in a
     * new process.
     */
    public void restart() {
        close();
        newProcess();
        launch(null);
    }

    /** Ends the screen and the services, as when the user leaves the app and it is closed. */
    public void close() {
        controller.pause().stop().destroy();
        settle(2000);
        ServiceHost.get().destroyAll();
        settle(2000);
    }

    public Audio618313 activity() {
        return controller.get();
    }

    public <T extends android.app.Service> T service(Class<T> serviceClass) {
        return ServiceHost.get().service(serviceClass);
    }

    /** Runs one command line and returns what it prints. */
    public String run(String line) throws IOException {
        String[] words = line.trim().split("\\s+", 3);
        String command = words[0];
        for (AudioItem item : items()) {
            MediaDevice.prepare(item.uri);
        }
        switch (command) {
            case "":
                return "";
            case "tap":
                row(Integer.parseInt(words[1])).performClick();
                break;
            case "click":
                activity().findViewById(id(words[1])).performClick();
                break;
            case "option":
                toolbarMenu().performIdentifierAction(id(words[1]), 0);
                break;
            case "context":
                context(Integer.parseInt(words[1]), line.trim().split("\\s+", 3)[2]);
                break;
            case "seek":
                seek(Integer.parseInt(words[1]));
                break;
            case "wait":
                waitFor(Long.parseLong(words[1]));
                return "";
            case "allow":
            case "deny":
                answer("allow".equals(command));
                break;
            case "rotate":
                landscape = !landscape;
                RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
                controller.configurationChange();
                controller.visible();
                break;
            case "restart":
                restart();
                break;
            case "show":
                return show();
            case "shot":
                shot(new File(words[1]));
                return "wrote " + words[1] + "\n";
            default:
                return "unknown command: " + command + "\n";
        }
        settle(1000);
        return "";
    }

    /** Lets simulated time pass, the app's threads and services keeping up with it. */
    public void waitFor(long ms) {
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        for (long t = 0; t < ms; t += STEP_MS) {
            settle(200);
            main.idleFor(Duration.ofMillis(Math.min(STEP_MS, ms - t)));
        }
        settle(2000);
    }

    /**
     * Runs the main looper, the background loopers and the AsyncTasks until all are idle, or
     * until realMs of real time have passed.
     */
    public void settle(long realMs) {
        long end = System.currentTimeMillis() + realMs;
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        do {
            main.idle();
            ServiceHost.get().checkStops();
            main.idle();
            if (quiet()) {
                return;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    private boolean quiet() {
        if (runningTasks.get() > 0 || !((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).isIdle()) {
            return false;
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && !((ShadowPausedLooper) shadowOf(looper)).isIdle()) {
                return false;
            }
        }
        return true;
    }

    private List<AudioItem> items() {
        RecyclerView recycler = activity().findViewById(id("recycler"));
        java.util.ArrayList<AudioItem> items = new java.util.ArrayList<>();
        RecyclerView.Adapter adapter = recycler != null ? recycler.getAdapter() : null;
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            Object item = ((AudioListAdapter) adapter).getItem(i);
            if (item instanceof AudioItem) {
                items.add((AudioItem) item);
            }
        }
        return items;
    }

    private View row(int position) {
        RecyclerView recycler = activity().findViewById(id("recycler"));
        recycler.scrollToPosition(position);
        settle(200);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new IllegalArgumentException("No row " + position);
        }
        return holder.itemView;
    }

    private int id(String name) {
        Context context = activity();
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("No id " + name);
        }
        return id;
    }

    private Menu toolbarMenu() {
        Toolbar toolbar = activity().findViewById(id("toolbar"));
        Menu menu = toolbar.getMenu();
        activity().onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Long-presses a row and picks the context menu entry with the given title. */
    private void context(int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                activity().onContextItemSelected(item);
                return;
            }
        }
        throw new IllegalArgumentException("No context menu entry " + title);
    }

    /** Drags the seek bar to a position, as the user's finger does. */
    private void seek(int ms) {
        SeekBar seekBar = activity().findViewById(id("seekbar"));
        try {
            Method method = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
            method.setAccessible(true);
            method.invoke(seekBar, ms, true, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers the question the app is asking: a permission request (its result goes through the
     * activity's own result dispatch, which ends the request; after a deny the rationale question
     * is answered yes until a grant, as Android does), the system settings screen for writing
     * settings, or a dialog's positive/negative button.
     */
    private void answer(boolean allow) {
        Activity activity = activity();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
        if (screen != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(screen.intent.getAction())) {
            String[] names = screen.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], !allow);
            }
            if (allow) {
                shadowOf(activity.getApplication()).grantPermissions(names);
            }
            shadow.receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            return;
        }
        if (screen != null) {
            writeSettings(allow);
            shadow.receiveResult(screen.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            return;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View button = dialog.findViewById(allow ? android.R.id.button1 : android.R.id.button2);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                button.performClick();
            } else {
                dialog.cancel();
            }
        }
    }

    private static void writeSettings(boolean allowed) {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The screen as text: title, the control bar, the rows, a dialog, the last toast. */
    public String show() {
        Activity activity = activity();
        StringBuilder out = new StringBuilder();
        out.append("title: ").append(activity.getTitle()).append('\n');
        out.append("track: ").append(text("track_title"))
                .append("  time: ").append(text("time_current")).append(" / ").append(text("time_total"))
                .append("  button: ").append(visible("pause") ? "pause" : "play").append('\n');
        out.append("rows:\n");
        RecyclerView recycler = activity.findViewById(id("recycler"));
        RecyclerView.Adapter adapter = recycler.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each row drawn afresh, so rows scrolled out of sight are shown too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            out.append("  ").append(i).append(' ');
            texts(holder.itemView, out, " | ");
            out.append('\n');
        }
        Menu menu = toolbarMenu();
        out.append("menu:");
        for (String group : new String[] {"shuffle_mode", "repeat_mode"}) {
            MenuItem item = menu.findItem(id(group));
            for (int i = 0; item != null && item.getSubMenu() != null && i < item.getSubMenu().size(); i++) {
                MenuItem choice = item.getSubMenu().getItem(i);
                if (choice.isChecked()) {
                    out.append(' ').append(item.getTitle()).append('=').append(choice.getTitle());
                }
            }
        }
        out.append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            out.append("dialog: ");
            texts(dialog.getWindow().getDecorView(), out, "\n  ");
            out.append('\n');
        }
        Intent started = shadowOf(activity.getApplication()).peekNextStartedActivity();
        if (started != null) {
            out.append("started: ").append(started.getAction()).append(' ')
                    .append(started.getStringExtra(Intent.EXTRA_TEXT)).append('\n');
        }
        String[] sounds = {"ringtone", "notification", "alarm"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            if (RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]) != null) {
                out.append(sounds[i]).append(" sound: ")
                        .append(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i])).append('\n');
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private String text(String name) {
        TextView view = activity().findViewById(id(name));
        if (view == null) {
            return "";
        }
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    private boolean visible(String name) {
        View view = activity().findViewById(id(name));
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static void texts(View view, StringBuilder out, String separator) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(view instanceof Button ? " [button]" : "").append(separator);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out, separator);
            }
        }
    }

    /** Writes a PNG of the screen. */
    public void shot(File file) throws IOException {
        View root = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
