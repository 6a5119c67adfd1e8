/*
 * Keeps an ordered track list, a current index and the play order that the repeat and shuffle
 * modes drive. next and previous both funnel into step, which walks either the list or the
 * shuffled order array and wraps or stops according to the repeat mode. toJson and fromJson carry
 * every field except playbackState through PlaylistStore, whose load and save a manager runs off
 * the main thread and may cancel. PlaylistExpander is itself a Playlist that collects rows and
 * fetched M3U entries into its items. build then copies that into a plain Playlist, filling in the
 * id and folder.
 */
package com.mivorio.dev794332.app985124;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, a play order and repeat and shuffle modes. The screens and
 * AudioService share instances on the main thread. PlaylistExpander builds one from the track
 * resource arrays; PlaylistStore loads and saves one as JSON in the app's files.
 */
public class Playlist
{
	/**
	 * OFF stops at either end of the list and ALL_TRACKS wraps around. ONE_TRACK replays only a
	 * COMPLETED track; manual steps still move and wrap as under ALL_TRACKS.
	 */
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * Under SHUFFLE, step walks the order array instead of item indexes.
	 */
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	/** A user's step always moves on; a track that ends plays again under ONE_TRACK. */
	public enum AdvanceReason
	{
		MANUAL, COMPLETED
	}

	/** AUTOMATIC playlists are built from the app's track arrays. */
	public enum PlaylistSource
	{
		AUTOMATIC
	}

	/** The track type of a row whose file is the URL of an M3U list, unfolded into its entries. */
	static final String TYPE_M3U = "m3u";

	/**
	 * JSON keys in the same order as the values of header() and the indexes read by setHeader, so
	 * the three must change together.
	 */
	private static final String[] HEADER = {"id", "title", "subtitle", "summary", "description", "author", "link",
		"category", "imageUrl", "artwork", "folder", "pathPrefix", "pathSuffix", "extension", "ownerClass"};
	/**
	 * One generator shared by every playlist's shuffle().
	 */
	private static final Random random = new Random();

	String id;
	String title;
	String subtitle;
	String summary;
	String description;
	String author;
	String link;
	String category;
	String imageUrl;
	String artwork;
	/** The assets folder of the asset tracks; by default the folder part of the id. */
	String folder;
	/** An asset track opens as folder/pathPrefix + uri + pathSuffix + extension. */
	String pathPrefix;
	String pathSuffix;
	String extension;
	/** The class name of the screen that built the playlist. */
	String ownerClass;
	PlaylistSource source = PlaylistSource.AUTOMATIC;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * Neither copied by the copy constructor nor written by toJson, so a restored or built
	 * playlist starts as Stopped.
	 */
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Built playlists fill this directly, and the copy constructor shares the same AudioItem
	 * objects rather than new ones.
	 */
	final List<AudioItem> items = new ArrayList<>();
	/** The play order under SHUFFLE, as item indexes. */
	private int[] order = new int[0];
	/**
	 * -1 means no track is current; setCurrentIndex keeps every other value within the list.
	 */
	private int currentIndex = -1;

	Playlist()
	{
	}

	/** The header fields, modes and tracks of other, in list order, with no track current. */
	Playlist(Playlist other)
	{
		// The order array and current index are not copied, so the first step under SHUFFLE draws
		// a fresh order and starts at its head.
		setHeader(other.header());
		source = other.source;
		repeatMode = other.repeatMode;
		shuffleMode = other.shuffleMode;
		items.addAll(other.items);
	}

	int size()
	{
		return items.size();
	}

	boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	int getCurrentIndex()
	{
		return currentIndex;
	}

	/** An index out of range leaves no track current. */
	void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	boolean isCurrentIndex(int index)
	{
		// -1 never counts, so with no current track no row is marked.
		return index != -1 && index == currentIndex;
	}

