/*
 * Stand-in for the webcam driver library "webcamenum" (not this program; see the README).
 *
 * webcamlister.getdevices(byte[]) fills the array with the names of the video devices found,
 * each followed by CRLF, and returns the byte count; 0 when no device is found (the program
 * then lists "NoWebcamFound"). The devices are the entries named video* in /dev, or in the
 * folder that the environment variable WEBCAMENUM_DEVICES names (so a run can give it some).
 * A name is the entry's full path; names that do not fit in the array are left out.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int by_name(const void *a, const void *b)
{
    return strcmp(*(char *const *)a, *(char *const *)b);
}

JNIEXPORT jint JNICALL Java_quarivia_webcamlister_getdevices(JNIEnv *env, jclass cls, jbyteArray out)
{
    (void)cls;
    if (out == NULL) return -1;

    const char *dir = getenv("WEBCAMENUM_DEVICES");
    if (dir == NULL || dir[0] == '\0') dir = "/dev";

    DIR *d = opendir(dir);
    if (d == NULL) return 0;

    char **names = NULL;
    size_t count = 0, cap = 0;
    struct dirent *e;
    while ((e = readdir(d)) != NULL) {
        if (strncmp(e->d_name, "video", 5) != 0) continue;
        if (count == cap) {
            size_t ncap = cap ? cap * 2 : 8;
            char **n = realloc(names, ncap * sizeof *n);
            if (n == NULL) break;
            names = n;
            cap = ncap;
        }
        names[count] = strdup(e->d_name);
        if (names[count] != NULL) count++;
    }
    closedir(d);
    if (count > 1) qsort(names, count, sizeof *names, by_name);

    jsize size = (*env)->GetArrayLength(env, out);
    const char *sep = dir[strlen(dir) - 1] == '/' ? "" : "/";
    jint used = 0;
    char line[8192];
    for (size_t i = 0; i < count; i++) {
        int n = snprintf(line, sizeof line, "%s%s%s\r\n", dir, sep, names[i]);
        if (n > 0 && (size_t)n < sizeof line && used + n <= size) {
            (*env)->SetByteArrayRegion(env, out, used, n, (const jbyte *)line);
            used += n;
        }
        free(names[i]);
    }
    free(names);
    return used;
}
