package pridaza.fluce.utilities;

import java.io.Serializable;
import java.util.HashMap;

// Simple class to organize the video variants
public class VideoVariants implements Serializable {

    /**
     * Maps bitrate to URL; duplicate bitrates overwrite each other.
     */
    public HashMap<Integer, String> bitrates;

    // Constructor
    public VideoVariants() {
        bitrates = new HashMap<>();
    }

}
