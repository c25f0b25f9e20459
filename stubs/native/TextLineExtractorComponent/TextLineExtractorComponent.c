/*
 * Stand-in for the text-line extraction engine (libTextLineExtractorComponent). It is not the
 * product's engine: it implements the natives of com.zenvitec.tle (TextLineExtractor,
 * TextLineArrayList, TextLineRef, InkStrokeArrayListRef, InkStrokeRef, CPolygonRef) with plain
 * geometry.
 *
 * Strokes added since the last extraction are grouped into lines by their vertical positions: sorted
 * by their vertical centre, a stroke joins the current line when its centre lies in the line's band
 * widened by a quarter of the usual character size. A stroke larger than the line coefficient times
 * the usual character size is a figure: it is listed, flagged, in the line whose band holds its
 * centre, or left out. Each line's bound is its strokes' rectangle (four vertices, clockwise from
 * top left); lines come top to bottom, strokes in the order they were added.
 * attachDictionary only checks that the dictionary files can be read (0 success, 1 failure,
 * 2 bad argument).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

typedef struct { char *id; int fig; float l, t, r, b; } Stk;
typedef struct { Stk *s; int n; } StkList;
typedef struct { StkList strokes; float poly[8]; } Line;
typedef struct { Line *l; int n; } Lines;

static struct { int open; float coef; Stk *s; int n, cap; Lines *res; } g = { 0, 4.0f, NULL, 0, 0, NULL };

static void lines_free(Lines *ls) {
	if (!ls) return;
	for (int i = 0; i < ls->n; i++) { for (int j = 0; j < ls->l[i].strokes.n; j++) free(ls->l[i].strokes.s[j].id); free(ls->l[i].strokes.s); }
	free(ls->l); free(ls);
}
static void strokes_clear(void) { for (int i = 0; i < g.n; i++) free(g.s[i].id); g.n = 0; }
static float cy(const Stk *s) { return (s->t + s->b) / 2; }
static float size(const Stk *s) { float w = s->r - s->l, h = s->b - s->t; return w > h ? w : h; }
static int cmp_f(const void *a, const void *b) { float x = *(const float *)a, y = *(const float *)b; return (x > y) - (x < y); }
static const Stk *g_sort;
static int cmp_cy(const void *a, const void *b) { float x = cy(&g_sort[*(const int *)a]), y = cy(&g_sort[*(const int *)b]); return (x > y) - (x < y); }

/* groups s[] into lines; line[i] is the line of stroke i or -1; returns the number of lines */
static int group(Stk *s, int n, float figk, int *line, float (*band)[2]) {
	float *sz = malloc(sizeof(float) * (n + 1)), m;
	int *ord = malloc(sizeof(int) * (n + 1)), nl = 0;
	for (int i = 0; i < n; i++) sz[i] = size(&s[i]);
	qsort(sz, n, sizeof(float), cmp_f);
	m = n ? sz[n / 2] : 1;
	if (m <= 0) m = 1;
	for (int i = 0; i < n; i++) { ord[i] = i; s[i].fig = size(&s[i]) > figk * m; line[i] = -1; }
	g_sort = s;
	qsort(ord, n, sizeof(int), cmp_cy);
	for (int k = 0; k < n; k++) {
		Stk *t = &s[ord[k]];
		if (t->fig) continue;
		if (!nl || cy(t) > band[nl - 1][1] + 0.25f * m) { band[nl][0] = t->t; band[nl][1] = t->b; nl++; }
		if (t->t < band[nl - 1][0]) band[nl - 1][0] = t->t;
		if (t->b > band[nl - 1][1]) band[nl - 1][1] = t->b;
		line[ord[k]] = nl - 1;
	}
	for (int i = 0; i < n; i++)
		for (int k = 0; s[i].fig && k < nl; k++) if (cy(&s[i]) >= band[k][0] && cy(&s[i]) <= band[k][1]) { line[i] = k; break; }
	free(sz); free(ord);
	return nl;
}

