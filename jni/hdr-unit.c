/*
 * hdr-unit: the image work of CameraView. Frames are kept in numbered slots, blended by their
 * brightness gates, aligned around the pan point and re-saturated by hue. Pixels pass through
 * Bitmap's own Java methods (getWidth, getHeight, getPixels, setPixels).
 */
#include <jni.h>
#include <limits.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define SLOTS 12
/* Alignment looks for a shift of up to RANGE pixels either way, comparing a patch of
   PATCH pixels either side of the pan point. */
#define RANGE 6
#define PATCH 48
/* A pixel within NOISE of its patch's median, or of 0 or 255, has no vote. A frame keeps (0, 0)
   unless a 1/MINVOTES part of its patch votes, and another shift replaces (0, 0) only when its
   share of mismatches among its votes is smaller by more than 1/MARGIN. */
#define NOISE 4
#define MINVOTES 32
#define MARGIN 100

typedef struct {
    jint *px;
    int w, h;
} Slot;

static Slot slot[SLOTS];

/* mix2's sum of coef * (frame - frame 1), per pixel and channel, in 1/256 steps. Frame 1 at
   full size is slot 0, so the sum lives and dies with slot 0. */
static jint *acc;

static int bitmapsize(JNIEnv *env, jobject bm, const char *name) {
    jclass c = (*env)->GetObjectClass(env, bm);
    return (*env)->CallIntMethod(env, bm, (*env)->GetMethodID(env, c, name, "()I"));
}

static jint *getpixels(JNIEnv *env, jobject bm, int *w, int *h) {
    *w = bitmapsize(env, bm, "getWidth");
    *h = bitmapsize(env, bm, "getHeight");
    jintArray a = (*env)->NewIntArray(env, *w * *h);
    jclass c = (*env)->GetObjectClass(env, bm);
    (*env)->CallVoidMethod(env, bm, (*env)->GetMethodID(env, c, "getPixels", "([IIIIIII)V"),
                           a, 0, *w, 0, 0, *w, *h);
    jint *px = malloc(sizeof(jint) * *w * *h);
    (*env)->GetIntArrayRegion(env, a, 0, *w * *h, px);
    (*env)->DeleteLocalRef(env, a);
    return px;
}

static void setpixels(JNIEnv *env, jobject bm, const jint *px, int w, int h) {
    jintArray a = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, a, 0, w * h, px);
    jclass c = (*env)->GetObjectClass(env, bm);
    (*env)->CallVoidMethod(env, bm, (*env)->GetMethodID(env, c, "setPixels", "([IIIIIII)V"),
                           a, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, a);
}

static void release(int n) {
    free(slot[n].px);
    slot[n].px = NULL;
    if (n == 0) {
        free(acc);
        acc = NULL;
    }
}

/* Brightness: the mean of r, g and b. */
static int lum(jint p) {
    return (((p >> 16) & 255) + ((p >> 8) & 255) + (p & 255)) / 3;
}

/* Pixel x, y of a slot, clamped at the edges. */
static jint at(const Slot *s, int x, int y) {
    x = x < 0 ? 0 : x >= s->w ? s->w - 1 : x;
    y = y < 0 ? 0 : y >= s->h ? s->h - 1 : y;
    return s->px[y * s->w + x];
}

/* Weight of a frame at brightness l: 0 up to start, rising to 1 at full, 1 through fullEnd,
   falling to 0 at end. Equal points make a step. */
static float gate(int l, int start, int full, int fullEnd, int end) {
    if (l < start) return 0;
    if (l < full) return (float) (l - start) / (full - start);
    if (l <= fullEnd) return 1;
    if (l < end) return (float) (end - l) / (end - fullEnd);
    return 0;
}

typedef struct {
    jint s[SLOTS], f[SLOTS], fe[SLOTS], e[SLOTS];
} Gates;

