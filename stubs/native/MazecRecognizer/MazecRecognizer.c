/*
 * Stand-in for the handwriting recognition engine (libMazecRecognizer). It is not the product's
 * engine: it implements the natives of com.zenvitec.mazec.MazecRACLibJNI, RACConfig and
 * RACExecContext with plain geometry.
 *
 * - Strokes come as flat x/y arrays with a point count per stroke (the "flags" argument) and a
 *   stroke order per stroke. They are cut into characters by their horizontal extents (split and
 *   join markers and block selections given by the caller are honoured).
 * - Each character block is told apart by its strokes' shapes: a dot, a vertical line ("1"), a
 *   horizontal line ("一"/"-"), slashes, a closed loop ("○"/"O"), one-corner strokes (く < > V へ L 7),
 *   curves (C つ S) and a few stroke combinations (十 × 二 三 川 工 土 士 丁 口 i ! : d b p q).
 *   Unknown blocks give the concatenation of their strokes' shapes.
 * - Shapes the user teaches (recognizer_learnCharacter, learnSelectedRecogCand) are kept in the
 *   learning dictionary files the caller names and win when a block's strokes match them.
 * - Candidates follow the filter (hiragana, numbers, upper case ...) and the kanji school year.
 * Handles are plain heap pointers.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAXC 10
typedef struct { float *x, *y; int n, idx; jlong order; float l, t, r, b; } Stk;
typedef struct { Stk *s; int n; } Ink;
typedef struct { char s[32]; float sc; } Cand;
typedef struct { int n, *st; Cand c[MAXC]; int nc, sel; float l, t, r, b; } Blk;
/* RACConfig; mazecRACLibJa reads the same layout. */
typedef struct { char lang[16]; int filter, conv, learn, kmode, year; } Cfg;
typedef struct { volatile int cancel; } Exec;
typedef struct { char ch[32], date[24]; int ns, np, *cnt; float *pts, top, base; } Ent;
typedef struct Dict { char path[512]; Ent *e; int n, cap; struct Dict *next; } Dict;
typedef struct { int type; char lang[16]; Dict *d[3]; } Rec;
typedef struct { jlong *o; int n; char s[32]; } Sel;
typedef struct { Rec *rec; Cfg *cfg; float g[4], coef; int filter; Sel *sel; int nsel; Sel *grp; int ngrp; Ink last; } Ctx;
typedef struct { Ink ink; Blk *b; int nb; float lh, top, base, coef; int filter, ja, kmode, year; Dict *d[3]; Blk *alt; int nalt; } Res;

static Dict *g_dicts = NULL;
static int g_limit[3] = { 0, 800, 200 };
static char g_resdir[512];

/* ---------- small helpers ---------- */
static char *jstr(JNIEnv *e, jstring s) {
	if (!s) return NULL;
	const char *c = (*e)->GetStringUTFChars(e, s, NULL);
	char *r = strdup(c ? c : "");
	(*e)->ReleaseStringUTFChars(e, s, c);
	return r;
}
static void cpy(char *d, const char *s, size_t n) { snprintf(d, n, "%s", s ? s : ""); }
static int utf8_next(const char **p) {
	const unsigned char *s = (const unsigned char *)*p;
	int c = s[0], n = 0;
	if (!c) return 0;
	if (c < 0x80) n = 0; else if ((c & 0xE0) == 0xC0) { c &= 0x1F; n = 1; }
	else if ((c & 0xF0) == 0xE0) { c &= 0x0F; n = 2; } else { c &= 0x07; n = 3; }
	for (int i = 1; i <= n; i++) { if (!s[i]) { n = i - 1; break; } c = (c << 6) | (s[i] & 0x3F); }
	*p += n + 1;
	return c;
}
static int utf8_put(char *o, int c) {
	if (c < 0x80) { o[0] = c; return 1; }
	if (c < 0x800) { o[0] = 0xC0 | (c >> 6); o[1] = 0x80 | (c & 0x3F); return 2; }
	o[0] = 0xE0 | (c >> 12); o[1] = 0x80 | ((c >> 6) & 0x3F); o[2] = 0x80 | (c & 0x3F); return 3;
}

/* RC_* categories of HwRecognizerConstants */
static int category(int c) {
	if (c >= 0x3041 && c <= 0x309F) return 1;
	if ((c >= 0x30A0 && c <= 0x30FF) || (c >= 0xFF66 && c <= 0xFF9F)) return 2;
	if ((c >= 'A' && c <= 'Z') || (c >= 0xFF21 && c <= 0xFF3A)) return 4 | 64;
	if ((c >= 'a' && c <= 'z') || (c >= 0xFF41 && c <= 0xFF5A)) return 4 | 128;
	if ((c >= '0' && c <= '9') || (c >= 0xFF10 && c <= 0xFF19)) return 8;
	if ((c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DBF) || c == 0x3005 || c == 0x3007) return 32;
	if ((c >= 0xAC00 && c <= 0xD7AF) || (c >= 0x1100 && c <= 0x11FF) || (c >= 0x3130 && c <= 0x318F)) return 256;
	return (c == ' ' || c == 0x3000) ? 0 : 16;
}
/* does every character of s pass the RF_* filter */
static int pass_filter(const char *s, int f) {
	static const int need[13] = { 0, 1, 2, 4, 8, 0, 0, 16, 32, 64, 128, 12, 256 };
	if (f <= 0 || f > 12 || !need[f]) return 1;
	int c;
	while ((c = utf8_next(&s))) if (!(category(c) & need[f])) return 0;
	return 1;
}
/* kanji taught in grades 1 and 2 of Japanese primary school */
static const char *KANJI_Y1 = "一右雨円王音下火花貝学気九休玉金空月犬見五口校左三山子四糸字耳七車手十出女小上森人水正生青夕石赤千川先早草足村大男竹中虫町天田土二日入年白八百文木本名目立力林六";
static const char *KANJI_Y2 = "引羽雲園遠何科夏家歌画回会海絵外角楽活間丸岩顔汽記帰弓牛魚京強教近兄形計元言原戸古午後語工公広交光考行高黄合谷国黒今才細作算止市矢姉思紙寺自時室社弱首秋週春書少場色食心新親図数西声星晴切雪船線前組走多太体台地池知茶昼長鳥朝直通弟店点電刀冬当東答頭同道読内南肉馬売買麦半番父風分聞米歩母方北毎妹万明鳴毛門夜野友用曜来里理話";
static int kanji_learned(int c, int year) {
	char b[4] = { 0 };
	utf8_put(b, c);
	return (year >= 1 && strstr(KANJI_Y1, b)) || (year >= 2 && strstr(KANJI_Y2, b)) || year >= 3;
}

/* ---------- ink ---------- */
static void ink_free(Ink *k) {
	for (int i = 0; i < k->n; i++) { free(k->s[i].x); free(k->s[i].y); }
	free(k->s); k->s = NULL; k->n = 0;
}
static void stk_bounds(Stk *s) {
	s->l = s->r = s->n ? s->x[0] : 0; s->t = s->b = s->n ? s->y[0] : 0;
	for (int i = 1; i < s->n; i++) {
		if (s->x[i] < s->l) s->l = s->x[i]; if (s->x[i] > s->r) s->r = s->x[i];
		if (s->y[i] < s->t) s->t = s->y[i]; if (s->y[i] > s->b) s->b = s->y[i];
	}
}
static void ink_load(JNIEnv *e, Ink *k, jfloatArray xs, jfloatArray ys, jintArray cnt, jlongArray ord, int n) {
	k->n = 0; k->s = NULL;
	if (!xs || !ys || !cnt || n <= 0) return;
	int np = (*e)->GetArrayLength(e, xs), nc = (*e)->GetArrayLength(e, cnt), no = ord ? (*e)->GetArrayLength(e, ord) : 0;
	if ((*e)->GetArrayLength(e, ys) < np) np = (*e)->GetArrayLength(e, ys);
	if (n > nc) n = nc;
	jfloat *x = (*e)->GetFloatArrayElements(e, xs, NULL), *y = (*e)->GetFloatArrayElements(e, ys, NULL);
	jint *c = (*e)->GetIntArrayElements(e, cnt, NULL);
	jlong *o = ord ? (*e)->GetLongArrayElements(e, ord, NULL) : NULL;
	k->s = calloc(n, sizeof(Stk));
	int off = 0;
	for (int i = 0; i < n && off <= np; i++) {
		int m = c[i] < 0 ? 0 : c[i];
		if (off + m > np) m = np - off;
		Stk *s = &k->s[k->n++];
		s->n = m; s->idx = i; s->order = (o && i < no) ? o[i] : i;
		s->x = malloc(sizeof(float) * (m ? m : 1)); s->y = malloc(sizeof(float) * (m ? m : 1));
		memcpy(s->x, x + off, sizeof(float) * m); memcpy(s->y, y + off, sizeof(float) * m);
		stk_bounds(s);
		off += m;
	}
	(*e)->ReleaseFloatArrayElements(e, xs, x, JNI_ABORT); (*e)->ReleaseFloatArrayElements(e, ys, y, JNI_ABORT);
	(*e)->ReleaseIntArrayElements(e, cnt, c, JNI_ABORT);
	if (o) (*e)->ReleaseLongArrayElements(e, ord, o, JNI_ABORT);
}
static void ink_copy(Ink *d, const Ink *s) {
	d->n = s->n; d->s = calloc(s->n ? s->n : 1, sizeof(Stk));
	for (int i = 0; i < s->n; i++) {
		d->s[i] = s->s[i];
		d->s[i].x = malloc(sizeof(float) * (s->s[i].n + 1)); memcpy(d->s[i].x, s->s[i].x, sizeof(float) * s->s[i].n);
		d->s[i].y = malloc(sizeof(float) * (s->s[i].n + 1)); memcpy(d->s[i].y, s->s[i].y, sizeof(float) * s->s[i].n);
	}
}
static int ink_find(const Ink *k, jlong order) {
	for (int i = 0; i < k->n; i++) if (k->s[i].order == order) return i;
	return -1;
}

