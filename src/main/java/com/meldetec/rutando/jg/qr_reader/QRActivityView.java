/*
 * Runs a camera QR scan and returns the decoded value to the calling activity. onCreate finds the
 * camera surface and its frame, then checks Play services, and only when they are available checks
 * the camera permission; once it is granted, the CameraPresenter is attached to the surface. The
 * presenter reports preview sizes and detected codes through the QrScannerView callbacks. A size
 * change resizes and centres the surface, while a detection translates the code through the
 * application when it is a MainApp, sets the result and finishes. The presenter is detached in
 * onDestroy.
 */
package com.meldetec.rutando.jg.qr_reader;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.meldetec.rutando.archiSevilla.MainApp;
import com.meldetec.rutando.archiSevilla.R;

import kotlin.math.MathKt;

import com.google.android.gms.common.GoogleApiAvailability;

import app.scan.CameraPresenter;
import app.scan.QrScannerView;

public final class QRActivityView
	extends AppCompatActivity
	implements QrScannerView
{
	/**
	 * Created in the constructor with this activity, before any view exists; it is attached only
	 * once the camera permission is granted.
	 */
	private final CameraPresenter cameraPresenter;
	private SurfaceView cameraSurfaceView;
	private FrameLayout cameraFrame;
	/**
	 * Last preview size reported by the presenter; it is zero until the first report, and zero
	 * stops updateSurfaceLayout from resizing.
	 */
	private int previewWidth;
	private int previewHeight;

	private final int cameraPermissionRequestCode;
	private final int playServicesRequestCode;

	public QRActivityView() {
		cameraPresenter = new CameraPresenter(this);
		cameraPermissionRequestCode = 1001;
		playServicesRequestCode = 1002;
	}

	// Sizes and centers the camera surface inside its frame
	private final void updateSurfaceLayout() {
		// Returns with no change while any preview or frame dimension is zero, which also avoids
		// dividing by zero.
		if (previewHeight != 0 && previewWidth != 0) {
			int frameWidth = cameraFrame.getMeasuredWidth();
			int frameHeight = cameraFrame.getMeasuredHeight();
			if (frameHeight != 0 && frameWidth != 0) {
				ViewGroup.LayoutParams surfaceLayout = cameraSurfaceView.getLayoutParams();
				double previewAspectRatio = (double) previewWidth / (double) previewHeight;
				double frameAspectRatio = (double) frameWidth / (double) frameHeight;
				// When the preview ratio is below the frame's, the surface takes the frame width
				// and a height of width times the ratio; otherwise it takes the frame height and a
				// width of height divided by the ratio. For example a 640x480 preview (1.333) in a
				// 1920x1080 frame (1.778) gives 1920x2560, and a 1280x720 preview in a 1080x1920
				// frame gives 1080x1920.
				if (previewAspectRatio < frameAspectRatio) {
					surfaceLayout.width = frameWidth;
					surfaceLayout.height = MathKt.roundToInt((double) frameWidth * previewAspectRatio);
				} else {
					surfaceLayout.width = MathKt.roundToInt((double) frameHeight / previewAspectRatio);
					surfaceLayout.height = frameHeight;
				}

				// Half the size difference centres the surface; in the 1920x2560 case the Y offset
				// is (1080 - 2560) * 0.5 = -740, so the overflow is split evenly above and below
				// the frame.
				cameraSurfaceView.setTranslationX((float) ((frameWidth - surfaceLayout.width)) * 0.5F);
				cameraSurfaceView.setTranslationY((float) ((frameHeight - surfaceLayout.height)) * 0.5F);
				cameraSurfaceView.setLayoutParams(surfaceLayout);
			}
		}
	}

	private final void checkCameraPermission() {
		// While the request is pending the surface is hidden; the grant handler makes it visible
		// again before attaching the presenter.
		if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
			cameraSurfaceView.setVisibility(View.GONE);
			ActivityCompat.requestPermissions(this, new String[] {
					"android.permission.CAMERA"
			}, cameraPermissionRequestCode);
		} else {
			cameraPresenter.attach(this, cameraSurfaceView);
		}
	}

	private final void checkPlayServices() {
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		int resultCode = availability.isGooglePlayServicesAvailable(this);
		// A result of 0 is ConnectionResult.SUCCESS, the only case that goes on to the camera
		// permission check.
		if (resultCode != 0) {
			if (availability.isUserResolvableError(resultCode)) {
				// The dialog's outcome arrives in onActivityResult with playServicesRequestCode.
				availability.getErrorDialog(this, resultCode, playServicesRequestCode).show();
			} else {
				onPlayServicesUnavailable();
			}
		} else {
			checkCameraPermission();
		}
	}

	public final void onPlayServicesUnavailable() {

	}

	public final void onPlayServicesDenied() {

	}

	public void onCameraPermissionDenied() {

	}

	@Override
	public void onScannerUnavailable() {

	}

	@Override
	public void onBarcodeDetected(String qrCode) {
		String translated = null;

		Application application = getApplication();
		// The code is translated only when the application is a MainApp; a null translation falls
		// back to the raw code.
		MainApp app = application instanceof MainApp ? (MainApp) application : null;
		if (app != null) {
			translated = app.translate(qrCode);
		}

		translated = translated == null ? qrCode : translated;
		Intent output = new Intent();
		// The extra is set only for a non-empty raw code, so the empty code sent by onPressBack
		// yields a result with no qr_value.
		if (qrCode.length() > 0) {
			output.putExtra("qr_value", translated);
		}

		// -1 is Activity.RESULT_OK, set for every outcome including the back button, so callers
		// tell them apart by the extra.
		this.setResult(-1, output);
		this.finish();
	}

	@Override
	public void onCameraSizeChanged(int width, int height) {
		// The surface is resized only when the reported size differs from the stored one.
		if (previewHeight != height || previewWidth != width) {
			previewHeight = height;
			previewWidth = width;
			this.updateSurfaceLayout();
		}

	}

	@Override
	public void onError() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_reader);
		View view = findViewById(R.id.cameraSurfaceView);
		cameraSurfaceView = (SurfaceView) view;
		view = findViewById(R.id.cameraFrameView);
		cameraFrame = (FrameLayout) view;
		this.checkPlayServices();
	}

	@Override
	protected void onDestroy() {
		// Releases the camera through the presenter before the activity itself is torn down.
		cameraPresenter.detach();
		super.onDestroy();
	}

	public final void onPressBack(View view) {
		// Leaves through the same path as a scan, with an empty code.
		this.onBarcodeDetected("");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Play services error dialog reports back here, not to onRequestPermissionsResult; the
		// services are checked again, so the camera starts once the user has resolved them.
		if (requestCode == playServicesRequestCode) {
			this.checkPlayServices();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array, as when the request is interrupted, changes nothing; only the
		// first entry is read, since a single permission is requested.
		if (grantResults.length != 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (requestCode == playServicesRequestCode) {
					this.checkCameraPermission();
				} else if (requestCode == cameraPermissionRequestCode) {
					// Undoes the hiding done when the permission was requested.
					cameraSurfaceView.setVisibility(View.VISIBLE);
					cameraPresenter.attach(this, cameraSurfaceView);
				}
			} else if (requestCode == playServicesRequestCode) {
				this.onPlayServicesDenied();
			} else if (requestCode == cameraPermissionRequestCode) {
				this.onCameraPermissionDenied();
			}
		}

	}
}
