/*
 * Stand-in for the text/figure classification engine (libTextNoTextClassifyComponent). It is not
 * the product's engine: it implements the natives of com.zenvitec.tntc (TextLineUtFigSeparation,
 * LineResultList, LineResultRef) with plain geometry.
 *
 * The strokes of a page are told apart by their shape: a stroke more than three times the usual
 * character size is a figure. The other strokes are grouped into lines by their vertical positions
 * (sorted by vertical centre, a stroke joins the current line when its centre lies in the line's band
 * widened by a quarter of the character size). A group is text when it is line-like: several
 * strokes, or one stroke at least half as wide as it is tall. The result lists the text lines top to
 * bottom with their bound (four vertices, clockwise from top left), their baseline (bottom edge, left
 * to right) and their stroke ids in the order they were added.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *id; float l, t, r, b; int fig; } Stk;
typedef struct { Stk *s; int n, cap; } Page;
typedef struct { float bound[8], base[4]; char **ids; int n; } Line;
typedef struct { Line *l; int n; } Lines;
typedef struct { Lines *res; } Cls;

static float cy(const Stk *s) { return (s->t + s->b) / 2; }
static float size(const Stk *s) { float w = s->r - s->l, h = s->b - s->t; return w > h ? w : h; }
static int cmp_f(const void *a, const void *b) { float x = *(const float *)a, y = *(const float *)b; return (x > y) - (x < y); }
static const Stk *g_sort;
static int cmp_cy(const void *a, const void *b) { float x = cy(&g_sort[*(const int *)a]), y = cy(&g_sort[*(const int *)b]); return (x > y) - (x < y); }

static void page_free(Page *p) { if (!p) return; for (int i = 0; i < p->n; i++) free(p->s[i].id); free(p->s); free(p); }
static void lines_free(Lines *ls) {
	if (!ls) return;
	for (int i = 0; i < ls->n; i++) { for (int j = 0; j < ls->l[i].n; j++) free(ls->l[i].ids[j]); free(ls->l[i].ids); }
	free(ls->l); free(ls);
}

static Lines *classify(Page *p) {
	int n = p ? p->n : 0, nl = 0, *ord = malloc(sizeof(int) * (n + 1)), *line = malloc(sizeof(int) * (n + 1));
	float *sz = malloc(sizeof(float) * (n + 1)), (*band)[2] = malloc(sizeof(float[2]) * (n + 1)), m;
	for (int i = 0; i < n; i++) sz[i] = size(&p->s[i]);
	qsort(sz, n, sizeof(float), cmp_f);
	m = n ? sz[n / 2] : 1;
	if (m <= 0) m = 1;
	for (int i = 0; i < n; i++) { ord[i] = i; line[i] = -1; p->s[i].fig = size(&p->s[i]) > 3 * m; }
	g_sort = n ? p->s : NULL;
	qsort(ord, n, sizeof(int), cmp_cy);
	for (int k = 0; k < n; k++) {
		Stk *t = &p->s[ord[k]];
		if (t->fig) continue;
		if (!nl || cy(t) > band[nl - 1][1] + 0.25f * m) { band[nl][0] = t->t; band[nl][1] = t->b; nl++; }
		if (t->t < band[nl - 1][0]) band[nl - 1][0] = t->t;
		if (t->b > band[nl - 1][1]) band[nl - 1][1] = t->b;
		line[ord[k]] = nl - 1;
	}
	Lines *r = calloc(1, sizeof(Lines));
	r->l = calloc(nl + 1, sizeof(Line));
	for (int k = 0; k < nl; k++) {
		float l = 1e30f, t = 1e30f, rr = -1e30f, b = -1e30f;
		int cnt = 0;
		for (int i = 0; i < n; i++) if (line[i] == k) {
			Stk *s = &p->s[i];
			if (s->l < l) l = s->l; if (s->r > rr) rr = s->r; if (s->t < t) t = s->t; if (s->b > b) b = s->b;
			cnt++;
		}
		if (!(cnt >= 2 || (rr - l) >= 0.5f * (b - t))) continue;	/* a lone tall stroke is no line */
		Line *L = &r->l[r->n++];
		float bd[8] = { l, t, rr, t, rr, b, l, b }, bs[4] = { l, b, rr, b };
		memcpy(L->bound, bd, sizeof bd); memcpy(L->base, bs, sizeof bs);
		L->ids = malloc(sizeof(char *) * cnt);
		for (int i = 0; i < n; i++) if (line[i] == k) L->ids[L->n++] = strdup(p->s[i].id);
	}
	free(ord); free(line); free(sz); free(band);
	return r;
}