	/** The key the cache keeps a track under: its uri. */
	String getTrackKey(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The index of this very item, or -1. */
	int indexOf(AudioItem item)
	{
		return items.indexOf(item);
	}

	/**
	 * Returns the first match; TextUtils.equals counts two nulls as equal, so a null uri finds the
	 * first item without one.
	 */
	int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (TextUtils.equals(uri, items.get(i).uri))
				return i;
		}
		return -1;
	}

	/** The same playlist, by id, whatever its tracks. */
	boolean isSameAs(Playlist other)
	{
		// Two playlists with null ids are the same only when they are one object.
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/** The same playlist with the same tracks in the same places. */
	boolean matches(Playlist other)
	{
		// Compares items pairwise by position, so the same tracks in another order do not match.
		if (!isSameAs(other) || other.size() != size())
			return false;
		for (int i = 0; i < size(); i++)
		{
			if (!items.get(i).isSameAs(other.items.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Two playlists that were never shuffled both hold empty orders and so count as sharing one.
	 */
	boolean sharesOrderWith(Playlist other)
	{
		return other != null && Arrays.equals(order, other.order);
	}

	/** A new random play order that starts with the current track. */
	void shuffle()
	{
		// Every index except the current one goes into the pool. With no current track the pool
		// holds them all, and the order starts wherever the shuffle puts it.
		List<Integer> rest = new ArrayList<>();
		for (int i = 0; i < size(); i++)
		{
			if (i != currentIndex)
				rest.add(i);
		}
		Collections.shuffle(rest, random);
		// Example: with 4 tracks and current index 2, the pool [0, 1, 3] shuffles to, say, [3, 0,
		// 1], giving order [2, 3, 0, 1].
		order = new int[size()];
		int n = 0;
		if (isValidIndex(currentIndex))
			order[n++] = currentIndex;
		for (int index : rest)
			order[n++] = index;
	}

	/**
	 * Moves to the next track, in the shuffled order under SHUFFLE. Past the last one it wraps,
	 * except under repeat OFF, where it stays and returns false.
	 */
	boolean next(AdvanceReason reason)
	{
		// Returning true without moving leaves the same track current, so the caller plays it
		// again.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return true;
		return step(1);
	}

	/** Moves to the previous track; before the first it wraps, except under repeat OFF. */
	boolean previous()
	{
		return step(-1);
	}

	private boolean step(int direction)
	{
		int count = size();
		if (count == 0)
			return false;
		// A list built or handed over under SHUFFLE has no play order for its tracks yet.
		if (shuffleMode == ShuffleMode.SHUFFLE && order.length != count)
			shuffle();
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE && order.length == count;
		// With no current track, either direction starts at the head of the play order or at index
		// 0.
		if (currentIndex == -1)
		{
			currentIndex = shuffled ? order[0] : 0;
			return true;
		}
		// Under SHUFFLE the current index is first found in the order and the step is taken from
		// that position. Example: order [2, 0, 4, 1, 3] with current 4 finds it at position 2, and
		// next picks order[3], which is 1.
		int position = direction;
		if (shuffled)
		{
			for (int i = 0; i < count; i++)
			{
				if (order[i] == currentIndex)
					position += i;
			}
		} else
			position += currentIndex;
		// Example with 5 tracks: a step from position 4 reaches 5, and previous from 0 reaches -1.
		// Unless repeat is OFF, (5 + 5) % 5 = 0 and (-1 + 5) % 5 = 4 wrap them.
		if (position < 0 || position >= count)
		{
			if (repeatMode == RepeatMode.OFF)
				return false;
			position = (position + count) % count;
		}
		currentIndex = shuffled ? order[position] : position;
		return true;
	}

	/** Where AudioService opens an asset track in the assets. */
	String getAssetPath(AudioItem item)
	{
		// Null parts count as empty. Example: folder "music", no prefix or suffix, uri "intro" and
		// extension ".mp3" give "music/intro.mp3".
		String name = text(pathPrefix) + item.uri + text(pathSuffix) + text(extension);
		return TextUtils.isEmpty(folder) ? name : folder + "/" + name;
	}

	private static String text(String value)
	{
		return value != null ? value : "";
	}

	/** Playlists are shared without locks, so the screens hand them over on the main thread only. */
	static void checkState()
	{
		// Compares the calling thread's looper with the main one and throws on any other thread.
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("Playlists are handed over on the main thread");
	}

	/** True when a row of the arrays is of type m3u, so that a manager must fetch and unfold it. */
	static boolean isExpandable(Context context, int typesId, int filesId)
	{
		// Looks only at rows present in both arrays, so surplus types or files are ignored.
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesId);
		int rows = Math.min(types.length, resources.getStringArray(filesId).length);
		for (int i = 0; i < rows; i++)
		{
			if (TYPE_M3U.equalsIgnoreCase(types[i].trim()))
				return true;
		}
		return false;
	}

	private String[] header()
	{
		// Same order as HEADER, which toJson and fromJson pair by index.
		return new String[]{id, title, subtitle, summary, description, author, link, category, imageUrl, artwork,
			folder, pathPrefix, pathSuffix, extension, ownerClass};
	}

	private void setHeader(String[] h)
	{
		id = h[0];
		title = h[1];
		subtitle = h[2];
		summary = h[3];
		description = h[4];
		author = h[5];
		link = h[6];
		category = h[7];
		imageUrl = h[8];
		artwork = h[9];
		folder = h[10];
		pathPrefix = h[11];
		pathSuffix = h[12];
		extension = h[13];
		ownerClass = h[14];
	}

	/**
	 * org.json drops a key whose value is put as null, so null header fields are left out and read
	 * back as null by optString.
	 */
	JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		String[] values = header();
		for (int i = 0; i < HEADER.length; i++)
			json.put(HEADER[i], values[i]);
		json.put("source", source.name()).put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name());
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items)
			tracks.put(item.toJson());
		JSONArray playOrder = new JSONArray();
		for (int index : order)
			playOrder.put(index);
		return json.put("items", tracks).put("order", playOrder).put("currentIndex", currentIndex);
	}

	/**
	 * valueOf throws IllegalArgumentException for an unknown mode name, and a missing "items"
	 * array throws JSONException; readPlaylist turns both into IOException.
	 */
	static Playlist fromJson(JSONObject json) throws JSONException
	{
		Playlist playlist = new Playlist();
		String[] values = new String[HEADER.length];
		for (int i = 0; i < HEADER.length; i++)
			values[i] = json.optString(HEADER[i], null);
		playlist.setHeader(values);
		playlist.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
		playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		JSONArray tracks = json.getJSONArray("items");
		for (int i = 0; i < tracks.length(); i++)
			playlist.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
		JSONArray playOrder = json.optJSONArray("order");
		// An order whose length differs from the track count is dropped, leaving the empty order
		// that step reshuffles under SHUFFLE.
		if (playOrder != null && playOrder.length() == tracks.length())
		{
			playlist.order = new int[playOrder.length()];
			for (int i = 0; i < playOrder.length(); i++)
				playlist.order[i] = playOrder.getInt(i);
		}
		// setCurrentIndex turns an index out of range for the read tracks into -1.
		playlist.setCurrentIndex(json.optInt("currentIndex", -1));
		return playlist;
	}

	/**
	 * The JSON file in the app's files that a manager's LOAD reads and SAVE writes. A manager cancels
	 * a load from the main thread by setting state to CANCELLED; the load stops at its next read.
	 */
	static class PlaylistStore
	{
		/**
		 * PENDING until start(); DONE only when finish() still finds RUNNING, so a cancel made
		 * while running is kept.
		 */
		enum PlaylistFileState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile so that the worker reading the file sees a cancel set on the main thread.
		 */
		volatile PlaylistFileState state = PlaylistFileState.PENDING;
		/** The file's modification time, as load found it. */
		long lastModified;
		private final Playlist playlist;
		private String text;

		PlaylistStore()
		{
			this(null);
		}

		/** A store that saves playlist. */
		PlaylistStore(Playlist playlist)
		{
			this.playlist = playlist;
		}

		boolean isPending()
		{
			return state == PlaylistFileState.PENDING;
		}

		boolean isRunning()
		{
			return state == PlaylistFileState.RUNNING;
		}

		boolean isCancelled()
		{
			return state == PlaylistFileState.CANCELLED;
		}

		boolean hasFailed()
		{
			return state == PlaylistFileState.FAILED;
		}

		/** Reads the file; a missing one throws FileNotFoundException. */
		void load(Context context, String filename) throws IOException
		{
			// start() refuses once cancelled, leaving text null.
			if (!start())
				return;
			// File.lastModified gives 0 for a file that does not exist, which is recorded before
			// the open throws.
			lastModified = context.getFileStreamPath(filename).lastModified();
			StringBuilder content = new StringBuilder();
			try (Reader in = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))
			{
				char[] buffer = new char[4096];
				for (int n; (n = in.read(buffer)) != -1; )
				{
					// Returns without finish(), so state stays CANCELLED and readPlaylist later
					// throws because text was never set.
					if (isCancelled())
						return;
					content.append(buffer, 0, n);
				}
			}
			catch (IOException e)
			{
				// Marks FAILED before rethrowing so hasFailed() reports it.
				state = PlaylistFileState.FAILED;
				throw e;
			}
			text = content.toString();
			finish();
		}

		/** The playlist the loaded file holds; a file that holds none throws IOException. */
		Playlist readPlaylist(Context context) throws IOException
		{
			// Null when load was skipped, cancelled or failed.
			if (text == null)
				throw new IOException("No playlist loaded");
			try
			{
				return fromJson(new JSONObject(text));
			}
			catch (JSONException | IllegalArgumentException e)
			{
				throw new IOException("Not a playlist: " + e.getMessage(), e);
			}
		}

		/**
		 * Writes the playlist given to the constructor, replacing the whole file in private mode.
		 */
		void save(Context context, String filename) throws IOException
		{
			if (!start())
				return;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException | JSONException e)
			{
				state = PlaylistFileState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			finish();
		}

		/**
		 * Synchronized with finish() so a check and change of state cannot interleave between
		 * them. Note that a cancel from outside writes state directly.
		 */
		private synchronized boolean start()
		{
			if (isCancelled())
				return false;
			state = PlaylistFileState.RUNNING;
			return true;
		}

		private synchronized void finish()
		{
			if (state == PlaylistFileState.RUNNING)
				state = PlaylistFileState.DONE;
		}
	}

	/**
	 * Builds a playlist from the track resource arrays: a row of type m3u is fetched and unfolded
	 * into its entries, any other row is one track of the type it names. cancel() may come from
	 * another thread; the expansion stops at the next row or list line.
	 */
	static class PlaylistExpander extends Playlist
	{
		/**
		 * Moves only through move(): PENDING to EXPANDING, then to DONE or FAILED; cancel() may
		 * set CANCELLED from any state.
		 */
		private enum ExpanderState
		{
			PENDING, EXPANDING, DONE, FAILED, CANCELLED
		}

		/** "folder/name": the id of the playlist, and its folder unless one is set. */
		String cacheKey;
		/**
		 * Guarded by this, since cancel() and the is-checks may run on a thread other than the
		 * expanding one.
		 */
		private ExpanderState state = ExpanderState.PENDING;

		PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/** Titled after the screen that builds it. */
		PlaylistExpander(Context context)
		{
			// Its id stays null until build falls back to cacheKey.
			this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
		}

		synchronized boolean isPending()
		{
			return state == ExpanderState.PENDING;
		}

		synchronized boolean isExpanding()
		{
			return state == ExpanderState.EXPANDING;
		}

		synchronized boolean isCancelled()
		{
			return state == ExpanderState.CANCELLED;
		}

		synchronized void cancel()
		{
			state = ExpanderState.CANCELLED;
		}

		PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
		{
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
				resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		/** One row per file; a missing title or description is empty. */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Only the first call expands; any later call, or one after cancel(), returns this
			// unchanged.
			if (!move(ExpanderState.PENDING, ExpanderState.EXPANDING))
				return this;
			try
			{
				// The cancel check runs before each row, so tracks added so far stay in items.
				for (int i = 0; i < files.length && !isCancelled(); i++)
				{
					String rowTitle = i < titles.length ? titles[i] : "";
					String rowDescription = i < descriptions.length ? descriptions[i] : "";
					// types must be at least as long as files; each row's type is matched without
					// regard to case or surrounding spaces.
					if (TYPE_M3U.equalsIgnoreCase(types[i].trim()))
						unfold(files[i], rowTitle, rowDescription);
					else
						items.add(new AudioItem(files[i], rowTitle, rowDescription, AudioItem.Type.of(types[i])));
				}
			}
			catch (IOException e)
			{
				// A failed fetch ends the loop at that row. The DONE move below then fails because
				// the state is no longer EXPANDING, so build returns null.
				e.printStackTrace();
				move(ExpanderState.EXPANDING, ExpanderState.FAILED);
			}
			move(ExpanderState.EXPANDING, ExpanderState.DONE);
			return this;
		}

		/**
		 * Fetches the M3U list at url and adds its entries, relative ones resolved against url. An
		 * #EXTINF line gives the next entry's title; its length -1 makes that entry a live stream.
		 */
		private void unfold(String url, String rowTitle, String rowDescription) throws IOException
		{
			URL base = new URL(url);
			HttpURLConnection fetching = (HttpURLConnection) base.openConnection();
			// Connect and read timeouts of 15 and 30 seconds keep a stalled server from holding
			// the expansion forever.
			fetching.setConnectTimeout(15000);
			fetching.setReadTimeout(30000);
			try
			{
				int code = fetching.getResponseCode();
				// Any status outside 200 to 299 fails the whole expansion.
				if (code / 100 != 2)
					throw new IOException("HTTP " + code + " for " + url);
				BufferedReader in = new BufferedReader(new InputStreamReader(fetching.getInputStream(), StandardCharsets.UTF_8));
				String entryTitle = null;
				boolean live = false;
				// Blank lines and other # lines are skipped; a cancel stops reading before the
				// next line.
				for (String line; (line = in.readLine()) != null && !isCancelled(); )
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						// Example: "#EXTINF:-1,Radio" leaves "-1,Radio" after the 8-character tag,
						// so the entry is live and titled "Radio". A line with no comma sets no
						// title.
						live = line.substring(8).trim().startsWith("-");
						entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#"))
					{
						// Resolving against base keeps absolute entries as they are and puts a
						// bare file name beside the list itself. Entries without their own title
						// take the row's title.
						items.add(new AudioItem(new URL(base, line).toString(), entryTitle != null ? entryTitle : rowTitle,
							rowDescription, live ? AudioItem.Type.STREAM : AudioItem.Type.REMOTE));
						// Reset so that one #EXTINF applies only to the entry right after it.
						entryTitle = null;
						live = false;
					}
				}
			}
			finally
			{
				// Runs on success, on failure and on cancel alike, releasing the connection.
				fetching.disconnect();
			}
		}

		/** The playlist built so far; null when the expansion failed or was cancelled. */
		Playlist build()
		{
			// Only the state check is locked; the copy reads items after it.
			synchronized (this)
			{
				if (state == ExpanderState.FAILED || state == ExpanderState.CANCELLED)
					return null;
			}
			Playlist playlist = new Playlist(this);
			// Example: cacheKey "podcasts/show" with no id and no folder gives id "podcasts/show"
			// and folder "podcasts". An id with no slash, or only a leading one, sets no folder.
			if (playlist.id == null)
				playlist.id = cacheKey;
			int slash = playlist.id != null ? playlist.id.lastIndexOf('/') : -1;
			if (playlist.folder == null && slash > 0)
				playlist.folder = playlist.id.substring(0, slash);
			return playlist;
		}

		/**
		 * A compare-and-set on state, so a move from a state that has since changed, such as after
		 * cancel(), does nothing.
		 */
		private synchronized boolean move(ExpanderState from, ExpanderState to)
		{
			if (state != from)
				return false;
			state = to;
			return true;
		}
	}
}
