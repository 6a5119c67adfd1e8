/*
 * Holds the six track info fields for dialog 2, the infoLoaded flag, and the callback classes that
 * fill them once info arrives. Each filling path removes dialog 3, clears the fields with
 * resetTrackInfo, and sets title and description from the AudioItem plus whatever its source
 * supplies. It then calls refreshTrackInfo, sets infoLoaded and opens dialog 2. StatusPageListener
 * feeds a DownloadResult through showTrackInfo, TrackInfoCallback a TrackInfo, and
 * NoMetadataFallback only the item's own fields. InfoFailedToast removes dialog 3 and shows an
 * error toast. infoFields hands the fields to TrackInfoActivity in a fixed order.
 */
package com.mivorio.dev794332.app985124;

import android.widget.Toast;

/**
 * Track info for an item: the fields and steps its callbacks use, with dialog 2 (track info) and
 * dialog 3 (getting track info).
 */
public class Audio543689 extends TrackInfoActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean infoLoaded;
    /**
     * Volatile, so a URL written by onLoadError becomes visible to other threads without locking.
     */
    volatile String lastDownloadUrl;

    /** Shows a status page's result: the stream title after the item's, the figures as the comment. */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        removeDialog(3);
        resetTrackInfo();
        // The comparison is by reference, so only null or the DownloadResult.empty() instance
        // counts as no result; then the title is just the item's and the comment is blank.
        boolean hasResult = result != null && result != DownloadResult.empty();
        // Example: item title "Radio" with stream title "Live" gives "Radio\n\nLive"; an empty
        // stream title leaves just "Radio".
        infoTitle = hasResult && result.getStreamTitle().length() > 0 ? item.title + "\n\n" + result.getStreamTitle() : item.title;
        infoComment = hasResult ? result.describe(this) : "";
        infoDescription = item.description;
        refreshTrackInfo();
        // Set after refreshTrackInfo but before updateTrackInfoView and showDialog(2), so both
        // already see the info as loaded.
        infoLoaded = true;
        updateTrackInfoView();
        showDialog(2);
    }

    /** Clears the info fields. */
    void resetTrackInfo() {
        // Clears to empty strings rather than null; each path then overwrites only the fields it
        // fills.
        infoTitle = infoArtist = infoAlbum = infoGenre = infoComment = infoDescription = "";
    }

    @Override
    String[] infoFields() {
        // The order is title, artist, album, genre, comment, description; changing it changes
        // which value lands in which slot.
        return new String[]{infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
    }

    /**
     * Passes download results to the activity. For statuses -3 and -1 it also records the URL in
     * lastDownloadUrl.
     */
    static final class StatusPageListener implements DownloadListener.TrackLoadListener {
        final Audio543689 activity;
        final AudioItem item;

        StatusPageListener(Audio543689 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onDownloadResult(DownloadResult result) {
            // Passes the item captured at construction, so the result is shown against the item it
            // was requested for.
            activity.showTrackInfo(item, result);
        }

        @Override
        public final void onLoadError(String url, int status) {
            // Only -3 and -1 record the URL. Every other status is ignored.
            switch (status) {
                case -3:
                case -1:
                    // Cases -3 and -1 share this write; every other status leaves lastDownloadUrl
                    // as it was.
                    activity.lastDownloadUrl = url;
                    return;
                default:
                    return;
            }
        }
    }

    static final class TrackInfoCallback implements TrackInfoListener {
        final Audio543689 activity;
        final AudioItem item;

        TrackInfoCallback(Audio543689 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 goes first, so it is gone before dialog 2 opens at the end.
            activity.removeDialog(3);
            activity.resetTrackInfo();
            activity.infoTitle = item.title;
            // Null info blanks artist, album and genre, so values from an earlier track are not shown.
            if (info != null) {
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
                activity.infoGenre = info.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            // Blank, because a TrackInfo supplies no comment on this path.
            activity.infoComment = "";
            activity.infoDescription = item.description;
            activity.refreshTrackInfo();
            // Set before showDialog(2), so the flag is already true when the dialog is requested.
            activity.infoLoaded = true;
            activity.updateTrackInfoView();
            activity.showDialog(2);
        }
    }

    /**
     * Fallback when no track info is available. Only the item's title and description are shown. The
     * other fields are blank.
     */
    static final class NoMetadataFallback implements Runnable {
        final Audio543689 activity;
        final AudioItem item;

        NoMetadataFallback(Audio543689 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Runs whether or not dialog 3 is showing.
            activity.removeDialog(3);
            activity.resetTrackInfo();
            // Here the view update comes before the fields are filled and before refreshTrackInfo,
            // unlike the other two paths, which update after refreshTrackInfo.
            activity.updateTrackInfoView();
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoDescription = item.description;
            activity.refreshTrackInfo();
            activity.infoLoaded = true;
            activity.showDialog(2);
        }
    }

    /**
     * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
     */
    static final class InfoFailedToast implements Runnable {
        final Audio543689 activity;

        InfoFailedToast(Audio543689 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // The info fields and infoLoaded are left untouched.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
