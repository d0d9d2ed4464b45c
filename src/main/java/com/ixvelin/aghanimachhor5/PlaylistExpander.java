/*
 * Fills one Playlist that it holds from construction. The property setters write its fields at
 * once, while addTracks only stores four parallel arrays; build then appends one Track per array
 * index to the given tracks and returns that same Playlist. build sets state to RUNNING and then
 * FINISHED, cancel sets CANCELLED, and build tests isCancelled before, during and after its loop.
 * Collections passed in are copied, so later changes to the caller's list or map do not reach the
 * playlist.
 */
package com.ixvelin.aghanimachhor5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a new Playlist from an existing one's id and properties, its tracks, and one more track
 * for each entry of the string-array resources it is given. A cancel may come from another thread
 * while it builds. The setters come under each name the playlist managers call them by.
 */
public class PlaylistExpander extends PlaylistTask {
    private final Playlist playlist = new Playlist();
    /**
     * Empty by default, so a build without addTracks adds no tracks and never touches the other
     * three arrays, which stay null.
     */
    private String[] files = new String[0];
    private String[] titles;
    private String[] descriptions;
    private String[] trackTypes;

    public PlaylistExpander(String id, String name) {
        this.playlist.id = id;
        this.playlist.name = name;
    }

    /**
     * Leaves the name null until withTitle or setTitle sets it.
     */
    public PlaylistExpander(String id, List<Playlist.Track> tracks) {
        this.playlist.id = id;
        withTracks(tracks);
    }

    public PlaylistExpander withTracks(List<Playlist.Track> tracks) {
        // build appends to this copy, so the caller's list never gains the array tracks; a null
        // list throws NullPointerException.
        this.playlist.tracks = new ArrayList<>(tracks);
        return this;
    }

    public PlaylistExpander setTracks(List<Playlist.Track> tracks) {
        return withTracks(tracks);
    }

    public PlaylistExpander withItems(List<Playlist.Track> tracks) {
        return withTracks(tracks);
    }

    public PlaylistExpander withTitle(String title) {
        this.playlist.name = title;
        return this;
    }

    public PlaylistExpander setTitle(String title) {
        return withTitle(title);
    }

    public PlaylistExpander withDescription(String description) {
        this.playlist.description = description;
        return this;
    }

    public PlaylistExpander setDescription(String description) {
        return withDescription(description);
    }

    public PlaylistExpander withCategory(String category) {
        this.playlist.category = category;
        return this;
    }

    public PlaylistExpander setCategory(String category) {
        return withCategory(category);
    }

    public PlaylistExpander withImage(String image) {
        this.playlist.image = image;
        return this;
    }

    public PlaylistExpander withImageUrl(String imageUrl) {
        return withImage(imageUrl);
    }

    public PlaylistExpander setImage(String image) {
        return withImage(image);
    }

    public PlaylistExpander withCreated(long created) {
        this.playlist.created = created;
        return this;
    }

    public PlaylistExpander withCreatedAt(long createdAt) {
        return withCreated(createdAt);
    }

    public PlaylistExpander setCreationTime(long creationTime) {
        return withCreated(creationTime);
    }

    public PlaylistExpander withTimestamp(long timestamp) {
        return withCreated(timestamp);
    }

    public PlaylistExpander setTimestamp(long timestamp) {
        return withCreated(timestamp);
    }

    public PlaylistExpander withAttributes(Map<String, String> attributes) {
        // Copied like the tracks; a null map throws NullPointerException.
        this.playlist.attributes = new HashMap<>(attributes);
        return this;
    }

    public PlaylistExpander withSettings(Map<String, String> settings) {
        return withAttributes(settings);
    }

    public PlaylistExpander withMetadata(Map<String, String> metadata) {
        return withAttributes(metadata);
    }

    public PlaylistExpander setTags(List<String> tags) {
        this.playlist.tags = new ArrayList<>(tags);
        return this;
    }

    public PlaylistExpander setPosition(int position) {
        this.playlist.position = position;
        return this;
    }

    public PlaylistExpander setShuffled(boolean shuffled) {
        this.playlist.shuffled = shuffled;
        return this;
    }

    public PlaylistExpander setAlbum(String album) {
        this.playlist.album = album;
        return this;
    }

    public PlaylistExpander setArtist(String artist) {
        this.playlist.artist = artist;
        return this;
    }

    public PlaylistExpander setGenre(String genre) {
        this.playlist.genre = genre;
        return this;
    }

    /**
     * Each entry of files becomes a track, with the entries of the same index in the other three
     * arrays. They are added after the tracks given, whatever the order of the calls.
     */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        // Only the array references are kept, and a later call replaces all four. titles,
        // descriptions and trackTypes must be at least as long as files, or build throws
        // ArrayIndexOutOfBoundsException at the first missing index. Example: with 2 given tracks
        // and files of length 3, tracks 0 and 1 are the given ones and tracks 2 to 4 come from the
        // arrays.
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        return this;
    }

    public PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        return addTracks(files, titles, descriptions, trackTypes);
    }

    /**
     * Returns the new playlist, or null when cancelled.
     */
    public Playlist build() {
        if (isCancelled()) {
            return null;
        }
        this.state = TaskState.RUNNING;
        // A cancel seen in the middle of the loop stops the adding; the tracks added so far stay
        // on the playlist, but build returns null.
        for (int i = 0; i < this.files.length && !isCancelled(); i++) {
            this.playlist.tracks.add(new Playlist.Track(this.files[i], this.titles[i], this.descriptions[i], this.trackTypes[i]));
        }
        if (isCancelled()) {
            return null;
        }
        this.state = TaskState.FINISHED;
        return this.playlist;
    }

    public Playlist expand() {
        return build();
    }

    public void cancel() {
        // A cancel after build has finished changes only the state; the playlist already returned
        // is untouched.
        this.state = TaskState.CANCELLED;
    }
}
