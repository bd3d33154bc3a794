// native-lib: OCVUtil's native methods. Finds a document's four corners in an image, crops to
// them (cutRect) and straightens the crop with a perspective warp (transformTs).
#include <jni.h>
#include <opencv2/opencv.hpp>
#include <algorithm>
#include <vector>

using namespace cv;

namespace {
struct OCVUtil {
    std::vector<Point2f> corners;
};

// Orders four points as top-left, top-right, bottom-right, bottom-left.
std::vector<Point2f> order(std::vector<Point2f> p) {
    auto sum = [](Point2f a) { return a.x + a.y; };
    auto diff = [](Point2f a) { return a.x - a.y; };
    std::vector<Point2f> o(4);
    o[0] = *std::min_element(p.begin(), p.end(), [&](Point2f a, Point2f b) { return sum(a) < sum(b); });
    o[2] = *std::max_element(p.begin(), p.end(), [&](Point2f a, Point2f b) { return sum(a) < sum(b); });
    o[1] = *std::max_element(p.begin(), p.end(), [&](Point2f a, Point2f b) { return diff(a) < diff(b); });
    o[3] = *std::min_element(p.begin(), p.end(), [&](Point2f a, Point2f b) { return diff(a) < diff(b); });
    return o;
}

// The largest convex quadrilateral outline in the image, or the image's own corners.
std::vector<Point2f> detect(const Mat& src) {
    Mat gray, edges;
    if (src.channels() == 1) gray = src; else cvtColor(src, gray, src.channels() == 4 ? COLOR_BGRA2GRAY : COLOR_BGR2GRAY);
    GaussianBlur(gray, gray, Size(5, 5), 0);
    Canny(gray, edges, 50, 150);
    dilate(edges, edges, Mat());
    std::vector<std::vector<Point>> contours;
    findContours(edges, contours, RETR_EXTERNAL, CHAIN_APPROX_SIMPLE);
    std::vector<Point> best;
    double bestArea = src.cols * src.rows * 0.05;
    for (auto& c : contours) {
        std::vector<Point> approx;
        approxPolyDP(c, approx, arcLength(c, true) * 0.02, true);
        double area = contourArea(approx);
        if (approx.size() == 4 && isContourConvex(approx) && area > bestArea) {
            bestArea = area;
            best = approx;
        }
    }
    std::vector<Point2f> p;
    if (best.empty()) {
        p = {Point2f(0, 0), Point2f(src.cols - 1, 0), Point2f(src.cols - 1, src.rows - 1), Point2f(0, src.rows - 1)};
    } else {
        for (auto& q : best) p.emplace_back(q);
    }
    return order(p);
}

jobjectArray toArray(JNIEnv* env, const std::vector<Point2f>& p) {
    jobjectArray out = env->NewObjectArray(p.size(), env->FindClass("[D"), nullptr);
    for (size_t i = 0; i < p.size(); i++) {
        jdouble xy[2] = {p[i].x, p[i].y};
        jdoubleArray a = env->NewDoubleArray(2);
        env->SetDoubleArrayRegion(a, 0, 2, xy);
        env->SetObjectArrayElement(out, i, a);
    }
    return out;
}

std::vector<Point2f> fromArray(JNIEnv* env, jobjectArray rect) {
    std::vector<Point2f> p;
    for (jsize i = 0; i < env->GetArrayLength(rect); i++) {
        jdouble xy[2];
        env->GetDoubleArrayRegion((jdoubleArray) env->GetObjectArrayElement(rect, i), 0, 2, xy);
        p.emplace_back(xy[0], xy[1]);
    }
    return order(p);
}

Rect bounds(const std::vector<Point2f>& p, const Mat& src) {
    return boundingRect(p) & Rect(0, 0, src.cols, src.rows);
}
}  // namespace

extern "C" {
JNIEXPORT jlong JNICALL Java_com_obvetro_util_OCVUtil_createOCVUtil(JNIEnv*, jobject) {
    return (jlong) new OCVUtil();
}

JNIEXPORT void JNICALL Java_com_obvetro_util_OCVUtil_cleanOCVUtil(JNIEnv*, jobject, jlong m) {
    delete (OCVUtil*) m;
}

JNIEXPORT jobjectArray JNICALL Java_com_obvetro_util_OCVUtil_getTransformedImageArray(
        JNIEnv* env, jobject, jlong matAddr, jboolean, jint, jlong m) {
    OCVUtil* util = (OCVUtil*) m;
    util->corners = detect(*(Mat*) matAddr);
    return toArray(env, util->corners);
}

JNIEXPORT jobjectArray JNICALL Java_com_obvetro_util_OCVUtil_getTransformedImageArrayByPath(
        JNIEnv* env, jobject self, jstring path, jboolean isPerspective, jint orientation, jlong m) {
    const char* p = env->GetStringUTFChars(path, nullptr);
    Mat src = imread(p);
    env->ReleaseStringUTFChars(path, p);
    if (src.empty()) return nullptr;
    return Java_com_obvetro_util_OCVUtil_getTransformedImageArray(env, self, (jlong) &src, isPerspective, orientation, m);
}

JNIEXPORT void JNICALL Java_com_obvetro_util_OCVUtil_cutRect(
        JNIEnv* env, jobject, jlong, jlong outAddr, jlong srcAddr, jobjectArray rect) {
    Mat& src = *(Mat*) srcAddr;
    src(bounds(fromArray(env, rect), src)).copyTo(*(Mat*) outAddr);
}

// src is the crop made by cutRect from the same corners, so the corners are moved into it.
JNIEXPORT void JNICALL Java_com_obvetro_util_OCVUtil_transformTs(
        JNIEnv* env, jobject, jlong, jlong outAddr, jlong srcAddr, jobjectArray rect) {
    std::vector<Point2f> p = fromArray(env, rect);
    Rect box = boundingRect(p);
    for (auto& q : p) q -= Point2f(std::max(box.x, 0), std::max(box.y, 0));
    float w = std::max(norm(p[1] - p[0]), norm(p[2] - p[3]));
    float h = std::max(norm(p[3] - p[0]), norm(p[2] - p[1]));
    std::vector<Point2f> dst = {Point2f(0, 0), Point2f(w - 1, 0), Point2f(w - 1, h - 1), Point2f(0, h - 1)};
    warpPerspective(*(Mat*) srcAddr, *(Mat*) outAddr, getPerspectiveTransform(p, dst), Size(w, h));
}
}
