/*
 * Drives a screen that lists audio tracks, plays them through a bound player service and keeps
 * each track's download state in step with a bound cache service. The track list is either built
 * at once from four resource string arrays or, when Playlist.isExpandable says so, loaded or
 * expanded by the playlist manager service and delivered back through local broadcasts. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves the list,
 * cancels the cache pass, unbinds and unregisters, so bindings and receivers exist only between
 * the two. The player connection, the cache connection, a newly delivered list and the cache
 * LOADED broadcast each call startCacheSync, and the call that finds everything ready starts the
 * background pass. Long-press menu actions for sounds, sharing, track info and downloads are
 * routed by menu group id, and permission prompts are carried across callbacks in
 * pendingRequestType and pendingTrackIndex.
 */
package com.syrilio.newalbum;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The adapter reports taps through onTrackSelected and asks for long-press entries through
 * populateContextMenu, both with a track index into playlist; onClick serves every transport
 * button registered in onCreate and tells them apart by view id.
 */
public class Audio618313 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.ContextMenuProvider
{
    /**
     * Used both to lay out the track rows and to save and restore the scroll position through
     * saveListPosition and restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Looked up lazily by setCurrentTimeText; the blink runnable and showCurrentTimeBlink do
     * nothing while it is still null.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The list shown in the RecyclerView; null until it is built in onCreate or delivered by the
     * playlist manager. onServiceConnected may replace it with the service's own instance when
     * both describe the same list, so changes the service makes to that instance show up here
     * directly.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * overwritten or blanked.
     */
    private String statusText;

    /**
     * Looked up again on every updateSeekBar call and set to null in onStop; progressUpdater and
     * the POSITION_CHANGED branch skip their work while it is null.
     */
    private SeekBar seekBar;

    /**
     * Position of this class in activity_000_classes, or -1 when it is not listed; it only picks
     * the screen title used as the share fallback text.
     */
    int activityIndex = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True from onServiceConnected until onStop unbinds or the system reports a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so onStart and playTrackAt do not bind
     * a second time while the first connection is still pending.
     */
    private boolean serviceStartRequested = false;

    /**
     * Player service taken from the binder in onServiceConnected; it is set back to null only in
     * onDestroy, so every use checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True from the cache binding callback until onStop unbinds or the system reports a
     * disconnect.
     */
    private boolean cacheServiceBound;

    /**
     * Cache service from the cache binder; CacheSyncTask reads it from its worker thread through
     * the activity reference.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Local broadcasts stay inside this process; onStart registers every receiver with this
     * manager and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;

    private CacheInfo pendingCacheInfo;

    /**
     * At most one pass exists at a time because startCacheSync checks this field for null; it is
     * cleared only in onStop, so one pass runs per onStart to onStop period.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none; it is consumed once, by
     * refreshPlaylistView or onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no explicit track is set, the first track is played once the list and the
     * service are both present; onCreate starts it as false.
     */
    private boolean autoPlayPending;

    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh-animation request made before the menu item existed, so
     * onCreateOptionsMenu can start the animation once it has created the item.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Chooses the loading path: true means the list comes from the playlist manager service
     * through load, expand and save requests, false means it is built directly from resources in
     * onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it may
     * touch views and dialogs.
     */
    private final Handler handler = new Handler();

    private static boolean defaultsApplied = true;

    /**
     * Static, so every instance of this screen shares it; it only answers isParentReachable.
     */
    private static AndromoActivity.SharedState sSharedState = new AndromoActivity.SharedState();

    private boolean retainedInstance;

    /**
     * Vibrant color from the toolbar swatch, painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * A single Toast reused by showToast, so quick repeated toggles replace the message text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    // Color to use for normal text (Play, Repeat, etc.)
    private int activeColor = 0xdfffffff;
    // Color to use for inactive options (Shuffle off/Repeat off)
    private int inactiveColor = 0xdfffffff;

    /**
     * Switches for the long-press menu entries; each of the first four is checked both when the
     * menu is built and when an entry is chosen, while shareMenuEnabled only controls the toolbar
     * share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Next visibility the blink runnable applies; it flips after each tick. Starting from false,
     * the first tick hides the time and the second shows it again.
     */
    private boolean blinkVisible = false;

    // Toggles the current time view while playback is paused.
    private Blinker blinkHelper = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Display rotation read in onCreate; stays -1 if no display was returned.
     */
    private int rotation = -1;

    /**
     * Properties used for saving/restoring and displaying track info.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info scroll view, captured in onSaveInstanceState and applied
     * again in onPrepareDialog after the description has been laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog and filled again in
     * every onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Item whose details are being fetched; saved as a parcelable so a recreated activity can
     * restart the fetch when the managed progress dialog is restored.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose status page could not be read or parsed; hasNewHtml skips
     * another fetch for that same URI. Declared volatile so a write is seen across threads.
     */
    volatile String lastBadHtml;

