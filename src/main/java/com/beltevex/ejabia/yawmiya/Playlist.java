package com.beltevex.ejabia.yawmiya;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A playlist: its id, its title and four parallel track arrays, one entry per track in each.
 */
final class Playlist {
	final String id;
	final String title;
	final String[] files;
	final String[] titles;
	final String[] descriptions;
	final String[] trackTypes;

	private Playlist(final String id, final String title, final String[] files, final String[] titles,
			final String[] descriptions, final String[] trackTypes) {
		this.id = id;
		this.title = title;
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.trackTypes = trackTypes;
	}

	/**
	 * The playlist's file among the app's private files: a header holding the save time, then the
	 * playlist. Setting state to CANCELLED from another thread stops the store at its next step.
	 */
	static final class PlaylistStore {
		enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/** Opens every playlist file, so that an unrelated or broken file is not taken for one. */
		private static final int MAGIC = 0x59504c31;

		volatile State state = State.IDLE;
		/** The save time read by load() or written by save(). */
		volatile long timestamp;

		private final Playlist playlist;
		private String filename;

		PlaylistStore() {
			this(null);
		}

		PlaylistStore(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the header only. A missing file throws FileNotFoundException; an empty file or an
		 * unreadable header leaves the store failed.
		 */
		void load(final Context context, final String filename) throws IOException {
			if (!enter(State.LOADING)) {
				return;
			}
			final DataInputStream in = open(context, filename);
			try {
				if (in.readInt() != MAGIC) {
					enter(State.FAILED);
					return;
				}
				this.timestamp = in.readLong();
				this.filename = filename;
				enter(State.LOADED);
			} catch (final EOFException e) {
				enter(State.FAILED);
			} finally {
				in.close();
			}
		}

		/**
		 * Reads the playlist of the file that load() accepted. A broken body throws IOException;
		 * a cancelled read returns null.
		 */
		Playlist read(final Context context) throws IOException {
			if (!enter(State.LOADING)) {
				return null;
			}
			final DataInputStream in = open(context, this.filename);
			try {
				in.readInt();
				in.readLong();
				final String id = in.readUTF();
				final String title = in.readUTF();
				final int count = in.readInt();
				final ArrayList<String> files = new ArrayList<>();
				final ArrayList<String> titles = new ArrayList<>();
				final ArrayList<String> descriptions = new ArrayList<>();
				final ArrayList<String> trackTypes = new ArrayList<>();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						return null;
					}
					files.add(in.readUTF());
					titles.add(in.readUTF());
					descriptions.add(in.readUTF());
					trackTypes.add(in.readUTF());
				}
				enter(State.LOADED);
				return new Playlist(id, title, files.toArray(new String[0]), titles.toArray(new String[0]),
						descriptions.toArray(new String[0]), trackTypes.toArray(new String[0]));
			} catch (final IOException e) {
				enter(State.FAILED);
				throw e;
			} finally {
				in.close();
			}
		}

		/**
		 * Writes the header with the current time, then the playlist. A cancelled or failed save
		 * removes the partial file and throws IOException.
		 */
		void save(final Context context, final String filename) throws IOException {
			if (!enter(State.SAVING)) {
				throw new InterruptedIOException("Saving " + filename + " was cancelled");
			}
			final long now = System.currentTimeMillis();
			boolean written = false;
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE)));
			try {
				out.writeInt(MAGIC);
				out.writeLong(now);
				out.writeUTF(this.playlist.id);
				out.writeUTF(this.playlist.title);
				out.writeInt(this.playlist.files.length);
				for (int i = 0; i < this.playlist.files.length; i++) {
					if (isCancelled()) {
						throw new InterruptedIOException("Saving " + filename + " was cancelled");
					}
					out.writeUTF(this.playlist.files[i]);
					out.writeUTF(this.playlist.titles[i]);
					out.writeUTF(this.playlist.descriptions[i]);
					out.writeUTF(this.playlist.trackTypes[i]);
				}
				out.flush();
				written = true;
			} finally {
				out.close();
				if (!written) {
					context.deleteFile(filename);
					enter(State.FAILED);
				}
			}
			this.timestamp = now;
			enter(State.SAVED);
		}

		boolean isLoading() {
			return this.state == State.LOADING;
		}

		boolean isSaving() {
			return this.state == State.SAVING;
		}

		boolean isCancelled() {
			return this.state == State.CANCELLED;
		}

		boolean isFailed() {
			return this.state == State.FAILED;
		}

		private DataInputStream open(final Context context, final String filename) throws IOException {
			try {
				return new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			} catch (final IOException e) {
				enter(State.FAILED);
				throw e;
			}
		}

		/** Moves to the given state unless cancelled; false when cancelled. */
		private boolean enter(final State next) {
			if (isCancelled()) {
				return false;
			}
			this.state = next;
			return true;
		}
	}

	/**
	 * Builds a playlist from the tracks copied into its fields and those added with addTracks().
	 */
	static final class PlaylistBuilder {
		private enum Stage { PENDING, RUNNING, DONE, CANCELLED }

		final String id;
		final String title;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;

		private volatile Stage stage = Stage.PENDING;

		PlaylistBuilder(final String id, final String title) {
			this.id = id;
			this.title = title;
		}

		/** Appends the four arrays to the tracks held so far. */
		PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] trackTypes) {
			this.files = join(this.files, files);
			this.titles = join(this.titles, titles);
			this.descriptions = join(this.descriptions, descriptions);
			this.trackTypes = join(this.trackTypes, trackTypes);
			return this;
		}

		/**
		 * @return  the playlist, or null when the four arrays differ in length or when cancel()
		 *          came first.
		 */
		Playlist build() {
			if (isCancelled()) {
				return null;
			}
			this.stage = Stage.RUNNING;
			final String[] files = join(this.files, null);
			final String[] titles = join(this.titles, null);
			final String[] descriptions = join(this.descriptions, null);
			final String[] trackTypes = join(this.trackTypes, null);
			Playlist playlist = null;
			if (titles.length == files.length && descriptions.length == files.length
					&& trackTypes.length == files.length) {
				playlist = new Playlist(this.id, this.title, files, titles, descriptions, trackTypes);
			}
			if (isCancelled()) {
				return null;
			}
			this.stage = Stage.DONE;
			return playlist;
		}

		void cancel() {
			this.stage = Stage.CANCELLED;
		}

		boolean isCancelled() {
			return this.stage == Stage.CANCELLED;
		}

		boolean isPending() {
			return this.stage == Stage.PENDING;
		}

		boolean isRunning() {
			return this.stage == Stage.RUNNING;
		}

		/** A new array of head's entries followed by tail's; null counts as empty. */
		private static String[] join(final String[] head, final String[] tail) {
			final String[] first = head == null ? new String[0] : head;
			final String[] joined = Arrays.copyOf(first, first.length + (tail == null ? 0 : tail.length));
			if (tail != null) {
				System.arraycopy(tail, 0, joined, first.length, tail.length);
			}
			return joined;
		}
	}
}
