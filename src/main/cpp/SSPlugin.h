// What the ShutterStream core (libShutterStream) and its camera plug-in (libMobileCamera) offer
// each other. The plug-in registers itself with the core when it is loaded (JNI_OnLoad).
#ifndef SS_PLUGIN_H
#define SS_PLUGIN_H

#include <jni.h>

struct SSCameraPlugin {
    // Creates the camera, initializes it and opens it.
    void (*start)(JNIEnv* env);
    // Stops the preview, closes the camera and the server, and releases the camera.
    void (*stop)(JNIEnv* env);
};

extern "C" {
void SSRegisterCameraPlugin(const SSCameraPlugin* plugin);
// Hands the camera controls panel to the main frame.
void SSEnframeCameraControlsView(JNIEnv* env, jobject view);
// Gives the preview view the camera's aspect ratio.
void SSSetMainViewAspectRatio(JNIEnv* env, jint width, jint height);
// Draws a preview bitmap, scaled, onto the preview surface, if there is one.
void SSDrawPreviewBitmap(JNIEnv* env, jobject bitmap);
}

#endif
