// libMobileCamera: the camera plug-in. It registers itself with the ShutterStream core when it is
// loaded, drives SSMobileCamera and implements its native callbacks.
#include "SSPlugin.h"

static jobject g_camera = nullptr;
// Set when the camera reports that it can't be used (hardwareDisconnected).
static bool g_cameraLost = false;

static jmethodID methodOf(JNIEnv* env, jobject object, const char* name, const char* signature)
{
    jclass objectClass = env->GetObjectClass(object);
    jmethodID method = env->GetMethodID(objectClass, name, signature);
    env->DeleteLocalRef(objectClass);
    return method;
}

// Closes the camera device if one was opened; closing it again does nothing.
static void closeCamera(JNIEnv* env, jobject camera)
{
    jclass cameraClass = env->GetObjectClass(camera);
    jobject device = env->GetObjectField(camera, env->GetFieldID(cameraClass, "m_cameraDevice", "Landroid/hardware/camera2/CameraDevice;"));
    env->DeleteLocalRef(cameraClass);
    if (nullptr != device)
    {
        env->DeleteLocalRef(device);
        env->CallBooleanMethod(camera, methodOf(env, camera, "closeCamera", "()Z"));
    }
}

static void startCamera(JNIEnv* env)
{
    jclass cameraClass = env->FindClass("com/milatro/shutterstream/MobileCamera/SSMobileCamera");
    jobject camera = env->NewObject(cameraClass, env->GetMethodID(cameraClass, "<init>", "()V"));
    g_camera = env->NewGlobalRef(camera);
    env->DeleteLocalRef(camera);
    env->DeleteLocalRef(cameraClass);
    g_cameraLost = false;
    env->CallVoidMethod(g_camera, methodOf(env, g_camera, "pluginDidInitialized", "()V"));
    if (!env->ExceptionCheck() && !g_cameraLost)
        env->CallVoidMethod(g_camera, methodOf(env, g_camera, "openCamera", "()V"));
}

static void stopCamera(JNIEnv* env)
{
    if (nullptr == g_camera)
        return;
    env->CallVoidMethod(g_camera, methodOf(env, g_camera, "stopPreview", "()V"));
    closeCamera(env, g_camera);
    env->CallBooleanMethod(g_camera, methodOf(env, g_camera, "pluginWillClose", "()Z"));
    env->DeleteGlobalRef(g_camera);
    g_camera = nullptr;
}

static const SSCameraPlugin g_plugin = { startCamera, stopCamera };

extern "C" {

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM*, void*)
{
    SSRegisterCameraPlugin(&g_plugin);
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_milatro_shutterstream_MobileCamera_SSMobileCamera_hardwareOpenSucceeded(JNIEnv* env, jobject camera)
{
    jobject controlsView = env->CallObjectMethod(camera, methodOf(env, camera, "createCameraControlsView", "()Landroid/view/View;"));
    if (env->ExceptionCheck())
        return;
    SSEnframeCameraControlsView(env, controlsView);
    jobject previewSize = env->CallObjectMethod(camera, methodOf(env, camera, "startPreview", "()Landroid/util/Size;"));
    if (env->ExceptionCheck() || nullptr == previewSize)
        return;
    SSSetMainViewAspectRatio(env,
        env->CallIntMethod(previewSize, methodOf(env, previewSize, "getWidth", "()I")),
        env->CallIntMethod(previewSize, methodOf(env, previewSize, "getHeight", "()I")));
}

JNIEXPORT void JNICALL Java_com_milatro_shutterstream_MobileCamera_SSMobileCamera_previewPixelsAcquired(JNIEnv* env, jobject, jobject previewBitmap)
{
    SSDrawPreviewBitmap(env, previewBitmap);
}

JNIEXPORT void JNICALL Java_com_milatro_shutterstream_MobileCamera_SSMobileCamera_hardwareDisconnected(JNIEnv* env, jobject camera)
{
    g_cameraLost = true;
    closeCamera(env, camera);
}

}
