/*
 * Shows a list of audio tracks with player controls and drives playback through a bound
 * AudioService. The playlist comes straight from the track resource arrays or, when
 * Playlist.isExpandable says so, from Audio543698_PlaylistManager, which answers load and expand
 * intents with local broadcasts. onStart binds the playback service and registers three local
 * receivers; onStop saves an expandable playlist, unbinds and unregisters, so the broadcast
 * handlers run between those two calls. The activity's playlist and the service's playlist are
 * compared with isSameAs, and most controls only act on the service when the two match; otherwise
 * they just move the selection in the list. Shuffle and repeat modes live in a shared preferences
 * file and are pushed into both playlists, while context-menu group IDs pick ringtone setting,
 * sharing, track-info dialogs or cache-service downloads.
 */
package com.mivorio.dev794332.app985124;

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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * The adapter reports row taps through onTrackClick and long presses through
 * onCreateTrackContextMenu, and onClick serves the control buttons, so all three listener roles
 * are filled by this one activity and share its playlist and service fields.
 */
public class Audio543698 extends MivorioActivity
        implements TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener, View.OnClickListener {

    /**
     * -1 marks "not resolved yet"; onCreate replaces it with ColorResolver.defaultColor. The share
     * actions also pass it to ColorResolver.getLabel for the fallback "Listening to" text when no
     * track text can be built.
     */
    int accentColor = -1;

    /**
     * Holds a ringtone request across the permission dialog, the system write-settings screen and
     * the permission callback. Type 1, 2 and 3 stand for ringtone, notification sound and alarm
     * sound. -1 means no request, and each path that ends a request sets both fields back to -1.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position of the track the pending ringtone request is for; read back in
     * onActivityResult and onRequestPermissionsResult.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the parent
     * activity can be reached.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    private static boolean firstRun = true;

    /**
     * Set from the default toolbar swatch in onToolbarSwatchReady and used as the background of
     * the control bar.
     */
    private int themeColor;

    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * one on screen instead of queuing a second toast.
     */
    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared against the no_track string to decide whether a title may be
     * overwritten or cleared.
     */
    private String statusText;

    /**
     * Tint for the play, pause, previous and next buttons, the title and the time texts, and for
     * shuffle or repeat when they are on. applyThemeColors replaces the initial value once the
     * toolbar theme resolves.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for shuffle and repeat when they are off; applyThemeColors derives it from activeColor
     * with ThemeUtils.getSecondaryTint.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none. Whichever of
     * onServiceConnected or setupPlaylistAdapter first has both a playlist and a service consumes
     * it and resets it to -1, so the track is started at most once.
     */
    private int autoPlayTrack = -1;

    // Recycler View-related fields
    protected RecyclerView recyclerView;
    /**
     * Used by saveListState to read the top fully visible row and by setupPlaylistAdapter to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist. It is replaced when the playlist manager broadcasts a loaded or
     * expanded playlist, and onServiceConnected swaps in the service's instance when isSameAs
     * reports the same playlist.
     */
    private Playlist playlist;
    /**
     * True when the track arrays need the playlist manager; it decides whether a load starts in
     * onCreate, whether onStop saves and whether onRestart resumes manager work.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when false.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next service connection or adapter setup starts track 0; onCreate resets it
     * to false.
     */
    private boolean pendingResume;

    // Player controls
    private SeekBar seekBar;
    /**
     * Looked up in onCreate and again lazily in updatePlayPauseButtons, which needs both buttons
     * to swap their visibility.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cached title view; onStop and playTrack set it to null so setTrackTitle looks it up again,
     * and refreshPlayerUi treats null as "no title shown yet".
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Set by cacheConnection; audioCacheService itself is what the other code checks before
     * calling the cache service.
     */
    private boolean cacheServiceBound;

    // Service-related fields
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart checks it so a
     * second bind isn't issued, and onStop unbinds when either flag is set.
     */
    private boolean serviceBindRequested = false;

    /**
     * These flags gate both the context-menu items and the handling of their group IDs in
     * onContextItemSelected; the share action flag decides whether the toolbar share item is
     * pinned or removed.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    /**
     * Flipped on each blinker tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Each tick toggles the current-time view; the blinker is started when the service pauses this
     * playlist and stopped by stopBlinking, which also forces the view visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created along with the activity on the main thread, so runnables posted to it from task
     * callbacks run on the UI thread where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles the activity with the playback service once binding completes: UI refresh,
     * blinking for a paused track, playlist hand-over in either direction, then any pending
     * autoplay, then the shuffle and repeat indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this program's LocalBinder, whose serviceReference yields the service
            // object.
            LocalBinder localBinder = (LocalBinder)binder;
            audioService = (AudioService)localBinder.serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            // A paused track of this playlist blinks its time as soon as the activity reconnects.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with items that isSameAs the activity's is adopted, so the
                // list shows the service's own current index and playback state.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        // The adapter keeps its own playlist reference, so it has to be pointed at
                        // the adopted instance too.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // A service with no playlist or an empty one gets the activity's playlist,
                    // with start position 0 and no continued playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                }

                // An explicit autoplay track wins over a pending resume; both flags are cleared so
                // neither starts a second time.
                if (autoPlayTrack >= 0) {
                    // Play the desired track.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingResume = false;
                }
                else {
                    if (pendingResume) {
                        playTrack(0);
                        pendingResume = false;
                    }
                }
            }

            // The indicators show the modes stored in preferences, not those of either playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops here; playTrack checks it and binds again on the next
            // play.
            serviceBound = false;
        }
    };

    /**
     * Null until cacheConnection connects; each cache action in onContextItemSelected falls back
     * to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * When the cache service connects, its data from "audio_cache.dat" is loaded and merged first,
     * and only then is this activity's own cache file made current.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LocalBinder localBinder = (LocalBinder)binder;
            audioCacheService = (AudioCacheService) localBinder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent("Audio543698_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache loader is dropped together with the connection.
            cacheLoader = null;
        }
    };

    // Local broadcast receiver fields
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Each receiver is non-null only while registered, from onStart to onStop; the null check in
     * onStart keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True while the track-info dialog should be on screen; saved in instance state and cleared by
     * the dialog's OK button and cancel listener.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    View trackInfoView;
    /**
     * The trackInfo* strings are the texts the track-info dialog shows; fillTrackInfo writes them,
     * onPrepareDialog reads them, and all are saved in the instance state so a recreated activity
     * can show the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog text, restored with a posted scrollTo after layout.
     */
    int trackInfoScrollY;
    /**
     * The running fetch for dialog 3; cancelled by cancelling the progress dialog or by onDestroy.
     */
    LoadTask trackInfoTask;
    /**
     * Track whose info is being fetched. It is saved as a parcelable, and a non-null value on
     * restore makes onCreate load the playlist with a zero maximum age.
     */
    private AudioItem gettingTrackInfo;
    private CacheLoader cacheLoader;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * URI of a live stream whose info fetch returned null; a later request for the same URI skips
     * the download and shows an empty result. Written from the fetch callback and read when dialog
     * 3 is prepared.
     */
    volatile String lastBadHtml;

    /**
     * Set when the refresh spinner should start before the menu item exists; onCreateOptionsMenu
     * then expands the refresh action.
     */
    private boolean startProgressWhenReady;
    /**
     * Null whenever the options menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set-up order matters here: the control bar is inflated before its buttons are looked up,
        // the recycler view gets its layout manager before any adapter, saved state is read before
        // the playlist source is chosen, and the theme colors go last so they reach the inflated
        // controls.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio543698_activity_title);

        // Hookup player controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout,
        // which is what later findViewById(R.id.music_controls) lookups find; a failed inflation
        // hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are cached in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only need their click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Setup playlist recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows never change the recycler view's own size, so it can skip re-measuring itself on
        // adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorResolver.defaultColor(this);
        }

        boolean shouldShowTrackInfo = false;

        // Keys here must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key is spelled the same way when saving.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info fetch was still pending when the state was saved, which later forces a
            // fresh playlist load.
            if (gettingTrackInfo != null)
                shouldShowTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service reports anything.
            if (statusText != null)
                setTrackTitle(statusText);

            // Spinner and refresh-item flags are restored so the options menu is rebuilt in the
            // same state.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingResume = false;

        // While the manager is still loading from an earlier instance no new load is started;
        // otherwise the playlist source is decided here.
        if (!Audio543698_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543698_track_types, R.array.Audio543698_track_files);
            if (playlistExpandable) {
                // The playlist has to be loaded (or expanded) by the playlist manager first.
                needRefreshAction = true;

                // Force a fresh load while track info is pending; otherwise allow a copy up to one day old.
                long expireTimeMillis = (showingTrackInfo || shouldShowTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;

                // With expireTimeMillis 0 any saved copy is too old, while DateUtils.DAY_IN_MILLIS
                // (86,400,000 ms) accepts a file up to one day old. The result arrives as a
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                startPlaylistLoad(expireTimeMillis);
            } else {
                // Build the playlist directly from the track resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same cache key as in startPlaylistExpansion, so both ways of building this
                // playlist share it.
                expander.cacheKey = "Audio543698/playlist_985124_794332_543698";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio543698_track_files,
                        R.array.Audio543698_track_titles, R.array.Audio543698_track_descriptions,
                        R.array.Audio543698_track_types);
                // The stored shuffle and repeat modes go into the new playlist so it matches the
                // indicators.
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();

                // At this point the service is usually not bound yet, so any autoplay waits for
                // onServiceConnected.
                setupPlaylistAdapter();
            }
        }
        else {
            // A fresh start has no restored flags, so they are recomputed; after a restore the
            // saved ones stand.
            if (savedInstanceState == null) {
                // The activity was recreated while the playlist manager was loading.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio543698_track_types, R.array.Audio543698_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show the progress on the refresh action while the playlist manager is expanding the playlist.
            if (Audio543698_PlaylistManager.isExpanding(this))
                expandRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdsManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the share text "title (album, artist, shoutcast) uri" wrapped in the listening_to
     * string. Only non-empty parts are joined with ", ", and the URI is added only when
     * shareIncludesUri is true. For example title "Song", empty album, artist "Band" and no
     * shoutcast give "Song (Band)". A track without title falls back to its URI, and a null item
     * yields listening_to with an empty argument.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.shoutcast;

                // If we have more data than just the track title, then add the extra information.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    // One or more of these items is valid.
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist)
                            nowPlayingText += ", " + artist;
                        if (hasShoutcast)
                            nowPlayingText += ", " + shoutcast;
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasShoutcast)
                            nowPlayingText += ", " + shoutcast;
                    } else if (hasShoutcast) {
                        nowPlayingText += shoutcast;
                    }

                    nowPlayingText += ")";
                }

                // If the item is configured to include its URI in the now playing text, then append it.
                if (item.shareIncludesUri()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }

            } else {
                // The track has no title; fall back to its URI.
                nowPlayingText = item.uri;

                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = "";
            }
        }

        // Display as "Listening to X"
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * Second gate of the ringtone flow, after write-settings: checks external-storage write
     * permission. The pending pair is stored first so the permission callback can find the track;
     * if the permission is already held the ringtone is set at once and the pair cleared.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        int hasPermission = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog explains the request and only its OK
            // button asks for the permission; cancel and dismiss clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the ringtone type 1, 2 or 3, which
                                // onRequestPermissionsResult maps back to the RingtoneManager
                                // type.
                                ActivityCompat.requestPermissions(Audio543698.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
                return;
            }

            // No rationale needed: ask directly, again using the type as request code.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
        else {
            // Maps the context-menu type to RingtoneManager's constants: 1 ringtone, 2
            // notification, 3 alarm.
            switch (type) {
                case 1:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /** Clears the track-info fields and the dialog's scroll position; the callbacks then fill them. */
    void resetTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /** Drops a built track-info dialog, so the next showDialog(2) builds it from the current fields. */
    void refreshTrackInfo() {
        removeDialog(2);
    }

    /** Scrolls the track-info view to the kept position. */
    void updateTrackInfoView() {
        View scrollView = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
        if (scrollView != null)
            scrollView.scrollTo(0, trackInfoScrollY);
    }

    /**
     * Asks the playlist manager service to load this activity's JSON playlist file if it is not
     * older than expireTimeMillis. The answer comes back as a broadcast to
     * PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED starts an expansion instead.
     */
    private void startPlaylistLoad(long expireTimeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev794332.app985124.Audio543698.PlaylistManager.action.LOAD", null,
                this, Audio543698_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.FILENAME", "Audio543698_playlist.json");
        loadIntent.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTimeMillis);
        startService(loadIntent);
    }

    /**
     * Builds the dialog fields from a download result. DownloadResult.empty() is compared by
     * reference and counts as "no result". For example, title "A" with stream title "B" becomes
     * "A", a blank line, then "B". Artist, album and year are always blanked.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastInfo;
        if (result != null && result != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getStreamTitle().length() > 0
                    ? item.title + separator + separator + result.getStreamTitle() : item.title;
            // One status line per value, joined by the line separator: online or offline, current
            // and unique listeners, peak, maximum and bitrate.
            shoutcastInfo = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            result.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the fetch listeners. Task and pending track are cleared first, so a state save
     * from now on no longer restores a pending fetch. The dialog swap is posted to the handler:
     * the progress dialog 3 is removed, the fields filled, the scroll reset and dialog 2 shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. When the service's playlist no
     * longer matches the activity's old playlist and is not the same as the loaded one, the
     * service is left alone. Otherwise the service's current track is carried over: its index when
     * the item there is the current item, else the current item's position found by item and then
     * by URI. For example, with service index -1 and the current URI at position 7 in the loaded
     * list, index 7 becomes current. The playback state is copied before the hand-over.
     */
    private void applyPlaylistToService(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Keep the track that the service is playing selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that stays -1 or falls outside the loaded list leaves its current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False without a bound cache service or for a null or empty path; otherwise checks that the
     * file exists at the path the cache service maps the name to.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent returnedIntent) {
        // 50 is the request code used by requestWriteSettingsPermission. With the permission
        // granted the flow continues to the storage check with the pending pair; without it the
        // request is dropped.
        if (requestCode == 50) {
            // Returning from WRITE_SETTINGS activity
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and starts the play action at the current
     * index (0 with no playlist). Pause and stop just send their actions. Previous and next go to
     * the service only when it plays this playlist; otherwise they move the selection and redraw
     * the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets the playlist before the play intent so the track index refers
                // to it.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev794332.app985124.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev794332.app985124.extra.PLAYER_TYPE", 0);

                startService(intent);

            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                // Tell the service to play the previous track.
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // Change the color on the selected item in the view.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                // Tell the service to play the next track.
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // Change the color on the selected item in the view.
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Each mode change also toasts its message through setShuffleMode or setRepeatMode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentRepeat = getRepeatMode();
            switch (currentRepeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The group ID names the action and the item ID carries the row position, so
     * onContextItemSelected gets both from the chosen item. Invalid positions get no menu, and the
     * track-info item needs a non-null item.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(position))
            return;

        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone only makes sense on a device with a phone; notification and alarm sounds
        // don't need one.
        if (showRingtoneItem && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (showNotificationItem)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (showAlarmItem)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (showShareItem)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio543698_activity_title);
    }

    /**
     * Dispatches a track context item by group ID with the position taken from the item ID; group
     * IDs outside the handled list go to the superclass and return its answer.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID holds the track position.
        final int position = item.getItemId();
        // RecyclerView.NO_POSITION is -1, which no track row uses.
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        Intent intent;

        // Group IDs:
        // 1 = ringtone, 2 = notification sound, 3 = alarm sound, 4 = share, 6 = track info
        // 11 = download audio with auto-play
        // 12 = download audio
        // 13 = remove audio from cache
        // 14, 15 = play audio
        // 16 = pause audio
        // 17 = stop playback
        // 18 = rewind track
        // 19 = delete audio from cache
        switch (item.getGroupId()) {
            case 1:
                // Ringtone, notification and alarm share a two-step gate: system write-settings
                // first (requestWriteSettingsPermission), then external storage
                // (setRingtoneWithPermission).
                if (showRingtoneItem) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (showNotificationItem) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (showAlarmItem) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (showShareItem) {
                    // Share sends the track's "Listening to" text through ACTION_SEND; with no
                    // playlist or no item a toast explains and no activity starts.
                    intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String nowPlayingText = getNowPlayingText(trackItem);
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, ColorResolver.getLabel(this, accentColor));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // The pending track is set before showDialog(3), because onPrepareDialog
                        // for dialog 3 reads it to start the fetch.
                        gettingTrackInfo = trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Download with autoplay: a PLAY intent for AudioService names the track, playlist id,
            // manager prefix and title, and carries a PendingIntent that reloads the playlist
            // file. Each PendingIntent gets a fresh request code from IdGenerator, so intents for
            // different tracks are kept apart. Live streams and non-downloadable tracks are
            // skipped.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        intent = new Intent(
                                "com.mivorio.dev794332.app985124.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev794332.app985124.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev794332.app985124.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            intent.putExtra("com.mivorio.dev794332.app985124.extra.PLAYLIST_ID", currentPlaylist.id);
                        intent.putExtra("com.mivorio.dev794332.app985124.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio543698_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev794332.app985124.extra.TITLE", title);
                        Intent loadIntent = Audio543698_PlaylistManager.createLoadIntent(this, "Audio543698_playlist.json");
                        intent.putExtra("com.mivorio.dev794332.app985124.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pi != null) {
                            // A bound cache service takes the PendingIntent directly; otherwise
                            // the same request goes to AudioCacheService as a DOWNLOAD intent with
                            // the autoplay flag and intent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, pi);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev794332.app985124.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev794332.app985124.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev794332.app985124.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev794332.app985124.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // No PendingIntent means nothing can start playback after the
                            // download, so the user is told and the item counts as handled.
                            return true;
                        }
                    }
                }
                break;
            // Plain download; same track checks as above, but the cache service does not start
            // playback afterwards.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(trackItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev794332.app985124.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev794332.app985124.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev794332.app985124.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without one this item does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                break;
            case 16:
                // Pause and stop only act when the row is the current track of the playlist the
                // service plays.
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind: the current track of the service's playlist seeks to 0 and its saved cache
            // progress is zeroed; any other row only gets its saved progress zeroed. The list
            // redraws only when one of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getTrackKey(position), 0);

                        handled = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackKey(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Delete works with or without a bound cache service, falling back to a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(trackItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev794332.app985124.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev794332.app985124.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Dialog 2 is built once with the inflated view kept in trackInfoView, and onPrepareDialog
     * fills it before each showing. OK and cancel both clear showingTrackInfo so a later save
     * doesn't reopen it. Dialog 3 is the progress shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                // Getting Track Info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the pending
                        // track, but only while a task exists.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the toolbar or removed by showShareAction. The refresh item
     * stays only when needRefreshAction is set, and if an expansion started before the menu
     * existed its spinner starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Find the "Refresh" menu item and start the progress indicator on it,
        // if necessary.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                expandRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdsManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A fetch still running would otherwise call back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        // Later service callbacks and receivers then see no service.
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle items leave handled false, so the superclass also gets them after the mode is
     * set; the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // The share text comes from the prepared service when possible: listening_to
                // around its now-playing text unless that is empty or the no_track string, plus
                // the URI when the current item asks for it. Without a prepared service it comes
                // from the playlist's current item, and an empty result falls back to the accent
                // color's label.
                String nowPlayingText = "";

                if (audioService != null && audioService.isPrepared()) {
                    // Get the current playing track title and from it create the "Listening to" string.
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText += getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shareIncludesUri()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(currentItem);
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, ColorResolver.getLabel(this, accentColor));

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            // The list position is saved first because the expanded playlist's adapter setup
            // scrolls back to it.
            case R.id.refresh:
                // First save the current list position.
                saveListState();
                // Now attempt to expand the playlist again.
                startPlaylistExpansion();
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The top visible row and the playlist's state are written on each pause so
        // setupPlaylistAdapter can scroll back.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields while showingTrackInfo is set; each optional
     * row (artist, album, year, shoutcast, description) has a heading, a divider and a text, all
     * shown together when the field has text and all gone when it is empty or null.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View view;

                    // Set the dialog title.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        // A missing title shows the track_has_no_title string instead of an empty
                        // header.
                        if (title == null || title.length() == 0)
                            title = getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    // Conditionally set the Artist.
                    view = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View line = (View) trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        // There is an Artist.
                        // Make the Artist visible and set the text.
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Conditionally set the Album.
                    view = (View) trackInfoView.findViewById(R.id.album_heading);
                    line = (View) trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        // There is an Album.
                        // Make the Album visible and set the text.
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Conditionally set the Year.
                    view = (View) trackInfoView.findViewById(R.id.year_heading);
                    line = (View) trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        // There is a Year.
                        // Make the Year visible and set the text.
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Conditionally set the Shoutcast.
                    view = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        // There is an Shoutcast.
                        // Make the Shoutcast visible and set the text.
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Conditionally set the Description.
                    view = (View) trackInfoView.findViewById(R.id.description_heading);
                    line = (View) trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        // There is an Description.
                        // Make the Description visible and set the text.
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Finally, restore the scroll position once the view has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout; a scrollTo on a view
                                // not laid out yet would have no content height to scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Start the task that will fetch the track info.
                // If the user cancels the progress dialog first, the task gets cancelled.
                final AudioItem trackItem = gettingTrackInfo;
                if (trackItem != null) {
                    if (trackItem.trackType.isLiveStream()) {
                        if (isDifferentFromLastBadHtml(trackItem.uri)) {
                            gettingTrackInfo = trackItem;

                            LoadTask.Listener listener = new LoadTask.Listener() {
                                @Override
                                public void onLoadFinished(Object result) {
                                    // A page that could not be had is not fetched again.
                                    if (result == null)
                                        lastBadHtml = trackItem.uri;
                                    showTrackInfo(trackItem, (DownloadResult) result);
                                }
                            };

                            DownloadListener downloadTask = new DownloadListener(listener);
                            trackInfoTask = downloadTask;
                            downloadTask.execute(new String[]{trackItem.uri});
                        }
                        else {
                            // This is the same page; show an error.
                            showTrackInfo(trackItem, DownloadResult.empty());
                        }
                    }
                    else {
                        gettingTrackInfo = trackItem;

                        LoadTask.Listener listener = new LoadTask.Listener() {
                            @Override
                            public void onLoadFinished(Object result) {
                                showTrackInfo(trackItem, DownloadResult.empty());
                            }
                        };

                        boolean useAssets = trackItem.isAsset();
                        if (useAssets) {
                            // This is a track bound to the APK.
                            // Access it via AssetManager APIs.
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String path = trackItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist's folder when one is set; for
                                // example folder "music" and URI "a.mp3" open "music/a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder))
                                    path = assetFolder + "/" + path;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // An asset that cannot be opened ends the fetch at once and shows
                                // the dialog with an empty result, posted like the normal path.
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(trackItem, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            ItemStateTask itemTask = new ItemStateTask(listener);
                            trackInfoTask = itemTask;
                            itemTask.execute(new String[]{trackItem.uri});
                        }
                    }
                }
                else {
                    // There is no track to get the info for.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Indicate that we are finished.
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the radio items of the shuffle and repeat submenus from the stored modes before the
     * menu opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int itemId = currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;

                Playlist.RepeatMode currentRepeat = getRepeatMode();
                switch (currentRepeat) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = submenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type passed to requestPermissions. A denied permission sets
     * nothing, and the pending pair is cleared afterwards in every case, including codes handed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission to write to the external storage device is granted.
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission to write to the external storage device is granted.
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission to write to the external storage device is granted.
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Resumes playlist-manager work after the activity returns: an EXPANDED status starts a new
     * expansion, a SAVED status reloads the file with a one-day maximum age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Continue a pending expand or load operation of the playlist manager.
        if (playlistExpandable) {
            AdsManager.reset();

            PlaylistStatus status = Audio543698_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a non-configuration instance is being retained; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is only read while the dialog is shown; otherwise no offset is
     * saved and onCreate reads 0. The pending track is saved only when set, so its presence tells
     * onCreate a fetch was running.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfo != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = (View) trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Bind and registration are guarded so repeated onStart calls without an onStop don't double
     * them. The final refreshPlayerUi shows the idle state until the service connection arrives
     * and refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev794332.app985124.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 is the same value the play intents send.
            intent.putExtra("com.mivorio.dev794332.app985124.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register as a receiver of broadcasts from the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app985124.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app985124.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app985124.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app985124.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app985124.broadcast.ERROR");
            // LocalBroadcastManager matches only intents whose categories are all in the filter;
            // adding the default category makes the filter accept it as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register as a receiver of SetRingtone Service broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app985124.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app985124.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register as a receiver of the Playlist Manager Service broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app985124.Audio543698.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app985124.Audio543698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app985124.Audio543698.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app985124.Audio543698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app985124.Audio543698.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        // Teardown mirrors onStart: an expandable playlist is saved unless a save is already
        // running, the cache sync stops, the service is unbound and every receiver is
        // unregistered.
        super.onStop();

        // If we have something to save, tell the playlist manager to save it.
        if (playlistExpandable && !Audio543698_PlaylistManager.isSaving(this))
            savePlaylistToFile();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Either flag means bindService was called, so unbind is owed even when the connection
        // never arrived.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, which also stops
        // progressUpdater at its next tick.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a menu built later doesn't restart the spinner.
        collapseRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int color) {
        // -1 means the swatch has no default color, and the control bar keeps its background.
        if (defaultColor != -1) {
            themeColor = defaultColor;

            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null)
                audioControls.setBackgroundColor(themeColor);
        }

        applyThemeColors(color);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Display name for a RingtoneManager type, used in toasts; any other type throws
     * IllegalArgumentException, and callers here pass only the three RingtoneManager constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = "";
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone for the ringtone type. Each failure shows its own toast; on success
     * SetRingtoneService does the work with the item, the playlist folder and the type.
     */
    private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                else
                    item = null;

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev794332.app985124.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev794332.app985124.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev794332.app985124.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * With -1 the active color is the primary tint of the toolbar theme; if that theme cannot be
     * resolved the active color keeps its current value. The inactive color is the theme's
     * secondary tint derived from the active one, and falls back to the active color.
     */
    private void applyThemeColors(int color) {
        // A color of -1 means: take the title color from the toolbar theme.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryTint(ThemeUtils.loadThemeStyle(this, toolbarThemeId));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTint(ThemeUtils.loadThemeStyle(this, toolbarThemeId), activeColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start out inactive here; the indicator methods switch them to the
        // active color when their mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Below API 23 (M) apps can write system settings without asking, so true is returned; from M
     * on the system decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    // Without a telephony manager the device is assumed to be a phone; a device without
    // cellular connectivity reports the phone type "none".
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager tm = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            telephony = false;
        return telephony;
    }

    /**
     * Selects the track, then looks it up through the adapter, so with no adapter nothing plays.
     * The service gets the playlist and a play intent with the index. The title view is dropped so
     * it is looked up again, and an unbound service is bound with the same intent; otherwise the
     * controls refresh now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            // Tell the service to play the selected track.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setContinuePlayback(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev794332.app985124.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * First gate of the ringtone flow on API 23 and up. The pending pair is stored before the
     * dialog, because OK opens the system write-settings screen for this package with request code
     * 50 and the result comes back in onActivityResult; cancel and dismiss clear the pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app985124"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * The time and title setters look up their views lazily, and silently do nothing if the view
     * is not in the layout.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even without a view, so saved state and later comparisons see the
        // latest text.
        statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    private void collapseRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Only user drags are handled; the service seeks only when it plays this playlist, while the
     * time text follows the drag in any case.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isServicePlayingPlaylist())
                    audioService.seekTo(progress);
                setCurrentTimeText(TimeFormat.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Set by serviceConnection and cleared in onDestroy; null checks on it guard every service
     * call in the activity.
     */
    private AudioService audioService;

    /**
     * The seek bar is looked up again on each call because onStop clears it. With no service, or
     * one playing another playlist, all controls go to the idle state and the list redraws.
     * Otherwise a prepared service sets the maximum, title, position and total time and, while
     * playing, starts the one-second progress polling; a position or duration of -1 shows "0:00".
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            seekBar.setEnabled(true);

            boolean isPrepared = audioService.isPrepared();
            if (isPrepared) {
                seekBar.setMax(audioService.getDuration());

                // If we have a track title, don't change it.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1)
                    setTotalTimeText(TimeFormat.format(duration));
                else
                    setTotalTimeText("0:00");

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(seekBarListener);

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Polls the service position every 1000 ms through the seek bar's message queue while the
     * service plays; it stops rescheduling when the service is gone, the seek bar was cleared in
     * onStop, or playback stopped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Writes to this activity's private preferences: listIndex (top fully visible row, 0 when none
     * is fully visible), the playlist's playback state name and its current track index. commit
     * writes synchronously, so the values are in place before another instance reads listIndex.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Get the first completely visible item's index position.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // Index of the top-most visible item
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());

                        // Index of the current track of the playlist.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; a
     * dismiss without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app985124.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev794332.app985124.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist-manager results. For a loaded playlist, playPlaylist is computed against
     * the old playlist before it is replaced; the stored modes override the loaded ones; the
     * service, adapter and indicators are updated, the playlist is saved back, and the controls
     * refresh. NOT_LOADED starts an expansion. EXPANDED does the same minus the save and stops the
     * refresh spinner. An ERROR with ERROR_EXPANDING also stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app985124.Audio543698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service has no playlist or plays the playlist that is about to be
                // replaced, so the replacement may take over in the service.
                boolean playPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Get the current repeat mode.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentMode = getShuffleMode();

                // Get the playlist that was loaded into the playlist manager
                Playlist loadedPlaylist = Audio543698_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Set the current modes into the loaded playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentMode;

                    applyPlaylistToService(playlist);

                    setupPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving writes the loaded playlist, now with the stored modes, back to the
                    // file.
                    savePlaylistToFile();

                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.mivorio.dev794332.app985124.Audio543698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded; expand it instead.
                startPlaylistExpansion();
            } else if ("com.mivorio.dev794332.app985124.Audio543698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Get the current repeat mode.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentMode = getShuffleMode();

                // Get the playlist that was expanded by the playlist manager
                Playlist loadedPlaylist = Audio543698_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Set the current modes into the expanded playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentMode;

                    applyPlaylistToService(playlist);

                    setupPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Turn off the Refresh progress in the action bar.
                collapseRefreshAction();
            } else if ("com.mivorio.dev794332.app985124.Audio543698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev794332.app985124.Audio543698.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Convert the status text to the enum.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // The playlist could not be expanded; stop the refresh progress.
                            collapseRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service plays this playlist,
     * so events of another playlist leave the controls alone. State names are turned into
     * PlaybackState with valueOf, which throws for unknown names.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist())
                return;

            if ("com.mivorio.dev794332.app985124.broadcast.STATE_CHANGED".equals(action)) {
                // Get the playback state.
                String status = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the position
                    // to 0; Paused starts the blinking time; Stopped resets the position and
                    // clears a shown title.
                    case Preparing:
                        // Every time we enter Preparing state, update the now playing text.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                // Rows show per-track playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev794332.app985124.broadcast.POSITION_CHANGED".equals(action)) {
                // Get the current seek position
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app985124.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev794332.app985124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get the now playing text.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty one is blanked while the service is
                // stopped and a real title is shown, matching the clearing in the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev794332.app985124.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev794332.app985124.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * The playlist goes through the manager's static setCurrentPlaylist before the SAVE intent
     * starts, so the service finds it there; the reverse order could save a different playlist.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev794332.app985124.Audio543698.PlaylistManager.action.SAVE", null,
                this, Audio543698_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.FILENAME", "Audio543698_playlist.json");
        Audio543698_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter or points the existing one at the current playlist, scrolls to the saved
     * listIndex, then starts any pending track. A track is played only when the service is
     * stopped, or paused on another playlist (&& binds before ||). For example, paused on this
     * same playlist plays nothing, yet autoPlayTrack is still cleared.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543698));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get the saved list position so we can set it.
        SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
        if (appPrefs != null) {
            int index = appPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Start the pending track, if any.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a pending resume, pendingResume stays as it is and nothing else is done.
                if (!pendingResume)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            pendingResume = false;
        }
    }

    /**
     * Forces the time text visible because the blinker may stop while it is hidden; without the
     * view nothing is stopped.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The central "does the service play our playlist" test used by controls, receivers and the
     * progress logic; false when either side is null.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Applies the repeat mode to the service, the playlist and the indicator, stores it under
     * REPEAT_MODE, and toasts only a non-empty message, so the menu's null messages stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeat, String message) {
        if (audioService != null)
            audioService.setRepeatMode(newRepeat);
        if (playlist != null)
            playlist.repeatMode = newRepeat;

        updateRepeatIndicator(newRepeat);

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The activity's playlist is shuffled when shuffle turns on. The service's playlist gets the
     * mode too, and is shuffled separately only when there is no activity playlist or
     * sharesOrderWith says the two don't share their order. The mode is stored under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null) ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; valueOf throws IllegalArgumentException for
     * a stored name that is not a ShuffleMode. Without preferences the mode comes from the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            String modeName = appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same scheme for REPEAT_MODE with OFF as default and the same fallback order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null)
            repeat = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeat == null) {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }

        return repeat;
    }

    /**
     * A named file, separate from the getPreferences file saveListState writes, holding the
     * shuffle and repeat modes.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev794332.app985124.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isServicePlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a non-null URI that differs from the last failed one; for example a null URI
     * gives false, so its dialog shows an empty result without a download.
     */
    private boolean isDifferentFromLastBadHtml(String newHtml) {
        boolean isDifferent = false;

        if (newHtml != null && !newHtml.equals(lastBadHtml))
            isDifferent = true;

        return isDifferent;
    }

    /**
     * Publishes an empty playlist template with the cache key, stored modes and owner through
     * setCurrentPlaylist before starting the EXPAND intent, which names the four track resource
     * arrays and asks the manager to save after expanding. The application context keeps the
     * intent from referring to this activity, and the spinner starts at the end.
     */
    private void startPlaylistExpansion() {
        Intent expandIntent = new Intent("com.mivorio.dev794332.app985124.Audio543698.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio543698_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio543698/playlist_985124_794332_543698";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio543698_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio543698_track_files);
        expandIntent.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio543698_track_titles);
        expandIntent.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio543698_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio543698_track_types);
        expandIntent.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.FILENAME", "Audio543698_playlist.json");
        expandIntent.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        expandRefreshAction();
    }

    /**
     * Shows a toast message.
     * If needed, the toast control will get instantiated.
     * The old toast message will get replaced by the new one.
     * @param message The message to show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // If the toast message is null, create it.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Expands the refresh action now when the menu item exists; otherwise onCreateOptionsMenu does
     * it later because startProgressWhenReady stays true.
     */
    private void expandRefreshAction() {
        boolean startProgress = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }

        startProgressWhenReady = startProgress;
    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses the inactive tint; SHUFFLE keeps the icon and
     * uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(drawable);
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(d);
                    color = inactiveColor;
                    imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;

            switch (repeat) {
                case OFF:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(drawable);
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    color = inactiveColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the cached files
     * and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reaches all playlist, service and cache state through this field.
         */
        Audio543698 activity;

        /**
         * With a playback service, each cached track's availability is checked against storage and
         * its file, queued downloads are started when allowed, and playing or streaming marks on
         * tracks that aren't current are turned to STOPPED. The current track then gets STREAMING,
         * PLAYING or PAUSED from the service. Without the service only the availability pass runs.
         * Returns whether any cache entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePolicy.isAllowed();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, tracks are compared with
                    // AudioItem.empty() to find the current one.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked per track, so onStop's cancel ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    // An entry marked available loses the mark when storage is not
                                    // allowed or its file is missing.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download starts only when downloads are allowed and the
                                // track is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.startDownload(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list redraws only when the task was not cancelled and an entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
