/*
 * Tests the compare screen's photo features on a simulated device. External storage is mounted, a
 * stub media store provider is registered under "media", the media scanner is shadowed, and
 * AsyncTasks run inline. Each test reaches CompareActivity through the grass gallery's compare
 * button. It then inspects the photo Gallery, whose items are File objects from the "Weed Guide
 * pics" folder in public Pictures. Camera, picker and mail apps are played by reading the started
 * intent and feeding back a result with receiveResult. Dialogs are answered through their buttons,
 * followed by a main-looper idle so posted work runs before the assertions.
 */
package au.com.belretec.aweeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Gallery;
import android.widget.GridView;

import au.com.belretec.alib.adapters.LocalImageAdapter;
import au.com.belretec.aweeds.activities.CompareActivity;
import au.com.belretec.aweeds.activities.WeedsActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.MediaStoreProvider;

/** The compare screen and the user's photos. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompareTest.MediaScanner.class)
public class CompareTest {

    /** The device's media scanner: reports each file scanned. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        /**
         * Calls the listener at once for each path with a null URI, so code waiting for scans to
         * complete carries on within the same call.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                callback.onScanCompleted(path, null);
            }
        }
    }

    private File pics;

    /**
     * Runs before each test. Overriding the AsyncTask executor with Runnable::run makes background
     * work finish on the calling thread, so its results are in place for the next line.
     */
    @Before
    public void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The folder that photo() fills and that saved and copied photos are checked against.
        pics = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Weed Guide pics");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens compare from a fresh grass gallery with the default selection. The started intent is
     * what carries the gallery state across.
     */
    private static CompareActivity compare() {
        WeedsActivity weeds = BrowseTest.openFromTypes(R.id.imageButtonGrass);
        weeds.findViewById(R.id.buttonCompare).performClick();
        return Robolectric.buildActivity(CompareActivity.class, shadowOf(weeds).getNextStartedActivity()).setup().get();
    }

    private static Gallery photos(Activity a) {
        return (Gallery) a.findViewById(R.id.compareGallery);
    }

    /**
     * Writes a three-byte file, creating the folder if needed. It must run before compare() so the
     * gallery lists the file.
     */
    private File photo(String name) throws IOException {
        pics.mkdirs();
        File f = new File(pics, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[] {1, 2, 3});
        }
        return f;
    }

    @Test
    public void compareOpensWithTheSameWeedsAgeAndSelection() {
        WeedsActivity weeds = BrowseTest.openFromTypes(R.id.imageButtonGrass);
        ((Gallery) weeds.findViewById(R.id.thingsGallery)).setSelection(2);
        weeds.findViewById(R.id.buttonSeeds).performClick();
        idle();
        weeds.findViewById(R.id.buttonCompare).performClick();
        Intent i = shadowOf(weeds).getNextStartedActivity();
        CompareActivity compare = Robolectric.buildActivity(CompareActivity.class, i).setup().get();

        assertEquals("Grass (3)", compare.getSupportActionBar().getTitle().toString());
        // The gallery selection (2) and the seeds age carry over through the intent. The mature
        // button still works on the compare screen.
        assertEquals(2, ((Gallery) compare.findViewById(R.id.thingsGallery)).getSelectedItemPosition());
        assertTrue(compare.findViewById(R.id.buttonSeeds).isSelected());
        compare.findViewById(R.id.buttonMature).performClick();
        assertTrue(compare.findViewById(R.id.buttonMature).isSelected());
        // With nothing in the pictures folder, the photo gallery is empty.
        assertEquals(0, photos(compare).getCount());
    }

    @Test
    public void takePhotoSavesIntoThePicturesFolderAndListsIt() throws IOException {
        CompareActivity compare = compare();
        shadowOf(compare).clickMenuItem(R.id.take_photo);
        Intent camera = shadowOf(compare).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A cancelled capture leaves the gallery empty and shows no toast.
        shadowOf(compare).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals(0, photos(compare).getCount());
        assertNull(ShadowToast.getTextOfLatestToast());

        compare.findViewById(R.id.btnTakePhoto).performClick();
        camera = shadowOf(compare).getNextStartedActivity();
        // the camera writes the photo where the intent says, through the media store
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The three bytes written here are what the saved file's length is checked against below.
        try (OutputStream photo = compare.getContentResolver().openOutputStream(out)) {
            photo.write(new byte[] {1, 2, 3});
        }
        shadowOf(compare).receiveResult(camera, Activity.RESULT_OK, null);
        // The toast text starts with the pictures folder path, which confirms where the photo was
        // saved before the file itself is examined.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Photo saved to: '" + pics.getAbsolutePath()));
        assertEquals(1, photos(compare).getCount());
        File saved = (File) photos(compare).getAdapter().getItem(0);
        assertEquals(pics, saved.getParentFile());
        assertEquals(3, saved.length());
    }

    @Test
    public void loadPhotoCopiesThePickedImageIntoThePicturesFolder() {
        CompareActivity compare = compare();
        compare.findViewById(R.id.btnLoadPhoto).performClick();
        Intent pick = shadowOf(compare).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        // A RESULT_OK with no data URI adds nothing.
        shadowOf(compare).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertEquals(0, photos(compare).getCount());

        Uri picked = Uri.parse("content://com.example.gallery/photos/1");
        // The shadow resolver will return these three bytes for the picked URI. The copy's length
        // of 3 then shows the content was copied.
        shadowOf(compare.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {9, 8, 7}));
        shadowOf(compare).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // Idling runs any work the copy posted to the main looper before the toast and the gallery
        // are read.
        idle();
        assertEquals("Photos loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(1, photos(compare).getCount());
        assertEquals(3, ((File) photos(compare).getAdapter().getItem(0)).length());
    }

    @Test
    public void deleteAsksAndYesRemovesThePhotoWhileNoKeepsIt() throws Exception {
        File kept = photo("a.jpg");
        File gone = photo("b.jpg");
        CompareActivity compare = compare();
        Gallery g = photos(compare);
        assertEquals(2, g.getCount());

        // Long-pressing position 0 (a.jpg) asks for confirmation. Answering No must leave the file
        // in place.
        g.getOnItemLongClickListener().onItemLongClick(g, null, 0, g.getItemIdAtPosition(0));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("Are you sure"));
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(kept.exists());

        // The adapter's private cursor is read by reflection before the delete. This lets the test
        // check that the old cursor is closed once a new one replaces it.
        Field cursor = LocalImageAdapter.class.getDeclaredField("cursor");
        cursor.setAccessible(true);
        Cursor before = (Cursor) cursor.get(g.getAdapter());
        // The delete button is inside each item view. Clicking it on a fresh view for position 1
        // asks for confirmation, and Yes removes b.jpg.
        g.getAdapter().getView(1, null, g).findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(gone.exists());
        assertEquals(1, g.getCount());
        assertEquals(kept, g.getAdapter().getItem(0));
        assertTrue("the replaced cursor is closed", before.isClosed());
    }

    /**
     * Expects a chooser that wraps an ACTION_SEND_MULTIPLE mail with the app's subject, and
     * returns that inner intent for further checks.
     */
    private static Intent chosenEmail(Activity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals(a.getString(R.string.email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        return email;
    }

    @Test
    public void sendAttachesTheCheckedPhotosAndCcsOnlyAfterYes() throws IOException {
        photo("a.jpg");
        File second = photo("b.jpg");
        CompareActivity compare = compare();

        shadowOf(compare).clickMenuItem(R.id.send_photo);
        AlertDialog choose = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Choose images to send", shadowOf(choose).getTitle().toString());
        GridView grid = (GridView) choose.findViewById(R.id.gvSelectImage);
        // Ticks only position 1 (b.jpg) in the selection grid before confirming.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.checkableImage).performClick();
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the selection is confirmed, idling brings up the copy question. Its positive
        // button is what adds the CC.
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Intent email = chosenEmail(compare);
        ArrayList<Parcelable> streams = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Only the ticked file is attached, as a file URI.
        assertEquals(Arrays.asList(Uri.fromFile(second)), streams);
        assertEquals(Arrays.asList(compare.getString(R.string.email_cc)), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_CC)));
    }

    @Test
    public void withNoPhotosSendGoesStraightToTheCcQuestion() {
        CompareActivity compare = compare();
        shadowOf(compare).clickMenuItem(R.id.send_photo);
        AlertDialog cc = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // With no photos, the image chooser is skipped and the first dialog is the CC question.
        assertTrue(shadowOf(cc).getMessage().toString().startsWith("Send a copy"));
        cc.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent email = chosenEmail(compare);
        // Answering No leaves both extras unset, not merely empty.
        assertNull(email.getStringArrayExtra(Intent.EXTRA_CC));
        assertNull(email.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }
}
