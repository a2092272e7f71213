package velsarex.digital.signage;

/** State shared by the classes that extend it (DeviceInfo, OttView, TvInputSwitcher). */
public class GlobalVariables {
    public static final String TAG = "velsarex";

    /** Set when TvInputSwitcher has switched the screen to an HDMI/TV input. */
    public static boolean playingHDMI = false;
}
