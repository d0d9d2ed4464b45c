package com.ixvelin.aghanimachhor5;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A playlist file in the app's files directory: the time it was saved, then the whole playlist.
 * The playlist managers cancel a store by setting state to CANCELLED from the main thread. The
 * read, write and playlist calls come under each name the managers call them by.
 */
public class PlaylistFileStore extends PlaylistTask {
    /**
     * When the playlist was saved, in milliseconds since the epoch; set by the read call.
     */
    long timestamp;
    private Playlist playlist;

    public PlaylistFileStore() {
    }

    public PlaylistFileStore(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads the save time and the playlist. Nothing is read once the store is cancelled.
     *
     * @throws FileNotFoundException when there is no such file
     * @throws IOException           when the file can't be read as a playlist
     */
    public void load(Context context, String filename) throws IOException {
        if (this.state == TaskState.CANCELLED) {
            return;
        }
        this.state = TaskState.RUNNING;
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            this.timestamp = in.readLong();
            this.playlist = (Playlist) in.readObject();
        } catch (IOException e) {
            this.state = TaskState.FAILED;
            throw e;
        } catch (ClassNotFoundException | ClassCastException e) {
            this.state = TaskState.FAILED;
            throw new IOException("Not a playlist file: " + filename, e);
        }
        finish();
    }

    public void readFromFile(Context context, String filename) throws IOException {
        load(context, filename);
    }

    public void readFile(Context context, String filename) throws IOException {
        load(context, filename);
    }

    public void read(Context context, String filename) throws IOException {
        load(context, filename);
    }

    public void readHeader(Context context, String filename) throws IOException {
        load(context, filename);
    }

    public void open(Context context, String filename) throws IOException {
        load(context, filename);
    }

    public Playlist getPlaylist(Context context) {
        return this.playlist;
    }

    public Playlist toPlaylist(Context context) {
        return getPlaylist(context);
    }

    public Playlist readPlaylist(Context context) {
        return getPlaylist(context);
    }

    /**
     * Writes the current time and the playlist, replacing the file.
     */
    public void save(Context context, String filename) throws IOException {
        this.state = TaskState.RUNNING;
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            this.timestamp = System.currentTimeMillis();
            out.writeLong(this.timestamp);
            out.writeObject(this.playlist);
        } catch (IOException e) {
            this.state = TaskState.FAILED;
            throw e;
        }
        finish();
    }

    public void writeToFile(Context context, String filename) throws IOException {
        save(context, filename);
    }

    public void writeFile(Context context, String filename) throws IOException {
        save(context, filename);
    }

    public void write(Context context, String filename) throws IOException {
        save(context, filename);
    }

    private void finish() {
        if (this.state != TaskState.CANCELLED) {
            this.state = TaskState.FINISHED;
        }
    }

    public boolean hasFailed() {
        return this.state == TaskState.FAILED;
    }

    public boolean hasError() {
        return hasFailed();
    }

    public boolean isFailed() {
        return hasFailed();
    }
}