#define TLE(name) Java_com_zenvitec_tle_TextLineExtractor_##name
JNIEXPORT void JNICALL TLE(create)(JNIEnv *e, jobject o) { g.open = 1; }
JNIEXPORT void JNICALL TLE(close)(JNIEnv *e, jobject o) { strokes_clear(); lines_free(g.res); g.res = NULL; g.open = 0; }
JNIEXPORT void JNICALL TLE(setLineCoef)(JNIEnv *e, jobject o, jfloat c) { g.coef = c > 0 ? c : 4.0f; }
JNIEXPORT jint JNICALL TLE(_1attachDictionary)(JNIEnv *e, jobject o, jobjectArray paths) {
	g.open = 1;
	if (!paths) return 2;
	int n = (*e)->GetArrayLength(e, paths), ok = n > 0;
	for (int i = 0; i < n; i++) {
		jstring p = (*e)->GetObjectArrayElement(e, paths, i);
		const char *c = p ? (*e)->GetStringUTFChars(e, p, NULL) : NULL;
		FILE *f = c ? fopen(c, "r") : NULL;
		if (f) fclose(f); else ok = 0;
		if (c) (*e)->ReleaseStringUTFChars(e, p, c);
	}
	return ok ? 0 : 1;
}
JNIEXPORT jint JNICALL TLE(_1addStrokePoint)(JNIEnv *e, jobject o, jstring sid, jobject pts) {
	if (!g.open) return 3;
	if (!sid || !pts) return 2;
	jclass lc = (*e)->GetObjectClass(e, pts), pc = (*e)->FindClass(e, "android/graphics/PointF");
	jmethodID msize = (*e)->GetMethodID(e, lc, "size", "()I"), mget = (*e)->GetMethodID(e, lc, "get", "(I)Ljava/lang/Object;");
	jfieldID fx = (*e)->GetFieldID(e, pc, "x", "F"), fy = (*e)->GetFieldID(e, pc, "y", "F");
	int n = (*e)->CallIntMethod(e, pts, msize);
	if (n <= 0) return 2;
	Stk s = { 0 };
	for (int i = 0; i < n; i++) {
		jobject p = (*e)->CallObjectMethod(e, pts, mget, i);
		float x = (*e)->GetFloatField(e, p, fx), y = (*e)->GetFloatField(e, p, fy);
		(*e)->DeleteLocalRef(e, p);
		if (!i || x < s.l) s.l = x; if (!i || x > s.r) s.r = x;
		if (!i || y < s.t) s.t = y; if (!i || y > s.b) s.b = y;
	}
	const char *c = (*e)->GetStringUTFChars(e, sid, NULL);
	s.id = strdup(c);
	(*e)->ReleaseStringUTFChars(e, sid, c);
	if (g.n == g.cap) { g.cap = g.cap ? g.cap * 2 : 64; g.s = realloc(g.s, sizeof(Stk) * g.cap); }
	g.s[g.n++] = s;
	return 0;
}
/* extracts the lines of the strokes added since the last extraction */
JNIEXPORT jint JNICALL TLE(_1extractTextLine)(JNIEnv *e, jobject o) {
	if (!g.open) return 3;
	int *line = malloc(sizeof(int) * (g.n + 1));
	float (*band)[2] = malloc(sizeof(float[2]) * (g.n + 1));
	int nl = group(g.s, g.n, g.coef, line, band);
	lines_free(g.res);
	g.res = calloc(1, sizeof(Lines));
	g.res->l = calloc(nl + 1, sizeof(Line));
	g.res->n = nl;
	for (int i = 0; i < g.n; i++) {
		if (line[i] < 0) continue;
		StkList *sl = &g.res->l[line[i]].strokes;
		sl->s = realloc(sl->s, sizeof(Stk) * (sl->n + 1));
		sl->s[sl->n] = g.s[i]; sl->s[sl->n++].id = strdup(g.s[i].id);
	}
	for (int k = 0; k < nl; k++) {
		Line *L = &g.res->l[k];
		float l = 1e30f, t = 1e30f, r = -1e30f, b = -1e30f;
		for (int j = 0; j < L->strokes.n; j++) {
			Stk *s = &L->strokes.s[j];
			if (s->fig) continue;
			if (s->l < l) l = s->l; if (s->r > r) r = s->r; if (s->t < t) t = s->t; if (s->b > b) b = s->b;
		}
		float p[8] = { l, t, r, t, r, b, l, b };
		memcpy(L->poly, p, sizeof p);
	}
	strokes_clear();
	free(line); free(band);
	return 0;
}
JNIEXPORT jobject JNICALL TLE(getResult)(JNIEnv *e, jobject o) {
	jclass c = (*e)->FindClass(e, "com/zenvitec/tle/TextLineArrayList");
	Lines *r = g.res ? g.res : calloc(1, sizeof(Lines));
	g.res = NULL;
	return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(J)V"), (jlong)(intptr_t)r);
}