static void readgates(JNIEnv *env, Gates *g, jintArray gs, jintArray gf, jintArray fe, jintArray ge) {
    (*env)->GetIntArrayRegion(env, gs, 0, SLOTS, g->s);
    (*env)->GetIntArrayRegion(env, gf, 0, SLOTS, g->f);
    (*env)->GetIntArrayRegion(env, fe, 0, SLOTS, g->fe);
    (*env)->GetIntArrayRegion(env, ge, 0, SLOTS, g->e);
}

static float weight(const Gates *g, int y, int l) {
    return gate(l, g->s[y], g->f[y], g->fe[y], g->e[y]);
}

static int median(const Slot *s, int x0, int y0, int x1, int y1) {
    int hist[256] = {0}, n = (x1 - x0) * (y1 - y0), c = 0;
    for (int y = y0; y < y1; y++)
        for (int x = x0; x < x1; x++) hist[lum(s->px[y * s->w + x])]++;
    for (int v = 0; v < 256; v++)
        if ((c += hist[v]) * 2 >= n) return v;
    return 255;
}

/* +1 or -1 for a pixel above or below its patch's median m, 0 for no vote. */
static int vote(jint p, int m) {
    int l = lum(p);
    if (l <= NOISE || l >= 255 - NOISE || abs(l - m) <= NOISE) return 0;
    return l > m ? 1 : -1;
}

/* The votes of the patch x0..x1, y0..y1 with frame fr shifted by dx, dy; *bad gets how many
   of them disagree. */
static long long count(const Slot *ref, const Slot *fr, int x0, int y0, int x1, int y1, int m1, int m2,
                       int dx, int dy, long long *bad) {
    long long n = 0;
    *bad = 0;
    for (int y = y0; y < y1; y++) {
        for (int x = x0; x < x1; x++) {
            int a = vote(ref->px[y * ref->w + x], m1), c = vote(at(fr, x + dx, y + dy), m2);
            if (a && c) {
                n++;
                if (a != c) (*bad)++;
            }
        }
    }
    return n;
}

/* Finds the shift of frame fr that best matches frame ref around (smx, smy), whatever their
   exposures: each patch is thresholded at its own median and the mismatches among the voting
   pixels are counted. */
static void align(const Slot *ref, const Slot *fr, int smx, int smy, jint *ofs) {
    int x0 = smx - PATCH < 0 ? 0 : smx - PATCH, x1 = smx + PATCH > ref->w ? ref->w : smx + PATCH;
    int y0 = smy - PATCH < 0 ? 0 : smy - PATCH, y1 = smy + PATCH > ref->h ? ref->h : smy + PATCH;
    ofs[0] = ofs[1] = 0;
    if (x0 >= x1 || y0 >= y1) return;
    int m1 = median(ref, x0, y0, x1, y1), m2 = median(fr, x0, y0, x1, y1);
    int least = (x1 - x0) * (y1 - y0) / MINVOTES;
    long long b0, n0 = count(ref, fr, x0, y0, x1, y1, m1, m2, 0, 0, &b0);
    if (n0 < least) return;
    /* The best shift so far: its mismatches over its votes, at first those of (0, 0) less MARGIN. */
    long long bb = b0 * MARGIN - n0, bn = n0 * MARGIN;
    for (int dy = -RANGE; dy <= RANGE; dy++) {
        for (int dx = -RANGE; dx <= RANGE; dx++) {
            if (dx == 0 && dy == 0) continue;
            long long b, n = count(ref, fr, x0, y0, x1, y1, m1, m2, dx, dy, &b);
            if (n < least) continue;
            if (b * bn < bb * n || (b * bn == bb * n && abs(dx) + abs(dy) < abs(ofs[0]) + abs(ofs[1]))) {
                bb = b;
                bn = n;
                ofs[0] = dx;
                ofs[1] = dy;
            }
        }
    }
}

/* out + w * (src - out) in each colour channel; out's alpha stays. */
static jint mix(jint out, jint src, float w) {
    jint r = out & 0xff000000;
    for (int sh = 0; sh < 24; sh += 8) {
        int a = (out >> sh) & 255, b = (src >> sh) & 255;
        r |= (int) (a + w * (b - a) + 0.5f) << sh;
    }
    return r;
}