/* ---------- single stroke shapes ---------- */
enum { S_OTHER, S_DOT, S_V, S_H, S_SL, S_BS, S_LOOP, S_LT, S_GT, S_VEE, S_CARET, S_L, S_7, S_C, S_CW, S_S, NSHAPE };
static const char *SHAPE_JA[NSHAPE] = { "?", "・ 。 、 .", "1 ｜ l I 丨", "一 ー - _", "ノ / 丿", "＼ \\ ヽ", "○ O 0 o 〇",
	"く < 〈", "> 〉", "レ V v ∨", "へ ヘ ^ ∧", "L レ し", "フ 7 ワ", "C ( c", "つ ) ɔ", "S 5 s" };
static const char *SHAPE_LA[NSHAPE] = { "?", ". , · '", "1 l I |", "- _ 一 —", "/ ノ", "\\ ＼", "O o 0 ○",
	"< く", "> 〉", "V v ∨ レ", "^ ∧ へ", "L レ", "7 フ", "C c (", ") つ", "S s 5" };

static float dist(float x0, float y0, float x1, float y1) { return hypotf(x1 - x0, y1 - y0); }
static float pathlen(const Stk *s) {
	float L = 0;
	for (int i = 1; i < s->n; i++) L += dist(s->x[i - 1], s->y[i - 1], s->x[i], s->y[i]);
	return L;
}
/* resamples a stroke to m points spaced evenly along its path */
static void resample(const Stk *s, int m, float *ox, float *oy) {
	float L = pathlen(s), step = L / (m - 1), acc = 0;
	int j = 1;
	ox[0] = s->n ? s->x[0] : 0; oy[0] = s->n ? s->y[0] : 0;
	for (int k = 1; k < m; k++) {
		float want = step * k;
		while (j < s->n - 1 && acc + dist(s->x[j - 1], s->y[j - 1], s->x[j], s->y[j]) < want) {
			acc += dist(s->x[j - 1], s->y[j - 1], s->x[j], s->y[j]); j++;
		}
		if (s->n < 2) { ox[k] = ox[0]; oy[k] = oy[0]; continue; }
		float sl = dist(s->x[j - 1], s->y[j - 1], s->x[j], s->y[j]), t = sl > 0 ? (want - acc) / sl : 0;
		if (t > 1) t = 1; if (t < 0) t = 0;
		ox[k] = s->x[j - 1] + (s->x[j] - s->x[j - 1]) * t; oy[k] = s->y[j - 1] + (s->y[j] - s->y[j - 1]) * t;
	}
}
/* Douglas-Peucker over the resampled points; returns the number of kept points in keep[] */
static void dp(const float *x, const float *y, int a, int b, float eps, int *keep) {
	float dx = x[b] - x[a], dy = y[b] - y[a], len = hypotf(dx, dy), best = -1;
	int bi = -1;
	for (int i = a + 1; i < b; i++) {
		float d = len > 0 ? fabsf(dx * (y[a] - y[i]) - dy * (x[a] - x[i])) / len : dist(x[a], y[a], x[i], y[i]);
		if (d > best) { best = d; bi = i; }
	}
	if (bi >= 0 && best > eps) { keep[bi] = 1; dp(x, y, a, bi, eps, keep); dp(x, y, bi, b, eps, keep); }
}
static int classify(const Stk *s, float lh) {
	enum { M = 24 };
	float w = s->r - s->l, h = s->b - s->t, m = fmaxf(w, h);
	if (s->n < 2 || m < 0.12f * lh) return S_DOT;
	float L = pathlen(s), D = dist(s->x[0], s->y[0], s->x[s->n - 1], s->y[s->n - 1]);
	float dx = s->x[s->n - 1] - s->x[0], dy = s->y[s->n - 1] - s->y[0];
	if (D > 0.9f * L) {
		if (fabsf(dx) < 0.4f * fabsf(dy)) return S_V;
		if (fabsf(dy) < 0.4f * fabsf(dx)) return S_H;
		return (dx * dy > 0) ? S_BS : S_SL;
	}
	if (D < 0.3f * m && L > 2.2f * m) return S_LOOP;
	float x[M], y[M];
	int keep[M] = { 0 }, k = 0, kp[M];
	resample(s, M, x, y);
	keep[0] = keep[M - 1] = 1;
	dp(x, y, 0, M - 1, 0.15f * m, keep);
	for (int i = 0; i < M; i++) if (keep[i]) kp[k++] = i;
	if (k == 3) {
		float ax = x[kp[1]] - x[kp[0]], ay = y[kp[1]] - y[kp[0]], bx = x[kp[2]] - x[kp[1]], by = y[kp[2]] - y[kp[1]];
		float cosang = -(ax * bx + ay * by) / (hypotf(ax, ay) * hypotf(bx, by) + 1e-6f);
		if (cosang > -0.35f) {	/* the corner is sharper than about 110 degrees */
			float px = x[kp[1]], py = y[kp[1]];
			if (ay > 2 * fabsf(ax) && bx > 2 * fabsf(by)) return S_L;
			if (ax > 2 * fabsf(ay) && by > fabsf(bx) * 0.5f) return S_7;
			if (px < fminf(x[kp[0]], x[kp[2]])) return S_LT;
			if (px > fmaxf(x[kp[0]], x[kp[2]])) return S_GT;
			if (py > fmaxf(y[kp[0]], y[kp[2]])) return S_VEE;
			if (py < fminf(y[kp[0]], y[kp[2]])) return S_CARET;
		}
	}
	float pos = 0, neg = 0;
	for (int i = 1; i < M - 1; i++) {
		float ax = x[i] - x[i - 1], ay = y[i] - y[i - 1], bx = x[i + 1] - x[i], by = y[i + 1] - y[i];
		float a = atan2f(ax * by - ay * bx, ax * bx + ay * by);
		if (a > 0) pos += a; else neg += a;
	}
	/* screen y points down: a negative turn is counter-clockwise on screen */
	if (neg < -2.0f && pos < 0.8f) return S_C;
	if (pos > 2.0f && neg > -0.8f) return S_CW;
	if (pos > 1.5f && neg < -1.5f) return S_S;
	return S_OTHER;
}

/* ---------- candidates of a block ---------- */
static void add_cand(Blk *b, const char *s, float sc) {
	for (int i = 0; i < b->nc; i++) if (!strcmp(b->c[i].s, s)) { if (sc > b->c[i].sc) b->c[i].sc = sc; return; }
	if (b->nc >= MAXC) return;
	cpy(b->c[b->nc].s, s, sizeof b->c[0].s); b->c[b->nc++].sc = sc;
}
static void add_list(Blk *b, const char *list, float sc) {
	char buf[256], *save = NULL;
	cpy(buf, list, sizeof buf);
	for (char *t = strtok_r(buf, " ", &save); t; t = strtok_r(NULL, " ", &save)) { add_cand(b, t, sc); sc *= 0.8f; }
}
static int by_left(const void *a, const void *b) { const Stk *p = *(Stk * const *)a, *q = *(Stk * const *)b; return (p->l > q->l) - (p->l < q->l); }
static int by_top(const void *a, const void *b) { const Stk *p = *(Stk * const *)a, *q = *(Stk * const *)b; return (p->t > q->t) - (p->t < q->t); }
static float cx(const Stk *s) { return (s->l + s->r) / 2; }
static float cy(const Stk *s) { return (s->t + s->b) / 2; }
static int inside(float v, float a, float b, float m) { float w = b - a; return v > a + m * w && v < b - m * w; }

