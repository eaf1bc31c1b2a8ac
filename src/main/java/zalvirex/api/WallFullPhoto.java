/*
 * Full-screen photo viewer that loads the "imgurl" extra into an image view with Glide. One finger
 * pans the image, two fingers pinch-zoom it, and a double tap returns it to the fitted view.
 * onTouch keeps the gesture state in shared fields (touchMode, the two matrices and the anchor
 * points) and switches the view to matrix scaling. resetImage puts back the identity matrix and
 * FIT_START. The download button checks the storage permission on API 23 and up, then hands the
 * URL to DownloadManager with a file name built from the "imgfile" extra.
 */
package zalvirex.api;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;

public class WallFullPhoto extends AppCompatActivity implements  View.OnTouchListener{
    ImageView photoView;
    ImageButton closeButton;
    ProgressBar progressBar;
    ImageButton downloadButton;
    TextView titleView;
    int screenWidth;
    int fullWidth;
    Matrix imageMatrix =new Matrix();
    Matrix savedMatrix =new Matrix();
    /**
     * Gesture state: 0 is idle, 1 is a one-finger drag, 2 is a two-finger pinch.
     */
    int touchMode = 0;
    PointF startPoint=new PointF();
    PointF midPoint=new PointF();
    /**
     * Finger distance when the pinch began; each zoom step divides the current distance by it.
     */
    float oldSpacing = 1f;
    boolean scaleEnabled=false;
    GestureDetector gestureDetector;
    long lastClickTime;
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector sees every event first so a double tap can reset the image; its result is
        // ignored and the event still runs through the switch below.
        gestureDetector.onTouchEvent(event);
        ImageView view = (ImageView) v;
        // Set on every touch because resetImage puts the view back to FIT_START, which ignores the
        // image matrix.
        view.setScaleType(ImageView.ScaleType.MATRIX);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The drag is measured from this saved matrix and start point, so each move
                // replaces the offset instead of adding to it.
                savedMatrix.set(imageMatrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = 1;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of several fingers ends the gesture; the finger still down does not
                // pan until a new ACTION_DOWN.
                touchMode = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldSpacing = spacing(event);
                // Pinches that start with the fingers closer than 5 px are ignored, which keeps
                // the scale ratio from dividing by a near-zero distance.
                if (oldSpacing > 5f) {
                    savedMatrix.set(imageMatrix);
                    computeMidPoint(midPoint, event);
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    imageMatrix.set(savedMatrix);
                    // The pan is applied only while the view's left edge is at or right of -392;
                    // otherwise the matrix stays at the saved one.
                    if(view.getLeft()>=-392)
                    imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                } else if (touchMode == 2) {
                    float newDist = spacing(event);
                    if (newDist > 5f) {
                        imageMatrix.set(savedMatrix);
                        // Example: fingers that start 100 px apart and spread to 150 px give a
                        // scale of 1.5 about the midpoint recorded when the pinch began.
                        float scale = newDist / oldSpacing;
                        imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Reports the click to the view, since this listener consumes the touch events
                // itself.
                view.performClick();
                lastClickTime=System.currentTimeMillis();
                break;
        }

        view.setImageMatrix(imageMatrix);
        // Returning true consumes every event, so the rest of the gesture keeps arriving here.
        return true;
    }
    /**
     * Distance between the first two pointers; e.g. points (0,0) and (30,40) give 50. Needs at
     * least two pointers, which holds at pointer-down and in pinch mode, the only places it is
     * called.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
    /**
     * Writes the average of the first two pointers into the given point rather than returning a
     * new one.
     */
    private void computeMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
    /**
     * Detaches the touch listener so touches during the 200 ms delay cannot change the matrix. It
     * then resets to the identity matrix and the fitted view and reattaches the listener. The new
     * Handler posts to the calling thread's looper.
     */
    void resetImage() {
        photoView.setOnTouchListener(null);
        Handler handler=new Handler();

        final Runnable r = new Runnable()
        {
            public void run()
            {
                imageMatrix.set(new Matrix());
                photoView.setImageMatrix(new Matrix());
                photoView.setScaleType(ImageView.ScaleType.FIT_START);
                photoView.setOnTouchListener(WallFullPhoto.this);
            }
        };

        handler.postDelayed(r, 200);

    }
    /**
     * Double tap restores the fitted view; onDown returns true so the detector treats every press
     * as the start of a gesture.
     */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            resetImage();
            return true;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wall_full_photo);
        // Global flag in AppConfig, set each time this screen is created.
        AppConfig.enableFeatureCi = true;
        // Any exception here is swallowed, leaving both widths at 0.
        try {

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            screenWidth = (int) metrics.widthPixels;
            fullWidth = (int) metrics.widthPixels;

        } catch (Exception ex) {

        }
        gestureDetector=new GestureDetector(this, new TapListener());
        photoView = (ImageView) findViewById(R.id.imgtobeseen);
        photoView.setScaleType(ImageView.ScaleType.FIT_START);
        photoView.setOnTouchListener(this);
        progressBar = (ProgressBar) findViewById(R.id.pgclockwise);
        closeButton = (ImageButton) findViewById(R.id.closebtnphoto);
        downloadButton = (ImageButton) findViewById(R.id.downloadbtnphoto);
        titleView = (TextView) findViewById(R.id.phototitle);
        // The header shows the activity title.
        titleView.setText(getTitle().toString());
        String imageToView="";
        if (getIntent().hasExtra("imgurl")) {
            imageToView = getIntent().getStringExtra("imgurl");
        }
        // With no "imgurl" extra, or an empty one, nothing is loaded and the progress bar is left
        // as the layout sets it.
        if(imageToView.length() > 0) {
       // dontAnimate shows the image without a cross-fade from the nophoto placeholder. Both
       // listener callbacks return false, so Glide still updates the view itself.
       Glide.with(this).load(imageToView).apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.nophoto).dontAnimate()).listener(
    new com.bumptech.glide.request.RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
            // Returning false lets Glide still show the nophoto error image. The progress bar is
            // hidden on failure as well.
            progressBar.setVisibility(View.GONE);
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            // The progress bar is hidden after a successful load.
            progressBar.setVisibility(View.GONE);
            return false;
        }
    }
).into(photoView);
        }

     closeButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
             finish();
         }
     });

     downloadButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (getIntent().hasExtra("imgurl")) {  //download only when the image exists
            // Below API 23 the storage permission is granted at install, so the download starts
            // directly.
            if(Build.VERSION.SDK_INT>=23){
            checkPermissionAndDownload();
            }else{
             downloadImage(getIntent().getStringExtra("imgurl"));
            }
          }
         }
     });
    }
    private void checkPermissionAndDownload() {
        // Permissions are requested when write permission, the one the download needs, is missing.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 123 links this request to onRequestPermissionsResult. Write access is
            // first in the array, which is why only grantResults[0] is checked there.
            ActivityCompat.requestPermissions(this,   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    123);
        }else{
            downloadImage(getIntent().getStringExtra("imgurl"));
        }
    }
    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[],
                                           int[] grantResults) {


        switch (requestCode) {
            // Only the first result, for write access, decides; a denial shows a toast pointing to
            // the app settings.
            case 123: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadImage(getIntent().getStringExtra("imgurl"));
                }else{
                    AppUtils.showShortToast("Permission is denied. Go to Device Settings > Apps to enable permissions for this app",this);
                }
                return;
            }
        }
    }
   /**
    * Queues the URL with DownloadManager, which fetches it in the background and notifies when
    * done. The success toast therefore means only that the download was queued. A non-HTTP URL
    * makes the Request constructor throw, which ends in the error toast. Example: teamCode "abc"
    * and imgfile "abc_12.jpg" save "abc_links_12.jpg" in Downloads; replace changes every
    * occurrence.
    */
   public  void downloadImage(String url){
        try {
            DownloadManager downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
            Uri downloadUri = Uri.parse(url);
            DownloadManager.Request request1 = new DownloadManager.Request(downloadUri);
            // The file name comes from the "imgfile" extra, with AppConfig.teamCode replaced by
            // teamCode + "_links". A missing extra throws here and is reported as the error toast.
            request1.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,getIntent().getStringExtra("imgfile").replace(AppConfig.teamCode,AppConfig.teamCode+"_"+"links"));

                    request1.setVisibleInDownloadsUi(true);
                    request1.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    downloadManager.enqueue(request1);
            AppUtils.showShortToast("Image downloading, check your notification bar.",WallFullPhoto.this);

        }catch (Exception ex){
            AppUtils.showShortToast("Error downloading image",WallFullPhoto.this);
        }
    }

    /**
     * Every menu item is reported as handled; only the home arrow acts, closing the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }
}
