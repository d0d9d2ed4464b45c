/*
 * Holds one playlist as plain serializable data. Its package-private fields are set directly by
 * PlaylistExpander and read back by getters, several of which return the same field. Track is a
 * nested immutable value whose four fields are set once by its constructor. The getters hand out
 * the live map and lists rather than copies, so a caller that changes them changes the playlist
 * itself.
 */
package com.ixvelin.aghanimachhor5;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A playlist: its tracks and properties. PlaylistExpander builds it and PlaylistFileStore writes it
 * whole. Several getters read one property under the names the playlist managers use.
 */
public class Playlist implements Serializable {
    /**
     * A fixed serialVersionUID lets Java serialization still read files written before a
     * compatible change to the fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * One track: its file, title, description and type.
     */
    public static class Track implements Serializable {
        /**
         * Track must be Serializable too, because the tracks list is written out with the
         * playlist.
         */
        private static final long serialVersionUID = 1L;

        private final String file;
        private final String title;
        private final String description;
        private final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }

        public String getFile() {
            return this.file;
        }

        public String getTitle() {
            return this.title;
        }

        public String getDescription() {
            return this.description;
        }

        public String getType() {
            return this.type;
        }
    }

    String id;
    /**
     * getName, getTitle and getSource all return this field.
     */
    String name;
    String description;
    String category;
    String image;
    long created;
    int position;
    boolean shuffled;
    String album;
    String artist;
    String genre;
    /**
     * These start empty rather than null, so getAttributes, getTags and getTracks on a new
     * playlist return empty collections.
     */
    Map<String, String> attributes = new HashMap<>();
    List<String> tags = new ArrayList<>();
    List<Track> tracks = new ArrayList<>();

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getTitle() {
        return this.name;
    }

    public String getSource() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public String getCategory() {
        return this.category;
    }

    public String getImageUrl() {
        return this.image;
    }

    public String getImage() {
        return this.image;
    }

    public long getCreatedAt() {
        return this.created;
    }

    public long getCreated() {
        return this.created;
    }

    public long getCreationTime() {
        return this.created;
    }

    public long getTimestamp() {
        return this.created;
    }

    public int getPosition() {
        return this.position;
    }

    public boolean isShuffled() {
        return this.shuffled;
    }

    public String getAlbum() {
        return this.album;
    }

    public String getArtist() {
        return this.artist;
    }

    public String getGenre() {
        return this.genre;
    }

    /**
     * getSettings and getMetadata return this same map.
     */
    public Map<String, String> getAttributes() {
        return this.attributes;
    }

    public Map<String, String> getSettings() {
        return this.attributes;
    }

    public Map<String, String> getMetadata() {
        return this.attributes;
    }

    public List<String> getTags() {
        return this.tags;
    }

    public List<Track> getTracks() {
        return this.tracks;
    }

    public List<Track> getItems() {
        return this.tracks;
    }
}
