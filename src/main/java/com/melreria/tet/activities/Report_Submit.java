/*
 * Collects one problem report and sends it to a remote server. The country, location, problem type
 * and email come in through the launching intent, and the user adds an optional description and
 * photo. A camera or gallery photo lands in the app's files folder, and saveBitmapToFile shrinks
 * and re-orients it on a worker thread. SubmitReport calls uploadFile and then SendTextData when
 * the photo file exists, or SendTextData alone when it does not. A failed send saves the report as
 * a ReportsDB row, and SubmitPendingReports later resends every saved row at once. Worker threads
 * post their results back through a Handler, so dialogs, fields and the shared pending counters
 * are only changed on the main thread.
 */
package com.melreria.tet.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.button.MaterialButton;
import com.melreria.tet.LovelyDialog.LovelyProgressDialog;
import com.melreria.tet.LovelyDialog.LovelyStandardDialog;
import com.melreria.tet.R;
import com.melreria.tet.litepal.LitePal;
import com.melreria.tet.models.ReportsDB;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Report_Submit extends AppCompatActivity {
    /**
     * PhotoPath and PhotoURL hold the literal "none" until a photo exists. SubmitReport decides by
     * whether the file at PhotoPath exists. SubmitPendingReports also rejects null, empty and
     * "none".
     */
    private String Country, Location, Problem, Description, Email, PhotoPath, PhotoURL;
    private TextView Report_Text_Description, Report_Resume, Add_Photo_Title;
    private MaterialButton Submit;
    private ImageView Camera_Add_Photo;
    /**
     * Set once a photo has been copied or processed. onResume redraws the thumbnail only while
     * this is true and the file is still on disk.
     */
    private boolean addphoto;
    /**
     * Progress dialog for the whole pending batch. It is null outside pending mode, which is why
     * each dismiss call checks it first.
     */
    private LovelyProgressDialog PendingReportProgress;
    /**
     * Becomes true when any pending send fails. It decides which final dialog appears once
     * PendingQueueSize reaches zero.
     */
    private boolean pendingerror;
    /**
     * Holds the number of pending sends still outstanding. Every finished pending send decrements
     * it, whether it succeeded or failed. Example with 2 rows where the first fails and the second
     * succeeds: 2 becomes 1 and pendingerror is set, then 1 becomes 0. The failed row is still in
     * the table, so no success dialog appears and pendingSentError runs.
     */
    private int PendingQueueSize;

    /**
     * The four request codes must stay distinct, because onRequestPermissionsResult and
     * onActivityResult tell their callbacks apart only by these values.
     */
    private static final int MY_CAMERA_PERMISSION_CODE = 100;
    private static final int REQUEST_CAPTURE_IMAGE = 200;
    private static final int PICK_FROM_GALLERY = 300;
    private static final int STORAGE_PERMISSION = 400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults are set before anything is restored. onResume compares Description with "", so
        // it must never be null at that point.
        Description = "";
        PhotoPath = "none";
        PhotoURL = "none";
        addphoto = false;
        PendingReportProgress = null;
        pendingerror = false;
        PendingQueueSize = 0;

        setContentView(R.layout.report_submit);

        ConstraintLayout inputbox = findViewById(R.id.problem_input_box);
        Report_Text_Description = findViewById(R.id.text_input_edit);
        Report_Resume = findViewById(R.id.report_resume);
        Submit = findViewById(R.id.Report_Finish_Text);
        Camera_Add_Photo = findViewById(R.id.Camera_Add_Photo);
        Add_Photo_Title = findViewById(R.id.Add_Photo_Title);

        Bundle extras = getIntent().getExtras();

        // Saved state wins over intent extras, so a recreated activity keeps the photo path and
        // the typed description instead of starting the report again.
        if (savedInstanceState != null) {
            Country = savedInstanceState.getString("ActiveCountry");
            Location = savedInstanceState.getString("ReportLocation");
            Problem = savedInstanceState.getString("Problem");
            Email = savedInstanceState.getString("Reportemail");
            Description = savedInstanceState.getString("Description");
            PhotoPath = savedInstanceState.getString("PhotoPath");
            PhotoURL = savedInstanceState.getString("PhotoURL");
            addphoto = savedInstanceState.getBoolean("addphoto");

            processValue();
        }
        else if (extras != null) {
            // The key picks the mode. "TET_REPORT_TRACK_REVIEW" shows the form, and
            // "TET_REPORT_PENDING" resends stored reports without showing the form. Any other key,
            // a missing key or missing extras opens a dialog whose OK finishes the activity.
            String key = extras.getString("key");

            if (key != null) {
                if (key.equals("TET_REPORT_TRACK_REVIEW")) {
                    Country = extras.getString("country");
                    Location = extras.getString("location");
                    Problem = extras.getString("problem");
                    Email = extras.getString("email");

                    processValue();
                }
                else if (key.equals("TET_REPORT_PENDING")) {
                    SubmitPendingReports();
                }
                else {errorMessage(getResources().getString(R.string.Wrong_Activity_Key));}

            } else {errorMessage(getResources().getString(R.string.Null_Key));}
        }
        else {errorMessage(getResources().getString(R.string.No_Bundle_Extras));}
    }

    /**
     * Fills the summary text and wires both buttons. The summary lines are built from Country,
     * Location and Problem, so they must already be set when this runs.
     */
    private void processValue() {
        // Fades alpha from 1 to 0 over 250 ms and then reverses, forever. A focused button
        // therefore blinks with a 500 ms full cycle until it loses focus.
        final Animation myFadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
        myFadeInAnimation.setDuration(250);
        myFadeInAnimation.setInterpolator(new LinearInterpolator());
        myFadeInAnimation.setRepeatCount(Animation.INFINITE);
        myFadeInAnimation.setRepeatMode(Animation.REVERSE);

        String report_resume_txt = getResources().getString(R.string.report_resume_text) + " " + Country + "\n" +
                getResources().getString(R.string.problem_at) + " " + Location + "\n" +
                getResources().getString(R.string.the_problem_is) + " " + Problem;

        Report_Resume.setText(report_resume_txt);

        // Each tap plays a 100 ms zoom out and zoom in on the button. The submit step is then
        // posted for later instead of running straight away.
        Submit.setOnClickListener(v -> {
                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(Submit);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(Submit);

                Handler handler = new Handler();
                // The 150 ms delay lets the tap feedback be seen before a dialog covers the
                // button. The Handler is made on the main thread, so SubmitReport also runs there.
                handler.postDelayed(this::SubmitReport, 150);
        });
        Submit.setSelected(!Submit.isSelected());

        // The blinking animation is tied to focus, for example when the button is reached by
        // keyboard or remote navigation. It is cleared as soon as focus leaves.
        Submit.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus)
            {
                Submit.startAnimation(myFadeInAnimation);
            }
            else {Submit.clearAnimation();}
        });

        Camera_Add_Photo.setOnClickListener(v -> {
                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(Camera_Add_Photo);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(Camera_Add_Photo);

                Handler handler = new Handler();
                handler.postDelayed(this::getPhoto, 150);
        });
        Camera_Add_Photo.setSelected(!Camera_Add_Photo.isSelected());

        Camera_Add_Photo.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus)
            {
                Camera_Add_Photo.startAnimation(myFadeInAnimation); //Set animation to your ImageView
            }
            else {Camera_Add_Photo.clearAnimation();}
        });
    }

    /**
     * Stores the report fields so that onCreate can rebuild the form after recreation, such as
     * while the camera app is in front.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        savedInstanceState.putString("ActiveCountry", Country);
        savedInstanceState.putString("ReportLocation", Location);
        savedInstanceState.putString("Problem", Problem);
        savedInstanceState.putString("Reportemail", Email);
        // Reads the live text of the field rather than the Description field, which is only
        // updated on submit. This way text typed but not yet sent is kept.
        savedInstanceState.putString("Description", Report_Text_Description.getText().toString());
        savedInstanceState.putString("PhotoPath", PhotoPath);
        savedInstanceState.putString("PhotoURL", PhotoURL);
        savedInstanceState.putBoolean("addphoto", addphoto);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The restored description is shown as the hint of the edit field, not as its text. With
        // no description, the default prompt string is shown instead.
        if (Description.equals("")) {Report_Text_Description.setHint(getResources().getString(R.string.problem_input_description));}
        else {Report_Text_Description.setHint(Description);}

        // A bitmap set in code is not part of the ImageView's saved state. After recreation the
        // thumbnail can only come back from the file at PhotoPath.
        if (addphoto) {
            File f = new File(PhotoPath);
            if (f.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(PhotoPath);
                Camera_Add_Photo.setImageBitmap(myBitmap);
                Camera_Add_Photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Add_Photo_Title.setText(getResources().getString(R.string.photo_to_be_submited));
            }
        }
    }

    /**
     * Used when the activity was started with bad extras. The dialog cannot be cancelled, and its
     * only button closes the activity.
     */
    private void errorMessage(String errormsg) {
        new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                .setIcon(R.drawable.ic_tet_logo_black_white)
                .setTitle(getResources().getString(R.string.Error_Starting_Report))
                .setMessage(errormsg)
                .setPositiveButton(getResources().getString(R.string.ok), v -> finish())
                .setCancelable(false)
                .show();
    }

    /**
     * Asks the user where the photo comes from: the positive button opens the camera and the
     * negative button opens the gallery. The dialog cannot be dismissed without a choice.
     */
    private void getPhoto() {
        new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                .setIcon(R.drawable.ic_tet_logo_black_white)
                .setTitle(getResources().getString(R.string.photo_source))
                .setMessage(getResources().getString(R.string.photo_source_message))
                .setPositiveButton(getResources().getString(R.string.Camera), v -> useCamera())
                .setNegativeButton(getResources().getString(R.string.Local_Gallery_File), v -> useLocalGallery())
                .setCancelable(false)
                .show();
    }

    /**
     * Without the camera permission, the flow continues in onRequestPermissionsResult under
     * MY_CAMERA_PERMISSION_CODE. With it, the flow goes straight to getCameraPhoto.
     */
    private void useCamera() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat
                    .requestPermissions(
                            this,
                            new String[]{Manifest.permission.CAMERA},
                            MY_CAMERA_PERMISSION_CODE);
        } else {
            getCameraPhoto();
        }
    }

    /**
     * Without read access to storage, the request goes out under STORAGE_PERMISSION. The grant
     * callback then calls this method again, and the picker opens.
     */
    private void useLocalGallery() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, PICK_FROM_GALLERY);
        }
        else { ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION); }
    }

    /**
     * Continues the camera or gallery flow after the user answers a permission prompt. A denial
     * shows a dialog whose retry button reopens the source chooser, not the prompt itself.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MY_CAMERA_PERMISSION_CODE) {
            // An empty grantResults array means the request was interrupted, so that case is
            // treated the same as a denial.
            if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {

                getCameraPhoto();

            } else {

                new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                        .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                        .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                        .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                        .setIcon(R.drawable.ic_tet_logo_black_white)
                        .setTitle(getResources().getString(R.string.No_Camera_Permission_Title))
                        .setMessage(getResources().getString(R.string.No_Camera_Permission_Message))
                        .setPositiveButton(getResources().getString(R.string.camera_request_again), v -> getPhoto())
                        .setNegativeButton(getResources().getString(R.string.cancel), null)
                        .setCancelable(false)
                        .show();
            }
        }
        // This is a separate if rather than an else, but the request codes differ, so at most one
        // branch runs for a given result.
        if (requestCode == STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {

                // Calling useLocalGallery again now finds the permission granted and launches the
                // picker.
                useLocalGallery();

            } else {

                new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                        .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                        .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                        .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                        .setIcon(R.drawable.ic_tet_logo_black_white)
                        .setTitle(getResources().getString(R.string.storage_permissions_title))
                        .setMessage(getResources().getString(R.string.storage_permissions_message))
                        .setPositiveButton(getResources().getString(R.string.camera_request_again), v -> getPhoto())
                        .setNegativeButton(getResources().getString(R.string.cancel), null)
                        .setCancelable(false)
                        .show();
            }
        }
    }

    /**
     * Names the target file from the current time in milliseconds. For example, a clock value of
     * 12345 gives filesDir + "/Report_Photo_12345.jpg". The file is placed in the app's private
     * files folder.
     */
    private void getCameraPhoto() {
        String timeStamp = "" + System.currentTimeMillis();
        // Create an image file name
        String imageFileName = "/Report_Photo_" + timeStamp + ".jpg";

        File imageFile = new File(getFilesDir() + imageFileName);

        // PhotoPath is set before the camera starts so that onActivityResult can find the file the
        // camera app writes. onSaveInstanceState also keeps it if the activity is recreated
        // meanwhile.
        PhotoPath = (getFilesDir() + imageFileName);

        // getUriForFile turns the private file into a content URI for the camera app. It throws if
        // no FileProvider with this authority is declared for the app, or if that provider does
        // not cover the files folder.
        Uri photoURI = FileProvider.getUriForFile(this, "com.melreria.tet", imageFile);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // resolveActivity returns null when no app handles image capture. In that case a dialog is
        // shown, because starting the intent would throw ActivityNotFoundException.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // The flag grants the camera app access to photoURI, which is passed as EXTRA_OUTPUT,
            // so the full-size image is written straight into that file.
            takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, REQUEST_CAPTURE_IMAGE);
        }
        else {
            new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                    .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                    .setIcon(R.drawable.ic_tet_logo_black_white)
                    .setTitle(getResources().getString(R.string.no_camera_available_title))
                    .setMessage(getResources().getString(R.string.no_camera_available_message))
                    .setPositiveButton(getResources().getString(R.string.ok), null)
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * The camera result refers to the file named in getCameraPhoto. The gallery result is a
     * content URI, which is first copied into a new timestamped file. Both then go through
     * saveBitmapToFile. Cancelled results match neither branch and are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CAPTURE_IMAGE && resultCode == RESULT_OK) {
            File file = new File(PhotoPath);
            // A successful result with no file on disk leaves the screen as it was, with no photo
            // marked.
            if (!file.exists()) {
                return;
            }
            saveBitmapToFile(file);
        }
        else if ((requestCode == PICK_FROM_GALLERY) && (resultCode == RESULT_OK)) {
            // Uses the same naming scheme as getCameraPhoto, so gallery copies and camera shots
            // look alike to SubmitReport and to the server.
            String timeStamp = "" + System.currentTimeMillis();
            // Create an image file name
            String imageFileName = "/Report_Photo_" + timeStamp + ".jpg";

            final File file = new File(getFilesDir() + imageFileName);

            try {
                if (data.getData() != null) {
                    // createNewFile returns false when a file with this name already exists. Only
                    // a newly created file is filled, and otherwise the restart dialog is shown.
                    boolean ret = file.createNewFile();
                    if (ret) {copyInputStreamToFile(getContentResolver().openInputStream(data.getData()), file);}
                    else { errorRestart(); }
                }
            }
            catch (Exception e) {
                Log.v("TET", "onActivityResult: " + e.toString());
            }
        }
    }

    /**
     * Copies the picked content on a worker thread and then hands the file to saveBitmapToFile on
     * the main thread. The Handler must be created here, on the main thread, because a Handler
     * made without arguments posts to the looper of the thread that builds it.
     */
    private void copyInputStreamToFile(InputStream in, File file) {
        // Both streams are closed in the finally block, so the content stream opened by
        // onActivityResult is released even when the copy fails.
        final Handler handler = new Handler();
        new Thread(() -> {
            OutputStream out = null;

            try {
                out = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1024-byte chunks. read returns -1 at the end of the stream, which
                // stops the loop.
                while((len=in.read(buf))>0){
                    out.write(buf,0,len);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Ensure that the streams are closed even if there's an exception.
                try {
                    if ( out != null ) {
                        out.close();
                    }
                    in.close();
                }
                catch ( IOException e ) {
                    e.printStackTrace();
                }
            }

            // Runs even if the copy failed. saveBitmapToFile then meets a short or empty file and
            // falls into its own catch block, but still marks the photo as added.
            handler.post(() -> {
                saveBitmapToFile(file);
                addphoto = true;
                PhotoPath = file.getAbsolutePath();
            });
        }).start();
    }

    /**
     * Reads the EXIF orientation tag and turns the bitmap upright. A missing tag counts as
     * ORIENTATION_NORMAL. Only the 90, 180 and 270 degree values rotate, and any other value, such
     * as a mirrored one, returns the bitmap unchanged.
     */
    private static Bitmap rotateImageIfRequired(Bitmap img, File file) throws IOException {

        ExifInterface exif;
        // On releases after Q the ExifInterface is built from the File. On earlier ones it is
        // built from the path string.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            exif = new ExifInterface(file);
        } else {
            exif = new ExifInterface(file.getPath());
        }

        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }

    /**
     * Returns a new bitmap turned by degree with filtering on. For example, a 125 x 93 image
     * turned by 90 comes back as 93 x 125.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        // The source is recycled, so callers must use only the returned bitmap from this point on.
        img.recycle();
        return rotatedImg;
    }

    /**
     * Shrinks the photo in place on a worker thread. The first decode reads only the dimensions.
     * The second decodes at a power-of-two sample size, and the result is rotated and written back
     * over the same file as a JPEG. Afterwards the thumbnail and PhotoPath are updated on the main
     * thread.
     */
    private void saveBitmapToFile(File file){
        final Handler handler = new Handler();
        new Thread(() -> {
            try {
                // BitmapFactory options to downsize the image
                BitmapFactory.Options o = new BitmapFactory.Options();
                // With inJustDecodeBounds set, no pixels are decoded. outWidth and outHeight
                // report the source size, and the sample size of 6 plays no part in them.
                o.inJustDecodeBounds = true;
                o.inSampleSize = 6;
                // factor of downsizing the image

                FileInputStream inputStream = new FileInputStream(file);
                BitmapFactory.decodeStream(inputStream, null, o);
                inputStream.close();

                // The new size we want to scale to
                final int REQUIRED_SIZE=100;

                // Find the correct scale value. It should be the power of 2.
                int scale = 1;
                // The scale doubles until the next halving would take both sides below 100 pixels.
                // For a 4000 x 3000 image, 4000/16/2 = 125 still passes, but at 32 it gives 62 and
                // 46, so the scale is 32. The decoded image is then about 125 x 93.
                while(o.outWidth / scale / 2 >= REQUIRED_SIZE ||
                        o.outHeight / scale / 2 >= REQUIRED_SIZE) {
                    scale *= 2;
                }

                // The second decode uses fresh options, so this time pixels are decoded, at the
                // computed sample size.
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                inputStream = new FileInputStream(file);

                Bitmap selectedBitmap = BitmapFactory.decodeStream(inputStream, null, o2);
                inputStream.close();

                //Check the Camera Roatation
                Bitmap bitmap = rotateImageIfRequired(selectedBitmap,file);
                // here i override the original image file
                boolean ret = file.createNewFile();

                // The file already exists at this point, so createNewFile returns false and only
                // this log line runs. The FileOutputStream below truncates the file and writes the
                // smaller image over it.
                if (!ret) { Log.v("TET", "Failed to Scale Image Down!"); }

                FileOutputStream outputStream = new FileOutputStream(file);
                if (bitmap != null) {
                    // Quality 85 on the already small bitmap keeps the uploaded file small.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85 , outputStream);
                }
                outputStream.close();
            }
            catch (Exception e) {
                Log.v("TET", "Failed to Scale Image Down! " + e.toString());
            }

            // Posted whether or not the shrink step succeeded. The thumbnail is decoded from
            // whatever the file now holds, and the photo is marked ready to submit.
            handler.post(() -> {
                addphoto = true;
                PhotoPath = file.getAbsolutePath();
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getPath());
                Camera_Add_Photo.setImageBitmap(myBitmap);
                Camera_Add_Photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Add_Photo_Title.setText(getResources().getString(R.string.photo_to_be_submited));
            });
        }).start();
    }

    /**
     * A photo is sent only when the file at PhotoPath exists, and then the description may be
     * empty. A report without a photo needs a non-empty description, or the user only gets a
     * dialog and nothing is sent.
     */
    private void SubmitReport() {

        File file = new File(PhotoPath);
        boolean error = false;
        if (file.exists()) {
            // The photo's URL is the server's image folder plus the local file name. It is sent in
            // the JSON so the text record can point at the uploaded image.
            PhotoURL = "https://www.reports-server.example/TET/images/" + file.getName();
            Description = Report_Text_Description.getText().toString();
            JSONObject UploadJson = new JSONObject();
            try {UploadJson = buildJsonObject(Country, Location, Problem, Email, Description, PhotoURL);} catch (JSONException e) {error = true;}

            if (error) { errorRestart(); }
            else { uploadFile(UploadJson, PhotoPath, false, 0); }
        }
        else {
            Description = Report_Text_Description.getText().toString();
            // The description is read fresh from the field here. errorEvent later stores this same
            // value if the send fails.
            if (Description.equals("")) {
                new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                        .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                        .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                        .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                        .setIcon(R.drawable.ic_tet_logo_black_white)
                        .setTitle(getResources().getString(R.string.no_message_no_photo_title))
                        .setMessage(getResources().getString(R.string.no_message_no_photo_message))
                        .setPositiveButton(getResources().getString(R.string.ok), null)
                        .setCancelable(false)
                        .show();
            }
            else {
                JSONObject TextData = new JSONObject();
                try {TextData = buildJsonObject(Country, Location, Problem, Email, Description, "none");} catch (JSONException e) {error = true;}

                if (error) { errorRestart(); }
                else { SendTextData(TextData, false, 0); }
            }
        }
    }

    /**
     * Posts the report JSON on a worker thread and handles the outcome on the main thread. In
     * pending mode no per-report dialog is shown. Success deletes the stored row, and success or
     * failure both go into the shared counters. Otherwise success opens the success dialog, and
     * failure saves the report through errorEvent.
     */
    private void SendTextData(JSONObject TextData, boolean pending, long pendingID) {
        LovelyProgressDialog waitingDialog = new LovelyProgressDialog(this);
        // Outside pending mode each send gets its own non-cancellable progress dialog. In pending
        // mode the dialog object is made but never shown, because the batch dialog stands in for
        // it.
        if (!pending) {
            waitingDialog.setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                    .setIcon(R.drawable.ic_tet_logo_black_white)
                    .setTitle(getResources().getString(R.string.sending_report))
                    .setCancelable(false)
                    .show();
        }
        final Handler handler = new Handler();
        new Thread(() -> {
            try {
                String returnstring = HttpPost(TextData);
                Log.v("TESTING","REPORT-TEST: " + returnstring);
                // HttpPost already maps a 200 status to "GOT_IT", so either server signal counts
                // as success here.
                if (returnstring.equals("GOT_IT")) {
                    handler.post(() -> {
                        if (!pending) {
                            waitingDialog.dismiss();
                            successMessage();
                        }
                        else {
                            // Looks the row up by its id and deletes it only if it still exists.
                            // The batch succeeds when the table ends up empty, at which point the
                            // batch dialog is dismissed.
                            ReportsDB report = LitePal.find(ReportsDB.class, pendingID);
                            if (report != null) { report.delete(); }
                            List<ReportsDB> reportsList = LitePal.findAll(ReportsDB.class);
                            if (reportsList == null || reportsList.size() == 0) {
                                // Add congratulations message!
                                if (PendingReportProgress != null) {PendingReportProgress.dismiss();}
                                pendingSentSuccess();
                            }

                            // The decrement comes after the empty-table check. When every send
                            // succeeds, the count reaches 0 with pendingerror false and no second
                            // dialog appears.
                            PendingQueueSize--;
                            if (PendingQueueSize == 0 && pendingerror) {pendingSentError();}
                        }
                    });
                }
                else {
                    handler.post(() -> {
                        if (!pending) {
                            waitingDialog.dismiss();
                            errorEvent();
                        }
                        else {
                            // The row stays in the table, so a later pending run tries it again.
                            PendingQueueSize--;
                            pendingerror = true;
                            if (PendingQueueSize == 0) {pendingSentError();}
                        }
                    });
                }
            } catch (IOException e) {
                // A network exception is handled the same way as a response other than "GOT_IT".
                handler.post(() -> {
                    if (!pending) {
                        waitingDialog.dismiss();
                        errorEvent();
                    }
                    else {
                        PendingQueueSize--;
                        pendingerror = true;
                        if (PendingQueueSize == 0) {pendingSentError();}
                    }
                });
            }
        }).start();
    }

    /**
     * Uploads the photo file as a multipart/form-data POST in a single part named uploaded_file,
     * then passes the outcome to resultPhoto on the main thread. Success means status 200 or a
     * response message of "GOT_IT".
     */
    private void uploadFile(JSONObject UploadJson, String filePath, boolean pending, long pendingID) {
        LovelyProgressDialog waitingDialog = new LovelyProgressDialog(this);
        if (!pending) {
            waitingDialog.setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                    .setIcon(R.drawable.ic_tet_logo_black_white)
                    .setTitle(getResources().getString(R.string.sending_report))
                    .setCancelable(false)
                    .show();
        }
        final Handler handler = new Handler();
        new Thread(() -> {
            final String lineEnd = "\r\n";
            final String twoHyphens = "--";
            // The boundary string has to match between the Content-Type header and the part
            // delimiters written below. The final delimiter adds two trailing hyphens to close the
            // body.
            final String boundary = "*****";

            File file = new File(filePath);
            FileInputStream fileInputStream;
            try {
                fileInputStream = new FileInputStream(file);
                URL url = new URL("https://www.reports-server.example/TET/pictureupload.php");
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                connection.setRequestProperty("Content-Type",
                        "multipart/form-data;boundary=" + boundary);
                // The part's filename is the full local path, not just the file name.
                connection.setRequestProperty("uploaded_file", filePath);

                //creating new dataoutputstream
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                //writing bytes to data outputstream
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                // The header line is followed by a blank line, and then the raw file bytes, as the
                // multipart format requires.
                outputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\""
                        + filePath + "\"" + lineEnd);
                outputStream.writeBytes(lineEnd);

                //returns no. of bytes present in fileInputStream
                int bytesAvailable = fileInputStream.available();
                //selecting the buffer size as minimum of available bytes or 1 MB
                int bufferSize = Math.min(bytesAvailable, 1048576);
                //setting the buffer as byte array of size of bufferSize
                byte[] buffer = new byte[bufferSize];

                //reads bytes from FileInputStream(from 0th index of buffer to buffersize)
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                //loop repeats till no bytes are left to read
                while (bytesRead > 0) {
                    //write the bytes read from inputstream
                    outputStream.write(buffer, 0, bufferSize);
                    // Chunks are sized by available(), capped at 1048576 bytes (1 MB). For a
                    // 30,000-byte file, the first read fills 30,000 bytes. available() then
                    // returns 0, so read is asked for 0 bytes, returns 0, and the loop ends.
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, 1048576);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }

                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                // Responses from the server (code and message)
                int serverResponseCode = connection.getResponseCode();
                // getResponseCode finishes sending the request body and reads the status line
                // before the message is checked.
                String serverResponseMessage = connection.getResponseMessage();
                boolean success;
                if (serverResponseCode == 200 || "GOT_IT".equals(serverResponseMessage)) {success = true;}
                else {success = false;}

                fileInputStream.close();
                outputStream.flush();
                outputStream.close();

                // Both outcomes are posted to the main thread, so resultPhoto can touch dialogs
                // and the pending counters without racing other sends.
                if (success) {
                    handler.post(() -> {
                        if (!pending) {waitingDialog.dismiss();}
                        resultPhoto(UploadJson, filePath, true, pending, pendingID);
                    });
                }
                else {
                    handler.post(() -> {
                        if (!pending) {waitingDialog.dismiss();}
                        resultPhoto(UploadJson, filePath , false, pending, pendingID);
                    });
                }
            }
            catch (IOException e) {
                Log.v("TET_API","Photo Uploaded Failed: " + e.toString());
                    handler.post(() -> {
                        if (!pending) {waitingDialog.dismiss();}
                        resultPhoto(UploadJson,filePath, false, pending, pendingID);
                    });
            }
        }).start();
    }

    /**
     * After a successful photo upload, the local photo is deleted and the text JSON is sent with
     * the same pending flag and row id. A report with a photo therefore takes two requests, photo
     * first.
     */
    private void resultPhoto(JSONObject Data, String filePath, boolean success, boolean pending, long pendingID) {
        if (success) {
            File file = new File(filePath);
            // Once the file is deleted, a later failed text send stores a PhotoPath that no longer
            // exists. SubmitPendingReports then resends that row as text only, keeping the image
            // URL from the JSON.
            boolean deleted = file.delete();
            if (!deleted) {Log.v("TET", "Unable to delete the report photo!");}
            SendTextData(Data, pending, pendingID);
        }
        else {
            // A failed photo upload is queued again only for a new report. For a queued one, its
            // row stays in the table and counts as a failed send.
            if (!pending) {errorEvent();}
            else {PendingQueueSize--; pendingerror = true; if (PendingQueueSize == 0) {pendingSentError();}}
        }
    }

    /**
     * Saves the report as it stands as a ReportsDB row, so SubmitPendingReports can resend it
     * later. The dialog shown afterwards closes the activity.
     */
    private void errorEvent() {
        ReportsDB dbReport = new ReportsDB();
        dbReport.setCountry(Country);
        dbReport.setProblemType(Problem);
        dbReport.setDescription(Description);
        dbReport.setLocation(Location);
        dbReport.setEmail(Email);
        dbReport.setPhotoPath(PhotoPath);
        dbReport.setPhotoURL(PhotoURL);
        dbReport.save();
        errorTryLater();
    }

    /**
     * Its OK button closes the activity, which ends a normal submission.
     */
    private void successMessage() {
        new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                .setIcon(R.drawable.ic_tet_logo_black_white)
                .setTitle(getResources().getString(R.string.report_submited_success_title))
                .setMessage(getResources().getString(R.string.report_submited_success_message))
                .setPositiveButton(getResources().getString(R.string.ok), v1 -> finish())
                .setCancelable(false)
                .show();
    }

    /**
     * Shows a single progress dialog for the batch and starts one send per stored row, all running
     * at the same time. A row goes the photo route when its path is set, is not "none" and points
     * to an existing file. Every other row is sent as text only.
     */
    private void SubmitPendingReports() {
        PendingReportProgress = new LovelyProgressDialog(this);
        PendingReportProgress.setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                .setIcon(R.drawable.ic_tet_logo_black_white)
                .setTitle(getResources().getString(R.string.sending_report))
                .setCancelable(false)
                .show();
        List<ReportsDB> reportsList = LitePal.findAll(ReportsDB.class);
        // The counter is set before any send starts. Results are posted to the main thread, which
        // is busy in this loop, so no result is processed before the loop ends.
        PendingQueueSize = reportsList.size();
        for (int i=0; i<reportsList.size(); i++) {
            boolean hasphoto=false;
            String photopath = reportsList.get(i).getPhotoPath();

            // Checking for null, "" and "none" covers rows saved without a photo. The exists check
            // covers photos that were removed after the row was saved.
            if (photopath != null && !photopath.equals("") && !photopath.equals("none")) {
                File photo = new File(photopath);
                if (photo.exists()) { hasphoto=true; }
            }

            JSONObject Data = new JSONObject();
            boolean error=false;
            try {Data = buildJsonObject(reportsList.get(i).getCountry(),reportsList.get(i).getLocation(),reportsList.get(i).getProblemType(),reportsList.get(i).getEmail(),reportsList.get(i).getDescription(),reportsList.get(i).getPhotoURL());} catch (JSONException e) {error = true;}

            // The row id travels with the send so that SendTextData can delete exactly this row
            // once it succeeds.
            if (hasphoto && !error) {uploadFile(Data, reportsList.get(i).getPhotoPath(), true, reportsList.get(i).getId());}
            else {SendTextData(Data,true,reportsList.get(i).getId());}

            if (error) {reportsList.get(i).delete();}
        }
    }

    /**
     * Shown once the table is empty after a pending run, and its OK closes the activity.
     */
    private void pendingSentSuccess() {
        new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                .setIcon(R.drawable.ic_tet_logo_black_white)
                .setTitle(getResources().getString(R.string.pending_success_title))
                .setMessage(getResources().getString(R.string.pending_success_message))
                .setPositiveButton(getResources().getString(R.string.ok), v1 -> finish())
                .setCancelable(false)
                .show();
    }

    /**
     * Dismisses the batch progress dialog before showing the error. Rows that failed stay stored
     * for the next pending run.
     */
    private void pendingSentError() {
        if (PendingReportProgress != null) {PendingReportProgress.dismiss();}
        new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                .setIcon(R.drawable.ic_tet_logo_black_white)
                .setTitle(getResources().getString(R.string.pending_error_title))
                .setMessage(getResources().getString(R.string.pending_error_message))
                .setPositiveButton(getResources().getString(R.string.ok), v1 -> finish())
                .setCancelable(false)
                .show();
    }

    /**
     * Used when the request JSON cannot be built or a picked photo cannot be stored. Its OK closes
     * the activity, so nothing is sent.
     */
    private void errorRestart() {
        new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                .setIcon(R.drawable.ic_tet_logo_black_white)
                .setTitle(getResources().getString(R.string.error_restart_title))
                .setMessage(getResources().getString(R.string.error_restart_message))
                .setPositiveButton(getResources().getString(R.string.ok), v1 -> finish())
                .setCancelable(false)
                .show();
    }

    /**
     * Shown after errorEvent has stored the report. Its OK closes the activity.
     */
    private void errorTryLater() {
        new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                .setIcon(R.drawable.ic_tet_logo_black_white)
                .setTitle(getResources().getString(R.string.error_upload_later_title))
                .setMessage(getResources().getString(R.string.error_upload_later_message))
                .setPositiveButton(getResources().getString(R.string.ok), v1 -> finish())
                .setCancelable(false)
                .show();
    }

    /**
     * Posts the JSON body and returns "GOT_IT" for success, or otherwise the server's reason
     * phrase, such as "Not Found" for a 404. It does network I/O, so it must run off the main
     * thread, as SendTextData does.
     */
    private static String HttpPost(JSONObject AJson) throws IOException {
        URL url = new URL("https://www.reports-server.example/TET/report.php");

        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

        setPostRequestContent(connection, AJson);

        connection.connect();
        // Appending "" turns a null response message into the string "null", so the equals check
        // below cannot throw.
        String resultString = connection.getResponseMessage() + "";
        String rcode = connection.getResponseCode() + "";
        // Either a "GOT_IT" reason phrase or status 200 counts as success, so servers using either
        // signal are accepted.
        if (resultString.equals("GOT_IT") || rcode.equals("200")) { resultString = "GOT_IT"; }

        connection.disconnect();

        return resultString;
    }

    /**
     * Builds an object of the form {"data":{"key":…,"country":…,…,"photopath":…}}. The photopath
     * entry carries the image URL, or "none" for a text-only report.
     */
    private JSONObject buildJsonObject(String country, String location, String problem, String email, String description, String photoPath) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONObject data = new JSONObject();
        String key = "YOUR_REPORT_KEY";
        data.put("key", key);
        data.put("country",country);
        data.put("location",location);
        data.put("problem",problem);
        data.put("email",email);
        // JSONObject.put with a null value removes the key, so a null email or description leaves
        // that field out of the request entirely.
        data.put("description",description);
        data.put("photopath",photoPath);
        jsonObject.put("data", data);

        return jsonObject;
    }

    /**
     * Writes the JSON as UTF-8 to the connection's request body and closes the writer and the
     * stream. Closing ends the body, and the server's response is read afterwards.
     */
    private static void setPostRequestContent(HttpURLConnection conn, JSONObject jsonObject) throws IOException {
        // The policy is set only on the calling thread, which here is the worker thread started by
        // SendTextData.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, StandardCharsets.UTF_8));
        writer.write(jsonObject.toString());
        writer.flush();
        writer.close();
        os.close();
    }
}
