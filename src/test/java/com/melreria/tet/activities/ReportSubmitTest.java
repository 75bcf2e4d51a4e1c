/*
 * Drives Report_Submit, the last report step, under both of its keys. TET_REPORT_TRACK_REVIEW
 * sends the report just written, and TET_REPORT_PENDING sends every ReportsDB row left by earlier
 * failed sends. Whether the local server runs decides the outcome: in a test that never starts it,
 * every send fails and the report is stored or kept as a row. Each test reads its result from the
 * dialog the screen shows, the bodies the server received, the images folder in the server's data
 * directory, and the table.
 */
package com.melreria.tet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.melreria.tet.R;
import com.melreria.tet.TestSupport;
import com.melreria.tet.litepal.LitePal;
import com.melreria.tet.models.ReportsDB;
import com.melreria.tet.server.ServerReplacement;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ReportSubmitTest {
    /**
     * The prefix the app gives an uploaded photo's address. The server stores the file under
     * TET/images in its data folder, and photopath is this prefix plus the file name.
     */
    private static final String URL = "https://www.reports-server.example/TET/images/";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File data;
    private ServerReplacement server;

    @Before
    public void setUp() throws Exception {
        data = folder.newFolder();
        // The server is not started here; each test that needs it starts it itself, so the other
        // tests run with nothing listening.
        TestSupport.startProcess();
    }

    @After
    public void tearDown() {
        // The field is null when the test left the server off.
        if (server != null) server.stop();
    }

    private static Activity start(String key) {
        Intent intent = new Intent().putExtra("country", "Spain").putExtra("location", "40.41680, -3.70380")
                .putExtra("problem", "Fallen tree").putExtra("email", "ana@example.org");
        // A null key leaves the extra out entirely, and the screen reports that differently from a
        // wrong key.
        if (key != null) intent.putExtra("key", key);
        return Robolectric.buildActivity(Report_Submit.class, intent).setup().get();
    }

    /** Taps as a user does; the screen waits 150 ms for its button animation. */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Without advancing the looper, the tap's action would still be waiting behind the
        // animation delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, String text) {
        ((TextView) activity.findViewById(R.id.text_input_edit)).setText(text);
    }

    @Test
    public void typedReportIsPostedAndSuccessShows() throws Exception {
        server = TestSupport.startServer(data);
        Activity activity = start("TET_REPORT_TRACK_REVIEW");
        // The summary is built from the three extras, one per line.
        assertEquals("Country: Spain\nLocation: 40.41680, -3.70380\nProblem: Fallen tree",
                ((TextView) activity.findViewById(R.id.report_resume)).getText().toString());
        type(activity, "Track blocked");
        tap(activity, R.id.Report_Finish_Text);
        TestSupport.waitFor(() -> server.receivedReports().size() == 1);
        // With no photo, photopath is sent as "none", and the body wraps the fields in a data
        // object.
        assertEquals("{\"data\":{\"key\":\"YOUR_REPORT_KEY\",\"country\":\"Spain\",\"location\":\"40.41680, -3.70380\","
                + "\"problem\":\"Fallen tree\",\"email\":\"ana@example.org\",\"description\":\"Track blocked\",\"photopath\":\"none\"}}",
                server.receivedReports().get(0));
        TestSupport.waitFor(() -> dialogText(R.id.ld_title).equals(activity.getString(R.string.report_submited_success_title)));
    }

    @Test
    public void galleryPhotoIsScaledAndUploaded() throws Exception {
        server = TestSupport.startServer(data);
        File picked = folder.newFile("picked.jpg");
        // A black JPEG of 1200x900, larger than the scaled result so that the resize can be seen.
        ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        Activity activity = start("TET_REPORT_TRACK_REVIEW");
        // Granted up front so that picking from the gallery is not stopped by a permission
        // request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(activity, R.id.Camera_Add_Photo);
        // The dialog's "no" button picks from the gallery, which starts ACTION_GET_CONTENT for a
        // result.
        ShadowDialog.getLatestDialog().findViewById(R.id.ld_btn_no).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Hands the picked file back as the gallery would; the screen then decodes and scales it
        // and changes the photo title.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestSupport.waitFor(() -> ((TextView) activity.findViewById(R.id.Add_Photo_Title)).getText().toString()
                .equals(activity.getString(R.string.photo_to_be_submited)));

        tap(activity, R.id.Report_Finish_Text);
        TestSupport.waitFor(() -> server.receivedReports().size() == 1);
        File[] images = new File(data, "TET/images").listFiles();
        // Exactly one image reached the server's images folder.
        assertEquals(1, images.length);
        BufferedImage uploaded = ImageIO.read(images[0]);
        // Robolectric reports the bounds after the first pass's inSampleSize of 6, so the scale chosen is 2.
        assertEquals("600x450", uploaded.getWidth() + "x" + uploaded.getHeight());
        JSONObject report = new JSONObject(server.receivedReports().get(0)).getJSONObject("data");
        // The report names the uploaded file, and a description that was never typed is sent as an
        // empty string, not as "none".
        assertEquals(URL + images[0].getName(), report.getString("photopath"));
        assertEquals("", report.getString("description"));
        TestSupport.waitFor(() -> dialogText(R.id.ld_title).equals(activity.getString(R.string.report_submited_success_title)));
    }

    @Test
    public void emptyReportWarnsAndUnreachableServerStoresIt() throws Exception {
        Activity activity = start("TET_REPORT_TRACK_REVIEW");
        // With neither text nor photo, the screen warns and sends nothing.
        tap(activity, R.id.Report_Finish_Text);
        assertEquals(activity.getString(R.string.no_message_no_photo_title), dialogText(R.id.ld_title));
        type(activity, "Track blocked");
        tap(activity, R.id.Report_Finish_Text);
        // No server is listening, so the send fails and the report is saved for later.
        TestSupport.waitFor(() -> dialogText(R.id.ld_title).equals(activity.getString(R.string.error_upload_later_title)));
        List<ReportsDB> stored = LitePal.findAll(ReportsDB.class);
        assertEquals(1, stored.size());
        // A report without a photo is stored with photoPath "none", the same as what is posted.
        assertEquals("Spain|40.41680, -3.70380|Fallen tree|ana@example.org|Track blocked|none",
                String.join("|", stored.get(0).getCountry(), stored.get(0).getLocation(), stored.get(0).getProblemType(),
                        stored.get(0).getEmail(), stored.get(0).getDescription(), stored.get(0).getPhotoPath()));
    }

    @Test
    public void missingOrWrongKeyShowsStartError() {
        int[] messages = {R.string.No_Bundle_Extras, R.string.Null_Key, R.string.Wrong_Activity_Key};
        for (int i = 0; i < 3; i++) {
            // i = 0 starts with no extras, i = 1 with extras but no key, and i = 2 with the key
            // "OTHER". Each case shows the shared title with messages[i] and finishes on OK.
            Activity activity = i == 0 ? Robolectric.buildActivity(Report_Submit.class).setup().get() : start(i == 1 ? null : "OTHER");
            assertEquals(activity.getString(R.string.Error_Starting_Report), dialogText(R.id.ld_title));
            assertEquals(activity.getString(messages[i]), dialogText(R.id.ld_message));
            ShadowDialog.getLatestDialog().findViewById(R.id.ld_btn_yes).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void refusedCameraPermissionExplainsWhy() {
        Activity activity = start("TET_REPORT_TRACK_REVIEW");
        tap(activity, R.id.Camera_Add_Photo);
        // The yes button chooses the camera, which first asks for the CAMERA permission.
        ShadowDialog.getLatestDialog().findViewById(R.id.ld_btn_yes).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The denial goes through the activity's own callback, as the system would deliver it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.No_Camera_Permission_Title), dialogText(R.id.ld_title));
        assertEquals(activity.getString(R.string.No_Camera_Permission_Message), dialogText(R.id.ld_message));
    }

    private static ReportsDB store(String description, String photoPath, String photoURL) {
        ReportsDB report = new ReportsDB();
        report.setCountry("Spain");
        report.setLocation("40.41680, -3.70380");
        report.setProblemType("Fallen tree");
        report.setEmail("ana@example.org");
        report.setDescription(description);
        report.setPhotoPath(photoPath);
        report.setPhotoURL(photoURL);
        report.save();
        return report;
    }

    /** Stores a report with its 3-byte photo in the app's files, as a failed send leaves one. */
    private static File storePhotoReport() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Report_Photo_1.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // photoPath is the file's full path on the device, and photoURL is the address it will
        // have once uploaded.
        store("Bridge out", photo.getPath(), URL + photo.getName());
        return photo;
    }

    @Test
    public void pendingReportsAreSentAndDeleted() throws Exception {
        // The text-only report is stored by a send that fails, as a user's is.
        Activity offline = start("TET_REPORT_TRACK_REVIEW");
        type(offline, "Ford flooded");
        tap(offline, R.id.Report_Finish_Text);
        TestSupport.waitFor(() -> dialogText(R.id.ld_title).equals(offline.getString(R.string.error_upload_later_title)));
        // The server starts only now, so the report above failed and was stored; both pending rows
        // are then sent to a listening server.
        server = TestSupport.startServer(data);
        File photo = storePhotoReport();
        Activity activity = start("TET_REPORT_PENDING");
        TestSupport.waitFor(() -> dialogText(R.id.ld_title).equals(activity.getString(R.string.pending_success_title)));
        // Each row is deleted once sent, and the photo's local file once it is uploaded.
        assertEquals(0, LitePal.findAll(ReportsDB.class).size());
        assertEquals(2, server.receivedReports().size());
        String all = String.join("\n", server.receivedReports());
        assertTrue(all.contains("\"description\":\"Ford flooded\",\"photopath\":\"none\"") && all.contains("Bridge out"));
        // The posted JSON escapes the slash in the photo address as \/.
        assertTrue(all.contains("images\\/Report_Photo_1.jpg"));
        assertEquals(3, new File(data, "TET/images/Report_Photo_1.jpg").length());
        assertFalse(photo.exists());
    }

    @Test
    public void failedPendingSendKeepsItsRow() throws Exception {
        store("Ford flooded", "none", "none");
        storePhotoReport();
        Activity activity = start("TET_REPORT_PENDING");
        // With no server, both sends fail, so both rows stay for the next attempt.
        TestSupport.waitFor(() -> dialogText(R.id.ld_title).equals(activity.getString(R.string.pending_error_title)));
        assertEquals(2, LitePal.findAll(ReportsDB.class).size());
        // OK on the error dialog closes every dialog shown and finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.ld_btn_yes).performClick();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoTheServerCannotStoreStaysQueued() throws Exception {
        // A file where the images folder belongs: the upload is answered 507 with no status message.
        TestSupport.write(data, "TET/images", "");
        server = TestSupport.startServer(data);
        File photo = storePhotoReport();
        Activity activity = start("TET_REPORT_PENDING");
        TestSupport.waitFor(() -> dialogText(R.id.ld_title).equals(activity.getString(R.string.pending_error_title)));
        assertEquals(1, LitePal.findAll(ReportsDB.class).size());
        // The photo upload failed, so the report itself was never posted, and neither the row nor
        // the local photo was removed.
        assertTrue(photo.exists() && server.receivedReports().isEmpty());
    }
}
