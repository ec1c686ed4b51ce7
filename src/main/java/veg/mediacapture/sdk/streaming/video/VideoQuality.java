/*
 * Holds one video track's settings as five public ints with value equality: clone copies all five
 * fields, equals compares all five, and hashCode mixes them so equal settings hash alike.
 */
package veg.mediacapture.sdk.streaming.video;

/**
 * Size, frame rate, bitrate (bit/s) and orientation (degrees) of a video track.
 */
public class VideoQuality {
    public static final VideoQuality defaultVideoQuality = new VideoQuality(1280, 720, 30, 2000000, 0);

    public int resX;
    public int resY;
    public int framerate;
    public int bitrate;
    public int orientation;

    public VideoQuality(int resX, int resY, int framerate, int bitrate, int orientation) {
        this.resX = resX;
        this.resY = resY;
        this.framerate = framerate;
        this.bitrate = bitrate;
        this.orientation = orientation;
    }

    public VideoQuality clone() {
        return new VideoQuality(resX, resY, framerate, bitrate, orientation);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VideoQuality))
            return false;
        VideoQuality q = (VideoQuality) o;
        return q.resX == resX && q.resY == resY && q.framerate == framerate && q.bitrate == bitrate
                && q.orientation == orientation;
    }

    @Override
    public int hashCode() {
        // For the default 1280x720, 30 fps, 2000000 bit/s and 0 degrees, this gives
        // ((1280*31+720)*31+30)*31 = 38825330, then adds 2000000 and 0 for 40825330.
        return ((resX * 31 + resY) * 31 + framerate) * 31 + bitrate + orientation;
    }
}
