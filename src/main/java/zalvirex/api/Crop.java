/*
 * Lets the user rotate and crop the image stored at AppConfig.mediaPathB, then writes the result
 * back to that same path. LoadBitmapTask decodes the file off the UI thread into the shared bitmap
 * field and hands it to CropView. The rotate buttons replace that field with a turned copy. The
 * crop menu item starts SaveCroppedImage, which maps CropView's box from view pixels to bitmap
 * pixels, overwrites the file as JPEG and ends the activity with RESULT_OK or RESULT_CANCELED.
 */
package zalvirex.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

public class Crop extends AppCompatActivity {

    /**
     * Working image shared by the load task, the rotate buttons and the save task; it stays null
     * if decoding fails, and then rotating and cropping do nothing.
     */
    Bitmap bitmap;
    CropView cropView;
    TextView infoText;
    Context context;
    SharedPreferences preferences;

    private Button rotateLeftButton;
    private Button rotateRightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        // Night mode tints the action bar, and also the status bar on API 21 and later, where
        // Window.setStatusBarColor exists.
        if(AppConfig.nightMode) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(AppConfig.backgroundDarkColor));
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(AppConfig.backgroundDarkColor);
            }
        }

        this.context = this;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.infoText = (TextView) findViewById(R.id.cinfo);

        this.cropView = (CropView) findViewById(R.id.cropimage);

        if(!AppConfig.mediaPathB.equals("")) { // skip when no image path is set
            // Decoding runs off the UI thread, so the buttons below can be tapped before bitmap is
            // set; their null checks cover that case.
            new LoadBitmapTask().execute(new String[0]);

            rotateLeftButton = (Button) findViewById(R.id.buttonRotateLeft);
            rotateLeftButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        if (bitmap == null) {
                            return;
                        }
                        // A -90 degree turn rotates the image counter-clockwise and swaps its
                        // sides, so 4000x3000 becomes 3000x4000; if the copy runs out of memory,
                        // the old bitmap is kept.
                        Matrix matrix = new Matrix();
                        matrix.postRotate(-90);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        cropView.setImageBitmap(bitmap);

                        // Clearing initialized makes CropView's next onDraw rebuild the crop box
                        // over the whole view, because the old box was laid out for the unturned
                        // image.
                        cropView.initialized = false;
                        cropView.invalidate();
                    } catch (OutOfMemoryError oome) {
                        // take no action
                    }
                }
            });

            rotateRightButton = (Button) findViewById(R.id.buttonRotateRight);
            rotateRightButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        if(bitmap==null) {
                            return;
                        }
                        Matrix matrix = new Matrix();
                        // Same as the left button, but turns the image clockwise.
                        matrix.postRotate(90);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        cropView.setImageBitmap(bitmap);

                        cropView.initialized = false;
                        cropView.invalidate();
                    } catch (OutOfMemoryError oome) {
                        // take no action
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_crop, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id ==  R.id.action_crop) {
            // nothing to crop until the image has loaded
            if (bitmap != null) {
                new SaveCroppedImage().execute(new String[0]);
            }
            return true;
        }

        // Cancelling leaves the file on disk as it was.
        if (id ==  R.id.action_cancel) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Raw AsyncTask: doInBackground returns save's Boolean as an Object, and onPostExecute casts
     * it back.
     */
    class SaveCroppedImage extends AsyncTask {
        float bitmapWidth = 0.0f;
        float viewWidth = 0.0f;
        float bitmapHeight = 0.0f;
        float viewHeight = 0.0f;
        float scaleX = 0.0f;
        float scaleY = 0.0f;
        Rect cropRect;
        Bitmap source;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread, so the bitmap, the view size and the crop box
            // are captured here before the background save reads them.
            source = bitmap;
            bitmapWidth =(float) bitmap.getWidth();
            viewWidth = (float) cropView.getWidth();
            bitmapHeight =(float) bitmap.getHeight();
            viewHeight = (float) cropView.getHeight();
            // Ratios from view pixels to bitmap pixels: a 2000-pixel-wide bitmap in a
            // 1000-pixel-wide view gives scaleX 2, so a box left edge at 150 maps to 300.
            scaleX = bitmapWidth / viewWidth;
            scaleY = bitmapHeight / viewHeight;
            cropRect = cropView.getCroppingBox();
        }

        protected Boolean save(String... params) {
            Bitmap croppedBitmap = null;
            FileOutputStream fos = null;
            try {
                float dx1 = cropRect.left * scaleX;
                float dy1 = cropRect.top * scaleY;
                // dx2 and dy2 are a width and a height in bitmap pixels, not a second corner,
                // which matches createBitmap's (x, y, width, height) arguments; the int casts
                // truncate.
                float dx2 = cropRect.width() * scaleX;
                float dy2 = cropRect.height() * scaleY;

                croppedBitmap = Bitmap.createBitmap(source, (int) dx1, (int) dy1, (int) dx2, (int) dy2);
                // The source file is overwritten in place, and AppConfig.cacheDays is passed as
                // compress's quality argument, which compress reads on a 0 to 100 scale.
                fos = new FileOutputStream(AppConfig.mediaPathB);
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, AppConfig.cacheDays, fos);

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return false;
            } finally {
                // A return inside finally replaces any earlier result, so a failed flush or close
                // reports false even after a successful compress.
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        return false;
                    } catch (OutOfMemoryError e) {
                        AppUtils.showAlertDialog("Image too big. Please use a smaller one", context, false);
                        return false;
                    }
                }
            }
            // A failure inside the try is logged and returns false before reaching here.
            return true;
        }

        protected void onSaved(Boolean result) {
            if(result) {
                // On success the path is saved under "photopath" with a synchronous commit and
                // copied into mediaPathA before the activity returns RESULT_OK.
                preferences.edit().putString("photopath", AppConfig.mediaPathB).commit();
                AppConfig.mediaPathA=AppConfig.mediaPathB;
                setResult(RESULT_OK);
                finish();
            } else {
                // Any failure ends the activity as cancelled.
                setResult(RESULT_CANCELED);
                finish();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return save((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onSaved((Boolean) o);
        }
    } // end of class SaveCroppedImage

    class LoadBitmapTask extends AsyncTask<String, Void, Void> {
        protected Void loadBitmap(String... params) {
            try {
                // decodeFile returns null instead of throwing when the file can't be decoded, and
                // bitmap is then left null.
                bitmap = BitmapFactory.decodeFile(AppConfig.mediaPathB);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Exception", e.getMessage());
            } catch (OutOfMemoryError e) {
                // take no action
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showBitmap(aVoid);
        }

        protected void showBitmap(Void aVoid) {
            // onPostExecute runs on the UI thread after decoding; with a null bitmap the view
            // stays empty.
            if(bitmap != null) {
                cropView.setImageBitmap(bitmap);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            return loadBitmap(params);
        }
    } // end of class LoadBitmapTask


} // end of class Crop
