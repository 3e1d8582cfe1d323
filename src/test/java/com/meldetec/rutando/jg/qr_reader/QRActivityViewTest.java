/*
 * Runs the scanner activity under Robolectric in two flows. In the first, current Play services
 * and a granted camera let a shown URL code produce one beep and a finishing activity whose result
 * carries the rewritten link. In the second, the activity goes from an update dialog to a camera
 * permission request, a surface that is hidden until the permission is granted, a centred preview
 * and the back control. Both flows share the static CameraShadow.opened, which is reset before
 * each test, and feed camera frames through BarcodeScannerTest's static helpers.
 */
package com.meldetec.rutando.jg.qr_reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import app.scan.BarcodeScannerTest;
import app.scan.CameraShadow;

import com.meldetec.rutando.archiSevilla.MainApp;
import com.meldetec.rutando.archiSevilla.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * The scanner screen as the app starts it: Play services installed as on a phone, the camera
 * through Robolectric's camera device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class, shadows = CameraShadow.class)
public class QRActivityViewTest {
    /**
     * The same application object holds the package manager and permission grants that every step
     * of a test changes through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noCameraOpenedYet() {
        // The field is static, so without this reset a camera opened by the earlier test would
        // hide that the second test opens none before the permission arrives.
        CameraShadow.opened = null;
    }

    /**
     * Installs Play services and the Play Store as a phone has them: signed with Google's
     * certificate (the first that Play services' signature check knows).
     */
    private void installPlayServices(int versionCode) throws Exception {
        Field known = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza");
        known.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf");
        bytes.setAccessible(true);
        // The reflected field holds an array of known certificates; the reflected method turns its
        // first entry into the bytes that become the package signature.
        Signature google = new Signature((byte[]) bytes.invoke(((Object[]) known.get(null))[0]));
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = versionCode;
            info.signatures = new Signature[] {google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            // Installing a package name again replaces its entry, which lets the second test raise
            // the version after the dialog is shown.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void aScannedUrlBeepsAndComesBackRewrittenAsQrValue() throws Exception {
        // The second test shows that 11000000 counts as out of date and that this version is
        // enough.
        installPlayServices(12451000);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        QRActivityView activity = Robolectric.setupActivity(QRActivityView.class);
        // The surface must exist before the code is shown, so that the camera is open and frames
        // reach the detector.
        BarcodeScannerTest.showSurface(activity.findViewById(R.id.cameraSurfaceView));

        // The played-tone list may already hold tones, so only the rise from this count is
        // checked.
        int tones = ShadowToneGenerator.getPlayedTones().size();
        // The app's url_schemas turn a guide link into the app's own link.
        String url = "https://guides.example.org/guia/12";
        BarcodeScannerTest.showToCamera(BarcodeScannerTest.code(url, true));
        // Moves the main looper's clock forward 300 ms so that the work queued after detection
        // (beep, result, finish) runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("showguide://?guide=12", shadow.getResultIntent().getStringExtra("qr_value"));
    }

    @Test
    public void theScannerStartsOncePlayServicesAreUpdatedAndTheCameraIsAllowed() throws Exception {
        installPlayServices(11000000);
        QRActivityView activity = Robolectric.setupActivity(QRActivityView.class);
        // Play services are out of date: the user is offered the update, and comes back with it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The newer version is installed before the click, so that the activity finds it current
        // once the update screen returns.
        installPlayServices(12451000);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        // Even a RESULT_CANCELED return leads on to the permission request checked below, because
        // the newer version is already installed.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // Then the camera permission is asked for, and the camera waits for it.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        SurfaceView surface = activity.findViewById(R.id.cameraSurfaceView);
        assertEquals(View.GONE, surface.getVisibility());
        BarcodeScannerTest.showSurface(surface);
        // A shown surface opens no camera while the permission is missing.
        assertNull(CameraShadow.opened);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, surface.getVisibility());
        // The surface is shown again now that it is visible, so the camera opens with the
        // permission granted.
        BarcodeScannerTest.showSurface(surface);
        assertTrue(shadowOf(CameraShadow.opened).isPreviewing());
        // The preview fills its frame, centred.
        View frame = activity.findViewById(R.id.cameraFrameView);
        assertTrue(surface.getLayoutParams().width >= frame.getWidth() && surface.getLayoutParams().height >= frame.getHeight());
        // Negative offset centres an oversized preview: a 1080-pixel frame with a 1440-pixel
        // preview gives (1080 − 1440) / 2 = −180, with 0.5 allowed for rounding.
        assertEquals((frame.getWidth() - surface.getLayoutParams().width) / 2f, surface.getTranslationX(), 0.5f);

        // The back control leaves with no code.
        ((ViewGroup) frame.getParent()).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Leaving by the back control still reports RESULT_OK, so callers must check for the
        // missing extra instead of the result code.
        assertFalse(shadow.getResultIntent().hasExtra("qr_value"));
    }
}