JNIEXPORT void JNICALL Java_egor_zenithhdr_CameraView_setbitmap(JNIEnv *env, jclass cls, jint n, jobject bm) {
    release(n);
    slot[n].px = getpixels(env, bm, &slot[n].w, &slot[n].h);
}

JNIEXPORT void JNICALL Java_egor_zenithhdr_CameraView_free(JNIEnv *env, jclass cls, jint n) {
    release(n);
}

JNIEXPORT void JNICALL Java_egor_zenithhdr_CameraView_sbros(JNIEnv *env, jobject thiz) {
    for (int n = 0; n < SLOTS; n++) release(n);
}

/* The preview: frame 1 (slot 1) with frames 2..num mixed over it in turn by their gates at the
   brightness of frame 1 (slot 0). Mode 0 first aligns each frame and writes its shift to aofs. */
JNIEXPORT void JNICALL Java_egor_zenithhdr_CameraView_mixim9(JNIEnv *env, jclass cls, jobject bm,
        jintArray gs, jintArray gf, jintArray fe, jintArray ge, jintArray aofs, jint num, jint mode,
        jint smx, jint smy, jint maskm) {
    if (!slot[0].px || !slot[1].px) return;
    Gates g;
    readgates(env, &g, gs, gf, fe, ge);
    jint ofs[2 * SLOTS] = {0};
    (*env)->GetIntArrayRegion(env, aofs, 0, 2 * (SLOTS - 2), ofs);
    int w = slot[0].w, h = slot[0].h;
    jint *out = malloc(sizeof(jint) * w * h);
    memcpy(out, slot[1].px, sizeof(jint) * w * h);
    for (int y = 2; y <= num && y < SLOTS; y++) {
        if (!slot[y].px) continue;
        jint *o = ofs + 2 * (y - 2);
        if (mode == 0) align(&slot[0], &slot[y], smx, smy, o);
        for (int i = 0; i < w * h; i++) {
            float k = weight(&g, y, lum(slot[0].px[i]));
            if (k > 0) out[i] = mix(out[i], at(&slot[y], i % w + o[0], i / w + o[1]), k);
        }
    }
    if (mode == 0) (*env)->SetIntArrayRegion(env, aofs, 0, 2 * (SLOTS - 2), ofs);
    setpixels(env, bm, out, w, h);
    free(out);
}

/* Mixes frame num (slot size) into bitmap at full size. The calls may come in any order: each adds
   coef * (frame num - frame 1), coef being frame num's weight times (1 - w) of every later frame,
   so after frames 2..kolim the bitmap holds the ordered mix of mixim9. */
JNIEXPORT void JNICALL Java_egor_zenithhdr_CameraView_mix2(JNIEnv *env, jobject thiz, jobject bm,
        jint size, jint num, jintArray aofs, jint smx, jint smy, jint sourceWidth, jint sourceHeight,
        jint kolim, jintArray gs, jintArray gf, jintArray fe, jintArray ge) {
    Slot *base = &slot[0], *fr = &slot[size];
    if (!base->px) {
        base->px = getpixels(env, bm, &base->w, &base->h);
        acc = calloc(3 * (size_t) base->w * base->h, sizeof(jint));
    }
    if (!fr->px) return;
    Gates g;
    readgates(env, &g, gs, gf, fe, ge);
    float coef[256];
    for (int l = 0; l < 256; l++) {
        coef[l] = weight(&g, num, l);
        for (int z = num + 1; z <= kolim && z < SLOTS; z++) coef[l] *= 1 - weight(&g, z, l);
    }
    jint o[2];
    (*env)->GetIntArrayRegion(env, aofs, 2 * (num - 2), 2, o);
    int w = base->w, h = base->h;
    jint *out = malloc(sizeof(jint) * w * h);
    for (int i = 0; i < w * h; i++) {
        jint p = base->px[i];
        float k = coef[lum(p)];
        jint q = k > 0 ? at(fr, i % w + o[0], i / w + o[1]) : p;
        out[i] = p & 0xff000000;
        for (int c = 0; c < 3; c++) {
            int a = (p >> (8 * c)) & 255, b = (q >> (8 * c)) & 255;
            jint *sum = &acc[3 * i + c];
            *sum += (jint) lrintf(k * (b - a) * 256);
            int v = a + ((*sum + 128) >> 8);
            out[i] |= (v < 0 ? 0 : v > 255 ? 255 : v) << (8 * c);
        }
    }
    setpixels(env, bm, out, w, h);
    free(out);
}

