/*
 * Drives the back-facing camera through Camera2, streams downscaled preview JPEGs and full-size
 * still JPEGs to a socket client, and runs a small on-screen panel of exposure controls. The calls
 * must come in this order: setMainActivity, then pluginDidInitialized (which chooses the camera
 * and sizes and builds the RenderScript pipeline, image reader and callbacks), then openCamera
 * (whose open callback builds the two request builders), then createCameraControlsView (which
 * starts the socket and needs those builders). Socket commands reach handleServerSocketMessage
 * through a Handler, and replies go back through sendMessageToSocketHandler. Preview and still
 * capture share one device but swap sessions: m_imageDirectoryPath being null or not tells
 * cameraCaptureSessionConfigured whether to repeat preview requests or issue a single still
 * capture.
 */
package com.milatro.shutterstream.MobileCamera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.os.Handler;
import android.os.Message;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Range;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds camera, session, RenderScript and UI state for one camera; socket commands, camera
 * callbacks and panel events all read and change the same fields.
 */
public class SSMobileCamera {

    /**
     * Static, so it is shared by all instances; setMainActivity must run before
     * pluginDidInitialized, openCamera or createCameraControlsView, because each of them
     * dereferences it.
     */
    private static Activity m_mainActivity;
    private CameraDevice m_cameraDevice;
    private CameraCaptureSession m_cameraCaptureSession;
    /**
     * Left holding the characteristics of the back camera chosen in pluginDidInitialized; the
     * property queries and UI refreshes read ranges from it.
     */
    private CameraCharacteristics m_cameraCharacteristics;
    private ImageReader m_stillCaptureImageReader;
    /**
     * Assigned only after pluginDidInitialized gets past every camera check, so it stays null when
     * setup failed; pluginWillClose and createCameraControlsView test for that null.
     */
    private SSServerSocket m_serverSocket;
    /**
     * The bitmap and both RenderScript allocations are sized from this value, so all of them must
     * agree for copyTo to work.
     */
    private Size m_previewImageSize;
    private Size m_stillCaptureImageSize;
    private String m_cameraId;
    /**
     * Built in cameraDeviceOpened from TEMPLATE_PREVIEW, with the YUV allocation surface as its
     * target; every parameter change is mirrored here so that the live preview reflects it.
     */
    private CaptureRequest.Builder m_previewCaptureRequestBuilder;
    /**
     * Built from TEMPLATE_STILL_CAPTURE with the JPEG reader as its target; the
     * supported-parameter replies also read their current values from this builder.
     */
    private CaptureRequest.Builder m_stillImageCaptureRequestBuilder;
    /**
     * One bitmap reused for every preview frame, so the native consumer and the JPEG compressor
     * always see the newest frame, which overwrites the one before it.
     */
    private Bitmap m_previewBitmap;
    private Allocation m_previewYuvAllocation;
    private Allocation m_previewRgbAllocation;
    private CameraCaptureSession.StateCallback m_cameraSessionStateCallback;
    private CameraCaptureSession.CaptureCallback m_stillCaptureCallback;
    private View m_cameraControlsView;
    private MediaActionSound m_mediaActionSound;
    private CompoundButton.OnCheckedChangeListener m_toggleButtonsListener;
    private ScriptIntrinsicYuvToRGB m_previewScriptYuvToRgb;
    private Switch m_AEModeSwitch;
    /**
     * Used only as a mode flag: null means a preview session, and any non-null value, even the
     * empty string the socket passes, means the next configured session takes a still.
     */
    private String m_imageDirectoryPath;

    /**
     * Guarded by synchronized(this): FRAME_REQUESTED sets it, and the next preview frame reads it
     * and clears it, so each request yields at most one JPEG frame.
     */
    private Boolean m_previewIsSendingToClientSocket = false;
    /**
     * Set by every switch change and cleared once the new AE mode has been sent ahead of a frame
     * reply.
     */
    private Boolean m_AEModeIsChanged = false;

    /**
     * A power of ten used to show nanosecond exposure times as "1/N". With an upper exposure of
     * 1,000,000,000 ns, ten times that gives 1e9, and 10,000,000 ns then shows as about 1/100. It
     * stays 1 if the range is missing.
     */
    private long m_exposureTimeSecondsHelper = 1;

    public SSMobileCamera()
    {
    }

