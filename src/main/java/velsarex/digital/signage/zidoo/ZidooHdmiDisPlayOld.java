package velsarex.digital.signage.zidoo;

// Zidoo (Realtek) HDMI-in display; SecondScreenPresentation only declares a field of this type.
public class ZidooHdmiDisPlayOld {
}