    /**
     * Sound request type (1 to 3) and track index kept while a confirm dialog, the system
     * permission prompt or the settings screen is open; both go back to -1 when the request
     * finishes or is refused.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Playback mode read from preferences in each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Request code for the system write-settings screen, answered in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio618313_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        return sSharedState.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Receives colors taken from the toolbar image; a vibrant color of -1 means none was found,
     * and the muted color goes to applyThemeColor, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor)
    {
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(mutedColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before anything else because onStart registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio618313_activity_title);

        // The music controls sit in a ViewStub; inflating replaces the stub in the view tree with
        // the music_controls layout, and NO_ID leaves the inflated root with whatever id its own
        // layout gives it.
        ViewStub musicOptionsStub = findViewById(R.id.music_controls);
        if (musicOptionsStub != null)
        {
            musicOptionsStub.setLayoutResource(R.layout.music_controls);
            musicOptionsStub.setInflatedId(View.NO_ID);
            View musicOptions = musicOptionsStub.inflate();
            if (musicOptions == null)
            {
                musicOptionsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and cached; updatePlayPauseButtons repeats the lookup if
        // they are still null.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        // Every transport button reports to onClick on this activity, which tells them apart by
        // view id.
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleToggle = findViewById(R.id.indicator_shuffle);
        if (shuffleToggle != null)
        {
            shuffleToggle.setOnClickListener(this);
        }
        ImageButton repeatToggle = findViewById(R.id.indicator_repeat);
        if (repeatToggle != null)
        {
            repeatToggle.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView: several methods call
        // recyclerView.getAdapter() without a null check.
        recyclerView = findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this activity's position in activity_000_classes, whose entries omit the package.
        // For example, entry Audio618313 matches com.syrilio.newalbum.Audio618313. It stays -1 when
        // the class is not listed.
        if (activityIndex == -1)
        {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String activityClassName = getClass().getName();
            String packageName = getPackageName() + ".";
            int index = -1;
            for (int i = 0, n = activityClassNames.length; i < n; i++)
            {
                if (activityClassName.equals(packageName + activityClassNames[i]))
                {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // restore data
        boolean gettingTrackInfo;
        // Restores the track-info dialog state, the status title and the refresh-menu flags
        // written by onSaveInstanceState under the same keys.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The key string must match the one written in onSaveInstanceState character for
            // character.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running, which counts as getting track info
            // even when the dialog flag was false.
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shown at once so the title survives recreation before the player service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // An index of -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is still loading, nothing is built here; the PLAYLIST_LOADED broadcast
        // will hand the list to PlaylistManagerReceiver.
        if (!Audio618313_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int
                // before it is widened to long.
                long oneDayInMS = 24 * 60 * 60 * 1000;
                // While track info is shown or being fetched, the load request passes a max age of
                // 0 instead of one day.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : oneDayInMS;
                requestPlaylistLoad(maxAge);
            }
            else
            {
                // A list that cannot be expanded is built right here from the four resource string
                // arrays, so it is ready before onStart binds the service.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.hashString = "Audio618313/playlist_1064755_872899_618313";
                // Mark the playlist as expanded since the expansion is done already here.
                playlistExpander.expandState = Playlist.PlaylistExpander.ExpandState.EXPANDED;
                Resources resources = getResources();
                // Load files/titles/descriptions into the playlist.
                String[] trackFiles = resources.getStringArray(R.array.Audio618313_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio618313_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio618313_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio618313_track_types);
                playlistExpander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes);
                // Set flags for handling of the list.
                playlistExpander.sortOrder = Playlist.PlaylistSortOrder.AUTOMATIC;
                // Modes come from the saved preferences first, so the list starts in the user's
                // last shuffle and repeat setting.
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                // Set the activity.
                playlistExpander.activity = getClass().getName();
                // Create the playlist now.
                playlist = playlistExpander.build();
                // On a fresh instance audioService is still null here, since binding only starts
                // in onStart, so refreshPlaylistView only sets up the adapter and any auto-play
                // waits for onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already loading this list.
            if (savedInstanceState == null)
            {
                // If the activity is being reconstructed we have to assume we're reloading
                // whatever was last cached.
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the refresh spinner is requested; refreshMenuItem is
            // still null during onCreate, so this only sets startProgressWhenReady for
            // onCreateOptionsMenu.
            if (Audio618313_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Applies theme-derived colors at once; onToolbarSwatchReady may repaint them later with
        // swatch colors.
        applyThemeColor(-1);
    }

    /**
     * Picks an active tint and an inactive tint and paints the control views with them. A
     * mutedColor of -1 asks for the toolbar theme's foreground color; if the theme attribute is
     * missing as well, activeColor keeps its previous value, which starts as 0xdfffffff. Shuffle
     * and repeat are painted inactive here, and updateShuffleIcon and updateRepeatIcon repaint
     * them by mode.
     */
    private void applyThemeColor(int mutedColor)
    {
        if (mutedColor == -1)
        {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                int resID = ThemeUtils.getStyleColor(this, theme);
                mutedColor = ThemeUtils.getForegroundColor(resID);
                activeColor = mutedColor;
            }
        }
        else
        {
            activeColor = mutedColor;
        }

