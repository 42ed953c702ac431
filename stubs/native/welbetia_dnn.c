/*
 * Stand-in for libwelbetia_dnn.so, the native skyline network behind com.welbetia.cv.skyline.WelbeTiaDnn.
 * The network itself can't be had: the handle keeps only the input size, and process is a plain stand-in
 * that leaves both Mats untouched.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    jint rows;
    jint columns;
} WelbeTiaDnn;

JNIEXPORT jlong JNICALL Java_com_welbetia_cv_skyline_WelbeTiaDnn_initialize(JNIEnv *env, jclass cls, jint rows,
                                                                            jint columns, jint useGPU) {
    WelbeTiaDnn *dnn = malloc(sizeof(WelbeTiaDnn));
    if (dnn == NULL) return 0;
    dnn->rows = rows;
    dnn->columns = columns;
    return (jlong) (intptr_t) dnn;
}

JNIEXPORT jint JNICALL Java_com_welbetia_cv_skyline_WelbeTiaDnn_rows(JNIEnv *env, jclass cls, jlong handle) {
    return handle ? ((WelbeTiaDnn *) (intptr_t) handle)->rows : 0;
}

JNIEXPORT jint JNICALL Java_com_welbetia_cv_skyline_WelbeTiaDnn_columns(JNIEnv *env, jclass cls, jlong handle) {
    return handle ? ((WelbeTiaDnn *) (intptr_t) handle)->columns : 0;
}

/* Stand-in for the network: does nothing to the input or output Mat. */
JNIEXPORT void JNICALL Java_com_welbetia_cv_skyline_WelbeTiaDnn_process(JNIEnv *env, jclass cls, jlong handle,
                                                                        jlong matAddrInput, jlong matAddrOutput) {
}

JNIEXPORT void JNICALL Java_com_welbetia_cv_skyline_WelbeTiaDnn_finalize(JNIEnv *env, jclass cls, jlong handle) {
    free((void *) (intptr_t) handle);
}
