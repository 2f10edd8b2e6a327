/*
 * Drives the capture activity under Robolectric, with the camera stub delivering the photo its
 * system property names. The tests cover the preview, shooting into review mode, the threshold
 * slider, use, retake, and the exits that finish with a result code. The helpers share the current
 * controller and activity. start() replaces them, pausing the previous screen first so that the
 * stub's single camera is free. shoot() then adds a ready surface and a taken picture. After every
 * test, restoreDevice() pauses the last screen and puts the photo property back.
 */
package cn.org.bjca.signet.component.seal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import device.ShadowDeviceCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen as a calling app starts it, with the window system's surface callbacks done by hand.
 * Points are in the 800x600 picture: ink on the signature's underline, bare paper, and the grey
 * shadow over the sample photo's top right corner.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureSignActivityTest {
    /**
     * Each id must equal the id the activity's layout assigns. Otherwise findViewById gives null,
     * and the test stops with a NullPointerException instead of a failed assertion.
     */
    private static final int ID_SURFACE = 0x60000001, ID_VIEWFINDER = 0x60000002, ID_IMAGE = 0x60000003,
            ID_TITLE_BAR = 0x60000005, ID_SHUTTER = 0x60000008, ID_RETAKE = 0x60000009,
            ID_SLIDER_AREA = 0x60000012, ID_SLIDER = 0x60000014, ID_TIP = 0x60000015,
            ID_CANCEL = 0x60000016, ID_USE = 0x60000018;
    /**
     * Read once, when the class loads, before any test clears the property, so that restoreDevice
     * can put the device's photo back for the tests that follow.
     */
    private static final String photo = System.getProperty(ShadowDeviceCamera.PHOTO);

    private ActivityController<CaptureSignActivity> controller;
    private CaptureSignActivity activity;

    /** Gives the camera back, as the screen does when it goes away, and the device its photo. */
    @After
    public void restoreDevice() {
        // Without this pause the camera stays held, and the stub's open throws for the next test's
        // screen, which then finishes with 20 as in noCameraGives20.
        controller.pause();
        System.setProperty(ShadowDeviceCamera.PHOTO, photo);
    }

    /** Starts the screen; one started before is paused, as the system does. */
    private void start() {
        // A new test instance has no controller yet. Later calls pause the old screen so that the
        // new one can open the camera again.
        if (controller != null) {
            controller.pause();
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(context, CaptureSignActivity.class.getName());
        // Stops early when the manifest lacks the activity, since a calling app starts it by class
        // name through this very intent.
        assertNotNull("declared in the manifest", context.getPackageManager().resolveActivity(intent, 0));
        // setup() takes the activity through create, start and resume and makes it visible. Idling
        // the main looper afterwards runs whatever those steps posted.
        controller = Robolectric.buildActivity(CaptureSignActivity.class, intent).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric creates no real surface, so this plays the window system. It calls
     * surfaceCreated on every registered callback first, then surfaceChanged with the view's size,
     * in the order a device uses. The preview is checked only after this call.
     */
    private ShadowSurfaceView.FakeSurfaceHolder surfaceReady() {
        SurfaceView surfaceView = activity.findViewById(ID_SURFACE);
        ShadowSurfaceView.FakeSurfaceHolder holder =
                ((ShadowSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, surfaceView.getWidth(), surfaceView.getHeight());
        return holder;
    }

    private Camera camera() {
        // Reads the activity's private camera field by reflection; renaming that field breaks
        // every test that uses this helper.
        return ReflectionHelpers.getField(activity, "mCamera");
    }

    private void assertPreviewing() {
        ShadowCamera camera = Shadow.extract(camera());
        assertTrue(camera.isPreviewing());
        assertFalse(camera.isReleased());
    }

    private Bitmap shownImage() {
        Drawable drawable = ((ImageView) activity.findViewById(ID_IMAGE)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** Idles the main looper until the image view shows a bitmap other than previous. */
    private Bitmap awaitImageOtherThan(Bitmap previous) throws InterruptedException {
        // Runs up to 1000 rounds of idle plus a 10 ms sleep, about ten seconds in all. The sleep
        // gives the background processing time to finish, and the idle delivers the result it
        // posted. The comparison is by reference, so the same Bitmap object set again counts as no
        // change.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap bitmap = shownImage();
            if (bitmap != null && bitmap != previous) {
                return bitmap;
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no image was shown");
        return null;
    }

    /** Shoots; the window system then destroys the surface that review mode hides. */
    private Bitmap shoot() throws InterruptedException {
        start();
        ShadowSurfaceView.FakeSurfaceHolder holder = surfaceReady();
        activity.findViewById(ID_SHUTTER).performClick();
        Bitmap image = awaitImageOtherThan(null);
        // Review mode hides the surface view, so this gives the activity the surfaceDestroyed
        // callback it would get on a device at that point.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        return image;
    }

    /** A finger's tap, which unlike performClick passes a disabled view by. */
    private void tap(View view) {
        // Sends DOWN then UP at (1, 1), inside the view. An enabled clickable view clicks on the
        // UP, while a disabled one takes both events without clicking, so the shutter's disabled
        // state is honoured.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private ShadowActivity result() {
        // A result code only counts once the activity has finished itself, so this fails first
        // when it has not.
        assertTrue(activity.isFinishing());
        return shadowOf(activity);
    }

    @Test
    public void startShowsViewfinderAndPreviewsWithChosenSizes() {
        start();
        assertTrue(activity.findViewById(ID_VIEWFINDER).isShown());
        TextView tip = activity.findViewById(ID_TIP);
        assertTrue(tip.isShown());
        assertEquals("请将签名完整放于取景框内", tip.getText().toString());
        ImageView shutter = activity.findViewById(ID_SHUTTER);
        assertTrue(shutter.isShown());
        assertEquals(96, shutter.getDrawable().getIntrinsicWidth());

        // The surface is made ready only after the layout checks. The preview display and the
        // picture and preview sizes are read from the camera afterwards.
        SurfaceHolder holder = surfaceReady();
        assertPreviewing();
        assertEquals(holder, ((ShadowCamera) Shadow.extract(camera())).getPreviewDisplay());
        Camera.Parameters params = camera().getParameters();
        assertEquals(800, params.getPictureSize().width);
        assertEquals(600, params.getPictureSize().height);
        assertEquals(640, params.getPreviewSize().width);
        assertEquals(480, params.getPreviewSize().height);
    }

    @Test
    public void continuousFocusIsSetOnlyWhereSupported() {
        start();
        // The supported list lives on the shadow's parameters, which outlive this test. It is
        // widened before the surface is made ready and reset to auto alone in finally.
        ShadowCamera.ShadowParameters supported = Shadow.extract(camera().getParameters());
        supported.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_AUTO);
        try {
            surfaceReady();
            Camera.Parameters params = camera().getParameters();
            // Passes for any mode in the supported list, so it checks only that no unsupported
            // focus mode was set.
            assertTrue(params.getSupportedFocusModes().contains(params.getFocusMode()));
        } finally {
            supported.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    @Test
    public void shootShowsBlackWhitePictureInReviewMode() throws InterruptedException {
        Bitmap image = shoot();
        assertEquals(800, image.getWidth());
        assertEquals(600, image.getHeight());
        // Checks ink, paper and shadow points. The default threshold leaves the shadow white,
        // while slider progress 80 turns it black in sliderReleaseRethresholdsOriginalPhoto.
        assertEquals(Color.BLACK, image.getPixel(400, 440));
        assertEquals(Color.WHITE, image.getPixel(100, 500));
        assertEquals(Color.WHITE, image.getPixel(740, 60));

        assertTrue(shown(ID_IMAGE));
        assertEquals("重拍", ((TextView) activity.findViewById(ID_RETAKE)).getText().toString());
        assertTrue(shown(ID_RETAKE));
        assertTrue(shown(ID_TITLE_BAR));
        assertTrue(shown(ID_SLIDER_AREA));
        assertFalse(shown(ID_VIEWFINDER));
        assertFalse(shown(ID_SHUTTER));
    }

    @Test
    public void shutterTakesOnePictureWhenTappedTwiceAndFinishesItAfterLeaving() throws InterruptedException {
        start();
        surfaceReady();
        // Two real taps. If the second reached takePicture, the stub would throw, because its
        // preview stopped with the first picture; passing shows the second tap was ignored.
        tap(activity.findViewById(ID_SHUTTER));
        tap(activity.findViewById(ID_SHUTTER));
        awaitImageOtherThan(null);

        List<Runnable> tasks = new ArrayList<>();
        // From here on, AsyncTask work is queued in tasks instead of run, so the picture's
        // processing can be held back until after the pause. get(0) below needs the shutter to
        // have queued at least one task.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        start();
        surfaceReady();
        activity.findViewById(ID_SHUTTER).performClick();
        controller.pause();
        // The screen is left before the queued task runs, and the image must still appear once it
        // completes.
        tasks.get(0).run();
        awaitImageOtherThan(null);
    }

    @Test
    public void sliderReleaseRethresholdsOriginalPhoto() throws InterruptedException {
        Bitmap first = shoot();
        SeekBar slider = activity.findViewById(ID_SLIDER);
        slider.setProgress(80);
        // The release is simulated by calling the listener's onStopTrackingTouch directly, as
        // lifting a finger would.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        Bitmap image = awaitImageOtherThan(first);
        assertEquals(800, image.getWidth());
        // The shadow corner was white in the first black-and-white image. No threshold up to 255
        // turns white (grey 255) black, so black here shows the new image comes from the original
        // photo.
        assertEquals(Color.BLACK, image.getPixel(740, 60));
        assertEquals(Color.WHITE, image.getPixel(100, 500));
    }

    @Test
    public void useReturnsShownImageAsBase64Png() throws InterruptedException {
        Bitmap image = shoot();
        activity.findViewById(ID_USE).performClick();
        // Use finishes with 18. The extra holds the image as Base64 of a PNG, and PNG is lossless,
        // so the decoded bitmap must match the shown one pixel for pixel.
        assertEquals(18, result().getResultCode());
        byte[] png = Base64.decode(result().getResultIntent().getStringExtra("BUNDLE_KEY_SIGN_IMAGE"), Base64.DEFAULT);
        Bitmap returned = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertTrue(image.sameAs(returned));
    }

    @Test
    public void retakeReturnsToCaptureWithCameraPreviewing() throws InterruptedException {
        Bitmap first = shoot();
        activity.findViewById(ID_RETAKE).performClick();
        assertTrue(shown(ID_SURFACE));
        assertTrue(shown(ID_VIEWFINDER));
        assertTrue(shown(ID_SHUTTER));
        assertFalse(shown(ID_IMAGE));
        assertFalse(shown(ID_SLIDER_AREA));
        // Retake must bring back a running preview, and a fresh tap must yield a Bitmap other than
        // the first.
        assertPreviewing();
        tap(activity.findViewById(ID_SHUTTER));
        awaitImageOtherThan(first);
    }

    @Test
    public void retakeAfterLeavingReopensCameraAndWithoutOneGives20() throws InterruptedException {
        shoot();
        // Pausing and then resuming plays leaving and coming back during review mode. Retake
        // afterwards must reopen the camera instead of finishing.
        controller.pause().resume();
        activity.findViewById(ID_RETAKE).performClick();
        assertFalse(activity.isFinishing());
        assertPreviewing();

        shoot();
        // With the property cleared, the stub's open throws, and retake then finishes the screen
        // with 20, the same code as a failed start.
        System.clearProperty(ShadowDeviceCamera.PHOTO);
        activity.findViewById(ID_RETAKE).performClick();
        assertEquals(20, result().getResultCode());
    }

    @Test
    public void cancelAndBackKeyEachGive19() {
        start();
        activity.findViewById(ID_CANCEL).performClick();
        assertEquals(19, result().getResultCode());

        // start() pauses the screen that cancel finished before the back key is tried on a fresh
        // one.
        start();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(19, result().getResultCode());
    }

    @Test
    public void noCameraGives20() {
        // Clearing the property makes the stub's open throw. The screen finishes with 20 from
        // start alone, before any surface is ready.
        System.clearProperty(ShadowDeviceCamera.PHOTO);
        start();
        assertEquals(20, result().getResultCode());
    }
}