/* the candidates of a block of several strokes, or NULL when the combination is unknown */
static const char *combination(Stk **s, int n, const int *sh, float lh, int ja) {
	int cnt[NSHAPE] = { 0 };
	for (int i = 0; i < n; i++) cnt[sh[i]]++;
	if (n == 2) {
		Stk *a = s[0], *b = s[1];
		int ia = sh[0];
		if (cnt[S_H] == 1 && cnt[S_V] == 1) {
			Stk *h = ia == S_H ? a : b, *v = ia == S_V ? a : b;
			if (inside(cx(v), h->l, h->r, 0.15f) && inside(cy(h), v->t, v->b, 0.15f)) return ja ? "十 + ナ t" : "+ t 十";
			if (inside(cx(v), h->l, h->r, 0.2f) && v->t >= cy(h) - 0.1f * lh) return ja ? "丁 T" : "T 丁";
		}
		if (cnt[S_SL] == 1 && cnt[S_BS] == 1) return ja ? "× メ x X" : "x X ×";
		if (cnt[S_H] == 2) return ja ? "二 = ニ" : "= 二";
		if (cnt[S_V] == 2 && fabsf(cy(a) - cy(b)) < 0.3f * lh) return ja ? "リ 11 ll ||" : "11 ll || リ";
		if (cnt[S_DOT] == 1 && cnt[S_V] == 1) {
			Stk *d = ia == S_DOT ? a : b, *v = ia == S_V ? a : b;
			if (cy(d) < v->t) return ja ? "i ｉ j" : "i j";
			if (cy(d) > v->b) return ja ? "! ！ ｉ" : "! i";
		}
		if (cnt[S_DOT] == 2) return fabsf(cx(a) - cx(b)) < fabsf(cy(a) - cy(b)) ? (ja ? "： : ;" : ": ;") : (ja ? "゛ \" ¨" : "\" ¨");
		if (cnt[S_LOOP] == 1 && cnt[S_V] == 1) {
			Stk *o = ia == S_LOOP ? a : b, *v = ia == S_V ? a : b;
			int right = cx(v) > cx(o), up = v->t < o->t - 0.25f * (o->b - o->t), down = v->b > o->b + 0.25f * (o->b - o->t);
			if (right) return up ? "d" : down ? "q 9 g" : "a d";
			return up ? "b 6" : down ? "p" : "b";
		}
	}
	if (n == 3) {
		if (cnt[S_H] == 3) return ja ? "三 ≡ ミ" : "≡ 三";
		if (cnt[S_V] == 3) return ja ? "川 111 |||" : "111 ||| 川";
		if (cnt[S_H] == 2 && cnt[S_V] == 1) {
			Stk *h1 = NULL, *h2 = NULL, *v = NULL;
			for (int i = 0; i < 3; i++) { if (sh[i] == S_V) v = s[i]; else if (!h1) h1 = s[i]; else h2 = s[i]; }
			if (h1->t > h2->t) { Stk *t = h1; h1 = h2; h2 = t; }
			int cross1 = inside(cy(h1), v->t, v->b, 0.1f);
			if (cross1 && v->b <= h2->b + 0.15f * lh) return (h2->r - h2->l) >= (h1->r - h1->l) ? (ja ? "土 士 干" : "土 士") : (ja ? "士 土" : "士 土");
			if (!cross1) return ja ? "工 I エ" : "I 工";
		}
		if (cnt[S_V] == 1 && cnt[S_7] == 1 && cnt[S_H] == 1) return ja ? "口 ロ □ 0" : "□ 0 O 口";
	}
	if (n == 4 && cnt[S_H] == 2 && cnt[S_V] == 2) {
		Stk *v[2], *h[2];
		int nv = 0, nh = 0;
		for (int i = 0; i < 4; i++) { if (sh[i] == S_V) v[nv++] = s[i]; else h[nh++] = s[i]; }
		float w = fabsf(cx(v[0]) - cx(v[1])), hh = fabsf(cy(h[0]) - cy(h[1]));
		if (w > 0.3f * lh && hh > 0.3f * lh) return ja ? "口 ロ □ 井" : "□ 口 #";
	}
	return NULL;
}

/* normalized, resampled copy of a group of strokes for shape comparison */
#define RS 8
static void normalize(float *const *xs, float *const *ys, const int *cnt, int ns, float lh, float *out) {
	float l = 1e30f, t = 1e30f, r = -1e30f, b = -1e30f;
	for (int i = 0; i < ns; i++) for (int j = 0; j < cnt[i]; j++) {
		l = fminf(l, xs[i][j]); r = fmaxf(r, xs[i][j]); t = fminf(t, ys[i][j]); b = fmaxf(b, ys[i][j]);
	}
	float sc = fmaxf(fmaxf(r - l, b - t), 0.2f * lh);
	if (sc <= 0) sc = 1;
	for (int i = 0; i < ns; i++) {
		Stk s = { xs[i], ys[i], cnt[i], 0, 0, 0, 0, 0, 0 };
		float x[RS], y[RS];
		resample(&s, RS, x, y);
		for (int k = 0; k < RS; k++) { out[(i * RS + k) * 2] = (x[k] - l) / sc; out[(i * RS + k) * 2 + 1] = (y[k] - t) / sc; }
	}
}
static float shape_dist(const float *a, const float *b, int ns) {
	float d = 0;
	for (int i = 0; i < ns * RS; i++) d += dist(a[2 * i], a[2 * i + 1], b[2 * i], b[2 * i + 1]);
	return d / (ns * RS);
}
static void ent_norm(const Ent *en, float *out) {
	float **xs = malloc(sizeof(float *) * en->ns), **ys = malloc(sizeof(float *) * en->ns);
	int off = 0;
	for (int i = 0; i < en->ns; i++) {
		xs[i] = malloc(sizeof(float) * (en->cnt[i] + 1)); ys[i] = malloc(sizeof(float) * (en->cnt[i] + 1));
		for (int j = 0; j < en->cnt[i]; j++) { xs[i][j] = en->pts[(off + j) * 2]; ys[i][j] = en->pts[(off + j) * 2 + 1]; }
		off += en->cnt[i];
	}
	normalize(xs, ys, en->cnt, en->ns, en->base - en->top > 0 ? en->base - en->top : 100, out);
	for (int i = 0; i < en->ns; i++) { free(xs[i]); free(ys[i]); }
	free(xs); free(ys);
}
/* in writing order, as learned entries are kept */
static void blk_norm(const Ink *k, const Blk *b, float lh, float *out) {
	float **xs = malloc(sizeof(float *) * b->n), **ys = malloc(sizeof(float *) * b->n);
	int *cnt = malloc(sizeof(int) * b->n), *idx = malloc(sizeof(int) * b->n);
	memcpy(idx, b->st, sizeof(int) * b->n);
	for (int i = 1; i < b->n; i++) for (int j = i; j > 0 && idx[j] < idx[j - 1]; j--) { int t = idx[j]; idx[j] = idx[j - 1]; idx[j - 1] = t; }
	for (int i = 0; i < b->n; i++) { xs[i] = k->s[idx[i]].x; ys[i] = k->s[idx[i]].y; cnt[i] = k->s[idx[i]].n; }
	normalize(xs, ys, cnt, b->n, lh, out);
	free(xs); free(ys); free(cnt); free(idx);
}

static int same_orders(const Ink *k, const Blk *b, const jlong *o, int n) {
	if (n != b->n) return 0;
	for (int i = 0; i < n; i++) {
		int f = 0;
		for (int j = 0; j < b->n; j++) if (k->s[b->st[j]].order == o[i]) f = 1;
		if (!f) return 0;
	}
	return 1;
}

static void recognize_block(const Ink *k, Blk *b, const Res *r, const Ctx *ctx) {
	Stk **s = malloc(sizeof(Stk *) * b->n);
	int *sh = malloc(sizeof(int) * b->n);
	b->nc = 0; b->sel = 0;
	for (int i = 0; i < b->n; i++) s[i] = &k->s[b->st[i]];
	qsort(s, b->n, sizeof(Stk *), b->n == 3 ? by_top : by_left);
	for (int i = 0; i < b->n; i++) sh[i] = classify(s[i], r->lh);
	/* shapes the user taught win when they are close enough */
	float *me = malloc(sizeof(float) * 2 * RS * b->n), *en = malloc(sizeof(float) * 2 * RS * b->n);
	blk_norm(k, b, r->lh, me);
	for (int t = 2; t >= 1; t--) {
		Dict *d = r->d[t];
		for (int i = 0; d && i < d->n; i++) {
			if (d->e[i].ns != b->n) continue;
			ent_norm(&d->e[i], en);
			float dd = shape_dist(me, en, b->n);
			if (dd < 0.2f) add_cand(b, d->e[i].ch, 2.0f - dd);
		}
	}
	free(me); free(en);
	const char *list = b->n == 1 ? (r->ja ? SHAPE_JA : SHAPE_LA)[sh[0]] : combination(s, b->n, sh, r->lh, r->ja);
	if (list && strcmp(list, "?")) add_list(b, list, 1.0f);
	else {
		char cat[32] = "";
		qsort(s, b->n, sizeof(Stk *), by_left);
		for (int i = 0; i < b->n; i++) {
			char first[16];
			sscanf((r->ja ? SHAPE_JA : SHAPE_LA)[classify(s[i], r->lh)], "%15s", first);
			if (strlen(cat) + strlen(first) < sizeof cat) strcat(cat, first);
		}
		add_cand(b, cat, 0.3f);
	}
	/* a choice the user made before for exactly these strokes comes first */
	for (int i = 0; ctx && i < ctx->nsel; i++)
		if (same_orders(k, b, ctx->sel[i].o, ctx->sel[i].n)) add_cand(b, ctx->sel[i].s, 5.0f);
	/* filter, then the kanji of the school year */
	Cand keep[MAXC];
	int nk = 0;
	for (int i = 0; i < b->nc; i++) {
		const char *p = b->c[i].s;
		int c = utf8_next(&p), ok = pass_filter(b->c[i].s, r->filter);
		if (ok && r->kmode == 1 && r->year > 0 && category(c) == 32 && !kanji_learned(c, r->year)) ok = 0;
		if (ok) keep[nk++] = b->c[i];
	}
	if (nk > 0) { memcpy(b->c, keep, sizeof(Cand) * nk); b->nc = nk; }
	for (int i = 0; i < b->nc; i++)	/* learned kanji first in "learned precedence" mode */
		if (r->kmode == 2 && r->year > 0) { const char *p = b->c[i].s; int c = utf8_next(&p); if (category(c) == 32 && kanji_learned(c, r->year)) b->c[i].sc += 1; }
	for (int i = 1; i < b->nc; i++) for (int j = i; j > 0 && b->c[j].sc > b->c[j - 1].sc; j--) { Cand t = b->c[j]; b->c[j] = b->c[j - 1]; b->c[j - 1] = t; }
	free(s); free(sh);
}

