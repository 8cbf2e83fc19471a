/*
 * Plain holder for a media file's path, size, resolution and duration.
 */
package app.model;

public class MediaInfo {

    public long duration;

    public String fileSize;

    public String filePath;
    public String resolution;
    public String durationText;

}
