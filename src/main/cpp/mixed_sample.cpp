// The native library mixed_sample: the five native methods of
// com.dralevik.foldio360.util.OpenCvHelper, over the cv::Mat addresses (getNativeObjAddr) the Java
// side passes. The Mats come from Utils.bitmapToMat, so they are RGBA; frames read from disk are BGR.
#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

#include <algorithm>
#include <cmath>
#include <cstdlib>
#include <string>
#include <vector>

using namespace cv;

// Largest per-channel difference from the border colour that still counts as background when
// Radar looks for the object.
static const int RADAR_TOLERANCE = 40;

static std::string toString(JNIEnv* env, jstring s) {
    const char* chars = env->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

// Per-channel median of the image's border pixels: the colour of the plain background.
static Vec3i borderColour(const Mat& img) {
    int cn = std::min(img.channels(), 3);
    std::vector<int> values[3];
    for (int y = 0; y < img.rows; y++) {
        const uchar* row = img.ptr<uchar>(y);
        for (int x = 0; x < img.cols; x++) {
            if (y != 0 && y != img.rows - 1 && x != 0 && x != img.cols - 1) {
                continue;
            }
            for (int c = 0; c < cn; c++) {
                values[c].push_back(row[x * img.channels() + c]);
            }
        }
    }
    Vec3i colour(0, 0, 0);
    for (int c = 0; c < cn; c++) {
        std::nth_element(values[c].begin(), values[c].begin() + values[c].size() / 2, values[c].end());
        colour[c] = values[c][values[c].size() / 2];
    }
    return colour;
}

// 255 where a pixel belongs to the background: within tolerance of the border colour (largest
// per-channel difference) and connected to the image border through such pixels.
static Mat backgroundMask(const Mat& img, int tolerance) {
    int cn = std::min(img.channels(), 3);
    Vec3i ref = borderColour(img);
    // One pixel of "near" all round, so a single fill from the corner reaches every border pixel.
    Mat near(img.rows + 2, img.cols + 2, CV_8U, Scalar(255));
    for (int y = 0; y < img.rows; y++) {
        const uchar* row = img.ptr<uchar>(y);
        uchar* out = near.ptr<uchar>(y + 1) + 1;
        for (int x = 0; x < img.cols; x++) {
            int diff = 0;
            for (int c = 0; c < cn; c++) {
                diff = std::max(diff, std::abs(row[x * img.channels() + c] - ref[c]));
            }
            out[x] = diff <= tolerance ? 255 : 0;
        }
    }
    floodFill(near, Point(0, 0), Scalar(128));
    return near(Rect(1, 1, img.cols, img.rows)) == 128;
}

// Centre of mass of the pixels that are not background.
static bool objectCentre(const Mat& img, Point2d& centre) {
    Mat object = ~backgroundMask(img, RADAR_TOLERANCE);
    Moments m = moments(object, true);
    if (m.m00 == 0) {
        return false;
    }
    centre = Point2d(m.m10 / m.m00, m.m01 / m.m00);
    return true;
}

static std::string fileNameOf(const std::string& path) {
    return path.substr(path.find_last_of('/') + 1);
}

// Reads each frame and writes it under its own name into outDir, shifted so that point lies at
// the image's centre; uncovered edges repeat the border.
static void writeMoved(const std::vector<String>& frames, Point point, const std::string& outDir) {
    for (const String& frame : frames) {
        Mat img = imread(frame);
        if (img.empty()) {
            continue;
        }
        Mat shift = (Mat_<double>(2, 3) << 1, 0, img.cols / 2 - point.x, 0, 1, img.rows / 2 - point.y);
        Mat moved;
        warpAffine(img, moved, shift, img.size(), INTER_NEAREST, BORDER_REPLICATE);
        imwrite(outDir + fileNameOf(frame), moved);
    }
}

extern "C" {

// Background fill in place (input and result are the same Mat): the background region becomes
// white, alpha kept. level is the tolerance on 0..255; level 0 changes nothing. h is always 1.
JNIEXPORT void JNICALL Java_com_dralevik_foldio360_util_OpenCvHelper_Segmentation(
        JNIEnv* env, jobject thiz, jlong matAddrInput, jlong matAddrResult, jint level, jint h) {
    Mat& src = *(Mat*) matAddrInput;
    Mat& dst = *(Mat*) matAddrResult;
    if (&src != &dst) {
        src.copyTo(dst);
    }
    if (level <= 0) {
        return;
    }
    Mat background = backgroundMask(dst, level);
    int cn = std::min(dst.channels(), 3);
    for (int y = 0; y < dst.rows; y++) {
        uchar* row = dst.ptr<uchar>(y);
        const uchar* bg = background.ptr<uchar>(y);
        for (int x = 0; x < dst.cols; x++) {
            if (bg[x]) {
                for (int c = 0; c < cn; c++) {
                    row[x * dst.channels() + c] = 255;
                }
            }
        }
    }
}

// Finds the object in every frame matching target + fileExtension and returns the mean of their
// centres as {x, y} in the frames' pixels. Writes fileName + "radarOverlay.png": a transparent
// image of the frames' size with a circle of the given radius and a cross at that centre. With
// centerOption each frame is also written into fileName, moved so the centre lies at the image's
// centre. width (the caller's frame count), LineY and ILEnable are not used.
JNIEXPORT jintArray JNICALL Java_com_dralevik_foldio360_util_OpenCvHelper_Radar(
        JNIEnv* env, jobject thiz, jint width, jint LineY, jint radius, jstring target,
        jstring fileExtension, jstring fileName, jboolean ILEnable, jboolean centerOption) {
    std::string outDir = toString(env, fileName);
    std::vector<String> frames;
    glob(toString(env, target) + toString(env, fileExtension), frames, false);

    Size size;
    Point2d sum(0, 0);
    int found = 0;
    for (const String& frame : frames) {
        Mat img = imread(frame);
        if (img.empty()) {
            continue;
        }
        size = img.size();
        Point2d centre;
        if (objectCentre(img, centre)) {
            sum += centre;
            found++;
        }
    }
    // Without an object anywhere, the image's centre.
    Point centre(size.width / 2, size.height / 2);
    if (found > 0) {
        centre = Point(cvRound(sum.x / found), cvRound(sum.y / found));
    }

    if (!size.empty()) {
        Mat overlay(size, CV_8UC4, Scalar::all(0));
        Scalar red(0, 0, 255, 255);
        circle(overlay, centre, radius, red, 3, LINE_AA);
        line(overlay, Point(centre.x - radius, centre.y), Point(centre.x + radius, centre.y), red, 3, LINE_AA);
        line(overlay, Point(centre.x, centre.y - radius), Point(centre.x, centre.y + radius), red, 3, LINE_AA);
        imwrite(outDir + "radarOverlay.png", overlay);
        if (centerOption) {
            writeMoved(frames, centre, outDir);
        }
    }

    jint xy[2] = {centre.x, centre.y};
    jintArray result = env->NewIntArray(2);
    env->SetIntArrayRegion(result, 0, 2, xy);
    return result;
}

// Writes every frame matching target + fileExtension into fileName under its own name, moved so
// that point {x, y} lies at the image's centre. errorX, errorY, width (the caller's frame count)
// and ILEnable are not used.
JNIEXPORT void JNICALL Java_com_dralevik_foldio360_util_OpenCvHelper_RadarCenterRelocation(
        JNIEnv* env, jobject thiz, jintArray point, jint errorX, jint errorY, jint width,
        jstring target, jstring fileExtension, jstring fileName, jboolean ILEnable) {
    jint xy[2];
    env->GetIntArrayRegion(point, 0, 2, xy);
    std::vector<String> frames;
    glob(toString(env, target) + toString(env, fileExtension), frames, false);
    writeMoved(frames, Point(xy[0], xy[1]), toString(env, fileName));
}

// Applies the 3x4 matrix (rows for R, G, B; the last column an offset) to each pixel's RGB,
// alpha kept.
JNIEXPORT void JNICALL Java_com_dralevik_foldio360_util_OpenCvHelper_ColorTemperature(
        JNIEnv* env, jobject thiz, jlong matAddrInput, jlong matAddrResult, jfloatArray cctMatrix) {
    Mat& src = *(Mat*) matAddrInput;
    Mat& dst = *(Mat*) matAddrResult;
    jfloat m[12];
    env->GetFloatArrayRegion(cctMatrix, 0, 12, m);
    if (&src != &dst) {
        src.copyTo(dst);
    }
    int cn = dst.channels();
    for (int y = 0; y < dst.rows; y++) {
        uchar* row = dst.ptr<uchar>(y);
        for (int x = 0; x < dst.cols; x++) {
            uchar* p = row + x * cn;
            float rgb[3] = {(float) p[0], (float) p[1], (float) p[2]};
            for (int c = 0; c < 3; c++) {
                p[c] = saturate_cast<uchar>(m[c * 4] * rgb[0] + m[c * 4 + 1] * rgb[1]
                        + m[c * 4 + 2] * rgb[2] + m[c * 4 + 3]);
            }
        }
    }
}

// Gamma on the colour channels: out = 255 * (in / 255) ^ light, alpha kept. Reads src, writes dst.
JNIEXPORT void JNICALL Java_com_dralevik_foldio360_util_OpenCvHelper_Light(
        JNIEnv* env, jobject thiz, jlong matAddrInput, jlong matAddrResult, jfloat light) {
    Mat& src = *(Mat*) matAddrInput;
    Mat& dst = *(Mat*) matAddrResult;
    uchar table[256];
    for (int i = 0; i < 256; i++) {
        table[i] = saturate_cast<uchar>(255.0 * std::pow(i / 255.0, (double) light));
    }
    if (&src != &dst) {
        src.copyTo(dst);
    }
    int cn = dst.channels();
    int colours = std::min(cn, 3);
    for (int y = 0; y < dst.rows; y++) {
        uchar* row = dst.ptr<uchar>(y);
        for (int x = 0; x < dst.cols; x++) {
            for (int c = 0; c < colours; c++) {
                row[x * cn + c] = table[row[x * cn + c]];
            }
        }
    }
}

}