/* ---------- segmentation ---------- */
static void blk_bounds(const Ink *k, Blk *b) {
	for (int i = 0; i < b->n; i++) {
		const Stk *s = &k->s[b->st[i]];
		if (!i || s->l < b->l) b->l = s->l; if (!i || s->r > b->r) b->r = s->r;
		if (!i || s->t < b->t) b->t = s->t; if (!i || s->b > b->b) b->b = s->b;
	}
}
static int blk_cmp(const void *a, const void *b) { const Blk *p = a, *q = b; return (p->l > q->l) - (p->l < q->l); }
static void blk_add(Blk *b, int st) { b->st = realloc(b->st, sizeof(int) * (b->n + 1)); b->st[b->n++] = st; }
static void blks_free(Blk *b, int n) { for (int i = 0; i < n; i++) free(b[i].st); free(b); }

/* cuts the ink into character blocks, left to right */
static Blk *segment(const Ink *k, float lh, const float *split, int ns, const float *join, int nj, const Sel *grp, int ng, int *out) {
	Stk **s = malloc(sizeof(Stk *) * (k->n + 1));
	int *forced = calloc(k->n + 1, sizeof(int)), n = 0, nb = 0;
	Blk *b = calloc(k->n + ng + 1, sizeof(Blk));
	for (int g = 0; g < ng; g++) {	/* block selections made by the user stay together */
		Blk nbk = { 0 };
		for (int i = 0; i < grp[g].n; i++) { int f = ink_find(k, grp[g].o[i]); if (f >= 0 && !forced[f]) { forced[f] = 1; blk_add(&nbk, f); } }
		if (nbk.n) b[nb++] = nbk;
	}
	for (int i = 0; i < k->n; i++) if (!forced[i]) s[n++] = &k->s[i];
	qsort(s, n, sizeof(Stk *), by_left);
	float right = 0;
	int cur = -1;
	for (int i = 0; i < n; i++) {
		int cut = cur < 0 || s[i]->l > right + 0.08f * lh;
		for (int j = 0; !cut && j < ns; j++) if (cx(s[i]) > split[j] && right <= split[j] + 0.02f * lh && b[cur].l < split[j]) cut = 1;
		for (int j = 0; cut && cur >= 0 && j < nj; j++) if (join[j] >= right - 0.1f * lh && join[j] <= s[i]->l + 0.1f * lh) cut = 0;
		if (cut) { cur = nb++; right = s[i]->r; b[cur].l = s[i]->l; }
		blk_add(&b[cur], s[i]->idx);
		if (s[i]->r > right) right = s[i]->r;
	}
	for (int i = 0; i < nb; i++) blk_bounds(k, &b[i]);
	qsort(b, nb, sizeof(Blk), blk_cmp);
	free(s); free(forced);
	*out = nb;
	return b;
}

/* ---------- Java objects ---------- */
static jobject new_candidates(JNIEnv *e, const Ink *k, const Blk *b) {
	jclass cc = (*e)->FindClass(e, "com/zenvitec/mazec/recognizer/HwCandidate");
	jclass cs = (*e)->FindClass(e, "com/zenvitec/mazec/recognizer/HwCandidates");
	jmethodID mc = (*e)->GetMethodID(e, cc, "<init>", "(Ljava/lang/String;F)V");
	jmethodID ms = (*e)->GetMethodID(e, cs, "<init>", "(II[Lcom/zenvitec/mazec/recognizer/HwCandidate;[JI)V");
	jobjectArray arr = (*e)->NewObjectArray(e, b->nc, cc, NULL);
	for (int i = 0; i < b->nc; i++) {
		jstring t = (*e)->NewStringUTF(e, b->c[i].s);
		jobject o = (*e)->NewObject(e, cc, mc, t, (jfloat)b->c[i].sc);
		(*e)->SetObjectArrayElement(e, arr, i, o);
		(*e)->DeleteLocalRef(e, o); (*e)->DeleteLocalRef(e, t);
	}
	int first = 1 << 30, last = -1, *idx = malloc(sizeof(int) * (b->n + 1));
	memcpy(idx, b->st, sizeof(int) * b->n);
	for (int i = 1; i < b->n; i++) for (int j = i; j > 0 && idx[j] < idx[j - 1]; j--) { int t = idx[j]; idx[j] = idx[j - 1]; idx[j - 1] = t; }
	jlong *ord = malloc(sizeof(jlong) * (b->n + 1));
	for (int i = 0; i < b->n; i++) { ord[i] = k->s[idx[i]].order; if (idx[i] < first) first = idx[i]; if (idx[i] > last) last = idx[i]; }
	jlongArray jo = (*e)->NewLongArray(e, b->n);
	(*e)->SetLongArrayRegion(e, jo, 0, b->n, ord);
	free(idx); free(ord);
	return (*e)->NewObject(e, cs, ms, b->n ? first : 0, b->n ? last : 0, arr, jo, b->sel);
}
/* StrokeBlocks whose outer bounds tile the line: each reaches the middle of the gap to its neighbour */
static jobjectArray new_stroke_blocks(JNIEnv *e, const Ink *k, const Blk *b, int nb, float top, float base) {
	jclass c = (*e)->FindClass(e, "com/zenvitec/mazec/stroke/StrokeBlock");
	jmethodID m = (*e)->GetMethodID(e, c, "<init>", "(FFFFFFFF[J)V");
	jobjectArray arr = (*e)->NewObjectArray(e, nb, c, NULL);
	for (int i = 0; i < nb; i++) {
		float pad = 0.1f * (base - top > 0 ? base - top : 100);
		float ol = i ? (b[i - 1].r + b[i].l) / 2 : b[i].l - pad, or_ = i + 1 < nb ? (b[i].r + b[i + 1].l) / 2 : b[i].r + pad;
		jlong *ord = malloc(sizeof(jlong) * (b[i].n + 1));
		for (int j = 0; j < b[i].n; j++) ord[j] = k->s[b[i].st[j]].order;
		jlongArray jo = (*e)->NewLongArray(e, b[i].n);
		(*e)->SetLongArrayRegion(e, jo, 0, b[i].n, ord);
		jobject o = (*e)->NewObject(e, c, m, b[i].l, b[i].t, b[i].r, b[i].b, ol, fminf(b[i].t, top), or_, fmaxf(b[i].b, base), jo);
		(*e)->SetObjectArrayElement(e, arr, i, o);
		(*e)->DeleteLocalRef(e, o); (*e)->DeleteLocalRef(e, jo);
		free(ord);
	}
	return arr;
}

