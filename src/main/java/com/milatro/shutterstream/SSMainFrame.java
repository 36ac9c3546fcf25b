package com.milatro.shutterstream;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.milatro.shutterstream.MobileCamera.SSMobileCamera;

public class SSMainFrame extends Activity implements SurfaceHolder.Callback, ActivityCompat.OnRequestPermissionsResultCallback {
	
	/**
	 * Also the initial value of m_cameraPermissionId, chosen to match neither PackageManager
	 * result.
	 */
	private static final int REQUEST_CAMERA_PERMISSION_ID = 65535;  // Arbitrary
	
	private SSCameraPreviewSurfaceView m_cameraPreviewSurfaceView = null;

	// Last known camera permission state; starts as a value that is neither granted nor denied.
	int m_cameraPermissionId = REQUEST_CAMERA_PERMISSION_ID;

	@Override
	protected void onResume() {
        super.onResume();
        // Only a recorded denial (-1) triggers a re-check, so returning from the settings screen
        // with the permission granted starts the camera. The initial 65535 and a recorded grant
        // skip this block.
        if (PackageManager.PERMISSION_DENIED == m_cameraPermissionId) {
        	m_cameraPermissionId = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        	switch (m_cameraPermissionId) {
	    	case PackageManager.PERMISSION_GRANTED:
	            cameraPermissionGranted();
	            break;
	    	case PackageManager.PERMISSION_DENIED:
	    	{
				// A denial stays at -1, so this dialog reappears on every resume until the
				// permission is granted.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
				.setMessage(R.string.CameraPermission);
				AlertDialog alertDlg = alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
  					public void onClick(DialogInterface dialog, int id)
  					{
  						Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
  												   Uri.parse("package:" + getApplicationContext().getPackageName()));
  						startActivity(intent);
  					}
				}).create();
				alertDlg.show();
	    	}
	        }
        }
	}

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults )
    {
    	if (REQUEST_CAMERA_PERMISSION_ID == requestCode)
    	{
    		// The permission is re-read rather than taken from grantResults, which can be empty if
    		// the request is interrupted.
    		if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA))
    		{
    			// Recording the grant stops onResume() from re-checking and calling
    			// cameraPermissionGranted() a second time.
    			m_cameraPermissionId = PackageManager.PERMISSION_GRANTED;
    			cameraPermissionGranted();
    		}
    		else
    		{  // Denied; onResume() points the user to the application settings.
    			m_cameraPermissionId = PackageManager.PERMISSION_DENIED;
    		}
		}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	
    	// Set the orientation of the main layout.
    	LinearLayout mainFrame = findViewById(R.id.main_frame);

    	if (null != mainFrame)
    	{
	    	switch (newConfig.orientation)
	    	{
		    	case Configuration.ORIENTATION_LANDSCAPE:
		    		mainFrame.setOrientation(LinearLayout.HORIZONTAL);
		    		break;
		    	case Configuration.ORIENTATION_PORTRAIT:
		    		mainFrame.setOrientation(LinearLayout.VERTICAL);
		    		break;
	    	}
	    	// Relayout runs for any orientation, including undefined values that leave the
	    	// orientation unchanged.
	    	mainFrame.requestLayout();
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Load libs before superclass onCreate() is called, registering this activity with the native camera code.
    	System.loadLibrary("ShutterStream");
    	// Registration happens between the two library loads; keep this order.
    	SSMobileCamera.setMainActivity(this);
    	System.loadLibrary("MobileCamera");
    	
        super.onCreate(savedInstanceState);
        
        // Hide the title bar and keep the screen on.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.main_frame);
        
        // Hold onto the SurfaceView and set this class up as the callback for the "surface changed" messages.
        m_cameraPreviewSurfaceView = findViewById(R.id.previewSurfaceView);
        // The callback is attached before the surface exists, so surfaceCreated() cannot be
        // missed.
        m_cameraPreviewSurfaceView.getHolder().addCallback(this);
        
        // NDK mainframe creation notification.
        mainFrameCreated();

        // Now let's check if we have permission to use the camera. If we do, then camera setup and preview will
        // stream from cameraPermissionGranted(). If we don't, then the application will appropriately
        // request permission and/or notify the user of the camera capabilities restrictions.
		switch (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA))
		{
			case PackageManager.PERMISSION_GRANTED:
				m_cameraPermissionId = PackageManager.PERMISSION_GRANTED;
				cameraPermissionGranted();
				break;
			default:
			{  // Haven't been granted, so let's do the camera permissions dance...
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION_ID);
			}
       }
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    // Nothing for the moment
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
    	// The native side receives the preview Surface here and may render into it until
    	// previewSurfaceDestroyed().
    	previewSurfaceCreated(holder.getSurface());
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) 
    {
    	// The Surface is invalid once this returns, so native rendering must stop inside this
    	// call.
    	previewSurfaceDestroyed();
    }

    @Override
    protected void onDestroy()
    {
    	// Native teardown runs while the activity is still fully alive, before super.onDestroy().
    	mainFrameDestroyed();
    	super.onDestroy();
    }
 
    @Override
    protected void onStop()
    {
    	super.onStop();
    }

	public void enframeCameraControlsView(View cameraControlsView)
	{
        ViewGroup mainFrame = findViewById(R.id.main_frame);
        // Index 1 places the controls after the frame's first child; addView throws if the frame
        // has no children yet.
        mainFrame.addView(cameraControlsView, 1);
	}

	public void setMainViewAspectRatio(int horizontalWeight, int verticalWeight)
	{
		// Null until onCreate() has found the preview view.
		if (null != m_cameraPreviewSurfaceView)
			m_cameraPreviewSurfaceView.setAspectRatio(horizontalWeight, verticalWeight);
	}
	
    // Native methods
    private native void cameraPermissionGranted();
    private native boolean captureImage(String filename);
    private native void mainFrameCreated();
    private native void mainFrameDestroyed();
    private native void previewSurfaceCreated(Surface surface);
    private native void previewSurfaceDestroyed();
}
