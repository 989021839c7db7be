/*
 * Stand-in for the game's native profiler library gamecppDll (the game's native code is not part of
 * this repository): the seven JNI calls of com.gallabex.nativecpp.CppCenter. While recording, each
 * snapshot takes the process's memory in use from /proc/self/statm; they can be printed, written to
 * a file (a relative path lies in the data folder) and the last two compared.
 */
#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef struct {
    long number;
    long size_kb;
    long resident_kb;
} Snapshot;

static char data_path[PATH_MAX];
static int recording;
static Snapshot *snapshots;
static long count;

static void copy_string(JNIEnv *env, jstring s, char *out, size_t cap) {
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, cap, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void write_snapshots(FILE *out) {
    for (long i = 0; i < count; i++) {
        fprintf(out, "snapshot %ld: size %ld kB, resident %ld kB\n",
                snapshots[i].number, snapshots[i].size_kb, snapshots[i].resident_kb);
    }
}

JNIEXPORT void JNICALL Java_com_gallabex_nativecpp_CppCenter_set_1data_1path(JNIEnv *env, jclass cls, jstring path) {
    copy_string(env, path, data_path, sizeof data_path);
}

JNIEXPORT void JNICALL Java_com_gallabex_nativecpp_CppCenter_start_1profile(JNIEnv *env, jclass cls) {
    recording = 1;
}

JNIEXPORT void JNICALL Java_com_gallabex_nativecpp_CppCenter_stop_1profile(JNIEnv *env, jclass cls) {
    recording = 0;
}

JNIEXPORT void JNICALL Java_com_gallabex_nativecpp_CppCenter_snapshot(JNIEnv *env, jclass cls) {
    long size, resident;
    FILE *statm;
    Snapshot *grown;
    if (!recording || (statm = fopen("/proc/self/statm", "r")) == NULL) {
        return;
    }
    int read = fscanf(statm, "%ld %ld", &size, &resident);
    fclose(statm);
    if (read != 2 || (grown = realloc(snapshots, (count + 1) * sizeof *snapshots)) == NULL) {
        return;
    }
    long page_kb = sysconf(_SC_PAGESIZE) / 1024;
    snapshots = grown;
    snapshots[count] = (Snapshot){count + 1, size * page_kb, resident * page_kb};
    count++;
}

JNIEXPORT void JNICALL Java_com_gallabex_nativecpp_CppCenter_dump_1cpp(JNIEnv *env, jclass cls) {
    write_snapshots(stdout);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_gallabex_nativecpp_CppCenter_dump_1cpp_1file(JNIEnv *env, jclass cls, jstring path) {
    char name[PATH_MAX], full[PATH_MAX * 2];
    copy_string(env, path, name, sizeof name);
    if (name[0] == '/' || data_path[0] == '\0') {
        snprintf(full, sizeof full, "%s", name);
    } else {
        snprintf(full, sizeof full, "%s/%s", data_path, name);
    }
    FILE *out = fopen(full, "w");
    if (out == NULL) {
        fprintf(stderr, "gamecppDll: cannot write %s\n", full);
        return;
    }
    write_snapshots(out);
    fclose(out);
}

JNIEXPORT void JNICALL Java_com_gallabex_nativecpp_CppCenter_compare(JNIEnv *env, jclass cls) {
    if (count < 2) {
        printf("compare: %ld snapshot(s), two are needed\n", count);
    } else {
        Snapshot *a = &snapshots[count - 2], *b = &snapshots[count - 1];
        printf("compare %ld -> %ld: size %+ld kB, resident %+ld kB\n", a->number, b->number,
               b->size_kb - a->size_kb, b->resident_kb - a->resident_kb);
    }
    fflush(stdout);
}
