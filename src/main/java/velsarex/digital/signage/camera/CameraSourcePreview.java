package velsarex.digital.signage.camera;

// Camera preview holder; SecondScreenPresentation only declares a field of this type.
public class CameraSourcePreview {
}
