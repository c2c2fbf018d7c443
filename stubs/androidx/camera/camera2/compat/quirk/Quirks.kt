// Stand-ins for two device quirks of the camera library (androidx.camera), which isn't served here.
package androidx.camera.camera2.compat.quirk

class SmallDisplaySizeQuirk

class CloseCameraDeviceOnCameraGraphCloseQuirk