/* Slider hues: slider n belongs to hue[n] degrees. */
static const float hue[9] = {0, 180, 230, 100, 60, 30, 0, 320, 290};
/* The sliders in the order of their hues around the circle. */
static const int circle[8] = {6, 5, 4, 3, 1, 2, 8, 7};

/* Multiplies the HSV saturation of pixels start..end-1 by their hue's slider value / 128,
   interpolated between the two nearest slider hues and capped at 1. */
static void saturate(JNIEnv *env, jobject bm, jintArray sat, jlong start, jlong end) {
    jint sv[9];
    (*env)->GetIntArrayRegion(env, sat, 0, 9, sv);
    int w, h;
    jint *px = getpixels(env, bm, &w, &h);
    if (start < 0) start = 0;
    if (end > (jlong) w * h) end = (jlong) w * h;
    for (jlong i = start; i < end; i++) {
        jint p = px[i];
        float r = ((p >> 16) & 255) / 255.0f, g = ((p >> 8) & 255) / 255.0f, b = (p & 255) / 255.0f;
        float mx = fmaxf(r, fmaxf(g, b)), mn = fminf(r, fminf(g, b)), d = mx - mn;
        if (d == 0) continue;
        float hh = mx == r ? 60 * (g - b) / d : mx == g ? 60 * ((b - r) / d + 2) : 60 * ((r - g) / d + 4);
        if (hh < 0) hh += 360;
        float k = 128;
        for (int j = 0; j < 8; j++) {
            int a = circle[j], c = circle[(j + 1) % 8];
            float h0 = hue[a], h1 = j == 7 ? 360 : hue[c];
            if (hh >= h0 && hh < h1) k = sv[a] + (sv[c] - sv[a]) * (hh - h0) / (h1 - h0);
        }
        if (k == 128) continue;
        float s = fminf(1, d / mx * k / 128), v = mx;
        float sector = hh / 60, f = sector - floorf(sector);
        float pp = v * (1 - s), qq = v * (1 - s * f), tt = v * (1 - s * (1 - f));
        switch ((int) sector % 6) {
            case 0: r = v; g = tt; b = pp; break;
            case 1: r = qq; g = v; b = pp; break;
            case 2: r = pp; g = v; b = tt; break;
            case 3: r = pp; g = qq; b = v; break;
            case 4: r = tt; g = pp; b = v; break;
            default: r = v; g = pp; b = qq; break;
        }
        px[i] = (p & 0xff000000) | (int) lrintf(r * 255) << 16 | (int) lrintf(g * 255) << 8 | (int) lrintf(b * 255);
    }
    setpixels(env, bm, px, w, h);
    free(px);
}

JNIEXPORT void JNICALL Java_egor_zenithhdr_CameraView_sateq__Landroid_graphics_Bitmap_2_3I(JNIEnv *env,
        jclass cls, jobject bm, jintArray sat) {
    saturate(env, bm, sat, 0, LLONG_MAX);
}

JNIEXPORT void JNICALL Java_egor_zenithhdr_CameraView_sateq__Landroid_graphics_Bitmap_2_3IJJ(JNIEnv *env,
        jclass cls, jobject bm, jintArray sat, jlong start, jlong end) {
    saturate(env, bm, sat, start, end);
}
