/*
 * Exercises the web screen's file chooser by calling its WebChromeClient directly, as a page
 * upload would. It then answers the permission request, the action sheet and the camera or gallery
 * result by hand. Values handed back to the page's callback are collected in answers, where null
 * means cancelled. The helpers expect each image chooser to request camera and storage permission
 * first and then show a sheet of choices.
 */
package com.jalnoza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalnoza.YFCater.R;
import com.jalnoza.activity.WebviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The page's image chooser, answered by the camera, the gallery or nothing. */
public class PhotoUploadTest extends AppTestBase {

    /**
     * The exact permission order the web screen requests, checked with assertArrayEquals.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private WebviewActivity activity;
    /**
     * One entry per callback call; a null entry is a cancel.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void openWebScreen() {
        activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
    }

    /** The page opens a file chooser for the given type, as the WebView would. */
    private void choose(String acceptType) {
        WebView webView = activity.findViewById(R.id.wv_webview);
        // answers::add serves as the ValueCallback; only getMode and getAcceptTypes carry values,
        // and the other methods return defaults.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{acceptType}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
    }

    private Dialog chooseImageWithPermissionGranted() {
        choose("image/*");
        return grantPermissions();
    }

    private Dialog grantPermissions() {
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Delivers the grant with request code 1, the code BaseActivity uses for its requests,
        // then idles so the sheet can show.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet;
    }

    private static void click(View view, String text) {
        // Depth-first search for a TextView with exactly this text; a match climbs to the nearest
        // ancestor that has a click listener, since a row may put its listener on a container.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private void clickItem(Dialog sheet, String text) {
        click(sheet.getWindow().getDecorView(), text);
        shadowOf(Looper.getMainLooper()).idle();
        // Every item, including cancel, must close the sheet.
        assertFalse(sheet.isShowing());
    }

    @Test
    public void takenPhotoGoesBackToPage() {
        clickItem(chooseImageWithPermissionGranted(), "拍照");
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo always goes to this one FileProvider Uri, so a later capture reuses it, which
        // the next checks rely on.
        assertEquals("content://com.jalnoza.fileprovider/images/temp.jpg", photo.toString());
        // A null data Intent still returns the stored output Uri.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, answers.get(0));

        // a camera may answer with an empty Intent; an old WebView asks through openFileChooser
        clickItem(chooseImageWithPermissionGranted(), "拍照");
        // A non-null but empty Intent gives the same Uri.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertArrayEquals(new Uri[]{photo}, answers.get(1));
        List<Uri> oldAnswers = new ArrayList<>();
        WebView webView = activity.findViewById(R.id.wv_webview);
        // The older openFileChooser callback takes a single Uri rather than an array.
        shadowOf(webView).getWebChromeClient().openFileChooser(oldAnswers::add, "image/*", "");
        // This path still goes through the permission request and the sheet.
        clickItem(grantPermissions(), "拍照");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(List.of(photo), oldAnswers);
    }

    @Test
    public void galleryPickGoesBackToPage() {
        clickItem(chooseImageWithPermissionGranted(), "从相册中选择图片");
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/5");
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
    }

    @Test
    public void cancelItemOrDismissedSheetCancels() {
        clickItem(chooseImageWithPermissionGranted(), "取消");
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        // Dismissing the sheet without choosing also cancels the chooser, adding exactly one null.
        chooseImageWithPermissionGranted().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void deniedPermissionCancelsAndNamesThePermanentlyDenied() {
        choose("image/*");
        // Storage is denied but may still be asked again, so only the camera counts as permanently
        // denied and is named in the toast.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Denial cancels the chooser at once.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertEquals("当前应用缺少[相机]权限。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nonImageChooserIsCancelledAtOnce() {
        // A video chooser is cancelled at once and requests no permission.
        choose("video/*");
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
