// libShutterStream: the native side of SSMainFrame. It holds the main frame and the preview
// surface, and starts and stops the camera plug-in that registered itself.
#include "SSPlugin.h"

#include <mutex>

static jobject g_mainFrame = nullptr;
static jobject g_previewSurface = nullptr;
// Taken while drawing and while the preview surface is let go, so that no drawing outlives it.
static std::mutex g_previewSurfaceLock;
static const SSCameraPlugin* g_cameraPlugin = nullptr;

static jmethodID methodOf(JNIEnv* env, jobject object, const char* name, const char* signature)
{
    jclass objectClass = env->GetObjectClass(object);
    jmethodID method = env->GetMethodID(objectClass, name, signature);
    env->DeleteLocalRef(objectClass);
    return method;
}

extern "C" void SSRegisterCameraPlugin(const SSCameraPlugin* plugin)
{
    g_cameraPlugin = plugin;
}

extern "C" void SSEnframeCameraControlsView(JNIEnv* env, jobject view)
{
    env->CallVoidMethod(g_mainFrame, methodOf(env, g_mainFrame, "enframeCameraControlsView", "(Landroid/view/View;)V"), view);
}

extern "C" void SSSetMainViewAspectRatio(JNIEnv* env, jint width, jint height)
{
    env->CallVoidMethod(g_mainFrame, methodOf(env, g_mainFrame, "setMainViewAspectRatio", "(II)V"), width, height);
}

extern "C" void SSDrawPreviewBitmap(JNIEnv* env, jobject bitmap)
{
    std::lock_guard<std::mutex> lock(g_previewSurfaceLock);
    if (nullptr == g_previewSurface)
        return;
    jobject canvas = env->CallObjectMethod(g_previewSurface,
        methodOf(env, g_previewSurface, "lockCanvas", "(Landroid/graphics/Rect;)Landroid/graphics/Canvas;"), nullptr);
    if (env->ExceptionCheck() || nullptr == canvas)
        return;
    jint canvasWidth = env->CallIntMethod(canvas, methodOf(env, canvas, "getWidth", "()I"));
    jint canvasHeight = env->CallIntMethod(canvas, methodOf(env, canvas, "getHeight", "()I"));
    jint bitmapWidth = env->CallIntMethod(bitmap, methodOf(env, bitmap, "getWidth", "()I"));
    jint bitmapHeight = env->CallIntMethod(bitmap, methodOf(env, bitmap, "getHeight", "()I"));
    env->CallIntMethod(canvas, methodOf(env, canvas, "save", "()I"));
    env->CallVoidMethod(canvas, methodOf(env, canvas, "scale", "(FF)V"),
        (jfloat)canvasWidth / bitmapWidth, (jfloat)canvasHeight / bitmapHeight);
    env->CallVoidMethod(canvas, methodOf(env, canvas, "drawBitmap", "(Landroid/graphics/Bitmap;FFLandroid/graphics/Paint;)V"),
        bitmap, 0.0f, 0.0f, nullptr);
    env->CallVoidMethod(canvas, methodOf(env, canvas, "restore", "()V"));
    env->CallVoidMethod(g_previewSurface, methodOf(env, g_previewSurface, "unlockCanvasAndPost", "(Landroid/graphics/Canvas;)V"), canvas);
    env->DeleteLocalRef(canvas);
}

static void releasePreviewSurface(JNIEnv* env)
{
    std::lock_guard<std::mutex> lock(g_previewSurfaceLock);
    if (nullptr != g_previewSurface)
        env->DeleteGlobalRef(g_previewSurface);
    g_previewSurface = nullptr;
}

extern "C" {

JNIEXPORT void JNICALL Java_com_milatro_shutterstream_SSMainFrame_mainFrameCreated(JNIEnv* env, jobject mainFrame)
{
    g_mainFrame = env->NewGlobalRef(mainFrame);
}

JNIEXPORT void JNICALL Java_com_milatro_shutterstream_SSMainFrame_cameraPermissionGranted(JNIEnv* env, jobject)
{
    if (nullptr != g_cameraPlugin)
        g_cameraPlugin->start(env);
}

JNIEXPORT void JNICALL Java_com_milatro_shutterstream_SSMainFrame_previewSurfaceCreated(JNIEnv* env, jobject, jobject surface)
{
    releasePreviewSurface(env);
    std::lock_guard<std::mutex> lock(g_previewSurfaceLock);
    g_previewSurface = env->NewGlobalRef(surface);
}

JNIEXPORT void JNICALL Java_com_milatro_shutterstream_SSMainFrame_previewSurfaceDestroyed(JNIEnv* env, jobject)
{
    releasePreviewSurface(env);
}

JNIEXPORT void JNICALL Java_com_milatro_shutterstream_SSMainFrame_mainFrameDestroyed(JNIEnv* env, jobject)
{
    if (nullptr != g_cameraPlugin)
        g_cameraPlugin->stop(env);
    releasePreviewSurface(env);
    env->DeleteGlobalRef(g_mainFrame);
    g_mainFrame = nullptr;
}

}