/* ---------- learning dictionaries ---------- */
static void ent_free(Ent *en) { free(en->cnt); free(en->pts); }
static void dict_save(Dict *d) {
	if (!d->path[0]) return;
	FILE *f = fopen(d->path, "w");
	if (!f) return;
	for (int i = 0; i < d->n; i++) {
		Ent *en = &d->e[i];
		fprintf(f, "%s\t%s\t%g\t%g\t%d", en->ch, en->date, en->top, en->base, en->ns);
		for (int j = 0; j < en->ns; j++) fprintf(f, " %d", en->cnt[j]);
		fputc('\t', f);
		for (int j = 0; j < en->np * 2; j++) fprintf(f, "%g ", en->pts[j]);
		fputc('\n', f);
	}
	fclose(f);
}
static void dict_add(Dict *d, Ent *en) {
	if (d->n == d->cap) { d->cap = d->cap ? d->cap * 2 : 16; d->e = realloc(d->e, sizeof(Ent) * d->cap); }
	d->e[d->n++] = *en;
}
static void dict_remove(Dict *d, int i) { ent_free(&d->e[i]); memmove(&d->e[i], &d->e[i + 1], sizeof(Ent) * (d->n - i - 1)); d->n--; }
static Dict *dict_get(const char *path) {
	for (Dict *d = g_dicts; d; d = d->next) if (!strcmp(d->path, path)) return d;
	Dict *d = calloc(1, sizeof(Dict));
	cpy(d->path, path, sizeof d->path);
	d->next = g_dicts; g_dicts = d;
	FILE *f = path[0] ? fopen(path, "r") : NULL;
	char *line = NULL;
	size_t cap = 0;
	while (f && getline(&line, &cap, f) > 0) {
		Ent en = { 0 };
		char *save = NULL, *ch = strtok_r(line, "\t", &save), *date = strtok_r(NULL, "\t", &save);
		char *top = strtok_r(NULL, "\t", &save), *base = strtok_r(NULL, "\t", &save), *cnts = strtok_r(NULL, "\t", &save), *pts = strtok_r(NULL, "\t\n", &save);
		if (!pts) continue;
		cpy(en.ch, ch, sizeof en.ch); cpy(en.date, date, sizeof en.date);
		en.top = strtof(top, NULL); en.base = strtof(base, NULL);
		char *p = cnts;
		en.ns = (int)strtol(p, &p, 10);
		if (en.ns <= 0 || en.ns > 64) continue;
		en.cnt = calloc(en.ns, sizeof(int));
		for (int j = 0; j < en.ns; j++) { en.cnt[j] = (int)strtol(p, &p, 10); en.np += en.cnt[j]; }
		en.pts = calloc(en.np * 2 + 1, sizeof(float));
		p = pts;
		for (int j = 0; j < en.np * 2; j++) en.pts[j] = strtof(p, &p);
		dict_add(d, &en);
	}
	free(line);
	if (f) fclose(f);
	return d;
}
/* a recognizer without a dictionary path learns into memory only */
static Dict g_anon[3];
static Dict *rec_dict(Rec *r, int type) {
	if (type < 1 || type > 2) return NULL;
	return r->d[type] ? r->d[type] : &g_anon[type];
}
static jobject new_info(JNIEnv *e, const Ent *en, int type, int index, int err) {
	jclass c = (*e)->FindClass(e, "com/zenvitec/mazec/recognizer/HwRecognitionLearningInfo");
	if (!en) return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(I)V"), err);
	jmethodID m = (*e)->GetMethodID(e, c, "<init>", "(Ljava/lang/String;[F[IFFLjava/lang/String;III)V");
	jfloatArray p = (*e)->NewFloatArray(e, en->np * 2);
	(*e)->SetFloatArrayRegion(e, p, 0, en->np * 2, en->pts);
	jintArray n = (*e)->NewIntArray(e, en->ns);
	(*e)->SetIntArrayRegion(e, n, 0, en->ns, en->cnt);
	return (*e)->NewObject(e, c, m, (*e)->NewStringUTF(e, en->ch), p, n, en->top, en->base, (*e)->NewStringUTF(e, en->date), type, index, err);
}
static void now(char *d, size_t n) { time_t t = time(NULL); struct tm tm; localtime_r(&t, &tm); strftime(d, n, "%Y-%m-%d %H:%M:%S", &tm); }
/* adds an entry; returns LEARN_ERR_* (0 done, 8 invalid character, 9 the same shape is there, 1 full) */
static int learn(Dict *d, int type, const char *ch, int ns, const int *cnt, const float *xy, float top, float base) {
	int np = 0;
	for (int i = 0; i < ns; i++) np += cnt[i] > 0 ? cnt[i] : 0;
	if (!ch || !ch[0] || ns <= 0 || np <= 0 || strlen(ch) >= sizeof(((Ent *)0)->ch)) return 8;
	Ent en = { 0 };
	cpy(en.ch, ch, sizeof en.ch); now(en.date, sizeof en.date);
	en.ns = ns; en.np = np; en.top = top; en.base = base;
	en.cnt = malloc(sizeof(int) * ns); memcpy(en.cnt, cnt, sizeof(int) * ns);
	en.pts = malloc(sizeof(float) * np * 2); memcpy(en.pts, xy, sizeof(float) * np * 2);
	float *a = malloc(sizeof(float) * 2 * RS * ns), *b = malloc(sizeof(float) * 2 * RS * ns);
	ent_norm(&en, a);
	int dup = 0;
	for (int i = 0; i < d->n && !dup; i++)
		if (d->e[i].ns == ns && !strcmp(d->e[i].ch, ch)) { ent_norm(&d->e[i], b); dup = shape_dist(a, b, ns) < 0.04f; }
	free(a); free(b);
	if (dup) { ent_free(&en); return 9; }
	if (g_limit[type] > 0 && d->n >= g_limit[type]) {
		if (type == 2) { ent_free(&en); return 1; }
		dict_remove(d, 0);	/* implicit learning forgets its oldest shape */
	}
	dict_add(d, &en);
	dict_save(d);
	return 0;
}

/* ---------- JNI: MazecRACLibJNI ---------- */
#define J(name) Java_com_zenvitec_mazec_MazecRACLibJNI_##name
#define Rp(h) ((Res *)(intptr_t)(h))
#define Cp(h) ((Ctx *)(intptr_t)(h))

JNIEXPORT void JNICALL J(setIMResourceDirectory)(JNIEnv *e, jclass c, jstring dir) { char *d = jstr(e, dir); cpy(g_resdir, d, sizeof g_resdir); free(d); }

JNIEXPORT jlong JNICALL J(createRecognizer)(JNIEnv *e, jclass c, jint type, jstring lang) {
	Rec *r = calloc(1, sizeof(Rec));
	char *l = jstr(e, lang);
	r->type = type; cpy(r->lang, l, sizeof r->lang); free(l);
	return (jlong)(intptr_t)r;
}
JNIEXPORT void JNICALL J(destroyRecognizer)(JNIEnv *e, jclass c, jlong h) { free((Rec *)(intptr_t)h); }
JNIEXPORT jint JNICALL J(getRecognitionLearningLimit)(JNIEnv *e, jclass c, jstring lang, jint type) { return type >= 1 && type <= 2 ? g_limit[type] : 0; }
/* callers pass (language, learning type, limit) */
JNIEXPORT void JNICALL J(setRecognitionLearningLimit)(JNIEnv *e, jclass c, jstring lang, jint type, jint limit) { if (type >= 1 && type <= 2) g_limit[type] = limit; }
JNIEXPORT void JNICALL J(recognizer_1setLearningDictinaryPath)(JNIEnv *e, jclass c, jlong h, jint type, jstring path) {
	char *p = jstr(e, path);
	if (h && type >= 1 && type <= 2 && p) ((Rec *)(intptr_t)h)->d[type] = dict_get(p);
	free(p);
}
JNIEXPORT jint JNICALL J(recognizer_1getLearingCount)(JNIEnv *e, jclass c, jlong h, jint type) {
	Dict *d = h ? rec_dict((Rec *)(intptr_t)h, type) : NULL;
	return d ? d->n : 0;
}
/* (recognizer, character, xs, ys, point count per stroke, top line, base line, device tag, learning type) */
JNIEXPORT jobject JNICALL J(recognizer_1learnCharacter)(JNIEnv *e, jclass c, jlong h, jstring chr, jfloatArray xs, jfloatArray ys, jintArray cnt, jfloat top, jfloat base, jstring tag, jint type) {
	Dict *d = h ? rec_dict((Rec *)(intptr_t)h, type) : NULL;
	if (!d || !xs || !ys || !cnt) return new_info(e, NULL, type, 0, 8);
	int ns = (*e)->GetArrayLength(e, cnt), np = (*e)->GetArrayLength(e, xs);
	jint *cn = (*e)->GetIntArrayElements(e, cnt, NULL);
	jfloat *x = (*e)->GetFloatArrayElements(e, xs, NULL), *y = (*e)->GetFloatArrayElements(e, ys, NULL);
	float *xy = malloc(sizeof(float) * 2 * (np + 1));
	for (int i = 0; i < np; i++) { xy[2 * i] = x[i]; xy[2 * i + 1] = y[i]; }
	int total = 0;
	for (int i = 0; i < ns; i++) total += cn[i];
	char *ch = jstr(e, chr);
	int err = total == np ? learn(d, type, ch, ns, cn, xy, top, base) : 8;
	(*e)->ReleaseIntArrayElements(e, cnt, cn, JNI_ABORT);
	(*e)->ReleaseFloatArrayElements(e, xs, x, JNI_ABORT); (*e)->ReleaseFloatArrayElements(e, ys, y, JNI_ABORT);
	free(xy); free(ch);
	return err ? new_info(e, NULL, type, 0, err) : new_info(e, &d->e[d->n - 1], type, d->n - 1, 0);
}
JNIEXPORT jint JNICALL J(recognizer_1resetLearning)(JNIEnv *e, jclass c, jlong h, jint type) {
	Dict *d = h ? rec_dict((Rec *)(intptr_t)h, type) : NULL;
	if (!d) return -1;
	while (d->n) dict_remove(d, d->n - 1);
	dict_save(d);
	return 0;
}
JNIEXPORT jobject JNICALL J(recognizer_1getLearnedEntry)(JNIEnv *e, jclass c, jlong h, jint type, jint idx) {
	Dict *d = h ? rec_dict((Rec *)(intptr_t)h, type) : NULL;
	if (!d || idx < 0 || idx >= d->n) return new_info(e, NULL, type, idx, -1);
	return new_info(e, &d->e[idx], type, idx, 0);
}
JNIEXPORT jint JNICALL J(recognizer_1deleteLearnedEntry)(JNIEnv *e, jclass c, jlong h, jobject info) {
	if (!h || !info) return -1;
	jclass ic = (*e)->GetObjectClass(e, info);
	int type = (*e)->CallIntMethod(e, info, (*e)->GetMethodID(e, ic, "getLearningType", "()I"));
	int idx = (*e)->CallIntMethod(e, info, (*e)->GetMethodID(e, ic, "getIndex", "()I"));
	char *ch = jstr(e, (*e)->CallObjectMethod(e, info, (*e)->GetMethodID(e, ic, "getCharacter", "()Ljava/lang/String;")));
	char *date = jstr(e, (*e)->CallObjectMethod(e, info, (*e)->GetMethodID(e, ic, "getRegistedDate", "()Ljava/lang/String;")));
	Dict *d = rec_dict((Rec *)(intptr_t)h, type);
	int found = -1;
	if (d && ch) {	/* by index when it still names the same entry, otherwise by character and date */
		if (idx >= 0 && idx < d->n && !strcmp(d->e[idx].ch, ch)) found = idx;
		for (int i = 0; found < 0 && i < d->n; i++) if (!strcmp(d->e[i].ch, ch) && (!date || !strcmp(d->e[i].date, date))) found = i;
	}
	if (found >= 0) { dict_remove(d, found); dict_save(d); }
	free(ch); free(date);
	return found >= 0 ? 0 : -1;
}
JNIEXPORT void JNICALL J(destroyRecognitionLearningInfo)(JNIEnv *e, jclass c, jlong h) { /* infos are plain Java objects */ }