#define P(T, h) ((T *)(intptr_t)(h))
static jobject wrap(JNIEnv *e, const char *cls, void *p) {
	jclass c = (*e)->FindClass(e, cls);
	return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(J)V"), (jlong)(intptr_t)p);
}
JNIEXPORT void JNICALL Java_com_zenvitec_tle_TextLineArrayList__1dispose(JNIEnv *e, jobject o, jlong h) { lines_free(P(Lines, h)); }
JNIEXPORT jint JNICALL Java_com_zenvitec_tle_TextLineArrayList__1getCount(JNIEnv *e, jobject o, jlong h) { return h ? P(Lines, h)->n : 0; }
JNIEXPORT jobject JNICALL Java_com_zenvitec_tle_TextLineArrayList__1getRefAt(JNIEnv *e, jobject o, jlong h, jint i) {
	return (h && i >= 0 && i < P(Lines, h)->n) ? wrap(e, "com/zenvitec/tle/TextLineRef", &P(Lines, h)->l[i]) : NULL;
}
JNIEXPORT jobject JNICALL Java_com_zenvitec_tle_TextLineRef__1getStrokesRef(JNIEnv *e, jobject o, jlong h) {
	return h ? wrap(e, "com/zenvitec/tle/InkStrokeArrayListRef", &P(Line, h)->strokes) : NULL;
}
JNIEXPORT jobject JNICALL Java_com_zenvitec_tle_TextLineRef__1getBoundRef(JNIEnv *e, jobject o, jlong h) {
	return h ? wrap(e, "com/zenvitec/tle/CPolygonRef", P(Line, h)->poly) : NULL;
}
JNIEXPORT jint JNICALL Java_com_zenvitec_tle_InkStrokeArrayListRef__1getCount(JNIEnv *e, jobject o, jlong h) { return h ? P(StkList, h)->n : 0; }
JNIEXPORT jobject JNICALL Java_com_zenvitec_tle_InkStrokeArrayListRef__1getRefAt(JNIEnv *e, jobject o, jlong h, jint i) {
	return (h && i >= 0 && i < P(StkList, h)->n) ? wrap(e, "com/zenvitec/tle/InkStrokeRef", &P(StkList, h)->s[i]) : NULL;
}
JNIEXPORT jstring JNICALL Java_com_zenvitec_tle_InkStrokeRef__1getId(JNIEnv *e, jobject o, jlong h) { return h ? (*e)->NewStringUTF(e, P(Stk, h)->id) : NULL; }
JNIEXPORT jboolean JNICALL Java_com_zenvitec_tle_InkStrokeRef__1isFigure(JNIEnv *e, jobject o, jlong h) { return h && P(Stk, h)->fig ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT jint JNICALL Java_com_zenvitec_tle_CPolygonRef__1getVertexNum(JNIEnv *e, jobject o, jlong h) { return h ? 4 : 0; }
JNIEXPORT void JNICALL Java_com_zenvitec_tle_CPolygonRef__1getVertex(JNIEnv *e, jobject o, jlong h, jint n, jfloatArray xy) {
	if (h && xy && n >= 0 && n < 4 && (*e)->GetArrayLength(e, xy) >= 2) (*e)->SetFloatArrayRegion(e, xy, 0, 2, P(float, h) + 2 * n);
}
