package app.model;

public class MediaInfo {

    public long duration;

    public String path;

    public String title;
    public String artist;
    public String album;

}