JNIEXPORT jlong JNICALL J(createContextWithConfig)(JNIEnv *e, jclass c, jlong rec, jlong cfg) {
	if (!rec) return 0;
	Ctx *x = calloc(1, sizeof(Ctx));
	x->rec = (Rec *)(intptr_t)rec; x->cfg = (Cfg *)(intptr_t)cfg;
	x->g[0] = 0; x->g[1] = 0; x->g[2] = 100; x->g[3] = 100;
	return (jlong)(intptr_t)x;
}
JNIEXPORT jlong JNICALL J(createContext)(JNIEnv *e, jclass c, jlong rec) { return J(createContextWithConfig)(e, c, rec, 0); }
static void sels_free(Sel *s, int n) { for (int i = 0; i < n; i++) free(s[i].o); free(s); }
JNIEXPORT void JNICALL J(clearHwSelection)(JNIEnv *e, jclass c, jlong h) {
	Ctx *x = Cp(h);
	if (!x) return;
	sels_free(x->sel, x->nsel); sels_free(x->grp, x->ngrp);
	x->sel = x->grp = NULL; x->nsel = x->ngrp = 0;
}
JNIEXPORT void JNICALL J(clearStrokes)(JNIEnv *e, jclass c, jlong h) { if (h) { J(clearHwSelection)(e, c, h); ink_free(&Cp(h)->last); } }
JNIEXPORT void JNICALL J(destroyContext)(JNIEnv *e, jclass c, jlong rec, jlong h) { if (h) { J(clearStrokes)(e, c, h); free(Cp(h)); } }
JNIEXPORT void JNICALL J(setGuidelines)(JNIEnv *e, jclass c, jlong h, jfloat a, jfloat b, jfloat d, jfloat f) { if (h) { float g[4] = { a, b, d, f }; memcpy(Cp(h)->g, g, sizeof g); } }
JNIEXPORT void JNICALL J(setFilter)(JNIEnv *e, jclass c, jlong h, jint f) { if (h) Cp(h)->filter = f; }
JNIEXPORT void JNICALL J(setWordspacingCoef)(JNIEnv *e, jclass c, jlong h, jfloat f) { if (h) Cp(h)->coef = f; }
JNIEXPORT jstring JNICALL J(getVersion)(JNIEnv *e, jclass c, jlong h) { return (*e)->NewStringUTF(e, "stand-in 1.0"); }

/* remembers the string chosen for a group of strokes (the orders of one candidate block) */
JNIEXPORT void JNICALL J(setHwCandidateSelection)(JNIEnv *e, jclass c, jlong h, jlongArray ids, jint n, jstring str, jint cur) {
	Ctx *x = Cp(h);
	if (!x || !ids || !str) return;
	jlong *o = (*e)->GetLongArrayElements(e, ids, NULL);
	if (n > (*e)->GetArrayLength(e, ids)) n = (*e)->GetArrayLength(e, ids);
	char *s = jstr(e, str);
	int k = 0;
	for (; k < x->nsel; k++) if (x->sel[k].n == n && !memcmp(x->sel[k].o, o, sizeof(jlong) * n)) break;
	if (k == x->nsel) { x->sel = realloc(x->sel, sizeof(Sel) * (x->nsel + 1)); x->nsel++; x->sel[k].n = n; x->sel[k].o = malloc(sizeof(jlong) * (n + 1)); memcpy(x->sel[k].o, o, sizeof(jlong) * n); }
	cpy(x->sel[k].s, s, sizeof x->sel[k].s);
	free(s);
	(*e)->ReleaseLongArrayElements(e, ids, o, JNI_ABORT);
}
static Sel *read_groups(JNIEnv *e, jlongArray ids, jintArray sizes, int num, int *out) {
	*out = 0;
	if (!ids || !sizes) return NULL;
	int no = (*e)->GetArrayLength(e, ids), off = 0;
	if (num > (*e)->GetArrayLength(e, sizes)) num = (*e)->GetArrayLength(e, sizes);
	jlong *o = (*e)->GetLongArrayElements(e, ids, NULL);
	jint *sz = (*e)->GetIntArrayElements(e, sizes, NULL);
	Sel *g = calloc(num + 1, sizeof(Sel));
	for (int i = 0; i < num && off + sz[i] <= no; i++) {
		g[i].n = sz[i]; g[i].o = malloc(sizeof(jlong) * (sz[i] + 1));
		memcpy(g[i].o, o + off, sizeof(jlong) * sz[i]);
		off += sz[i]; (*out)++;
	}
	(*e)->ReleaseLongArrayElements(e, ids, o, JNI_ABORT); (*e)->ReleaseIntArrayElements(e, sizes, sz, JNI_ABORT);
	return g;
}
/* remembers how the user grouped strokes into characters */
JNIEXPORT void JNICALL J(setHwBlockSelection)(JNIEnv *e, jclass c, jlong h, jlongArray ids, jintArray sizes, jint num) {
	Ctx *x = Cp(h);
	if (!x) return;
	int n;
	Sel *g = read_groups(e, ids, sizes, num, &n);
	x->grp = realloc(x->grp, sizeof(Sel) * (x->ngrp + n + 1));
	for (int i = 0; i < n; i++) x->grp[x->ngrp++] = g[i];
	free(g);
}

