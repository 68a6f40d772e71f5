/*
 * Maps a media type label to the file type filter used by the media counting steps.
 */
package com.lanveria.unity.jobs.functions;

public class MediaTypes {
    public static String mediaTypeFilter(String mediaType) {

        String fileExt = "";

        // Lowercased so "Photos" or "VIDEO" match; any other label returns an empty string.
        mediaType = mediaType.toLowerCase();

        if(mediaType.equals("photo") || mediaType.equals("photos")) {
            fileExt = "%jpeg";
        }
        else if(mediaType.equals("video") || mediaType.equals("videos")) {
            fileExt = "%.mp4";
        } else {
            return "";
        }

        return fileExt;
    }
}