#define TN(name) Java_com_zenvitec_tntc_TextLineUtFigSeparation_##name
#define P(T, h) ((T *)(intptr_t)(h))
JNIEXPORT void JNICALL TN(_1init)(JNIEnv *e, jobject o) {
	jclass c = (*e)->GetObjectClass(e, o);
	(*e)->SetLongField(e, o, (*e)->GetFieldID(e, c, "_textNoTextClassify", "J"), (jlong)(intptr_t)calloc(1, sizeof(Cls)));
	(*e)->SetLongField(e, o, (*e)->GetFieldID(e, c, "_inkPage", "J"), (jlong)(intptr_t)calloc(1, sizeof(Page)));
}
JNIEXPORT void JNICALL TN(_1dispose)(JNIEnv *e, jobject o, jlong cls, jlong page) {
	if (cls) { lines_free(P(Cls, cls)->res); free(P(Cls, cls)); }
	page_free(P(Page, page));
}
JNIEXPORT void JNICALL TN(_1addStrokePoint)(JNIEnv *e, jobject o, jlong page, jstring sid, jobject pts) {
	Page *p = P(Page, page);
	if (!p || !sid || !pts) return;
	jclass lc = (*e)->GetObjectClass(e, pts), pc = (*e)->FindClass(e, "android/graphics/PointF");
	jmethodID mget = (*e)->GetMethodID(e, lc, "get", "(I)Ljava/lang/Object;");
	jfieldID fx = (*e)->GetFieldID(e, pc, "x", "F"), fy = (*e)->GetFieldID(e, pc, "y", "F");
	int n = (*e)->CallIntMethod(e, pts, (*e)->GetMethodID(e, lc, "size", "()I"));
	if (n <= 0) return;
	Stk s = { 0 };
	for (int i = 0; i < n; i++) {
		jobject q = (*e)->CallObjectMethod(e, pts, mget, i);
		float x = (*e)->GetFloatField(e, q, fx), y = (*e)->GetFloatField(e, q, fy);
		(*e)->DeleteLocalRef(e, q);
		if (!i || x < s.l) s.l = x; if (!i || x > s.r) s.r = x;
		if (!i || y < s.t) s.t = y; if (!i || y > s.b) s.b = y;
	}
	const char *c = (*e)->GetStringUTFChars(e, sid, NULL);
	s.id = strdup(c);
	(*e)->ReleaseStringUTFChars(e, sid, c);
	if (p->n == p->cap) { p->cap = p->cap ? p->cap * 2 : 64; p->s = realloc(p->s, sizeof(Stk) * p->cap); }
	p->s[p->n++] = s;
}
/* classifies the page and frees it; the caller forgets the page handle */
JNIEXPORT void JNICALL TN(_1classify)(JNIEnv *e, jobject o, jlong cls, jlong page) {
	if (!cls) return;
	lines_free(P(Cls, cls)->res);
	P(Cls, cls)->res = classify(P(Page, page));
	page_free(P(Page, page));
}
/* hands the lines to a LineResultList and frees the classifier; the caller forgets its handle */
JNIEXPORT jobject JNICALL TN(_1getResult)(JNIEnv *e, jobject o, jlong cls) {
	Lines *r = cls && P(Cls, cls)->res ? P(Cls, cls)->res : calloc(1, sizeof(Lines));
	if (cls) free(P(Cls, cls));
	jclass c = (*e)->FindClass(e, "com/zenvitec/tntc/LineResultList");
	return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(J)V"), (jlong)(intptr_t)r);
}

#define LL(name) Java_com_zenvitec_tntc_LineResultList_##name
#define LR(name) Java_com_zenvitec_tntc_LineResultRef_##name
JNIEXPORT void JNICALL LL(_1dispose)(JNIEnv *e, jobject o, jlong h) { lines_free(P(Lines, h)); }
JNIEXPORT jint JNICALL LL(_1getLineResultCount)(JNIEnv *e, jobject o, jlong h) { return h ? P(Lines, h)->n : 0; }
JNIEXPORT jobject JNICALL LL(_1getLineResultRefAt)(JNIEnv *e, jobject o, jlong h, jint i) {
	if (!h || i < 0 || i >= P(Lines, h)->n) return NULL;
	jclass c = (*e)->FindClass(e, "com/zenvitec/tntc/LineResultRef");
	return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(J)V"), (jlong)(intptr_t)&P(Lines, h)->l[i]);
}
static void put(JNIEnv *e, const float *pts, int n, int i, jfloatArray xy) {
	if (i >= 0 && i < n && xy && (*e)->GetArrayLength(e, xy) >= 2) (*e)->SetFloatArrayRegion(e, xy, 0, 2, pts + 2 * i);
}
JNIEXPORT jint JNICALL LR(_1getBoundPtCount)(JNIEnv *e, jobject o, jlong h) { return h ? 4 : 0; }
JNIEXPORT void JNICALL LR(_1getBoundPtAt)(JNIEnv *e, jobject o, jlong h, jint i, jfloatArray xy) { if (h) put(e, P(Line, h)->bound, 4, i, xy); }
JNIEXPORT jint JNICALL LR(_1getBaselinePtCount)(JNIEnv *e, jobject o, jlong h) { return h ? 2 : 0; }
JNIEXPORT void JNICALL LR(_1getBaselinePtAt)(JNIEnv *e, jobject o, jlong h, jint i, jfloatArray xy) { if (h) put(e, P(Line, h)->base, 2, i, xy); }
JNIEXPORT jint JNICALL LR(_1getStrokeIdCount)(JNIEnv *e, jobject o, jlong h) { return h ? P(Line, h)->n : 0; }
JNIEXPORT jstring JNICALL LR(_1getStrokeIdAt)(JNIEnv *e, jobject o, jlong h, jint i) {
	return (h && i >= 0 && i < P(Line, h)->n) ? (*e)->NewStringUTF(e, P(Line, h)->ids[i]) : NULL;
}