static float *floats(JNIEnv *e, jfloatArray a, int *n) {
	*n = a ? (*e)->GetArrayLength(e, a) : 0;
	float *r = malloc(sizeof(float) * (*n + 1));
	if (*n) (*e)->GetFloatArrayRegion(e, a, 0, *n, r);
	return r;
}
static jlong do_recognize(JNIEnv *e, jlong h, jfloatArray xs, jfloatArray ys, jintArray cnt, jlongArray ord, jint n,
                          const float *g, float coef, int filter, jfloatArray split, jfloatArray join, jlong exec) {
	Ctx *x = Cp(h);
	if (!x || (exec && ((Exec *)(intptr_t)exec)->cancel)) return 0;
	Res *r = calloc(1, sizeof(Res));
	ink_load(e, &r->ink, xs, ys, cnt, ord, n);
	if (!r->ink.n) { free(r); return 0; }
	r->top = g[1]; r->base = g[2]; r->lh = g[2] - g[1];
	if (r->lh <= 0) { r->lh = 0; for (int i = 0; i < r->ink.n; i++) r->lh = fmaxf(r->lh, r->ink.s[i].b - r->ink.s[i].t); if (r->lh <= 0) r->lh = 100; }
	r->coef = coef; r->filter = filter ? filter : (x->cfg ? x->cfg->filter : 0);
	const char *lang = x->cfg ? x->cfg->lang : x->rec->lang;
	r->ja = !strncmp(lang, "ja", 2) || !strncmp(lang, "zh", 2);
	if (x->cfg) { r->kmode = x->cfg->kmode; r->year = x->cfg->year; }
	r->d[1] = rec_dict(x->rec, 1); r->d[2] = rec_dict(x->rec, 2);
	int ns, nj;
	float *sp = floats(e, split, &ns), *jp = floats(e, join, &nj);
	r->b = segment(&r->ink, r->lh, sp, ns, jp, nj, x->grp, x->ngrp, &r->nb);
	free(sp); free(jp);
	for (int i = 0; i < r->nb; i++) recognize_block(&r->ink, &r->b[i], r, x);
	ink_free(&x->last);
	ink_copy(&x->last, &r->ink);
	if (exec && ((Exec *)(intptr_t)exec)->cancel) { ink_free(&r->ink); blks_free(r->b, r->nb); free(r); return 0; }
	return (jlong)(intptr_t)r;
}
/* HwRecognitionContext passes (context, xs, ys, point counts, orders, null, count, four guide lines, word spacing, filter, split positions, join positions, exec context) */
JNIEXPORT jlong JNICALL Java_com_zenvitec_mazec_MazecRACLibJNI_recognize__J_3F_3F_3I_3J_3FIFFFFFI_3F_3FJ(JNIEnv *e, jclass c, jlong h,
		jfloatArray xs, jfloatArray ys, jintArray cnt, jlongArray ord, jfloatArray times, jint n, jfloat g0, jfloat g1, jfloat g2, jfloat g3,
		jfloat coef, jint filter, jfloatArray split, jfloatArray join, jlong exec) {
	float g[4] = { g0, g1, g2, g3 };
	return do_recognize(e, h, xs, ys, cnt, ord, n, g, coef, filter, split, join, exec);
}
JNIEXPORT jlong JNICALL Java_com_zenvitec_mazec_MazecRACLibJNI_recognize__J_3F_3F_3I_3J_3FIFFFFI_3F_3FJ(JNIEnv *e, jclass c, jlong h,
		jfloatArray xs, jfloatArray ys, jintArray cnt, jlongArray ord, jfloatArray times, jint n, jfloat g0, jfloat g1, jfloat g2, jfloat g3,
		jint filter, jfloatArray split, jfloatArray join, jlong exec) {
	float g[4] = { g0, g1, g2, g3 };
	return do_recognize(e, h, xs, ys, cnt, ord, n, g, h ? Cp(h)->coef : 0, filter, split, join, exec);
}
JNIEXPORT jlong JNICALL Java_com_zenvitec_mazec_MazecRACLibJNI_recognize__J_3F_3F_3I_3J_3FIJ(JNIEnv *e, jclass c, jlong h,
		jfloatArray xs, jfloatArray ys, jintArray cnt, jlongArray ord, jfloatArray times, jint n, jlong exec) {
	if (!h) return 0;
	return do_recognize(e, h, xs, ys, cnt, ord, n, Cp(h)->g, Cp(h)->coef, Cp(h)->filter, NULL, NULL, exec);
}

JNIEXPORT void JNICALL J(HwRecognitionResult_1destroy)(JNIEnv *e, jclass c, jlong h) {
	Res *r = Rp(h);
	if (!r) return;
	ink_free(&r->ink); blks_free(r->b, r->nb); blks_free(r->alt, r->nalt); free(r);
}
JNIEXPORT jint JNICALL J(HwRecognitionResult_1getCandidatesCount)(JNIEnv *e, jclass c, jlong h) { return h ? Rp(h)->nb : 0; }
JNIEXPORT jobject JNICALL J(HwRecognitionResult_1getCandidatesAt)(JNIEnv *e, jclass c, jlong h, jint i) {
	return (h && i >= 0 && i < Rp(h)->nb) ? new_candidates(e, &Rp(h)->ink, &Rp(h)->b[i]) : NULL;
}
JNIEXPORT jobjectArray JNICALL J(HwRecognitionResult_1getStrokeBlocks)(JNIEnv *e, jclass c, jlong h) {
	return h ? new_stroke_blocks(e, &Rp(h)->ink, Rp(h)->b, Rp(h)->nb, Rp(h)->top, Rp(h)->base) : NULL;
}
/* the selected candidates joined; sep goes between blocks further apart than the word spacing */
JNIEXPORT jstring JNICALL J(HwRecognitionResult_1getTopCandidateString)(JNIEnv *e, jclass c, jlong h, jstring sep) {
	Res *r = Rp(h);
	if (!r) return NULL;
	char *sp = jstr(e, sep), *out = calloc(1, r->nb * (40 + (sp ? strlen(sp) : 0)) + 1);
	for (int i = 0; i < r->nb; i++) {
		if (i && sp && r->coef > 0 && r->b[i].l - r->b[i - 1].r > r->coef * r->lh) strcat(out, sp);
		if (r->b[i].nc) strcat(out, r->b[i].c[r->b[i].sel].s);
	}
	jstring s = (*e)->NewStringUTF(e, out);
	free(sp); free(out);
	return s;
}
/* makes str the selected candidate of block idx, adding it when the list lacks it */
JNIEXPORT jboolean JNICALL J(HwRecognitionResult_1selectCandidate)(JNIEnv *e, jclass c, jlong h, jint idx, jstring str, jint start) {
	Res *r = Rp(h);
	if (!r || idx < 0 || idx >= r->nb || !str) return JNI_FALSE;
	char *s = jstr(e, str);
	Blk *b = &r->b[idx];
	int k = 0;
	while (k < b->nc && strcmp(b->c[k].s, s)) k++;
	if (k == b->nc) {
		if (b->nc == MAXC) b->nc--;
		memmove(&b->c[1], &b->c[0], sizeof(Cand) * b->nc);
		cpy(b->c[0].s, s, sizeof b->c[0].s); b->c[0].sc = 5; b->nc++; k = 0;
	}
	b->sel = k;
	free(s);
	return JNI_TRUE;
}
static Blk *find_range(Res *r, int first, int last) {
	for (int i = 0; i < r->nb; i++) {
		int lo = 1 << 30, hi = -1;
		for (int j = 0; j < r->b[i].n; j++) { if (r->b[i].st[j] < lo) lo = r->b[i].st[j]; if (r->b[i].st[j] > hi) hi = r->b[i].st[j]; }
		if (lo == first && hi == last) return &r->b[i];
	}
	return NULL;
}
/* one alternative: the block's strokes read as separate characters */
JNIEXPORT jint JNICALL J(HwRecognitionResult_1getAltBlocksCount)(JNIEnv *e, jclass c, jlong h, jint first, jint last) {
	Res *r = Rp(h);
	if (!r) return 0;
	blks_free(r->alt, r->nalt); r->alt = NULL; r->nalt = 0;
	Blk *b = find_range(r, first, last);
	if (!b || b->n < 2) return 0;
	r->alt = calloc(b->n, sizeof(Blk));
	for (int i = 0; i < b->n; i++) { blk_add(&r->alt[i], b->st[i]); blk_bounds(&r->ink, &r->alt[i]); recognize_block(&r->ink, &r->alt[i], r, NULL); }
	r->nalt = b->n;
	qsort(r->alt, r->nalt, sizeof(Blk), blk_cmp);
	return 1;
}
JNIEXPORT jobjectArray JNICALL J(HwRecognitionResult_1getAltBlocks)(JNIEnv *e, jclass c, jlong h, jint i) {
	Res *r = Rp(h);
	if (!r || i != 0 || !r->nalt) return NULL;
	jobjectArray a = (*e)->NewObjectArray(e, r->nalt, (*e)->FindClass(e, "com/zenvitec/mazec/recognizer/HwCandidates"), NULL);
	for (int k = 0; k < r->nalt; k++) (*e)->SetObjectArrayElement(e, a, k, new_candidates(e, &r->ink, &r->alt[k]));
	return a;
}
/* replaces the blocks that share strokes with the given groups by one block per group */
JNIEXPORT jboolean JNICALL J(HwRecognitionResult_1setActive)(JNIEnv *e, jclass c, jlong h, jlongArray ids, jintArray sizes, jint num) {
	Res *r = Rp(h);
	if (!r) return JNI_FALSE;
	int n;
	Sel *g = read_groups(e, ids, sizes, num, &n);
	int *used = calloc(r->ink.n + 1, sizeof(int)), ok = n > 0;
	for (int i = 0; i < n; i++) for (int j = 0; j < g[i].n; j++) { int f = ink_find(&r->ink, g[i].o[j]); if (f < 0) ok = 0; else used[f] = 1; }
	if (ok) {
		Blk *nb = calloc(r->nb + n, sizeof(Blk));
		int m = 0;
		for (int i = 0; i < r->nb; i++) {
			int hit = 0;
			for (int j = 0; j < r->b[i].n; j++) hit |= used[r->b[i].st[j]];
			if (!hit) { nb[m++] = r->b[i]; r->b[i].st = NULL; }
		}
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < g[i].n; j++) blk_add(&nb[m], ink_find(&r->ink, g[i].o[j]));
			blk_bounds(&r->ink, &nb[m]); recognize_block(&r->ink, &nb[m], r, NULL); m++;
		}
		blks_free(r->b, r->nb);
		qsort(nb, m, sizeof(Blk), blk_cmp);
		r->b = nb; r->nb = m;
	}
	sels_free(g, n); free(used);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* implicit learning: the strokes of every block whose candidate the user chose in this context */