    /**
     * Finds the first back-facing camera, checks that it can output JPEG and YUV_420_888, picks
     * still and preview sizes, and builds the YUV-to-RGB pipeline, the JPEG reader and the session
     * callbacks. Any camera, security or argument error calls hardwareDisconnected and returns
     * before the socket is created.
     */
    public void pluginDidInitialized()
	{
        Context context = m_mainActivity.getApplicationContext();
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (null != cameraManager) {
            try {
                String[] availableCamerasIdList = cameraManager.getCameraIdList();

                // The loop breaks on the first back camera, so the characteristics kept here
                // belong to m_cameraId; with no back camera they belong to whichever camera was
                // listed last.
                m_cameraCharacteristics = null;
                for (String cameraId : availableCamerasIdList) {
                    m_cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                    Integer lensFacing = m_cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    if (lensFacing != null) {
                        if (CameraCharacteristics.LENS_FACING_BACK == lensFacing) {
                            m_cameraId = cameraId;
                            break;
                        }
                    }
                }

                // No back camera was found, so this throws into the catch below, which reports
                // hardwareDisconnected.
                if (null == m_cameraId) {
                    // Camera not found error
                    throw new CameraAccessException(CameraAccessException.CAMERA_ERROR);
                }

                StreamConfigurationMap configurationMap = m_cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (null != configurationMap) {
                    int[] outputFormats = configurationMap.getOutputFormats();
                    Boolean jpegFormatSupport = false;
                    Boolean yuv888FormatSupport = false;
                    // The labelled loop stops as soon as both required formats have been seen; if
                    // either is missing, the throw below ends setup.
                    formatCheck:
                    for (int format : outputFormats) {
                        if (ImageFormat.JPEG == format) {
                            jpegFormatSupport = true;
                            if (yuv888FormatSupport) {
                                break formatCheck;
                            }
                        }
                        if (ImageFormat.YUV_420_888 == format) {
                            yuv888FormatSupport = true;
                            if (jpegFormatSupport) {
                                break formatCheck;
                            }
                        }
                    }
                    if (!jpegFormatSupport || !yuv888FormatSupport) {
                        // Unsupported formats error
                        throw new CameraAccessException(CameraAccessException.CAMERA_ERROR);
                    }
                }

                // Acquire max still capture size
                Size[] outputSizes = configurationMap.getOutputSizes(ImageFormat.JPEG);
                // Starts at 0x0 so that the first size wins, then replaces the pick only when a
                // size is strictly larger in both width and height. Given 4000x3000 and then
                // 4000x2250, the pick stays 4000x3000.
                m_stillCaptureImageSize = new Size(0, 0);
                for (Size size : outputSizes) {
                    if (size.getWidth() > m_stillCaptureImageSize.getWidth() && size.getHeight() > m_stillCaptureImageSize.getHeight()) {
                        m_stillCaptureImageSize = size;
                    }
                }

                // Acquire preview size (default to min capture size)
                outputSizes = configurationMap.getOutputSizes(ImageFormat.YUV_420_888);
                // Picks the smallest YUV size that is at least 640x480 in both dimensions; the
                // first listed size stays the pick if no smaller size meets that floor.
                Size minPreviewSize = outputSizes[0];
                for (Size size : outputSizes) {
                    if (size.getWidth() <= minPreviewSize.getWidth() && size.getHeight() <= minPreviewSize.getHeight()
                            && size.getWidth() >= 640 && size.getHeight() >= 480) {
                        minPreviewSize = size;
                    }
                }
                // Find min preview size (w/ same aspect ratio as still capture)
                float minPreviewSizeRatio = (float) minPreviewSize.getWidth() / minPreviewSize.getHeight();
                float maxCaptureImageSizeRatio = (float) m_stillCaptureImageSize.getWidth() / m_stillCaptureImageSize.getHeight();
                // If the aspect ratios differ, each pass moves to the smallest size strictly
                // between the current preview size and the still size. When no size fits, the
                // still size itself is taken, whose ratio matches and ends the loop. From 720x480
                // (1.5), a pass might reach 1280x720 (1.78) and then 1440x1080 (1.33, a match with
                // 4000x3000).
                if (0 != Float.compare(minPreviewSizeRatio, maxCaptureImageSizeRatio)) {
                    Boolean aspectRatioFound = false;
                    while (aspectRatioFound == false) {
                        Size nextMinSize = m_stillCaptureImageSize;
                        for (Size size : outputSizes) {
                            if (size.getWidth() < nextMinSize.getWidth() && size.getHeight() < nextMinSize.getHeight()
                                    && size.getWidth() > minPreviewSize.getWidth() && size.getHeight() > minPreviewSize.getHeight()) {
                                nextMinSize = size;
                            }
                        }
                        minPreviewSize = nextMinSize;
                        minPreviewSizeRatio = (float) minPreviewSize.getWidth() / minPreviewSize.getHeight();
                        aspectRatioFound = 0 == Float.compare(minPreviewSizeRatio, maxCaptureImageSizeRatio);
                    }
                }
                m_previewImageSize = minPreviewSize;

                // ARGB_8888 matches the RGBA_8888 output allocation byte for byte, which
                // Allocation.copyTo into the bitmap needs.
                m_previewBitmap = Bitmap.createBitmap(m_previewImageSize.getWidth(), m_previewImageSize.getHeight(), Bitmap.Config.ARGB_8888);

                // Create render script objects
                RenderScript renderScript = RenderScript.create(context);

                // Set Allocation for YUV data
                Type.Builder yuvTypeBuilder = new Type.Builder(renderScript, Element.createPixel(renderScript, Element.DataType.UNSIGNED_8, Element.DataKind.PIXEL_YUV));
                yuvTypeBuilder.setX(m_previewImageSize.getWidth());
                yuvTypeBuilder.setY(m_previewImageSize.getHeight());
                yuvTypeBuilder.setYuvFormat(ImageFormat.YUV_420_888);
                // USAGE_IO_INPUT gives this allocation a Surface that the camera can fill;
                // USAGE_SCRIPT lets the YUV intrinsic read it.
                m_previewYuvAllocation = Allocation.createTyped(renderScript, yuvTypeBuilder.create(), Allocation.USAGE_IO_INPUT | Allocation.USAGE_SCRIPT);
                // Allocation buffer available listener
                Allocation.OnBufferAvailableListener onBufferAvailableListener = new Allocation.OnBufferAvailableListener() {
                    @Override
                    public void onBufferAvailable(Allocation allocation) {
                        previewAllocationBufferAvailable();
                    }
                };
                // Fires once for each new camera buffer; the handler must call ioReceive to take
                // in that frame.
                m_previewYuvAllocation.setOnBufferAvailableListener(onBufferAvailableListener);

                // Set Allocation for RGB data
                Type.Builder rgbTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
                rgbTypeBuilder.setX(m_previewImageSize.getWidth());
                rgbTypeBuilder.setY(m_previewImageSize.getHeight());
                // Output of the YUV-to-RGB conversion, with the same size as the input, and copied
                // into m_previewBitmap after each frame.
                m_previewRgbAllocation = Allocation.createTyped(renderScript, rgbTypeBuilder.create(), Allocation.USAGE_SCRIPT);

                // Preview scripts
                m_previewScriptYuvToRgb = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));

                // Holds at most one image, so stillCaptureImageReaderAvailable must close every
                // image it acquires before the next still can arrive.
                m_stillCaptureImageReader = ImageReader.newInstance(m_stillCaptureImageSize.getWidth(), m_stillCaptureImageSize.getHeight(), ImageFormat.JPEG, 1);

                ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        stillCaptureImageReaderAvailable();
                    }
                };
                // With a null handler, the listener runs on the looper of the thread making this
                // call.
                m_stillCaptureImageReader.setOnImageAvailableListener(onImageAvailableListener, null);

                // Plays the shutter sound when the exposure starts, and reports failure to the
                // client with the one-byte failure payload.
                this.m_stillCaptureCallback = new CameraCaptureSession.CaptureCallback() {

                    @Override
                    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                        super.onCaptureStarted(session, request, timestamp, frameNumber);
                        stillCaptureStarted();
                    }

                    @Override
                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                        super.onCaptureFailed(session, request, failure);
                        stillCaptureFailed();
                    }

                };

                // Both startPreview and captureImage create their sessions with this callback. A
                // failed configure does nothing, so m_cameraCaptureSession keeps the earlier
                // session.
                this.m_cameraSessionStateCallback = new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        cameraCaptureSessionConfigured(session);
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {

                    }
                };
            } catch (CameraAccessException e) {
                hardwareDisconnected();
                return;
            } catch (SecurityException e) {
                hardwareDisconnected();
                return;
            } catch (IllegalArgumentException e)
            {
                hardwareDisconnected();
                return;
            }

            // Created on the calling thread, so socket messages are handled there; only what, arg1
            // and arg2 are passed on, and any obj is ignored.
            Handler mainActivityHandler = new Handler()
            {
                @Override
                public void handleMessage(Message message)
                {
                    handleServerSocketMessage(message.what, message.arg1, message.arg2);
                }
            };
            // Created here but started only in createCameraControlsView, once the panel that its
            // messages update exists.
            m_serverSocket = new SSServerSocket(mainActivityHandler);

            this.m_mediaActionSound = new MediaActionSound();
            // Loading the click ahead of time lets stillCaptureStarted play it without a delay
            // when the exposure begins.
            m_mediaActionSound.load(MediaActionSound.SHUTTER_CLICK);

            Range<Long> exposuresTimeRange = m_cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            if (exposuresTimeRange != null)
            {
                // Multiplying by ten before taking the power of ten yields a scale one decade
                // higher than the range's own grid, which the "1/N" labels divide by.
                m_exposureTimeSecondsHelper = cameraValueDenominator(exposuresTimeRange.getUpper() * 10);
            }
        }
	}

	/**
	 * Dispatches one socket command by its what code; arg1 and arg2 carry property ids, values or
	 * lens steps, depending on the command.
	 */
	private void handleServerSocketMessage(int messageWhat, int messageArg1, int messageArg2)
    {
        switch(messageWhat)
        {
            // Runs under the same lock as the preview callback, so a frame already being converted
            // does not send after the stop.
            case 0:
                // Stop sending preview images
                synchronized (this)
                {
                    m_previewIsSendingToClientSocket = false;
                }
                break;
            case SSServerSocket.VIDEO_SURFACE_FORMAT:
                // Preview size
                sendMessageToSocketHandler(messageWhat, m_previewImageSize);
                break;
            case SSServerSocket.START_COMPRESSING:
                // Restart preview and report AE mode
                if (null != m_imageDirectoryPath) {
                    this.startPreview();
                }
                Integer aeMode = m_AEModeSwitch.isChecked() ? SSServerSocket.MOBILE_EXPOSURE_ON : SSServerSocket.MOBILE_EXPOSURE_OFF;
                sendMessageToSocketHandler(messageWhat, aeMode);
                break;
            case SSServerSocket.FRAME_REQUESTED:
                // Request next preview image, reporting a changed AE mode first
                if (m_AEModeIsChanged) {
                    ByteArrayOutputStream aeModeOutputStream = new ByteArrayOutputStream();
                    byte[] littleEndianBytes = SSServerSocket.bigToLittleEndian(SSServerSocket.CAMERAMODE_PROPERTY);
                    aeModeOutputStream.write(littleEndianBytes, 0, littleEndianBytes.length);
                    littleEndianBytes = SSServerSocket.bigToLittleEndian(m_AEModeSwitch.isChecked() ? SSServerSocket.MOBILE_EXPOSURE_ON : SSServerSocket.MOBILE_EXPOSURE_OFF);
                    aeModeOutputStream.write(littleEndianBytes, 0, littleEndianBytes.length);
                    sendMessageToSocketHandler(messageWhat, aeModeOutputStream);
                    m_AEModeIsChanged = false;
                }

                // Arms exactly one frame; previewAllocationBufferAvailable clears the flag when it
                // sends.
                synchronized (this)
                {
                    m_previewIsSendingToClientSocket = true;
                }
                break;
            case SSServerSocket.CAPTURE_IMAGE:
                // Passing an empty path switches to still mode. Success here means only that the
                // session was requested; the JPEG itself comes back later through the reader.
                if (!captureImage("")) {
                    stillCaptureFailed();
                }
                break;
            case SSServerSocket.SUPPORTED_PARAMETER:
                handleSupportedParametersCommand(messageArg1);
                break;
            // DRIVE_LENS puts its step code in arg1, while the other two put a parameter id in
            // arg1 and a value in arg2; FOCUS_MODE's arg1 is matched against FOCUS_OFF and
            // FOCUS_AUTO.
            case SSServerSocket.CHANGE_CURRENT_PARAMETER:
            case SSServerSocket.FOCUS_MODE:
            case SSServerSocket.DRIVE_LENS:
                int parameter;
                int parameterValue;
                if (SSServerSocket.DRIVE_LENS == messageWhat) {
                    parameter = SSServerSocket.DRIVE_LENS;
                    parameterValue = messageArg1;
                } else {
                    parameter = messageArg1;
                    parameterValue = messageArg2;
                }
                handleChangeParameter(parameter, parameterValue);
                break;
            case SSServerSocket.APPLICATION_CONNECTED:
                // Client connected
                TextView connectionTextView = m_cameraControlsView.findViewById(R.id.connectionInfo);
                connectionTextView.setText(R.string.ClientConnected);
                connectionTextView.setTextColor(Color.BLUE);
                // Turning the switch on runs toggleButtonChanged only if it was off, because the
                // listener fires only when the state changes.
                m_AEModeSwitch.setChecked(true);
                break;
            case SSServerSocket.APPLICATION_DISCONNECTED:
                // Client disconnected
                TextView serverSocketTextView = m_cameraControlsView.findViewById(R.id.connectionInfo);
                // After a disconnect the panel shows this device's address again, so the next
                // client can connect.
                InetAddress inetAddress = SSServerSocket.localIpAddress();
                if (inetAddress != null) {
                    String infoString = String.format(m_mainActivity.getResources().getString(R.string.ConnectionInfoText), inetAddress.getHostAddress());
                    serverSocketTextView.setText(infoString);
                    serverSocketTextView.setTextColor(Color.BLACK);
                }
                break;
            case SSServerSocket.SOCKETSERVER_ERROR:
                // Socket creation error
                TextView errorTextView = m_cameraControlsView.findViewById(R.id.connectionInfo);
                errorTextView.setText(R.string.CreateSocketError);
                break;
        }
    }

    /**
     * Builds one reply: the property id, then a count of entries, each an int value and a string
     * label, then the current value. Ints go through bigToLittleEndian. When the property is
     * unknown or unavailable, only the id and a current value of 0 are written.
     */
    private void handleSupportedParametersCommand(int supportedParametersId)
    {
        ByteArrayOutputStream supportedParametersOutputStream = new ByteArrayOutputStream();
        DataOutputStream supportedParametersDataStream = new DataOutputStream(supportedParametersOutputStream);
        dataStreamWriteInt(supportedParametersDataStream, supportedParametersId);
        int currentParameterV = -1;
        String parameterString = "";
        switch (supportedParametersId)
        {
            // Lists ISO values on a decade grid, sorted ascending, and snaps the current ISO down
            // onto it.
            case SSServerSocket.ISO_PROPERTY:
                // ISO
                Range<Integer> isoRange = m_cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                if (isoRange != null) {
                    Integer iso = m_stillImageCaptureRequestBuilder.get(CaptureRequest.SENSOR_SENSITIVITY);
                    if (null != iso) {
                        // For the range 100..3200 the step starts at 1000 and gives 1000, 2000 and
                        // 3000; the next pass uses a step of 100 with a ceiling of 900. The loop
                        // ends because 100 is not above the lower bound, and the tail adds 100
                        // through 900.
                        int maxValueToUse = (int)cameraValueDenominator(isoRange.getUpper());
                        int maxValueUsed = isoRange.getUpper();
                        List<Integer> allowedValues = new ArrayList<Integer>();
                        while (maxValueToUse > isoRange.getLower()) {
                            for (int i = maxValueToUse; i <= maxValueUsed; i += maxValueToUse) {
                                allowedValues.add(i);
                            }
                            maxValueUsed = maxValueToUse;
                            maxValueToUse /= 10;
                            maxValueUsed -= maxValueToUse;
                        }
                        for (int i = isoRange.getLower(); i <= maxValueUsed; i += maxValueToUse) {
                            allowedValues.add(i);
                        }
                        Collections.sort(allowedValues);
                        dataStreamWriteInt(supportedParametersDataStream, allowedValues.size());
                        for (Integer value : allowedValues) {
                            dataStreamWriteInt(supportedParametersDataStream, value);
                            parameterString = String.valueOf(value);
                            dataStreamWriteString(supportedParametersDataStream, parameterString);
                        }
                        // Snaps down to the current value's own decade: 250 uses a step of 100 and
                        // becomes 200. A result below the lower bound is raised by one step, and a
                        // changed value is written back to the still builder.
                        maxValueToUse = (int)cameraValueDenominator(iso);
                        currentParameterV = iso / maxValueToUse * maxValueToUse;
                        if (currentParameterV < isoRange.getLower()) {
                            currentParameterV += maxValueToUse;
                        }
                        if (iso != currentParameterV) {
                            m_stillImageCaptureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, currentParameterV);
                        }
                    }
                }
                break;
            // Aperture entries use array indexes as their values and "F" plus the f-number as
            // labels; the current value is the index whose aperture equals the builder's aperture
            // exactly.
            case SSServerSocket.APERTURE_PROPERTY:
                // APERTURE
                float[] apertureRange = m_cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
                if (apertureRange != null) {
                    Float aperture = m_stillImageCaptureRequestBuilder.get(CaptureRequest.LENS_APERTURE);
                    if (null != aperture) {
                        dataStreamWriteInt(supportedParametersDataStream, apertureRange.length);
                        for (int i = 0; i < apertureRange.length; i++) {
                            dataStreamWriteInt(supportedParametersDataStream, i);
                            if (0 == Float.compare(apertureRange[i], aperture)) {
                                currentParameterV = i;
                            }
                            parameterString = "F" + String.valueOf(apertureRange[i]);
                            dataStreamWriteString(supportedParametersDataStream, parameterString);
                        }
                    }
                }
                break;
            // Builds the same decade grid as ISO over the nanosecond exposure range. Values above
            // Integer.MAX_VALUE are dropped, because every entry is sent as an int.
            case SSServerSocket.SHUTTER_SPEED_PROPERTY:
                // SHUTTER SPEED
                Range<Long> exposuresTimeRange = m_cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
                if (exposuresTimeRange != null) {
                    Long exposureTime = m_stillImageCaptureRequestBuilder.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
                    if (null != exposureTime) {
                        // With a range of 10,000..1,000,000,000 the passes add 1e8..1e9, then
                        // 1e7..9e7, and so on down to 1e5..9e5; the tail adds 10,000..90,000 in
                        // steps of 10,000.
                        long maxValueToUse = cameraValueDenominator(exposuresTimeRange.getUpper());
                        List<Integer> allowedValues = new ArrayList<Integer>();
                        long maxValueUsed = exposuresTimeRange.getUpper();
                        while (maxValueToUse > exposuresTimeRange.getLower()) {
                            for (long i = maxValueToUse; i <= maxValueUsed; i += maxValueToUse) {
                                if (i <= Integer.MAX_VALUE) {
                                    allowedValues.add((int) i);
                                }
                            }
                            maxValueUsed = maxValueToUse;
                            maxValueToUse /= 10;
                            maxValueUsed -= maxValueToUse;
                        }
                        for (long i = exposuresTimeRange.getLower(); i <= maxValueUsed; i += maxValueToUse) {
                            if ( i <= Integer.MAX_VALUE) {
                                allowedValues.add((int)i);
                            }
                        }
                        Collections.sort(allowedValues);
                        dataStreamWriteInt(supportedParametersDataStream, allowedValues.size());
                        for (Integer value : allowedValues) {
                            dataStreamWriteInt(supportedParametersDataStream, value);
                            // Label as a fraction of a second: (1 / 10,000,000) * 1e9 is about
                            // 100, and the int cast truncates the product.
                            parameterString = String.format("1/%d", (int)((1.0f / value) * m_exposureTimeSecondsHelper));
                            dataStreamWriteString(supportedParametersDataStream, parameterString);
                        }

                        // Snapping uses the last step reached by the loop, not the exposure's own
                        // decade. With a step of 10,000, 33,333,333 becomes 33,330,000.
                        long exposureTimeHelper = (exposureTime / maxValueToUse) * maxValueToUse;
                        if (exposureTimeHelper < exposuresTimeRange.getLower()) {
                            exposureTimeHelper += maxValueToUse;
                        }
                        // If the snapped time does not fit in an int, the largest listed value is
                        // reported and applied instead.
                        if (exposureTimeHelper <= Integer.MAX_VALUE) {
                            currentParameterV = (int) exposureTimeHelper;
                        } else {
                            currentParameterV = allowedValues.get(allowedValues.size() - 1);
                        }
                        if (exposureTime != currentParameterV) {
                            m_stillImageCaptureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long) currentParameterV);
                        }
                    }
                }
                break;
            // Writes one entry per compensation step from lower to upper. The offset is 0 whenever
            // the lower bound is 0 or below, so a range of -12..12 gives 25 entries with values
            // and labels -12 to 12.
            case SSServerSocket.EXPOSURE_COMPENSATION_PROPERTY:
                // EXPOSURE COMPENSATION
                Range<Integer> aecRange = m_cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                if (aecRange != null) {
                    Integer aec = m_stillImageCaptureRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
                    if (null != aec) {
                        dataStreamWriteInt(supportedParametersDataStream, aecRange.getUpper() - aecRange.getLower() + 1);
                        int offset = Math.abs(Math.max(aecRange.getLower(), 0));
                        for (int i = aecRange.getLower(); i <= aecRange.getUpper(); i++) {
                            dataStreamWriteInt(supportedParametersDataStream, i + offset);
                            parameterString = String.valueOf(i);
                            dataStreamWriteString(supportedParametersDataStream, parameterString);
                        }
                        currentParameterV = aec + offset;
                    }
                }
                break;
            // Values are the device's AWB mode constants, with labels from
            // whiteBalanceNameFromIndex; the current value is set only when the builder's mode
            // appears in the list.
            case SSServerSocket.WHITE_BALANCE_PROPERTY:
                // WHITE BALANCE
                int[] availableAwbModes = m_cameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
                if (availableAwbModes != null) {
                    Integer awbMode = m_stillImageCaptureRequestBuilder.get(CaptureRequest.CONTROL_AWB_MODE);
                    if (null != awbMode) {
                        dataStreamWriteInt(supportedParametersDataStream, availableAwbModes.length);
                        for (int i = 0; i < availableAwbModes.length; i++) {
                            dataStreamWriteInt(supportedParametersDataStream, availableAwbModes[i]);
                            if (awbMode == availableAwbModes[i]) {
                                currentParameterV = awbMode;
                            }
                            parameterString = whiteBalanceNameFromIndex(availableAwbModes[i]);
                            dataStreamWriteString(supportedParametersDataStream, parameterString);
                        }
                    }
                }
                break;
        }
        // A current value still at -1, meaning the property was unavailable or not matched, is
        // sent as 0, so the reply always ends with an int.
        if (-1 != supportedParametersId) {
            if (-1 == currentParameterV) {
                currentParameterV = 0;
            }
            dataStreamWriteInt(supportedParametersDataStream, currentParameterV);
            try {
                supportedParametersDataStream.flush();
            }catch(IOException e){}
            // Send supported params
            sendMessageToSocketHandler(SSServerSocket.SUPPORTED_PARAMETER, supportedParametersOutputStream);
        }
    }

    /**
     * Applies one setting to both builders and updates the matching panel label, then reissues the
     * preview repeating request so the preview shows the change. Still settings take effect at the
     * next capture. Camera errors are swallowed.
     */
    private void handleChangeParameter(int parameter, int parameterValue)
    {
        switch(parameter)
        {
            case SSServerSocket.FOCUS_OFF:
                // Change AutoFocus to manual
                Float minimumFocusDistance = m_cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                // A minimum focus distance of 0 marks a fixed-focus lens in Camera2, so focus mode
                // is changed only on lenses that can focus.
                if (minimumFocusDistance != null && minimumFocusDistance > 0)
                {
                    m_stillImageCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                    m_previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                }
                break;
            case SSServerSocket.FOCUS_AUTO:
                // Change AutoFocus and start AutoFocus
                minimumFocusDistance = m_cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                if (minimumFocusDistance != null && minimumFocusDistance > 0)
                {
                    m_stillImageCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                    m_previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                    // The AF start trigger stays set in the preview builder and goes out with the
                    // repeating request issued at the end of this method.
                    m_previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                }
                break;
            case SSServerSocket.DRIVE_LENS:
                // Step the manual focus distance, clamped to the lens range
                minimumFocusDistance = m_cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                if (minimumFocusDistance != null)
                {
                    Float currentFocus = m_stillImageCaptureRequestBuilder.get(CaptureRequest.LENS_FOCUS_DISTANCE);
                    if (null != currentFocus) {
                        // Codes 25, 50 and 75 add 0.1, 0.5 and 1.0 diopters, and 125, 150 and 175
                        // subtract them; any other code only clamps the current distance.
                        switch (parameterValue) {
                            case 25:
                                currentFocus += 0.1f;
                                break;
                            case 50:
                                currentFocus += 0.5f;
                                break;
                            case 75:
                                currentFocus += 1.0f;
                                break;
                            case 125:
                                currentFocus -= 0.1f;
                                break;
                            case 150:
                                currentFocus -= 0.5f;
                                break;
                            case 175:
                                currentFocus -= 1.0f;
                                break;
                        }
                        // Clamps to 0 (infinity) up to the lens's closest focus: 9.8 with code 75
                        // gives 10.8, which is cut to a minimum focus distance of 10.
                        currentFocus = Math.max(0.0f, currentFocus);
                        currentFocus = Math.min(currentFocus, minimumFocusDistance);
                        m_stillImageCaptureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, currentFocus);
                        m_previewCaptureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, currentFocus);
                    }
                }
                break;
            case SSServerSocket.ISO_PROPERTY:
                // ISO
                m_stillImageCaptureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, parameterValue);
                m_previewCaptureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, parameterValue);
                TextView isoTextView = m_cameraControlsView.findViewById(R.id.isoTextView);
                isoTextView.setText(String.valueOf(parameterValue));
                break;
            case SSServerSocket.SHUTTER_SPEED_PROPERTY:
                // SHUTTER SPEED
                m_stillImageCaptureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long)parameterValue);
                m_previewCaptureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long)parameterValue);
                TextView timeTextView = m_cameraControlsView.findViewById(R.id.timeTextView);
                // Shows the new nanosecond value as a rounded "1/N" using the same scale as the
                // supported-parameter labels.
                timeTextView.setText(String.format("1/%.0f", (1.0f / parameterValue) * m_exposureTimeSecondsHelper));
                break;
            case SSServerSocket.EXPOSURE_COMPENSATION_PROPERTY:
                // EXPOSURE COMPENSATION
                m_stillImageCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, parameterValue);
                m_previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, parameterValue);
                Range<Integer> aecRange = m_cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                // Adds the same offset that the supported-parameter list used, so the label
                // matches the entry the client picked.
                int offset = Math.max(aecRange.getLower(), 0);
                TextView exposureTextView = m_cameraControlsView.findViewById(R.id.exposureTextView);
                exposureTextView.setText(String.valueOf(parameterValue + offset));
                break;
            case SSServerSocket.WHITE_BALANCE_PROPERTY:
                // WHITE BALANCE
                m_stillImageCaptureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, parameterValue);
                m_previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, parameterValue);
                TextView wbTextView = m_cameraControlsView.findViewById(R.id.whiteBalanceTextView);
                wbTextView.setText(whiteBalanceNameFromIndex(parameterValue));
                break;
            default:
                break;
        }
        try {
            m_cameraCaptureSession.setRepeatingRequest(m_previewCaptureRequestBuilder.build(), null, null);
        }
        catch(CameraAccessException e){}
        catch(IllegalStateException e){}
        catch(IllegalArgumentException e){}
    }

    /**
     * Runs for each camera frame: takes in the YUV buffer, converts it to RGBA, copies it into the
     * shared bitmap and hands that to native code. It then reads and clears the send flag in one
     * locked step, so a pending request gets exactly one JPEG at quality 50.
     */
    private void previewAllocationBufferAvailable()
    {
        // Without ioReceive, the allocation would keep its old contents and the script would
        // convert a stale frame.
        m_previewYuvAllocation.ioReceive();
        m_previewScriptYuvToRgb.setInput(m_previewYuvAllocation);
        m_previewScriptYuvToRgb.forEach(m_previewRgbAllocation);
        m_previewRgbAllocation.copyTo(m_previewBitmap);
        previewPixelsAcquired(m_previewBitmap);
        Boolean streamToClient = false;
        synchronized (this)
        {
            streamToClient = m_previewIsSendingToClientSocket;
            m_previewIsSendingToClientSocket = false;
        }
        if (streamToClient)
        {
            ByteArrayOutputStream backingStream = new ByteArrayOutputStream();
            m_previewBitmap.compress(Bitmap.CompressFormat.JPEG, 50, backingStream);
            sendMessageToSocketHandler(SSServerSocket.FRAME_REQUESTED, backingStream);
        }
    }

    /**
     * Copies the JPEG bytes out of the reader's only slot and sends them to the client, then
     * closes the image to free that slot.
     */
    private final void stillCaptureImageReaderAvailable()
    {
        Image image = m_stillCaptureImageReader.acquireNextImage();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();     // jpeg data buffer in planes[0] !

        // Write data dump
        if (null != m_serverSocket)
        {
            // Copies out the bytes left in the buffer, because the buffer goes away when the image
            // is closed.
            int dataLength = buffer.remaining();
            byte[] data = new byte[dataLength];
            buffer.get(data, 0, dataLength);
            sendMessageToSocketHandler(SSServerSocket.CAPTURE_IMAGE, data);
        }
        image.close();
    }

    /**
     * Stores the new session and uses m_imageDirectoryPath to choose what to run: a null path
     * starts the repeating preview, anything else fires one still capture with the shutter and
     * failure callback.
     */
    private void cameraCaptureSessionConfigured(CameraCaptureSession session)
    {
        m_cameraCaptureSession = session;
        try
        {
            if (null == m_imageDirectoryPath) {
                // The panel disables the switch while no session exists, so the first preview
                // session enables it and turns AE on.
                if (!m_AEModeSwitch.isEnabled()) {
                    m_AEModeSwitch.setEnabled(true);
                    m_AEModeSwitch.setChecked(true);
                }
                m_cameraCaptureSession.setRepeatingRequest(m_previewCaptureRequestBuilder.build(), null, null);
            }
            else {
                m_cameraCaptureSession.capture(m_stillImageCaptureRequestBuilder.build(), m_stillCaptureCallback, null);
            }
        }
        catch(CameraAccessException e){}
        catch(IllegalStateException e){}
        catch(IllegalArgumentException e){}
    }

    /**
     * Builds both request builders, each aimed at its own output surface; these must exist before
     * any session or before createCameraControlsView. Any failure reports hardwareDisconnected
     * instead of success.
     */
    private final void cameraDeviceOpened(CameraDevice cameraDevice)
    {
        m_cameraDevice = cameraDevice;
        try { // Create preview request builder
            m_previewCaptureRequestBuilder = m_cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            m_previewCaptureRequestBuilder.addTarget(m_previewYuvAllocation.getSurface());
            // Create still capture request builder
            m_stillImageCaptureRequestBuilder = m_cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            m_stillImageCaptureRequestBuilder.addTarget(m_stillCaptureImageReader.getSurface());
        }
        catch(IllegalArgumentException e) {
            hardwareDisconnected();
            return;
        }
        catch(CameraAccessException e) {
            hardwareDisconnected();
            return;
        }
        catch(IllegalStateException e) {
            hardwareDisconnected();
            return;
        }

        hardwareOpenSucceeded();
    }

    /**
     * Asks the system to open the chosen camera; m_cameraId must already be set by
     * pluginDidInitialized. With a null handler, the callbacks run on the calling thread's looper.
     */
    public void openCamera()
    {
        Context context = m_mainActivity.getApplicationContext();
        CameraManager clientCameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        CameraDevice.StateCallback cameraDeviceStateCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                cameraDeviceOpened(camera);
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                // A disconnect and an error are both reported the same way to native code.
                hardwareDisconnected();
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                hardwareDisconnected();
            }

            @Override
            public void onClosed(CameraDevice camera) {
                super.onClosed(camera);
            }
        };
        try {
            clientCameraManager.openCamera(m_cameraId, cameraDeviceStateCallback, null);
        }
        catch (CameraAccessException e){ hardwareDisconnected();}
        catch(SecurityException e){ hardwareDisconnected();}
        catch(IllegalArgumentException e){ hardwareDisconnected();}
    }

    /**
     * Returns false when setup stopped before the socket existed, since nothing else was created
     * then; otherwise it releases the sound and the reader and returns the socket's quit result.
     */
    public boolean pluginWillClose()
    {
        if (null == m_serverSocket) {
            // Setup stopped early: nothing to release
            return false;
        }
        m_mediaActionSound.release();
        m_stillCaptureImageReader.close();
        return m_serverSocket.quitSafely();
    }

    /**
     * Needs an opened device; it always returns true, whether or not the close finished.
     */
    public final boolean closeCamera()
    {
        m_cameraDevice.close();
        return true;
    }

    /**
     * Clearing the path first makes the configured callback treat the new session as preview. A
     * new session on the device replaces the still session. The preview size is returned even if
     * session creation failed.
     */
    public Size startPreview()
    {
        m_imageDirectoryPath = null;
        try {
            m_cameraDevice.createCaptureSession(Arrays.asList(m_previewYuvAllocation.getSurface()), m_cameraSessionStateCallback, null);
        }catch(IllegalArgumentException e) {}
        catch(CameraAccessException e){}
        catch(IllegalStateException e){}
        return m_previewImageSize;
    }

    /**
     * Stops only the repeating preview request; the session stays open and can be restarted with
     * setRepeatingRequest.
     */
    public void stopPreview()
    {
        if (null != m_cameraCaptureSession) {
            try {
                m_cameraCaptureSession.stopRepeating();
            } catch (CameraAccessException e) {
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Stores the path before creating the session so the configured callback knows to fire a still
     * capture. True means only that the session was requested.
     */
    public boolean captureImage(String imageDirectoryPath)
    {
        m_imageDirectoryPath = imageDirectoryPath;
        try {
            m_cameraDevice.createCaptureSession(Arrays.asList(m_stillCaptureImageReader.getSurface()), m_cameraSessionStateCallback, null);
        }catch(IllegalArgumentException e) { return false; }
        catch(CameraAccessException e){ return false; }
        catch(IllegalStateException e){ return false; }
        return true;
    }

    // MARK: Interface views

    public View createCameraControlsView()
    {
        // Inflates the control panel, starts the socket server, shows the connect address or a
        // Wi-Fi error, and sets auto control and AE on in both builders. The builders must already
        // exist, so cameraDeviceOpened has to have run.
        LayoutInflater inflater = m_mainActivity.getLayoutInflater();
        m_cameraControlsView = inflater.inflate(R.layout.camera_parameters, null);
        // Connection info
        if (null != m_serverSocket) {
            // Started once the panel exists, since its messages update the panel.
            m_serverSocket.start();
            InetAddress inetAddress = SSServerSocket.localIpAddress();
            TextView connectionInfoTextView = m_cameraControlsView.findViewById(R.id.connectionInfo);
            if (inetAddress != null) {
                String infoString = String.format(m_mainActivity.getResources().getString(R.string.ConnectionInfoText), inetAddress.getHostAddress());
                connectionInfoTextView.setText(infoString);
            } else {
                connectionInfoTextView.setText(R.string.WifiNotFoundError);
            }
        }
        // Handdle button click
        m_toggleButtonsListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleButtonChanged(buttonView, isChecked);
            }
        };
        m_previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        m_stillImageCaptureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        m_previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        m_stillImageCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        // Exposure switch
        m_AEModeSwitch = m_cameraControlsView.findViewById(R.id.aeModeSwitch);
        m_AEModeSwitch.setOnCheckedChangeListener(m_toggleButtonsListener);
        // Without a session the switch stays disabled until cameraCaptureSessionConfigured enables
        // it; with one, checking it runs toggleButtonChanged if it was off.
        if (null == m_cameraCaptureSession) {
            m_AEModeSwitch.setEnabled(false);
        } else {
            m_AEModeSwitch.setChecked(true);
        }
        return m_cameraControlsView;
    }

	/**
	 * Sets the static activity shared by every instance; it must be called before any method that
	 * needs a context.
	 */
	public static void setMainActivity(Activity mainActivity)
	{
		SSMobileCamera.m_mainActivity = mainActivity;
	}

    // MARK: Helper methods

    private void sendMessageToSocketHandler(int what, Object obj)
    {
        // Posts to the socket's own handler, so replies run on that side; m_serverSocket must be
        // non-null, which holds only after a full pluginDidInitialized.
        m_serverSocket.messageHandler().sendMessage(m_serverSocket.messageHandler().obtainMessage(what, obj));
    }

    private static void dataStreamWriteInt(DataOutputStream dataStream, int value)
    {
        try {
            // Writes whatever bytes bigToLittleEndian returns for the value; IO errors are
            // ignored, since the target is an in-memory stream.
            dataStream.write(SSServerSocket.bigToLittleEndian(value));
        }
        catch(IOException e){}
    }

    private static void dataStreamWriteString(DataOutputStream dataStream, String value)
    {
        try
        {
            int length = value.length();
            // The length prefix counts chars, and writeBytes writes the low byte of each char, so
            // the prefix also equals the number of bytes written.
            dataStream.write(SSServerSocket.bigToLittleEndian(length));
            dataStream.writeBytes(value);
        }
        catch(IOException e){}
    }

    /**
     * Divides by ten while the quotient is above 10 and returns the matching power of ten: 3200
     * gives 1000 and 400 gives 100, but 100 gives 10, because the loop stops when the quotient
     * reaches exactly 10. Values of 10 or less give 1.
     */
    private static long cameraValueDenominator(long value)
    {
        long lastDenominatorValue = 1;
        long iterationValue = value;
        while (iterationValue > 10)
        {
            iterationValue /= 10;
            lastDenominatorValue *= 10;
        }
        return lastDenominatorValue;
    }

    private static String whiteBalanceNameFromIndex(int wbIndex)
    {
        // Follows Camera2's AWB mode numbering, where 1 is auto; 1 and any value outside 0..8 keep
        // the "Auto" label.
        String value = "Auto";
        switch (wbIndex)
        {
            case 0:
                value = "Off";
                break;
            case 2:
                value = "Incandescent";
                break;
            case 3:
                value = "Fluorescent";
                break;
            case 4:
                value = "Warm";
                break;
            case 5:
                value = "Daylight";
                break;
            case 6:
                value = "Cloudy";
                break;
            case 7:
                value = "Twilight";
                break;
            case 8:
                value = "Shade";
                break;
        }
        return value;
    }

    /**
     * With AE on, the shutter and ISO layouts are disabled and compensation is enabled; with AE
     * off, the reverse. The change is flagged for the next frame reply, and if a session exists
     * the AE mode is applied and the labels are refreshed.
     */
    private void toggleButtonChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (m_AEModeSwitch == buttonView)
        {
            m_cameraControlsView.findViewById(R.id.shutterLayout).setEnabled(!isChecked);
            m_cameraControlsView.findViewById(R.id.isoLayout).setEnabled(!isChecked);
            m_cameraControlsView.findViewById(R.id.exposureLayout).setEnabled(isChecked);
        }
        m_AEModeIsChanged = true;
        if (null != m_cameraCaptureSession) {
            Integer aeValue = isChecked ? CameraCharacteristics.CONTROL_AE_MODE_ON : CameraCharacteristics.CONTROL_AE_MODE_OFF;
            m_stillImageCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, aeValue);
            m_previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, aeValue);
            // Only a preview session is restarted; in still mode the new AE mode waits in the
            // builders until the next session.
            if (null == m_imageDirectoryPath) {
                try {
                    m_cameraCaptureSession.setRepeatingRequest(m_previewCaptureRequestBuilder.build(), null, null);
                } catch (CameraAccessException e) {}
            }
            // update ui
            String parameterValue = "";
            // The aperture label always shows the first listed aperture.
            float apertureRange[] = m_cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
            parameterValue = "F" + String.valueOf(apertureRange[0]);
            TextView apertureTextView = m_cameraControlsView.findViewById(R.id.apertureTextView);
            apertureTextView.setText(parameterValue);
            TextView isoTextView = m_cameraControlsView.findViewById(R.id.isoTextView);
            // In manual mode ISO and shutter show their current builder values, and in auto mode
            // they show "Auto"; compensation does the reverse, since it matters only under AE.
            if (!isChecked)
            {
                Integer parameterInt = m_stillImageCaptureRequestBuilder.get(CaptureRequest.SENSOR_SENSITIVITY);
                parameterValue = String.valueOf(parameterInt);
                isoTextView.setText(parameterValue);
            }
            else
            {
                isoTextView.setText(R.string.Auto);
            }
            TextView timeTextView = m_cameraControlsView.findViewById(R.id.timeTextView);
            if (!isChecked)
            {
                Long parameterLong = m_stillImageCaptureRequestBuilder.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
                parameterValue = String.format("1/%.0f", (1.0f / parameterLong) * m_exposureTimeSecondsHelper);
                timeTextView.setText(parameterValue);
            }
            else
            {
                timeTextView.setText(R.string.Auto);
            }
            TextView exposureTextView = m_cameraControlsView.findViewById(R.id.exposureTextView);
            if (isChecked)
            {
                Integer parameterInt = m_stillImageCaptureRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
                parameterValue = String.valueOf(parameterInt);
                exposureTextView.setText(parameterValue);
            }
            else
            {
                exposureTextView.setText(R.string.Auto);
            }
            int parameterInt = m_stillImageCaptureRequestBuilder.get(CaptureRequest.CONTROL_AWB_MODE);
            parameterValue = whiteBalanceNameFromIndex(parameterInt);
            TextView wbTextView = m_cameraControlsView.findViewById(R.id.whiteBalanceTextView);
            wbTextView.setText(parameterValue);
        }
    }

    // MARK: Callbacks

    private void stillCaptureStarted() {
        // Plays the sound loaded in pluginDidInitialized when the sensor exposure starts.
        m_mediaActionSound.play(MediaActionSound.SHUTTER_CLICK);
    }

    private void stillCaptureFailed() {
        // Sends a one-byte payload under the same CAPTURE_IMAGE tag that carries real JPEG data,
        // whenever a still capture cannot be started or fails.
        byte[] dataDump = new byte[1];
        dataDump[0] = 0x0030;
        sendMessageToSocketHandler(SSServerSocket.CAPTURE_IMAGE, dataDump);
    }

    // MARK: Native callbacks

	private native void hardwareOpenSucceeded();
    /**
     * Implemented in native code; it receives the shared preview bitmap for each frame, and the
     * next frame overwrites it. hardwareOpenSucceeded is likewise native and is called once both
     * request builders exist.
     */
    private native void previewPixelsAcquired(Bitmap previewBitmap);
    /**
     * Native code is told of every open, access, security and argument failure through this single
     * call.
     */
    private native void hardwareDisconnected();
}
