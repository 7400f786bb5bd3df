// Stand-in for OpenCV's Android loader (not served for this code's OpenCV 3.x): loads the desktop
// OpenCV native library that the build names "opencv_java3".
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java3");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