        // Without a toolbar theme the inactive tint stays equal to the active one.
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            // The inactive tint is derived by ThemeUtils from the toolbar style color and the
            // active tint.
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyleColor(this, theme), activeColor);
        }

        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    // Request types: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
    private void requestSetSound(final int soundType, final int index)
    {
        // Check if we have permission to access external storage.
        pendingRequestType = soundType;
        // Stored before any prompt, because the rationale dialog's click handler and
        // onRequestPermissionsResult run after this method returns and read them back.
        pendingTrackIndex = index;
        // Without storage write permission, the request code given to the system is the sound type
        // 1, 2 or 3, which onRequestPermissionsResult maps back to a kind of sound.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt for access to external storage. The request code comes
                                // from the stored pendingRequestType, since the dialog callback
                                // runs after this method has returned.
                                ActivityCompat.requestPermissions(Audio618313.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            // Cancel, or any button other than OK, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else
        {
            // Request types 1 to 3 are turned into RingtoneManager constants here; type 3, for
            // example, becomes TYPE_ALARM, whose value is 4. Any other type sets nothing.
            switch (soundType)
            {
                case 1:
                    setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request has been handed on, so the pending values are cleared whatever the type
            // was.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist with the given max age; the answer
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, after which
     * PlaylistManagerReceiver expands the list from resources.
     */
    private void requestPlaylistLoad(long maxAgeInMS)
    {
        Intent startIntent = new Intent("com.syrilio.newalbum.Audio618313.PlaylistManager.action.LOAD", null, this,
                Audio618313_PlaylistManager.class);
        startIntent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.FILENAME", "Audio618313_playlist.json");
        startIntent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMS);
        startService(startIntent);
    }

    /**
     * Fills the track-info fields from live-stream status and opens the info dialog; the work is
     * posted to handler so the dialog calls run on the main thread whichever thread delivers the
     * result. An identity comparison with the shared empty info value separates a real result from
     * the one passed when no fetch was made.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (result != null && result != ShoutcastInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle = result.getSongTitle();
                        // For an item titled Radio One and a song title Tune, the title becomes
                        // Radio One, two line separators, then Tune; an empty song title leaves
                        // just the item title.
                        if (trackInfoTitle.length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfoTitle;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A streamStatus of 0 reads as offline; any other value reads as online.
                        int resID = result.streamStatus == 0 ? R.string.metadata_status_offline
                                : R.string.metadata_status_online;
                        trackInfoShoutcast = getString(resID) + lineSeparator;

                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator;

                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream status carries no artist, album or year, so those sections are
                    // emptied and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog builds the dialog through onCreateDialog only the first time;
                    // onPrepareDialog fills it from these fields on every show.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL and any
     * other mode reset the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistShuffleMode shuffleMode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, repaints the icon,
     * stores the mode under PLAYLIST_MODE and shows the toast when text is given.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE)
            {
                boolean needShuffle = true;
                // The service takes a copy of the activity's fresh order when its list is empty or
                // has as many items as the order, so both walk the tracks alike; an order of 10
                // entries is copied onto a 10-item service list, while a 12-item service list
                // shuffles on its own. When both fields point at the same Playlist, the copy just
                // replaces the order with an equal one.
                if (playlist != null && playlist.shuffleOrder != null &&
                        (serviceList.items == null || serviceList.items.size() == 0 ||
                                playlist.shuffleOrder.size() == serviceList.items.size()))
                {
                    // Share the UI's shuffle order with the service.
                    serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    needShuffle = false;
                }
                if (needShuffle)
                {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            // Customize mode
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning, so the stored mode is in place for the next
                // getShuffleMode.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active and
     * ALL_TRACKS the plain repeat icon active; any other value falls back to the OFF look.
     */
    private void updateRepeatIcon(Playlist.PlaylistRepeatMode repeatMode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service through its setter and to the activity's list,
     * repaints the icon, stores the mode under REPEAT_MODE and shows the toast when text is given.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            // Customize mode
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on the which argument; back or a
     * touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel)
    {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, onClick).
                setNegativeButton(android.R.string.cancel, onClick).
                setOnCancelListener(onCancel).
                create().show();
    }

    /**
     * Exactly one of play and pause is visible when both exist: pause only while playing and while
     * the service holds this screen's list, so playback started from another screen still shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Callers pass a URI, not markup. Returns true for a non-null URI that differs from the last
     * failing one; null gives false.
     */
    private boolean hasNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * On API 23 and later, setting a system sound also needs the write-settings grant, which is
     * given on the system settings screen; the OK button opens that screen for this package and
     * onActivityResult retries with the stored type and index.
     */
    private void requestWriteSettingsPermission(int soundType, int index)
    {
        pendingRequestType = soundType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Prompt for access to Write Settings permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.syrilio.newalbum"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text)
    {
        boolean show = (text != null && text.length() > 0);
        if (show)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Starts SetRingtoneService for one track after checks in this order: mounted external
     * storage, a playlist, a valid index with an item, not a live stream, and for a ringtone a
     * phone radio; each failed check shows a toast and stops. soundType is a RingtoneManager
     * constant here, not the 1 to 3 request type, and getSoundTypeName throws for any other value.
     */
    private void setSoundFromItem(int index, int soundType)
    {
        // Get index and create intent for service to do setting on background thread.
        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service gets the item, the playlist folder and the sound type; its
                    // results arrive as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.syrilio.newalbum.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.syrilio.newalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.syrilio.newalbum.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts playback of one track: the activity list's current index moves first, then the
     * service gets this list with start position 0 and auto-play off, and a play intent carries
     * the track index. startService keeps the service running after unbinding. Nothing is sent
     * while the adapter has no item at that index or no service has connected.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, which shows the same list; a null item stops here.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.syrilio.newalbum.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Forgets the cached title view so the next updateSeekBar treats the title as missing
            // and shows the service's now-playing text.
            titleView = null;

            // Not yet bound: bind with the same intent and let onServiceConnected refresh the
            // views; otherwise the seek bar is refreshed now.
            if (!serviceBound)
            {
                serviceStartRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers may only pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType)
    {
        int resID;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resID);
    }

    private void setTitleText(final String title)
    {
        // statusText is updated even when the view is missing, so the saved state and the no_track
        // checks still see the text.
        statusText = title;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays, passed as resource ids,
     * and to save it afterwards. The expander gets the hash string, sort order, modes and activity
     * but no tracks, and is handed to the manager before the intent is sent. The refresh spinner
     * starts now and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        // Uses the application context for the intent.
        Intent startIntent = new Intent("com.syrilio.newalbum.Audio618313.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio618313_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.hashString = "Audio618313/playlist_1064755_872899_618313";
        playlistExpander.sortOrder = Playlist.PlaylistSortOrder.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activity = getClass().getName();
        Audio618313_PlaylistManager.setPlaylist(playlistExpander.build());
        startIntent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618313_track_files);
        startIntent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618313_track_titles);
        startIntent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio618313_track_descriptions);
        startIntent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618313_track_types);
        startIntent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.FILENAME", "Audio618313_playlist.json");
        startIntent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        showRefreshItem();
    }

    /**
     * Gives the adapter the current list, restores the scroll position, then runs any pending
     * auto-play. A requested track plays only if the service is stopped, or paused on a different
     * list, so a track already playing or paused in this list is not interrupted; AutoPlayTrack 3
     * with the service paused on this same list plays nothing. In every case both auto-play fields
     * are reset once this point is reached.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Start a pending auto-play once both the playlist and the service are available.
        if (playlist == null || audioService == null)
        {
            return;
        }

        if (autoPlayTrack >= 0 || autoPlayPending)
        {
            boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
            if (autoPlayTrack >= 0)
            {
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, while the list position goes
     * to getPreferences, a file tied to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.syrilio.newalbum.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved mode first. Because the read defaults to OFF, the fallbacks to the list, the
     * service and OFF apply only if getPrefs returns null.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode()
    {
        Playlist.PlaylistRepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.PlaylistRepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode()
    {
        Playlist.PlaylistShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a string that is not a constant name;
     * setRepeatMode only stores name() values.
     */
    private Playlist.PlaylistRepeatMode loadRepeatPref()
    {
        Playlist.PlaylistRepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            String repeatPref = settings.getString("REPEAT_MODE",
                    Playlist.PlaylistRepeatMode.OFF.name());
            mode = Playlist.PlaylistRepeatMode.valueOf(repeatPref);
        }
        return mode;
    }

    private Playlist.PlaylistShuffleMode loadShufflePref()
    {
        Playlist.PlaylistShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            String shufflePref = settings.getString("PLAYLIST_MODE",
                    Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistShuffleMode.valueOf(shufflePref);
        }
        return mode;
    }

    /**
     * A missing entry scrolls to the top, position 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, and when a list exists also its state name and current
     * index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                // No fully visible item; fall back to the top.
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and plays a list that isSameAs this screen's list;
     * most view updates and the service receiver depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; before that the permission is granted at
     * install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneRadio()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // No TelephonyManager is treated as having a radio; PHONE_TYPE_NONE, as on a Wi-Fi-only
        // tablet, means none, which hides the ringtone entry and blocks setting a ringtone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Expands the refresh item's action view, or, when the menu does not exist yet, sets
     * startProgressWhenReady so onCreateOptionsMenu calls this again. The flag is therefore true
     * only while waiting for the menu.
     */
    private void showRefreshItem()
    {
        boolean startAnimation = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startAnimation = false;
        }
        startProgressWhenReady = startAnimation;
    }

    /**
     * Collapses the action view if the item exists and drops any waiting request.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
     * service plays this list, the bar's maximum is the duration in milliseconds, so a 185,000 ms
     * track gives a range of 0 to 185,000 and the progress is the position in the same unit; a
     * position of -1 shows 0 and 0:00. Otherwise everything is reset to the idle look with the
     * no_track title.
     */
    private void updateSeekBar()
    {
        // Looked up again each time because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                // Set seekbar and title bar on activity. Duration and position are in milliseconds here.
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when no title view is cached,
                    // no text was set, or the title still says no_track, so an error message
                    // already in the title is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String currentTimeText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    int totalTime = audioService.getDuration();
                    String totalTimeText;
                    if (totalTime != -1)
                    {
                        totalTimeText = TimeFormatter.format(totalTime);
                    }
                    else
                    {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);

                    // If service is playing, set a delayed check to update progress bar
                    if (audioService.isPlaying())
                    {
                        // progressUpdater posts itself again every SEEKBAR_DELAY ms while playing.
                        seekBar.postDelayed(progressUpdater, SEEKBAR_DELAY);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Add OnSeekBarChangeListener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user changes move the service position.
                        if (fromUser && audioService != null)
                        {
                            // A drag moves the service only while it still plays this list; the
                            // time label follows the thumb either way.
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // no action needed
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // no action needed
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Service doesn't exist by this point or its wrong playlist was loaded.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                // Stops any blinking and leaves the time visible.
                showCurrentTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ids for the managed dialogs shown with showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Refresh interval of the seek bar in milliseconds, one second.
     */
    private static final long SEEKBAR_DELAY = 1000L;

    /**
     * The list is set on the manager before the SAVE intent is sent; the PLAYLIST_SAVED answer is
     * received but changes nothing here.
     */
    private void savePlaylist()
    {
        Intent startIntent = new Intent("com.syrilio.newalbum.Audio618313.PlaylistManager.action.SAVE", null, this,
                Audio618313_PlaylistManager.class);
        startIntent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.FILENAME", "Audio618313_playlist.json");
        Audio618313_PlaylistManager.setPlaylist(playlist);
        startService(startIntent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without both a service and a new list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.init();
                Playlist current = playlist;
                boolean samePlaylist = true;
                // samePlaylist is true when the activity's list is the service's list object or
                // matches it in all ten compared fields. Both callers assign the new list to
                // playlist first, so this in fact compares the service's list with the new one.
                if (current != serviceList)
                {
                    if (current != null)
                    {
                        if (!ObjectUtils.areEqual(serviceList.hashString, current.hashString)
                                || !ObjectUtils.areEqual(serviceList.id, current.id)
                                || !ObjectUtils.areEqual(serviceList.activityName, current.activityName)
                                || !ObjectUtils.areEqual(serviceList.folder, current.folder)
                                || !ObjectUtils.areEqual(serviceList.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.areEqual(serviceList.sortOrder, current.sortOrder)
                                || !ObjectUtils.areEqual(serviceList.repeatMode, current.repeatMode)
                                || !ObjectUtils.areEqual(serviceList.expandState, current.expandState)
                                || !ObjectUtils.areEqual(serviceList.items, current.items)
                                || !ObjectUtils.areEqual(serviceList.shuffleOrder, current.shuffleOrder))
                        {
                            samePlaylist = false;
                        }
                    }
                    else
                    {
                        samePlaylist = false;
                    }
                }
                // When they differ, the new list is handed over only if the service's list
                // isSameAs it; otherwise the service keeps its own list untouched.
                if (!samePlaylist)
                {
                    if (!serviceList.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept while it still points at the item the service is
                    // playing; otherwise the new list is searched, first for an equal item and
                    // then for the same URI ignoring case. If the service's index no longer
                    // matches and its playing track sits at index 5 in the new list, 5 becomes
                    // current.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && newPlaylist.items != null)
                        {
                            // Look for the same item first, then for the same URI.
                            for (int i = 0, n = newPlaylist.items.size(); i < n; i++)
                            {
                                if (currentItem.equals(newPlaylist.items.get(i)))
                                {
                                    index = i;
                                    break;
                                }
                            }
                            String uri = currentItem.uri;
                            if (index == -1 && uri != null)
                            {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; i++)
                                {
                                    if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.state = audioService.getState();
            }
            // The service adopts the new list, with startPosition reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Runs when the player binding completes: takes the service, refreshes the views, reconciles
     * the two lists, runs any pending auto-play and tries the cache pass.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to ServiceBinder and the service read from its serviceRef; the
            // checks below allow for a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A paused track in this list starts blinking its time right away.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.State.Paused)
                {
                    startCurrentTimeBlink();
                }
            }

            // Keep playlist in sync between service and activity.
            if (playlist != null && audioService != null)
            {
                Playlist playbackPlaylist = audioService.getPlaylist();
                // An empty service gets this list without auto-play; a service holding the same
                // list keeps it and the activity adopts that instance, so index changes the
                // service makes show up in the adapter. A service playing a different list keeps
                // it.
                if (playbackPlaylist == null || playbackPlaylist.getCount() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(playbackPlaylist))
                {
                    playlist = playbackPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playbackPlaylist);
                    }
                }
                // Unlike refreshPlaylistView, this auto-play ignores the service's state; a
                // requested track wins over the pending first track, and both requests are
                // consumed.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are repainted from the stored modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            // The player service is one of the three parts startCacheSync waits for.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Runs the cache reconciliation once the list, the player service and the cache's entries are
     * all there: each calls this when it arrives, and the last one starts the task.
     */
    private void startCacheSync()
    {
        // Needs no pass yet, a list, the player service and the cache service, and the cache must
        // not be loading, which shows as currentFilename equal to loadingFilename. While it is
        // still loading, the LOADED broadcast to AudioCacheServiceReceiver calls this again.
        if (cacheSyncTask == null && playlist != null && audioService != null && audioCacheService != null
                && !audioCacheService.currentFilename.equals(audioCacheService.loadingFilename))
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio618313.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Runs when the cache binding completes: points the service at the shared cache file, merges
     * an older per-screen cache file into it, then tries the cache pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            AudioCacheService cacheService = audioCacheService;
            String cacheName = "audio_cache.dat";
            if (cacheName.length() > 0)
            {
                if (cacheService.cache != null)
                {
                    // A different file is open or pending: with no file name yet, the existing
                    // cache object is taken over with the second argument true; otherwise the open
                    // file is saved and closed before the switch.
                    if (!cacheName.equals(cacheService.currentFilename))
                    {
                        // The second selectCache argument is true only when the service has a cache
                        // object but no file name yet.
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0)
                        {
                            cacheService.selectCache(cacheName, true);
                        }
                        else
                        {
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.closeCache(cacheService.currentFilename);
                            cacheService.selectCache(cacheName, false);
                        }
                    }
                }
                else
                {
                    // No cache object yet, so the shared file is selected with false.
                    cacheService.selectCache(cacheName, false);
                }
            }

            // Merge the per-activity cache into the shared one.
            String legacyCacheName = "Audio618313_cache.dat";
            // The per-screen file is merged and deleted by AudioCacheLoader, unless it was
            // recorded as not found or is itself the open file.
            if (legacyCacheName.length() > 0 && !AudioCacheService.wasNotFound(cacheService, legacyCacheName)
                    && !legacyCacheName.equals(cacheService.currentFilename))
            {
                Intent mergeIntent = new Intent(cacheService, AudioCacheLoader.class);
                mergeIntent.putExtra("com.syrilio.newalbum.extra.FILENAME", legacyCacheName);
                mergeIntent.putExtra("com.syrilio.newalbum.extra.MERGE_AND_DELETE", true);
                cacheService.startService(mergeIntent);
            }

            // The cache service is one of the three parts startCacheSync waits for.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            pendingCacheInfo = null;
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the player and cache services and registers the four local receivers, each guarded by
     * its field so a second onStart without onStop does nothing twice, then shows the current
     * playback state.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // Auto-start if requested
        if (!serviceBound && !serviceStartRequested)
        {
            serviceStartRequested = true;
            // Bound, not started: binding delivers this intent to onBind rather than
            // onStartCommand, so the service lives while bound unless something else starts it.
            Intent serviceIntent = new Intent("com.syrilio.newalbum.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.syrilio.newalbum.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Initialize broadcast intent receivers
        if (audioServiceReceiver == null)
        {
            // Player broadcasts for state, now-playing text, position, track change and errors,
            // all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.syrilio.newalbum.broadcast.STATE_CHANGED");
            filter.addAction("com.syrilio.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syrilio.newalbum.broadcast.POSITION_CHANGED");
            filter.addAction("com.syrilio.newalbum.broadcast.TRACK_CHANGED");
            filter.addAction("com.syrilio.newalbum.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Results of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.syrilio.newalbum.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syrilio.newalbum.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // Answers to the playlist manager's load, save and expand requests.
            IntentFilter filter = new IntentFilter("com.syrilio.newalbum.Audio618313.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syrilio.newalbum.Audio618313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrilio.newalbum.Audio618313.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrilio.newalbum.Audio618313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrilio.newalbum.Audio618313.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            // The cache file has been read: its entries can be reconciled.
            IntentFilter filter = new IntentFilter("com.syrilio.newalbum.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // On a fresh instance the service is not connected yet, so this shows the idle look until
        // onServiceConnected updates it.
        updateSeekBar();
    }

    /**
     * For an expandable list the manager's status decides what happens on return: EXPANDED expands
     * again from resources, SAVED reloads the JSON file with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio618313_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long oneDayInMS = 24 * 60 * 60 * 1000;
                requestPlaylistLoad(oneDayInMS);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saved on every pause so restoreListPosition can return to the same rows.
        saveListPosition();

        retainedInstance = false;
    }

    /**
     * Undoes onStart: saves an expandable list unless a save is running, cancels the cache pass,
     * unbinds both services, unregisters every receiver and drops cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio618313_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        // cancel(true) also interrupts the worker; the pass checks isCancelled before each item,
        // and onCancelled runs instead of onPostExecute.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from player
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            // Cleared with the binding so the next onStart binds again.
            serviceStartRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear caches
        titleView = null;
        // progressUpdater stops posting itself once this is null, since it checks the seek bar
        // before reading the position.
        seekBar = null;

        // Also drops any waiting spinner request.
        hideRefreshItem();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the state that onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // no offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Signal that state does not need to be saved.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels a running fetch before the activity goes away and drops the pending item and the
     * service reference.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Runs on every showDialog and when a managed dialog is restored after recreation, so it is
     * where the info fields reach the view and where the fetch behind the progress dialog starts.
     * A pendingItem restored in onCreate therefore restarts the fetch; with no pending item both
     * dialogs close with an error toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or missing title shows track_has_no_title.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View ruleView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description each show their heading, rule
                // and text only when the text is non-empty; otherwise all three are GONE.
                boolean show = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                if (show)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null)
                    {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null)
                    {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                ruleView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                show = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                if (show)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null)
                    {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null)
                    {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                ruleView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                show = (trackInfoYear != null && trackInfoYear.length() > 0);
                if (show)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null)
                    {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null)
                    {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                show = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                if (show)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null)
                    {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null)
                    {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                ruleView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                show = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                if (show)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null)
                    {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll position is restored only when a description is shown, after
                        // a post so the new text has been laid out and can scroll that far.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null)
                    {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                final String pathUri = item.uri;

                // Live streams ask for stream status; other items read their tags from an asset
                // file or a URL.
                if (item.type.isLiveStream())
                {
                    // A URI that failed last time is not fetched again: with lastBadHtml equal to
                    // the item's URI, the dialog opens with the item title and description only.
                    if (hasNewHtml(pathUri))
                    {
                        pendingItem = item;
                        ShoutcastInfoTask.Callback callbacks = new ShoutcastInfoTask.Callback()
                        {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String badHtml, int code)
                            {
                                // Only a page that is no status line, or that could not be read,
                                // keeps the failing URI; any other error is dropped.
                                if (code == ShoutcastInfoTask.ERROR_PARSE || code == ShoutcastInfoTask.ERROR_CONNECTION)
                                {
                                    lastBadHtml = badHtml;
                                }
                            }
                        };
                        // Kept in pendingTask so cancelling the progress dialog or onDestroy can
                        // stop it.
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callbacks);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(pathUri);
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    TrackInfoTask.Callback callbacks = new TrackInfoTask.Callback()
                    {
                        // Clears the pending fetch, closes the progress dialog and fills the
                        // fields; the item's own title is used when the fetched one is missing or
                        // empty, and a null result leaves artist, album and year empty.
                        @Override
                        public void onTrackInfo(AudioItem info)
                        {
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = info != null && info.title != null && info.title.length() > 0
                                    ? info.title : item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are opened by file descriptor, prefixed with the list's folder when
                    // it has one; folder audio and URI a.mp3 open audio/a.mp3.
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
                        pendingTask = assetTask;
                        AssetFileDescriptor afd = null;
                        try
                        {
                            String filePath = pathUri;
                            // On a restore the loaded list may not have arrived yet: the manager's
                            // list stands in.
                            Playlist itemList = playlist != null ? playlist : Audio618313_PlaylistManager.getPlaylist();
                            String folder = itemList != null ? itemList.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                filePath = folder + "/" + filePath;
                            }
                            // openFd throws IOException for a missing path and for an asset stored
                            // compressed.
                            afd = getAssets().openFd(filePath);
                            assetTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // On failure both dialogs are closed and the user gets an error toast,
                            // posted to the main thread.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        removeDialog(DIALOG_TRACK_INFO);
                                        showingTrackInfo = false;
                                        Toast.makeText(Audio618313.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any other item is read from its URL.
                        UrlTrackInfoTask urlTask = new UrlTrackInfoTask(callbacks);
                        pendingTask = urlTask;
                        urlTask.execute(pathUri);
                    }
                }
            }
            else
            {
                // No pending item to fetch: both dialogs close and an error toast is shown.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            removeDialog(DIALOG_TRACK_INFO);
                            showingTrackInfo = false;
                            Toast.makeText(Audio618313.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the two managed dialogs; each is built again only after removeDialog drops it, so
     * later shows reuse the instance and trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field for onPrepareDialog and onSaveInstanceState.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // Set the Buttons for handling the user OK/Cancel response.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // OK and cancel both clear showingTrackInfo, so onPrepareDialog and
                        // onSaveInstanceState stop treating the dialog as open.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate spinner shown while the fetch runs.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // With no task running, cancelling only dismisses the dialog; with a task,
                        // the task is stopped and the dialog removed so the next request starts
                        // with a fresh one.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onTrackSelected(int index)
    {
        // Negative indexes such as -1 are ignored.
        if (index < 0)
        {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id names the action and the item id carries the track index, which
     * onContextItemSelected reads back. Remote tracks that are not live streams also get the
     * download and cache entries.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Track info needs an item, while the sound and share entries are added even when
                // the item is null.
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as its switch.
            if (ringtoneEnabled && hasPhoneRadio())
            {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
            if (item != null && item.isRemote() && !item.type.isLiveStream())
            {
                menu.add(11, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(13, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_remove_from_cache);
                menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete_saved_file);
            }
        }
    }

    /**
     * Handles player broadcasts for this screen and ignores all of them unless the service plays
     * this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            // Process any state or position changes for the current track.
            if ("com.syrilio.newalbum.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.syrilio.newalbum.extra.STATE");
                intent.getIntExtra("com.syrilio.newalbum.extra.PLAYER_TYPE", 0);

                // valueOf throws when the extra is missing or is not a State name.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state)
                {
                    // Stopped resets the bar and the time and shows play; the title is blanked
                    // unless it already says no_track.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;
                    // Paused shows play and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startCurrentTimeBlink();
                        break;
                    // Playing lets updateSeekBar restart progressUpdater, then shows pause and
                    // stops the blinking.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showCurrentTimeBlink();
                        break;
                    // Preparing already shows pause, together with the new now-playing text and a
                    // zeroed position.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.syrilio.newalbum.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in milliseconds, the same unit as the seek bar range.
                    int position = intent.getIntExtra("com.syrilio.newalbum.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.syrilio.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.syrilio.newalbum.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while the service is stopped any other text is
                // blanked, unless the title already says no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        AudioService.State state = audioService.getState();
                        if (state == AudioService.State.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTitleText(nowPlayingText);
            }
            else if ("com.syrilio.newalbum.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.syrilio.newalbum.broadcast.ERROR".equals(action))
            {
                // Error text replaces the title; a missing message changes nothing.
                String msg = intent.getStringExtra("com.syrilio.newalbum.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded list becomes this screen's list, a
     * missing saved list triggers expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.syrilio.newalbum.Audio618313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // fromService is decided before playlist is replaced: true when the service has no
                // list or holds the same list as the old one, which is when it is given the new
                // one below.
                boolean fromService = false;
                if (audioService != null)
                {
                    Playlist playbackPlaylist = audioService.getPlaylist();
                    if (playbackPlaylist == null || playbackPlaylist.isSameAs(playlist))
                    {
                        fromService = true;
                    }
                }
                // Stored modes override whatever the loaded file holds.
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio618313_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The list is saved back right away, now carrying the stored modes.
                    savePlaylist();
                    if (fromService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    startCacheSync();
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            AudioService.State state = audioService.getState();
                            if (state == AudioService.State.Paused)
                            {
                                startCurrentTimeBlink();
                            }
                        }
                    }
                }
            }
            else if ("com.syrilio.newalbum.Audio618313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.syrilio.newalbum.Audio618313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as for a loaded list, without the save step and the seek bar
                // update; the spinner stops whether or not a list arrived.
                boolean fromService = false;
                if (audioService != null)
                {
                    Playlist playbackPlaylist = audioService.getPlaylist();
                    if (playbackPlaylist == null || playbackPlaylist.isSameAs(playlist))
                    {
                        fromService = true;
                    }
                }
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio618313_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (fromService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    startCacheSync();
                }
                hideRefreshItem();
            }
            else if ("com.syrilio.newalbum.Audio618313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.syrilio.newalbum.Audio618313.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an ERROR_EXPANDING status has an effect; valueOf throws for a name that is
                // not a PlaylistStatus.
                String status = intent.getStringExtra("com.syrilio.newalbum.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Fires when the cache file has been read, which lets a waiting startCacheSync pass its
     * loading check.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            startCacheSync();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.syrilio.newalbum.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.syrilio.newalbum.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Background pass that reconciles the cache entries of the listed tracks with files on storage
     * and with the player's state, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; every field the pass uses is read through it from
         * the worker thread.
         */
        Audio618313 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                String state = Environment.getExternalStorageState();
                // True for a read-write or read-only mount, either of which is enough to check
                // that a file exists; otherwise every file counts as missing.
                boolean readyForWrites = (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));

                // Queued downloads are only started while the network is up.
                boolean networkOK = ConnectivityChecker.isConnected();
                if (activity.audioService != null)
                {
                    boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list no item is treated as current; sameItem
                    // is only used together with isSameList.
                    AudioItem currentItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.getCount();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            // Both URIs are normalized and compared ignoring case; a null URI on
                            // either side never matches.
                            boolean sameItem = (currentItem != null && item.uri != null && currentItem.uri != null)
                                    && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            if (activity.audioCacheService.containsItem(item.uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(item.uri);
                                // A saved entry whose file is gone, whose file name is empty, or
                                // whose storage is not mounted is marked unsaved.
                                if (cacheItem.saved)
                                {
                                    boolean hasFile = false;
                                    if (readyForWrites)
                                    {
                                        File file = null;
                                        if (activity.audioCacheService != null)
                                        {
                                            if (cacheItem.savedFileName != null && cacheItem.savedFileName.length() > 0)
                                            {
                                                file = new File(activity.audioCacheService.getItemPath(cacheItem.savedFileName));
                                                hasFile = file.exists();
                                            }
                                        }
                                    }
                                    if (!hasFile)
                                    {
                                        activity.audioCacheService.setItemSaved(item.uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean hasFile = false;
                                    if (readyForWrites)
                                    {
                                        File file = null;
                                        if (activity.audioCacheService != null)
                                        {
                                            if (cacheItem.savedFileName != null && cacheItem.savedFileName.length() > 0)
                                            {
                                                file = new File(activity.audioCacheService.getItemPath(cacheItem.savedFileName));
                                                hasFile = file.exists();
                                            }
                                        }
                                    }
                                    // A finished download becomes saved when its file exists and
                                    // falls back to NONE when it does not; both count as a change.
                                    if (hasFile)
                                    {
                                        activity.audioCacheService.setItemSaved(item.uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(item.uri, CacheItem.Status.NONE);
                                    }
                                    modified = true;
                                }

                                // Status of the entry as fetched above.
                                CacheItem.Status cacheStatus = cacheItem.status;
                                // A queued remote track that is not a live stream is handed to the
                                // downloader.
                                if (networkOK && cacheStatus == CacheItem.Status.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on any track other than the one
                                    // playing in this list becomes STOPPED.
                                    if (!isSameList || !sameItem)
                                    {
                                        activity.audioCacheService.setItemStatus(item.uri, CacheItem.Status.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current track takes the player's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves its
                            // entry as it is.
                            if (isSameList && sameItem)
                            {
                                CacheItem.Status status = null;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        status = CacheItem.Status.STREAMING;
                                    }
                                    else
                                    {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    status = CacheItem.Status.PAUSED;
                                }
                                if (status != null)
                                {
                                    activity.audioCacheService.setItemStatus(item.uri, status);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Just reflect local status - network may be down at this point.
                    int count = activity.playlist.getCount();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            // Without the player only the saved and downloaded checks run, and
                            // continue skips the change flag when a saved file exists or the entry
                            // has any other status.
                            if (activity.audioCacheService.containsItem(item.uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(item.uri);
                                if (cacheItem.saved)
                                {
                                    boolean hasFile = false;
                                    if (readyForWrites)
                                    {
                                        File file = null;
                                        if (activity.audioCacheService != null)
                                        {
                                            if (cacheItem.savedFileName != null && cacheItem.savedFileName.length() > 0)
                                            {
                                                file = new File(activity.audioCacheService.getItemPath(cacheItem.savedFileName));
                                                hasFile = file.exists();
                                            }
                                        }
                                    }
                                    if (!hasFile)
                                    {
                                        activity.audioCacheService.setItemSaved(item.uri, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean hasFile = false;
                                    if (readyForWrites)
                                    {
                                        File file = null;
                                        if (activity.audioCacheService != null)
                                        {
                                            if (cacheItem.savedFileName != null && cacheItem.savedFileName.length() > 0)
                                            {
                                                file = new File(activity.audioCacheService.getItemPath(cacheItem.savedFileName));
                                                hasFile = file.exists();
                                            }
                                        }
                                    }
                                    if (hasFile)
                                    {
                                        activity.audioCacheService.setItemSaved(item.uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(item.uri, CacheItem.Status.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        /**
         * Runs on the main thread; after a cancel onCancelled runs instead, and the isCancelled
         * check covers the rest.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean)result;
            if (!isCancelled() && modified && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /* ------------------- Permissions code ------------------- */

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // The request code is the sound type 1 to 3 passed by requestSetSound, mapped here to a
        // RingtoneManager type for the stored track. An empty result array, from a cancelled
        // prompt, sets nothing.
        switch (requestCode)
        {
            case 1: // Ringtone
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted.
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }
            case 2: // Notification sound
            {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted.
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }
            case 3: // Alarm sound
            {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted.
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request ends here whatever the result, also for request codes this screen
        // does not own.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the write-settings screen the grant is checked directly: with it, the
     * stored request restarts at requestSetSound, which may still ask for storage permission;
     * without it, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                // Both values must still be set, since a cancelled dialog clears them.
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    requestSetSound(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result, code 50 included, also goes to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches the transport and mode buttons by view id.
     */
    @Override
    public void onClick(View v)
    {
        // Process the button clicks for use by the ImageButtons.
        if (v != null)
        {
            int id = v.getId();
            // Play hands this screen's list to the service and starts at its current index, or at
            // 0 without a list.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Use currently loaded playlist for service.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.syrilio.newalbum.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.syrilio.newalbum.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Prev and next drive the service when it plays this list; otherwise they only
                // move the current mark in this list and redraw the rows.
                if (isPlayingCurrentPlaylist())
                {
                    Intent startIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                String toastText;
                if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, toastText);
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
                // toast.
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                String toastText;
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.PlaylistRepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.PlaylistRepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the track index from the item id and the action from the group id set in
     * populateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        // An item id of -1 belongs to no track and goes to the base class.
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1: // Ringtone
                if (ringtoneEnabled)
                {
                    // Sound entries first need the write-settings grant; with it requestSetSound
                    // handles storage permission, without it the user is sent to the settings
                    // screen and onActivityResult resumes. A ringtone on API 23 without the grant
                    // goes through requestWriteSettingsPermission(1, index), the settings screen,
                    // onActivityResult, then requestSetSound(1, index).
                    if (canWriteSettings())
                    {
                        requestSetSound(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetSound(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetSound(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled)
                {
                    String extraText = "";
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
                            // describeItem already wraps its text in listening_to; an empty result
                            // falls back to the screen title.
                            extraText = describeItem(selectedItem);
                            if (extraText.length() == 0)
                            {
                                extraText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6: // Track info
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        // The progress dialog's onPrepareDialog starts the fetch for this item.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Builds a play request for the track, wraps it in a PendingIntent and hands it to the
            // cache service's download, either through the bound service or through a DOWNLOAD
            // intent when it is not bound.
            case 11: // Download and play item
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        if (selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                        {
                            // A fresh request code per PendingIntent keeps this play intent from
                            // being matched to an earlier one for the same service, whose extras
                            // would otherwise be reused.
                            int pendingID = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent serviceIntent = new Intent("com.syrilio.newalbum.audio.action.PLAY", null, this,
                                    AudioService.class);
                            serviceIntent.putExtra("com.syrilio.newalbum.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.syrilio.newalbum.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                serviceIntent.putExtra("com.syrilio.newalbum.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            serviceIntent.putExtra("com.syrilio.newalbum.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio618313_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                serviceIntent.putExtra("com.syrilio.newalbum.extra.TITLE", title);
                            }
                            // A second PendingIntent, with its own code, carries the manager's
                            // load request for the playlist file.
                            Intent startIntent = Audio618313_PlaylistManager.loadPlaylist(this, "Audio618313_playlist.json");
                            serviceIntent.putExtra("com.syrilio.newalbum.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), startIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingID, serviceIntent, 0);
                            if (autoPlayIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    boolean playOnSuccess = false;
                                    boolean openIfSaved = true;
                                    audioCacheService.downloadFile(selectedItem.uri, playOnSuccess, openIfSaved, autoPlayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.syrilio.newalbum.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.syrilio.newalbum.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.syrilio.newalbum.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.syrilio.newalbum.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case 12: // Download item
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        if (selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selectedItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.syrilio.newalbum.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.syrilio.newalbum.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.syrilio.newalbum.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: // Cancel download
            {
                // Cancelling needs the bound cache service and applies only to a QUEUED or
                // DOWNLOADING entry; the cancel goes to FileDownloader with the URI, the current
                // time and the open cache file name.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = selectedItem.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0)
                        {
                            CacheItem.Status status = cacheService.cache.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.syrilio.newalbum.FileDownloader.action.CANCEL", null,
                                        cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.syrilio.newalbum.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.syrilio.newalbum.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.syrilio.newalbum.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause item
            {
                if (audioService != null && playlist != null)
                {
                    Playlist activeList = audioService.getPlaylist();
                    // Pause and stop act only when the service plays this list and the chosen
                    // track is its current one.
                    if (playlist.isSameAs(activeList) && playlist.isCurrent(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }
            case 17: // Stop item
            {
                if (audioService != null && playlist != null)
                {
                    Playlist activeList = audioService.getPlaylist();
                    if (playlist.isSameAs(activeList) && playlist.isCurrent(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }
            case 18: // Remove from cache
            {
                if (audioService != null && playlist != null)
                {
                    boolean needRefresh = false;
                    Playlist activeList = audioService.getPlaylist();
                    // For the current track the player is first rewound to 0 with auto-play off,
                    // then its cached file is deleted; other tracks only lose their cached file.
                    // The rows redraw after either.
                    if (playlist.isSameAs(activeList) && playlist.isCurrent(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // Rewind the current track before removing its cached file.
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {   // Remove cached file.
                            audioCacheService.deleteCachedFile(playlist.getTrackUri(trackIndex));
                        }
                        needRefresh = true;
                    }
                    else if (audioCacheService != null)
                    {   // Remove cached file even if it's not current item.
                        audioCacheService.deleteCachedFile(playlist.getTrackUri(trackIndex));
                        needRefresh = true;
                    }
                    if (needRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes through the bound cache service, or through a DELETE intent when it is not
            // bound.
            case 19: // Delete saved file
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.syrilio.newalbum.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.syrilio.newalbum.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every known group counts as handled, even when its checks did nothing.
        return true;
    }

    /**
     * Inflates the menu, pins share to the toolbar with its icon or removes it, and keeps refresh
     * only when needRefreshAction; a spinner request made before this point starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; a stored
     * REPEAT_MODE of ONE_TRACK checks repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu parentMenu = menuItem.getSubMenu();
            if (parentMenu != null)
            {
                MenuItem item;
                Playlist.PlaylistShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.PlaylistShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = parentMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu parentMenu = menuItem.getSubMenu();
            if (parentMenu != null)
            {
                MenuItem item;
                Playlist.PlaylistRepeatMode mode = getRepeatMode();
                int id;
                switch (mode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                }
                item = parentMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
                break;
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Shuffle entries apply the mode but report unhandled, so the base class also sees
            // them; repeat entries count as handled only when a list exists.
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Refresh saves the scroll position, then expands the list again from resources.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text prefers the service's now-playing text wrapped in listening_to, followed
            // by a space and the current item's URI when it is a web URI. Without a prepared
            // service the current list item is described instead, and an empty result falls back
            // to the screen title.
            case R.id.share:
                String extraText = "";
                if (audioService != null && audioService.isPrepared())
                {
                    extraText = audioService.getNowPlayingText();
                    if (extraText != null && extraText.length() > 0 && !extraText.equals(getString(R.string.no_track)))
                    {
                        extraText = getString(R.string.listening_to, extraText);
                    }
                    else
                    {
                        extraText = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri())
                    {
                        if (extraText.length() > 0)
                        {
                            extraText = extraText + " ";
                        }
                        extraText = extraText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    extraText = describeItem(playlist.getCurrentItem());
                }
                if (extraText.length() == 0)
                {
                    extraText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
                handled = false;
        }
        if (handled)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds share text for an item: the title, then artist, album and year in parentheses with
     * missing parts skipped, then the URI when it is a web URI. Title Blue with no artist, album
     * Sea and year 1999 gives Blue (Sea, 1999). An untitled item uses its URI, web or not.
     */
    private String describeItem(AudioItem item)
    {
        String extraText = "";
        if (item != null)
        {
            String title = item.title;
            extraText = "";
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String description;
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    description = title;
                    if (hasArtist)
                    {
                        description += artist;
                        if (hasAlbum)
                        {
                            description += ", " + album;
                        }
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        description += album;
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }
                    description += ")";
                    extraText = description;
                }
                else
                {
                    extraText = title;
                }

                if (item.hasWebUri())
                {
                    if (extraText.length() > 0)
                    {
                        extraText += " ";
                    }
                    extraText += item.uri;
                }
            }
            else
            {
                extraText = "";
                if (item.uri != null && item.uri.length() > 0)
                {
                    extraText = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to string; an empty one lets the caller
        // fall back.
        return extraText.length() > 0 ? getString(R.string.listening_to, extraText) : "";
    }

    /**
     * Loads the content ad again when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Runnable for kicking the seek meter while playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Posts itself again every SEEKBAR_DELAY ms while the service plays; it stops once the
            // service stops, the seek bar is cleared in onStop, or no service is set.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    String currentTimeText;
                    // -1 means no known position and shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, SEEKBAR_DELAY);
                    }
                }
            }
        }
    };

    // Starts blinking the current time, unless it is already blinking.
    private void startCurrentTimeBlink()
    {
        // Posts the first tick after the blinker's interval and marks it running, so the Paused
        // broadcast and the connection callback together do not post it twice.
        if (blinkHelper != null)
        {
            if (!blinkHelper.running)
            {
                blinkHelper.handler.postDelayed(blinkHelper.runnable, blinkHelper.interval);
                blinkHelper.running = true;
            }
        }
    }

    private void showCurrentTimeBlink()
    {
        // Does nothing until setCurrentTimeText has cached the time view; otherwise it stops the
        // blinker and leaves the time visible, whichever half of a blink it was in.
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);

        }
    }
}