JNIEXPORT jobjectArray JNICALL J(recognizer_1learnSelectedRecogCand)(JNIEnv *e, jclass c, jlong h, jlong ctx, jstring tag) {
	jclass ic = (*e)->FindClass(e, "com/zenvitec/mazec/recognizer/HwRecognitionLearningInfo");
	Ctx *x = Cp(ctx);
	Dict *d = h ? rec_dict((Rec *)(intptr_t)h, 1) : NULL;
	if (!x || !d) return (*e)->NewObjectArray(e, 0, ic, NULL);
	jobject *out = calloc(x->nsel + 1, sizeof(jobject));
	int no = 0;
	for (int i = 0; i < x->nsel; i++) {
		Sel *s = &x->sel[i];
		int *cnt = calloc(s->n + 1, sizeof(int)), np = 0, ok = 1;
		for (int j = 0; j < s->n; j++) { int f = ink_find(&x->last, s->o[j]); if (f < 0) ok = 0; else { cnt[j] = x->last.s[f].n; np += cnt[j]; } }
		if (ok) {
			float *xy = malloc(sizeof(float) * 2 * (np + 1));
			int p = 0;
			for (int j = 0; j < s->n; j++) { Stk *st = &x->last.s[ink_find(&x->last, s->o[j])]; for (int k = 0; k < st->n; k++) { xy[p++] = st->x[k]; xy[p++] = st->y[k]; } }
			if (!learn(d, 1, s->s, s->n, cnt, xy, x->g[1], x->g[2])) out[no++] = new_info(e, &d->e[d->n - 1], 1, d->n - 1, 0);
			free(xy);
		}
		free(cnt);
	}
	jobjectArray a = (*e)->NewObjectArray(e, no, ic, NULL);
	for (int i = 0; i < no; i++) (*e)->SetObjectArrayElement(e, a, i, out[i]);
	free(out);
	return a;
}

static jobjectArray blocks(JNIEnv *e, jfloatArray xs, jfloatArray ys, jintArray cnt, jlongArray ord, jint n, float top, float base, float coef) {
	Ink k;
	ink_load(e, &k, xs, ys, cnt, ord, n);
	if (!k.n) return NULL;
	float lh = base - top > 0 ? base - top : 100;
	int nb;
	Blk *b = segment(&k, lh, NULL, 0, NULL, 0, NULL, 0, &nb);
	if (coef > 0) {	/* words: characters closer than the word spacing belong together */
		int m = 0;
		for (int i = 0; i < nb; i++) {
			if (m && b[i].l - b[m - 1].r <= coef * lh) {
				for (int j = 0; j < b[i].n; j++) blk_add(&b[m - 1], b[i].st[j]);
				free(b[i].st); blk_bounds(&k, &b[m - 1]);
			} else b[m++] = b[i];
		}
		nb = m;
	}
	jobjectArray a = new_stroke_blocks(e, &k, b, nb, top, base);
	blks_free(b, nb); ink_free(&k);
	return a;
}
/* (xs, ys, point counts, orders, null, count, top line, base line, word spacing coefficient) */
JNIEXPORT jobjectArray JNICALL J(getWordStrokeBlocks)(JNIEnv *e, jclass c, jfloatArray xs, jfloatArray ys, jintArray cnt, jlongArray ord, jfloatArray t, jint n, jfloat top, jfloat base, jfloat coef) {
	return blocks(e, xs, ys, cnt, ord, n, top, base, coef);
}
JNIEXPORT jobjectArray JNICALL J(getCharStrokeBlocks)(JNIEnv *e, jclass c, jfloatArray xs, jfloatArray ys, jintArray cnt, jlongArray ord, jfloatArray t, jint n, jfloat top, jfloat base) {
	return blocks(e, xs, ys, cnt, ord, n, top, base, 0);
}

JNIEXPORT jintArray JNICALL J(categoryForText)(JNIEnv *e, jclass c, jstring text, jstring lang, jint filter) {
	char *t = jstr(e, text);
	if (!t) return NULL;
	int n = 0, cat[256];
	const char *p = t;
	for (int ch; n < 256 && (ch = utf8_next(&p));) cat[n++] = category(ch);
	free(t);
	jintArray a = (*e)->NewIntArray(e, n);
	(*e)->SetIntArrayRegion(e, a, 0, n, cat);
	return a;
}
/* the characters a filter lets through; for kanji, those of the configured school year */
JNIEXPORT jstring JNICALL J(getFilterCharactersJNI)(JNIEnv *e, jclass c, jstring lang, jlong cfg, jint flag) {
	Cfg *g = (Cfg *)(intptr_t)cfg;
	char *out = calloc(1, 4096), *o = out;
	if (flag == 8) {
		int y = g ? g->year : 0;
		if (y <= 0) y = 6;
		strcat(out, KANJI_Y1);
		if (y >= 2) strcat(out, KANJI_Y2);
	} else {
		static const int range[13][4] = { { 0 }, { 0x3041, 0x3093 }, { 0x30A1, 0x30F4, 0x30FC, 0x30FC }, { 'A', 'Z', 'a', 'z' }, { '0', '9' }, { 0 }, { 0 },
			{ '!', '/', ':', '@' }, { 0 }, { 'A', 'Z' }, { 'a', 'z' }, { '0', '9', 'A', 'Z' }, { 0xAC00, 0xAC00 + 27 } };
		for (int k = 0; flag > 0 && flag < 13 && k < 4; k += 2)
			for (int ch = range[flag][k]; range[flag][k] && ch <= range[flag][k + 1]; ch++) o += utf8_put(o, ch);
		if (flag == 11) for (int ch = 'a'; ch <= 'z'; ch++) o += utf8_put(o, ch);
	}
	jstring s = (*e)->NewStringUTF(e, out);
	free(out);
	return s;
}

/* ---------- JNI: RACConfig, RACExecContext ---------- */
#define CF(name) Java_com_zenvitec_mazec_RACConfig_##name
#define Gp(h) ((Cfg *)(intptr_t)(h))
JNIEXPORT jlong JNICALL CF(createJNI)(JNIEnv *e, jclass c) { Cfg *g = calloc(1, sizeof(Cfg)); g->conv = g->learn = 1; return (jlong)(intptr_t)g; }
JNIEXPORT void JNICALL CF(destroyJNI)(JNIEnv *e, jclass c, jlong h) { free(Gp(h)); }
JNIEXPORT void JNICALL CF(setLanguageJNI)(JNIEnv *e, jclass c, jlong h, jstring l) { if (h) { char *s = jstr(e, l); cpy(Gp(h)->lang, s, sizeof Gp(h)->lang); free(s); } }
JNIEXPORT jstring JNICALL CF(getLanguageJNi)(JNIEnv *e, jclass c, jlong h) { return h && Gp(h)->lang[0] ? (*e)->NewStringUTF(e, Gp(h)->lang) : NULL; }
JNIEXPORT void JNICALL CF(setFilterJNI)(JNIEnv *e, jclass c, jlong h, jint f) { if (h) Gp(h)->filter = f; }
JNIEXPORT void JNICALL CF(setConversionEnabledJNI)(JNIEnv *e, jclass c, jlong h, jboolean b) { if (h) Gp(h)->conv = b; }
JNIEXPORT void JNICALL CF(setConversionLearningEnabledJNI)(JNIEnv *e, jclass c, jlong h, jboolean b) { if (h) Gp(h)->learn = b; }
JNIEXPORT void JNICALL CF(setRecognitionConfigJNI)(JNIEnv *e, jclass c, jlong h, jint mode, jint year) { if (h) { Gp(h)->kmode = mode; Gp(h)->year = year; } }

JNIEXPORT jlong JNICALL Java_com_zenvitec_mazec_RACExecContext_createJNI(JNIEnv *e, jclass c) { return (jlong)(intptr_t)calloc(1, sizeof(Exec)); }
JNIEXPORT void JNICALL Java_com_zenvitec_mazec_RACExecContext_destroyJNI(JNIEnv *e, jclass c, jlong h) { free((Exec *)(intptr_t)h); }
JNIEXPORT void JNICALL Java_com_zenvitec_mazec_RACExecContext_cancelExecJNI(JNIEnv *e, jclass c, jlong h) { if (h) ((Exec *)(intptr_t)h)->cancel = 1; }
