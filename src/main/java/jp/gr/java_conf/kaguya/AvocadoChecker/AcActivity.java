/*
 * Android camera screen that finds roughly round blobs in each OpenCV frame, estimates a value
 * from their green-channel brightness, and draws a dot, a box and either a "day" figure or a
 * picture overlay on each blob. onCreate reads preferences into mode strings and numeric
 * coefficients and, in picture mode, loads six overlay bitmaps with masks. onResume enables the
 * camera view through mLoaderCallback and registers the light sensor. onCameraFrame segments a
 * tenth-size copy of each frame, fits an ellipse to each mid-sized contour, samples colours there
 * and maps results back to full-resolution coordinates for drawing. Light readings from
 * onSensorChanged adjust the coefficients during frames and are also saved to preferences for the
 * next onCreate.
 */
package jp.gr.java_conf.kaguya.AvocadoChecker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class AcActivity extends Activity implements CameraBridgeViewBase.CvCameraViewListener2,SensorEventListener {

    private static final String    TAG = "OCV::Activity";

    private CameraBridgeViewBase mOpenCvCameraView;
    private Mat matbin;
    /**
     * Tenth-scale RGBA copy of the current frame. Contours are found in its coordinates and
     * colours are sampled from it; it is allocated in onCameraViewStarted and reused every frame.
     */
    private Mat matrad;
    //用于存储输出图像
    private Mat mOutputFrame;
    /**
     * 3x3 all-ones kernel used by dilate to grow the thresholded blob cores by one pixel on each
     * side.
     */
    private Mat kernel1 = Mat.ones(3,3,CvType.CV_8UC1);
    /**
     * Receives the contour hierarchy from findContours; its initial 5x5 contents are replaced on
     * each call.
     */
    private Mat hierarchy = Mat.zeros(new Size(5, 5), CvType.CV_8UC1);

    /**
     * num_a and num_b are the coefficients of the quadratic that turns a sampled green value into
     * true_G. These initial values are overwritten in onCreate and, when sw_sb is "l", again for
     * each contour from the light sensor.
     */
    private double num_a = 38.38;
    private double num_b = 42.43;
    /**
     * num_c and num_d form the linear map from true_G to ecd, chosen by the temperature preference
     * in onCreate.
     */
    private double num_c = 0.081;
    private double num_d = 3.7459;
    /**
     * Milliseconds that onCameraFrame sleeps before returning each frame.
     */
    private int num_e = 0;

    /**
     * Overlay images and their masks, filled in onCreate only when Disp_vl is "l". Each mask is
     * 255 where its image pixel is not pure black and 0 elsewhere, so paste copies only the
     * non-black pixels.
     */
    private Mat img2 = new Mat();
    private Mat mask2 = new Mat();
    private Mat img4 = new Mat();
    private Mat mask4 = new Mat();
    private Mat img_h = new Mat();
    private Mat mask_h = new Mat();
    private Mat img_s = new Mat();
    private Mat mask_s = new Mat();
    private Mat img_l = new Mat();
    private Mat mask_l = new Mat();
    private Mat img_o = new Mat();
    private Mat mask_o = new Mat();

    /**
     * Preference mode strings, read once in onCreate and compared against "c", "r" or "l" during
     * frames; a changed setting needs a new activity instance.
     */
    private String Back_vl;
    private String Disp_vl;
    private String Speed_vl;
    private String Orien_vl;
    private String sw_sb;

    private SensorManager manager;
    private Sensor lightSensor;
    /**
     * Latest light sensor values, where values[0] is the reading in lux. It stays null until the
     * first event, which the frame code checks before use.
     */
    private float[] values;

    private SharedPreferences prefs;

    public AcActivity() {
        Log.i(TAG, "Instantiated new " + this.getClass());
    }

    static {
        // Loading the OpenCV native library in the static initializer happens before any instance
        // exists, which the Mat field initializers such as kernel1 require. It is also why
        // onResume can report SUCCESS to mLoaderCallback directly.
        OpenCVLoader.initDebug();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads preferences and prepares all per-instance coefficients and overlays. Nothing
        // reloads them later, so settings changed elsewhere apply only to a new instance.
        Log.i(TAG, "called onCreate");
        super.onCreate(savedInstanceState);
        //画面を常にオンに保つ
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        manager = (SensorManager) getSystemService(SENSOR_SERVICE);
        lightSensor = manager.getDefaultSensor(Sensor.TYPE_LIGHT);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String Temp_vl =  prefs.getString( getString(R.string.pref_key2), "c");
        Back_vl =  prefs.getString( getString(R.string.pref_key3), "r");
        Speed_vl =  prefs.getString( getString(R.string.pref_key5), "r");
        Orien_vl =  prefs.getString( getString(R.string.pref_key6), "r");
        sw_sb  =  prefs.getString( getString(R.string.pref_key7), "l");
        Disp_vl =  prefs.getString( getString(R.string.pref_key8), "r");
        // Stored light level in units of 15 lux, written by onSensorChanged; it defaults to 50.
        int Seek_vl = prefs.getInt("MyPref4", 50);


        if(Disp_vl.equals("l")){
            Bitmap bm_src = BitmapFactory.decodeResource(getResources(),R.drawable.twoday);
            Utils.bitmapToMat(bm_src, img2);
            mask2 = Mat.zeros(new Size(img2.cols(),img2.rows()),CvType.CV_8UC1);

            bm_src = BitmapFactory.decodeResource(getResources(),R.drawable.moreday);
            Utils.bitmapToMat(bm_src, img4);
            mask4 = Mat.zeros(new Size(img4.cols(),img4.rows()),CvType.CV_8UC1);

            bm_src = BitmapFactory.decodeResource(getResources(),R.drawable.soon);
            Utils.bitmapToMat(bm_src, img_h);
            mask_h = Mat.zeros(new Size(img_h.cols(),img_h.rows()),CvType.CV_8UC1);

            bm_src = BitmapFactory.decodeResource(getResources(),R.drawable.now);
            Utils.bitmapToMat(bm_src, img_s);
            mask_s = Mat.zeros(new Size(img_s.cols(),img_s.rows()),CvType.CV_8UC1);

            bm_src = BitmapFactory.decodeResource(getResources(),R.drawable.hurry);
            Utils.bitmapToMat(bm_src, img_l);
            mask_l = Mat.zeros(new Size(img_l.cols(),img_l.rows()),CvType.CV_8UC1);

            bm_src = BitmapFactory.decodeResource(getResources(),R.drawable.overdue);
            Utils.bitmapToMat(bm_src, img_o);
            mask_o = Mat.zeros(new Size(img_o.cols(),img_o.rows()),CvType.CV_8UC1);

            // Both loops are bounded by img2's size and index all six images at the same
            // coordinates, so the six drawables must share img2's dimensions. The px arrays are
            // copies returned by get, so only the masks change and the images keep their colours.
            for(int y=0 ; y<img2.rows() ; y++){
                for(int x=0 ; x<img2.cols() ; x++){
                    double[] px2 = img2.get(y,x);
                    double[] px4 = img4.get(y,x);
                    double[] px_h = img_h.get(y,x);
                    double[] px_s = img_s.get(y,x);
                    double[] px_l = img_l.get(y,x);
                    double[] px_o = img_o.get(y,x);

                    if(px2[0]+px2[1]+px2[2] != 0){
                        px2[0] = 255.0;
                        px2[1] = 255.0;
                        px2[2] = 255.0;
                        mask2.put(y,x,px2[0]);
                    }

                    if(px4[0]+px4[1]+px4[2] != 0){
                        px4[0] = 255.0;
                        px4[1] = 255.0;
                        px4[2] = 255.0;
                        mask4.put(y,x,px4[0]);
                    }

                    if(px_h[0]+px_h[1]+px_h[2] != 0){
                        px_h[0] = 255.0;
                        px_h[1] = 255.0;
                        px_h[2] = 255.0;
                        mask_h.put(y,x,px_h[0]);
                    }
                    if(px_s[0]+px_s[1]+px_s[2] != 0){
                        px_s[0] = 255.0;
                        px_s[1] = 255.0;
                        px_s[2] = 255.0;
                        mask_s.put(y,x,px_s[0]);
                    }
                    if(px_l[0]+px_l[1]+px_l[2] != 0){
                        px_l[0] = 255.0;
                        px_l[1] = 255.0;
                        px_l[2] = 255.0;
                        mask_l.put(y,x,px_l[0]);
                    }
                    if(px_o[0]+px_o[1]+px_o[2] != 0){
                        px_o[0] = 255.0;
                        px_o[1] = 255.0;
                        px_o[2] = 255.0;
                        mask_o.put(y,x,px_o[0]);
                    }

                }
            }
        }

        // A stored level of zero is raised to 1 so the log below works on at least log1p(15), the
        // same floor that the per-frame light path uses. Example: Seek_vl 50 gives log1p(750) ≈
        // 6.62, num_a ≈ -0.00419 and num_b ≈ 2.029.
        if(Seek_vl == 0){
            Seek_vl = 1;
        }
        num_a = (-0.0033678*Math.log1p(Seek_vl*15)+0.0181086);
        // Tying num_b to num_a this way makes num_a*G² + num_b*G equal 210 at G = 150 for every
        // num_a. That matches the linear branch in onCameraFrame, where 210 * 0.7143 ≈ 150.
        num_b = 1.4-150.0*num_a;

        // "c" gives num_c 0.0810 and num_d 3.7459, "r" uses half of each, and any other value uses
        // the third pair.
        if(Temp_vl.equals("c")){
            num_c = 0.0810;
            num_d = 3.7459;
        }else if(Temp_vl.equals("r")){
            num_c = 0.0405;
            num_d = 1.8729;
        }else{
            num_c = 0.1152;
            num_d = 5.4570;
        }

        // "r" means no delay; "c" and any other value slow each frame by 250 or 500 ms.
        if(Speed_vl.equals("c")){
            num_e = 250;
        }else if(Speed_vl.equals("r")){
            num_e = 0;
        }else{
            num_e = 500;
        }


        setContentView(R.layout.avocado_detect_surface_view);
        mOpenCvCameraView = findViewById(R.id.ac_activity_surface_view);
        // Registers this activity so the view calls onCameraViewStarted, onCameraFrame and
        // onCameraViewStopped.
        mOpenCvCameraView.setCvCameraViewListener(this);

        //広告の設置
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }


    /**
     * Both buttons finish this instance, and button2 also opens MyPrefActivity. Preferences are
     * read only in onCreate, so this instance would never see settings changed there.
     */
    public void onButtonClick(View v){
        switch (v.getId()) {
            case R.id.button:
                this.finish();	// アクティビティを閉じる
                break;
            case R.id.button2:
                Intent intent = new Intent(this, MyPrefActivity.class);
                startActivity(intent);
                this.finish();
                break;
        }
    }


    /**
     * Stops frames and light events while paused; onResume restarts both, so each sensor
     * registration is matched by an unregistration.
     */
    @Override
    public void onPause(){
        super.onPause();
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
        manager.unregisterListener(this, lightSensor);}

    /**
     * The sensor is looked up again, and the loader callback is invoked directly with SUCCESS.
     * That call loads the native libraries and enables the camera view each time the activity
     * resumes.
     */
    @Override
    public void onResume(){
        super.onResume();
        lightSensor = manager.getDefaultSensor(Sensor.TYPE_LIGHT);
        mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        manager.registerListener(this, lightSensor,SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Unlike onPause there is no null check here, so mOpenCvCameraView must have been set in
     * onCreate.
     */
    public void onDestroy() {
        super.onDestroy();
        mOpenCvCameraView.disableView();
    }


    /**
     * Buffers are created when the view starts and released in onCameraViewStopped. mOutputFrame
     * is sized to the full frame here, but the threshold call in onCameraFrame reallocates it to
     * the tenth-size image.
     */
    public void onCameraViewStarted(int width, int height) {
        matbin = new Mat();
        matrad = new Mat();
        mOutputFrame = new Mat(height, width, CvType.CV_8UC1);
    }

    public void onCameraViewStopped() {
        matbin.release();
        matrad.release();
        mOutputFrame.release();
    }


    /**
     * Returns the RGBA frame with markers drawn on it. Detection runs at a tenth of the
     * resolution, and each result coordinate is multiplied by 10 to place it on the full frame.
     */
    public Mat onCameraFrame(CvCameraViewFrame inputFrame) {
        List <MatOfPoint>contours = new ArrayList<MatOfPoint>();
        int[] pos = new int[2];
        pos[0] = 0;pos[1] = 0;

        Point lbox_tl = new Point();
        Point lbox_br = new Point();
        Point lcenter = new Point();
        Mat matgrn = new Mat();

        Mat mat_dst2 = Mat.zeros(new Size((inputFrame.gray().width())*0.1, (inputFrame.gray().height())*0.1), CvType.CV_8UC3);

        // A median kernel of size 1 leaves pixels unchanged, so this acts as a copy of the RGBA
        // frame into matrad.
        Imgproc.medianBlur(inputFrame.rgba(), matrad, 1);

        Mat tempmat = inputFrame.rgba();
        tempmat.convertTo(tempmat, CvType.CV_8UC1);

        // Downscaling to 10% keeps segmentation and contour work small and sets the factor of 10
        // used when drawing. Example: 1280x720 becomes 128x72.
        Imgproc.resize(matrad, matrad, new Size(matrad.size().width * 0.1, matrad.size().height * 0.1));

        // Chooses the channel and polarity that separate blobs from the background: "c" and
        // unknown values use channel 2 with inverted output, and "r" uses channel 1 without
        // inversion. With THRESH_OTSU the threshold argument is ignored and Otsu's level is used
        // instead.
        if (Back_vl.equals("c")) {
            Core.extractChannel(matrad, matgrn, 2);
            Imgproc.threshold(matgrn, mOutputFrame, 235, 255, Imgproc.THRESH_BINARY_INV + Imgproc.THRESH_OTSU);
        } else if (Back_vl.equals("r")) {
            Core.extractChannel(matrad, matgrn, 1);
            Imgproc.threshold(matgrn, mOutputFrame, 10, 255, Imgproc.THRESH_BINARY + Imgproc.THRESH_OTSU);
        } else {
            Core.extractChannel(matrad, matgrn, 2);
            Imgproc.threshold(matgrn, mOutputFrame, 200, 255, Imgproc.THRESH_BINARY_INV + Imgproc.THRESH_OTSU);
        }

        // Computes each pixel's distance to the nearest background pixel, scaled so the deepest
        // point is 255. Keeping values above 100 leaves only blob cores, which separates touching
        // blobs before contours are found.
        Imgproc.distanceTransform(mOutputFrame, matgrn, Imgproc.CV_DIST_L2, 3);
        Core.normalize(matgrn, matgrn, 0, 255, Core.NORM_MINMAX);

        Imgproc.threshold(matgrn,matgrn,100,255,Imgproc.THRESH_BINARY);
        Imgproc.dilate(matgrn,matgrn, kernel1);
        // findContours needs an 8-bit single-channel image, but distanceTransform produced floats.
        matgrn.convertTo(matgrn,CvType.CV_8UC1);
        Imgproc.findContours(matgrn, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_TC89_L1);

        Scalar color = new Scalar(255,255,255);
        Imgproc.drawContours(mat_dst2, contours, -1, color, 1);

        // Rotates tempmat 90 degrees clockwise (transpose, then flip around the vertical axis) so
        // drawing happens in the rotated view. The reverse rotation before returning restores the
        // original size.
        if(Orien_vl.equals("l")){
            Mat turned = tempmat.t();
            Core.flip(turned, tempmat, 1);
            turned.release();
        }

        // j counts the colour samples in the current average and is reset after each contour.
        int j=0;
        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint contour = contours.get(i);
            // contour.rows() is the number of contour points. Only contours of 11 to 29 points are
            // kept, which also gives fitEllipse the five points it needs at minimum.
            if (contour.rows() > 10 && contour.rows() < 30) {
                Scalar color1 = new Scalar(255, 0, 0);
                MatOfPoint2f points = new MatOfPoint2f(contour.toArray());
                RotatedRect bbox = Imgproc.fitEllipse(points);
                points.release();
                pos[0] = (int) bbox.center.x;
                pos[1] = (int) bbox.center.y;
                // get returns null when the fitted centre lies outside matrad; that case skips
                // sampling and shows ERROR below.
                double[] data = matrad.get(pos[1], pos[0]);
                if (data != null) {
                    j++;
                    // Up to four extra samples are taken rows()/4 pixels from the centre. A
                    // MatOfPoint has one column, so cols()/4 is 0 and the samples fall directly
                    // above and below the centre. Only neighbours with nonzero green are added.
                    if (pos[1] - contour.rows() / 4 > 0 && pos[0] - contour.cols() / 4 > 0) {
                        double[] tmp_data = matrad.get(pos[1] - contour.rows() / 4, pos[0] - contour.cols() / 4);
                        if (tmp_data != null && tmp_data[1] > 0) {
                            data[1] += tmp_data[1];
                            j++;
                        }
                    }
                    if (pos[1] - contour.rows() / 4 > 0) {
                        double[] tmp_data = matrad.get(pos[1] - contour.rows() / 4, pos[0] + contour.cols() / 4);
                        if (tmp_data != null && tmp_data[1] > 0) {
                            data[1] += tmp_data[1];
                            j++;
                        }
                    }
                    if (pos[0] - contour.cols() / 4 > 0) {
                        double[] tmp_data = matrad.get(pos[1] + contour.rows() / 4, pos[0] - contour.cols() / 4);
                        if (tmp_data != null && tmp_data[1] > 0) {
                            data[1] += tmp_data[1];
                            j++;
                        }
                    }
                    double[] tmp_data = matrad.get(pos[1] + contour.rows() / 4, pos[0] + contour.cols() / 4);
                    if (tmp_data != null && tmp_data[1] > 0) {
                        data[1] += tmp_data[1];
                        j++;
                    }
                    // Averages green over the centre and the accepted neighbours; j is at least 1
                    // here because the centre always counts. Example: a centre of 120 with
                    // neighbours 100 and 110 gives 330 / 3 = 110.
                    if (j > 0) {
                        data[1] /= j;}
                    j = 0;
                }

                Rect box = bbox.boundingRect();

                // Maps the tenth-scale box and centre to full resolution by multiplying by 10 and
                // subtracting 5. In "l" mode the axes swap and x is measured from the right edge
                // to follow the rotated tempmat. Example without rotation: a box top-left of (3,
                // 4) becomes (25, 35).
                if(Orien_vl.equals("l")){
                    lbox_tl.y = box.tl().x*10-5;
                    lbox_tl.x = tempmat.cols()-box.br().y*10-5;
                    lbox_br.y = box.br().x*10-5;
                    lbox_br.x = tempmat.cols()-box.tl().y*10-5;
                    lcenter.y = bbox.center.x*10-5;
                    lcenter.x = tempmat.cols()-bbox.center.y*10-5;

                }else {
                    lbox_tl.y = box.tl().y * 10 - 5;
                    lbox_tl.x = box.tl().x * 10 - 5;
                    lbox_br.y = box.br().y * 10 - 5;
                    lbox_br.x = box.br().x * 10 - 5;
                    lcenter.y = bbox.center.y * 10 - 5;
                    lcenter.x = bbox.center.x * 10 - 5;
                }

                // Clamping keeps drawing coordinates within tempmat; the top-left corner is
                // clamped only at zero.
                if(lbox_tl.y < 0){lbox_tl.y = 0;}
                if(lbox_tl.x < 0){lbox_tl.x = 0;}
                if(lbox_br.y < 0){lbox_br.y = 0;}
                if(lbox_br.x < 0){lbox_br.x = 0;}
                if(lcenter.y < 0){lcenter.y = 0;}
                if(lcenter.x < 0){lcenter.x = 0;}
                if(lbox_br.y > tempmat.rows()){lbox_br.y = tempmat.rows();}
                if(lbox_br.x > tempmat.cols()){lbox_br.x = tempmat.cols();}
                if(lcenter.y > tempmat.rows()){lcenter.y = tempmat.rows();}
                if(lcenter.x > tempmat.cols()){lcenter.x = tempmat.cols();}

                Imgproc.circle(tempmat, lcenter, 5, color1, -1);
                Scalar color2 = new Scalar(0, 255, 0);
                Imgproc.rectangle(tempmat, lbox_tl, lbox_br, color2,2);

                // In "l" mode num_a and num_b follow the live light reading, and readings at or
                // below 15 lux, or no reading yet, count as 15. Example: 15 gives log1p(15) ≈
                // 2.77, num_a ≈ 0.00877 and num_b ≈ 0.084.
                if(sw_sb.equals("l")) {
                    if (values != null && values[0] > 15) {
                        num_a = (-0.0033678 * Math.log1p(values[0]) + 0.0181086);
                    }else{
                        num_a = (-0.0033678 * Math.log1p(15) + 0.0181086);
                    }
                    num_b = 1.4 - 150.0 * num_a;
                }

                double true_G;
                // Below 210, true_G is the root of num_a·G² + num_b·G = data[1], or data[1] /
                // num_b when num_a is zero. From 210 upward a linear scale is used instead, and
                // both paths give about 150 at 210.
                if(data != null) {
                    if (data[1] < 210.0){
                        if(num_a==0.0){
                            true_G = data[1]/num_b;
                        }else{
                            true_G = (-num_b + Math.sqrt(num_b * num_b + 4 * num_a * data[1]) ) / 2.0 / num_a;
                        }
                    }else{
                        true_G = data[1]*0.7143;
                    }
                    // ecd is rounded down to one decimal. Example with num_c 0.081, num_d 3.7459
                    // and true_G 100: 8.1 - 3.7459 = 4.3541, which becomes 4.3.
                    double ecd = Math.floor((num_c * true_G - num_d) * 10) / 10;

                    // "r" draws the number followed by "day", with positive values in larger text.
                    // Any other value pastes a 320x320 overlay centred on lcenter, but the
                    // overlays exist only when Disp_vl is "l".
                    if(Disp_vl.equals("r")){
                        if(ecd > 0.0){
                            Imgproc.putText(tempmat, String.valueOf(ecd)+"day", lcenter, Imgproc.FONT_HERSHEY_SIMPLEX, 4.0, new Scalar(0,10,200),5);
                        }else{
                            Imgproc.putText(tempmat, String.valueOf(ecd)+"day", lcenter, Imgproc.FONT_HERSHEY_SIMPLEX, 2.0, new Scalar(200,100,0),3);
                        }
                    }else{
                        // Bands above 0: below 0.5 uses img_s, below 1.5 uses img_h, below 2.5
                        // uses img2, and higher uses img4. Bands at or below 0: above -0.5 uses
                        // img_s, above -1.0 uses img_l, and lower uses img_o.
                        if(ecd > 0){
                            if(ecd < 0.5){
                                paste(tempmat, img_s, mask_s, (int)lcenter.x-160,(int)lcenter.y-160,320,320);
                            }else if(ecd < 1.5){
                                paste(tempmat, img_h, mask_h, (int)lcenter.x-160,(int)lcenter.y-160,320,320);
                            }else if(ecd < 2.5){
                                paste(tempmat, img2, mask2, (int)lcenter.x-160,(int)lcenter.y-160,320,320);
                            }else{
                                paste(tempmat, img4, mask4, (int)lcenter.x-160,(int)lcenter.y-160,320,320);
                            }
                        }else{
                            if(ecd > -0.5){
                                paste(tempmat, img_s, mask_s, (int)lcenter.x-160,(int)lcenter.y-160,320,320);
                            }else if(ecd > -1.0){
                                paste(tempmat, img_l, mask_l, (int)lcenter.x-160,(int)lcenter.y-160,320,320);
                            }else{
                                paste(tempmat, img_o, mask_o, (int)lcenter.x-160,(int)lcenter.y-160,320,320);
                            }
                        }
                    }


                }else{
                    if(Orien_vl.equals("l")) {
                        Imgproc.putText(tempmat, "ERROR", lcenter, Imgproc.FONT_HERSHEY_SIMPLEX, 2.0, new Scalar(200, 0, 0), 4);
                    }
                    else{
                        Imgproc.putText(tempmat, "ERROR", lcenter, Imgproc.FONT_HERSHEY_SIMPLEX, 2.0, new Scalar(200, 0, 0), 4);
                    }
                }
            }
        }

        // Warns when the light reading sits exactly at the sensor's maximum range.
        if(values != null && values[0] == lightSensor.getMaximumRange()){
            Imgproc.putText(tempmat, "Light is Over Range", new Point (0, 50), Imgproc.FONT_HERSHEY_SIMPLEX, 2.0, new Scalar(200,0,0),3);
        }

        // Rotates 90 degrees counterclockwise (transpose, then flip around the horizontal axis),
        // undoing the earlier rotation.
        if(Orien_vl.equals("l")) {
            Mat turned = tempmat.t();
            Core.flip(turned, tempmat, 0);
            turned.release();
        }
        // Per-frame Mats are released here, while matrad and mOutputFrame are kept for the next
        // frame.
        matgrn.release();
        mat_dst2.release();
        for (MatOfPoint contour : contours) {
            contour.release();
        }

        //処理時間調整
        try{
            // Applies the delay set by num_e; an interrupt only ends the wait early.
            Thread.sleep(num_e);
        }catch(InterruptedException e){
        }
        return tempmat;
    }


    /**
     * Invoked from onResume. On SUCCESS it loads two native libraries and enables the camera view,
     * which starts frame delivery; any other status goes to the base class handling.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                    Log.i(TAG, "OpenCV loaded successfully");
                    // Load native library after(!) OpenCV initialization
                    System.loadLibrary("opencv_java3");
                    System.loadLibrary("detection_based_tracker");

                    mOpenCvCameraView.enableView();
                } break;
                default:
                {
                    super.onManagerConnected(status);
                } break;
            }
        }
    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Keeps every event's values for the frame code. For light events in "l" mode, readings below
     * 1501 lux are saved as lux / 15, giving 0 to 100, and onCreate multiplies by 15 again; the
     * cast applies to values[0] before the integer division. Example: 1000 lux stores 66.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        values = event.values;

        if (sensor.getType() == Sensor.TYPE_LIGHT) {
            if(sw_sb.equals("l")) {
                if (values[0] < 1500 + 1) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("MyPref4", (int) values[0] / 15);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Resizes src and mask to width x height and copies src onto dst at (x, y) only where the mask
     * is nonzero, clipping any part outside dst. For a negative x or y, u or i skips the hidden
     * part and the destination starts at 0. Example: x = -100 and width 320 give w = 220 and u =
     * 100, so overlay columns 100 to 319 land on dst columns 0 to 219.
     */
    void paste(Mat dst, Mat src, Mat mask, int x, int y, int width, int height) {
        Mat resized_img = new Mat();
        Mat resized_mask = new Mat();
        Imgproc.resize(src, resized_img, new Size(width, height));
        Imgproc.resize(mask, resized_mask, new Size(width, height));

        // A position at or beyond the right or bottom edge copies nothing.
        if (x < dst.cols() && y < dst.rows()) {
            int w, h;
            if (x >= 0 ) {
                w = Math.min(dst.cols() - x, resized_img.cols());
            } else {
                w = Math.min(Math.max(resized_img.cols() + x, 0), dst.cols());
            }
            if (y >= 0) {
                h = Math.min(dst.rows() - y, resized_img.rows());
            } else {
                h = Math.min(Math.max(resized_img.rows() + y, 0), dst.rows());
            }
            int u, i;
            if (x >= 0) {
                u = 0;
            } else {
                u = Math.min(-x, resized_img.cols() - 1);
                x = 0;
            }
            if (y >= 0) {
                i = 0;
            } else {
                i = Math.min(-y, resized_img.rows() - 1);
                y = 0;
            }
            Rect roi = new Rect(x, y, w, h);
            Mat roi_dst = new Mat(dst, roi);
            Rect roi1 = new Rect(u, i, w, h);
            Mat roi_resized = new Mat(resized_img, roi1);
            Mat roi_mask = new Mat(resized_mask, roi1);
            roi_resized.copyTo(roi_dst, roi_mask);
        }
        resized_img.release();
        resized_mask.release();
    }
}
