// Stand-in for OpenCV's Android camera view, and for the camera device behind it: enableView and
// disableView start and stop the listener once each, and while it runs a frame handed in through
// deliverFrame goes to the listener, whose drawn result is returned.
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class CameraBridgeViewBase extends View {
    private CvCameraViewListener2 mListener;
    private boolean mStarted;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public void enableView() {
        if (!mStarted && mListener != null) {
            mStarted = true;
            mListener.onCameraViewStarted(getWidth(), getHeight());
        }
    }

    public void disableView() {
        if (mStarted) {
            mStarted = false;
            mListener.onCameraViewStopped();
        }
    }

    /** Hands one RGBA camera frame to the listener; null while the camera is stopped. */
    public Mat deliverFrame(Mat rgba) {
        if (!mStarted) {
            return null;
        }
        Mat gray = new Mat();
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
        Mat drawn = mListener.onCameraFrame(new CvCameraViewFrame() {
            public Mat rgba() {
                return rgba;
            }

            public Mat gray() {
                return gray;
            }
        });
        gray.release();
        return drawn;
    }

    public interface CvCameraViewFrame {
        Mat rgba();

        Mat gray();
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }
}
