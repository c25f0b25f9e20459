/*
 * Stand-in for the kana-kanji conversion engine (libmazecRACLibJa). It is not the product's engine:
 * it implements the natives of com.zenvitec.mazec.converter.ConvertEngine, ConvertResult and
 * MmjiWord over a small word list it keeps, the user's words and the words it has learned.
 *
 * predict(reading): the reading itself (input), its katakana form and the words read so
 * (conversion), words whose reading starts with it (prediction), words read as the reading with its
 * last kana voiced or made small (correction) and its full/half width form (character); a longer
 * reading is also cut into known words (multiple clauses). convert(reading) gives the conversions
 * only. Committed words are learned and come first next time; user words are added and removed.
 * User and learned words are kept in the dictionary file the engine is created with
 * (lines "U<tab>reading<tab>word<tab>lpos<tab>rpos" and "L<tab>reading<tab>word<tab>count").
 * Handles are plain heap pointers.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* RACConfig, allocated by MazecRecognizer: the same layout */
typedef struct { char lang[16]; int filter, conv, learn, kmode, year; } Cfg;
typedef struct { char *cand, *read; int lpos, rpos, type; } Word;
typedef struct { char read[96], cand[96]; int lpos, rpos, n; } Ent;
typedef struct { Ent *e; int n, cap; } List;
typedef struct Store { char path[512]; List user, learned; struct Store *next; } Store;
typedef struct { Store *st; char lang[16]; } Eng;
typedef struct { char *input; Word **w; int *ct, n, cap; } Res;

enum { WT_INPUT = 1, WT_PREDICTION = 2, WT_SINGLE = 3, WT_MULTI = 4, WT_CORRECTION = 5, WT_CHARACTER = 6 };
enum { CT_INPUT = 0, CT_PREDICTION = 1, CT_CONVERSION = 2, CT_CORRECTION = 3, CT_CHARACTER = 4 };

static const char *WORDS_JA[][2] = {
	{ "あい", "愛" }, { "あお", "青" }, { "あか", "赤" }, { "あき", "秋" }, { "あさ", "朝" }, { "あした", "明日" }, { "あめ", "雨" },
	{ "ありがとう", "有難う" }, { "いえ", "家" }, { "いち", "一" }, { "いぬ", "犬" }, { "うみ", "海" }, { "えき", "駅" }, { "えん", "円" },
	{ "おと", "音" }, { "おおさか", "大阪" }, { "かいぎ", "会議" }, { "がっこう", "学校" }, { "かみ", "紙" }, { "かみ", "神" }, { "かわ", "川" },
	{ "かんじ", "漢字" }, { "き", "木" }, { "き", "気" }, { "きのう", "昨日" }, { "きょう", "今日" }, { "きょうしつ", "教室" }, { "くち", "口" }, { "くつ", "靴" },
	{ "くるま", "車" }, { "こころ", "心" }, { "ことし", "今年" }, { "ことば", "言葉" }, { "さくら", "桜" }, { "さん", "三" }, { "じ", "字" },
	{ "じかん", "時間" }, { "じしょ", "辞書" }, { "した", "下" }, { "しゅくだい", "宿題" }, { "しろ", "白" }, { "せん", "千" }, { "せんせい", "先生" },
	{ "そら", "空" }, { "た", "田" }, { "たべる", "食べる" }, { "ちから", "力" }, { "つき", "月" }, { "て", "手" }, { "てがき", "手書き" },
	{ "でんわ", "電話" }, { "とうきょう", "東京" }, { "とり", "鳥" }, { "なつ", "夏" }, { "なまえ", "名前" }, { "に", "二" }, { "にほん", "日本" },
	{ "にほんご", "日本語" }, { "にゅうりょく", "入力" }, { "ねこ", "猫" }, { "はな", "花" }, { "はな", "鼻" }, { "はる", "春" }, { "ひ", "日" },
	{ "ひ", "火" }, { "ひと", "人" }, { "ひゃく", "百" }, { "ふゆ", "冬" }, { "ぶんしょう", "文章" }, { "へんかん", "変換" }, { "ほん", "本" },
	{ "まち", "町" }, { "まん", "万" }, { "みず", "水" }, { "みち", "道" }, { "め", "目" }, { "もじ", "文字" }, { "もり", "森" }, { "やすみ", "休み" },
	{ "やま", "山" }, { "ゆき", "雪" }, { "よる", "夜" }, { "らいねん", "来年" }, { "わたし", "私" }, { NULL, NULL } };
static const char *WORDS_EN[] = { "and", "handwriting", "have", "hello", "help", "input", "keyboard", "name", "note", "notes",
	"school", "teacher", "thank", "thanks", "the", "this", "today", "tomorrow", "word", "write", "writing", NULL };
/* a kana, then the kana it may have been meant as */
static const char *KANA_ALT[] = { "かが", "きぎ", "くぐ", "けげ", "こご", "さざ", "しじ", "すず", "せぜ", "そぞ", "ただ", "ちぢ", "つづっ",
	"てで", "とど", "はばぱ", "ひびぴ", "ふぶぷ", "へべぺ", "ほぼぽ", "あぁ", "いぃ", "うぅ", "えぇ", "おぉ", "やゃ", "ゆゅ", "よょ", "わゎ", NULL };

static Store *g_stores = NULL;

static char *jstr(JNIEnv *e, jstring s) {
	if (!s) return NULL;
	const char *c = (*e)->GetStringUTFChars(e, s, NULL);
	char *r = strdup(c ? c : "");
	(*e)->ReleaseStringUTFChars(e, s, c);
	return r;
}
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
/* maps every character through f; returns NULL when nothing changed */
static char *map_chars(const char *s, int (*f)(int)) {
	char *o = malloc(strlen(s) * 2 + 4), *q = o;
	int changed = 0;
	for (int c; (c = utf8_next(&s));) { int d = f(c); changed |= d != c; q += utf8_put(q, d); }
	*q = 0;
	if (!changed) { free(o); return NULL; }
	return o;
}
static int to_kata(int c) { return (c >= 0x3041 && c <= 0x3096) ? c + 0x60 : c; }
static int to_hira(int c) { return (c >= 0x30A1 && c <= 0x30F6) ? c - 0x60 : c; }
static int to_full(int c) { return (c > 0x20 && c < 0x7F) ? c + 0xFEE0 : c; }
static int to_half(int c) { return (c > 0xFF00 && c < 0xFF5F) ? c - 0xFEE0 : c; }
static int to_upper1(int c) { return (c >= 'a' && c <= 'z') ? c - 32 : c; }
static int to_lower1(int c) { return (c >= 'A' && c <= 'Z') ? c + 32 : c; }
static int is_ja(const char *lang) { return !strncmp(lang, "ja", 2); }

/* ---------- word lists ---------- */
static void list_add(List *l, const char *read, const char *cand, int lpos, int rpos, int n) {
	if (l->n == l->cap) { l->cap = l->cap ? l->cap * 2 : 32; l->e = realloc(l->e, sizeof(Ent) * l->cap); }
	Ent *e = &l->e[l->n++];
	snprintf(e->read, sizeof e->read, "%s", read); snprintf(e->cand, sizeof e->cand, "%s", cand);
	e->lpos = lpos; e->rpos = rpos; e->n = n;
}
static int list_find(const List *l, const char *read, const char *cand) {
	for (int i = 0; i < l->n; i++) if (!strcmp(l->e[i].read, read) && !strcmp(l->e[i].cand, cand)) return i;
	return -1;
}
static void list_remove(List *l, int i) { memmove(&l->e[i], &l->e[i + 1], sizeof(Ent) * (l->n - i - 1)); l->n--; }
static void store_save(Store *s) {
	FILE *f = s->path[0] ? fopen(s->path, "w") : NULL;
	if (!f) return;
	for (int i = 0; i < s->user.n; i++) fprintf(f, "U\t%s\t%s\t%d\t%d\n", s->user.e[i].read, s->user.e[i].cand, s->user.e[i].lpos, s->user.e[i].rpos);
	for (int i = 0; i < s->learned.n; i++) fprintf(f, "L\t%s\t%s\t%d\n", s->learned.e[i].read, s->learned.e[i].cand, s->learned.e[i].n);
	fclose(f);
}
/* engines made with the same dictionary path share their words */
static Store *store_get(const char *path) {
	for (Store *s = g_stores; s; s = s->next) if (!strcmp(s->path, path)) return s;
	Store *s = calloc(1, sizeof(Store));
	snprintf(s->path, sizeof s->path, "%s", path);
	s->next = g_stores; g_stores = s;
	FILE *f = path[0] ? fopen(path, "r") : NULL;
	char line[512];
	while (f && fgets(line, sizeof line, f)) {
		char *save = NULL, *k = strtok_r(line, "\t\n", &save), *r = strtok_r(NULL, "\t\n", &save), *c = strtok_r(NULL, "\t\n", &save);
		char *a = strtok_r(NULL, "\t\n", &save), *b = strtok_r(NULL, "\t\n", &save);
		if (!k || !r || !c) continue;
		if (*k == 'U') list_add(&s->user, r, c, a ? atoi(a) : 0, b ? atoi(b) : 0, 0);
		else if (*k == 'L') list_add(&s->learned, r, c, 0, 0, a ? atoi(a) : 1);
	}
	if (f) fclose(f);
	return s;
}

/* ---------- results ---------- */
static Word *word_new(const char *cand, const char *read, int lpos, int rpos, int type) {
	Word *w = calloc(1, sizeof(Word));
	w->cand = strdup(cand ? cand : ""); w->read = strdup(read ? read : "");
	w->lpos = lpos; w->rpos = rpos; w->type = type;
	return w;
}
static void word_free(Word *w) { if (w) { free(w->cand); free(w->read); free(w); } }
static void res_add(Res *r, const char *cand, const char *read, int ct, int wt) {
	if (!cand || !cand[0]) return;
	for (int i = 0; i < r->n; i++) if (!strcmp(r->w[i]->cand, cand)) return;
	if (r->n == r->cap) { r->cap = r->cap ? r->cap * 2 : 16; r->w = realloc(r->w, sizeof(Word *) * r->cap); r->ct = realloc(r->ct, sizeof(int) * r->cap); }
	r->ct[r->n] = ct;
	r->w[r->n++] = word_new(cand, read, 1, 1, wt);
}
/* learned words (most used first), then the user's, then the word list; exact or by prefix */
static void add_matches(Res *r, Eng *g, const char *read, int prefix, int ct, int wt, int limit) {
	size_t n = strlen(read);
	List *l = &g->st->learned;
	int *order = malloc(sizeof(int) * (l->n + 1)), m = 0, before = r->n;
	for (int i = 0; i < l->n; i++) order[m++] = i;
	for (int i = 1; i < m; i++) for (int j = i; j > 0 && l->e[order[j]].n > l->e[order[j - 1]].n; j--) { int t = order[j]; order[j] = order[j - 1]; order[j - 1] = t; }
	for (int i = 0; i < m; i++) {
		Ent *e = &l->e[order[i]];
		if (prefix ? (strlen(e->read) > n && !strncmp(e->read, read, n)) : !strcmp(e->read, read)) res_add(r, e->cand, e->read, ct, wt);
	}
	free(order);
	for (int i = 0; i < g->st->user.n; i++) {
		Ent *e = &g->st->user.e[i];
		if (prefix ? (strlen(e->read) > n && !strncmp(e->read, read, n)) : !strcmp(e->read, read)) res_add(r, e->cand, e->read, ct, wt);
	}
	if (is_ja(g->lang)) {
		for (int i = 0; WORDS_JA[i][0] && r->n - before < limit; i++)
			if (prefix ? (strlen(WORDS_JA[i][0]) > n && !strncmp(WORDS_JA[i][0], read, n)) : !strcmp(WORDS_JA[i][0], read)) res_add(r, WORDS_JA[i][1], WORDS_JA[i][0], ct, wt);
	} else if (!strncmp(g->lang, "en", 2) && prefix) {
		char *low = map_chars(read, to_lower1), *key = low ? low : strdup(read);
		int cap = read[0] >= 'A' && read[0] <= 'Z';
		for (int i = 0; WORDS_EN[i] && r->n - before < limit; i++)
			if (strlen(WORDS_EN[i]) > n && !strncmp(WORDS_EN[i], key, n)) {
				char w[64];
				snprintf(w, sizeof w, "%s", WORDS_EN[i]);
				if (cap) w[0] -= 32;
				res_add(r, w, w, ct, wt);
			}
		free(key);
	}
}
/* the best word read exactly as read, or NULL */
static const char *best_word(Eng *g, const char *read) {
	Res tmp = { 0 };
	add_matches(&tmp, g, read, 0, CT_CONVERSION, WT_SINGLE, 1);
	static char out[96];
	const char *r = NULL;
	if (tmp.n) { snprintf(out, sizeof out, "%s", tmp.w[0]->cand); r = out; }
	for (int i = 0; i < tmp.n; i++) word_free(tmp.w[i]);
	free(tmp.w); free(tmp.ct);
	return r;
}
/* cuts read into the longest known words from the left; what is left between them must be particles */
static const char *PARTICLES = "のはがをにでともへや";
static void add_clauses(Res *r, Eng *g, const char *read) {
	size_t len = strlen(read), pos = 0;
	char *out = calloc(1, len * 4 + 8), part[96];
	int parts = 0, known = 0;
	while (pos < len) {
		size_t best = 0;
		const char *w = NULL;
		for (size_t l = len - pos; l > 0; l--) {
			if (l >= sizeof part || ((unsigned char)read[pos + l] & 0xC0) == 0x80) continue;
			memcpy(part, read + pos, l); part[l] = 0;
			if ((w = best_word(g, part))) { best = l; break; }
		}
		if (w) { strcat(out, w); known++; pos += best; }
		else {
			const char *p = read + pos;
			utf8_next(&p);
			memcpy(part, read + pos, p - (read + pos)); part[p - (read + pos)] = 0;
			if (!strstr(PARTICLES, part)) { free(out); return; }
			strcat(out, part); pos = p - read;
		}
		parts++;
	}
	if (known && parts > 1) res_add(r, out, read, CT_CONVERSION, WT_MULTI);
	free(out);
}
static void add_forms(Res *r, const char *read) {
	char *k = map_chars(read, to_kata), *h = map_chars(read, to_hira);
	if (k) res_add(r, k, read, CT_CONVERSION, WT_SINGLE);
	if (h) res_add(r, h, read, CT_CONVERSION, WT_SINGLE);
	free(k); free(h);
}
/* readings with the last kana voiced, made small or back to its plain form */
static void add_corrections(Res *r, Eng *g, const char *read) {
	const char *p = read, *last = read;
	while (*p) { last = p; utf8_next(&p); }
	if (last == p) return;
	const char *q = last;
	int c = utf8_next(&q);
	for (int i = 0; KANA_ALT[i]; i++) {
		const char *s = KANA_ALT[i];
		int found = 0, alts[4], na = 0;
		for (int d; (d = utf8_next(&s));) { if (d == c) found = 1; else alts[na++] = d; }
		for (int j = 0; found && j < na; j++) {
			char alt[128];
			size_t n = last - read;
			if (n + 4 >= sizeof alt) return;
			memcpy(alt, read, n);
			alt[n + utf8_put(alt + n, alts[j])] = 0;
			const char *w = best_word(g, alt);
			if (w) res_add(r, w, alt, CT_CORRECTION, WT_CORRECTION);
		}
	}
}
static jlong convert(Eng *g, Cfg *cfg, const char *read, int predict) {
	Res *r = calloc(1, sizeof(Res));
	r->input = strdup(read ? read : "");
	if (!read || !read[0]) return (jlong)(intptr_t)r;
	res_add(r, read, read, CT_INPUT, WT_INPUT);
	if (cfg && !cfg->conv && predict) return (jlong)(intptr_t)r;
	add_matches(r, g, read, 0, CT_CONVERSION, WT_SINGLE, 20);
	add_clauses(r, g, read);
	if (is_ja(g->lang)) add_forms(r, read);
	if (predict) {
		add_matches(r, g, read, 1, CT_PREDICTION, WT_PREDICTION, 20);
		if (is_ja(g->lang)) add_corrections(r, g, read);
		char *f = map_chars(read, to_full), *hw = map_chars(read, to_half);
		char *up = map_chars(read, to_upper1), *low = map_chars(read, to_lower1);
		if (f) res_add(r, f, read, CT_CHARACTER, WT_CHARACTER);
		if (hw) res_add(r, hw, read, CT_CHARACTER, WT_CHARACTER);
		if (!is_ja(g->lang) && up) res_add(r, up, read, CT_CHARACTER, WT_CHARACTER);
		if (!is_ja(g->lang) && low) res_add(r, low, read, CT_CHARACTER, WT_CHARACTER);
		free(f); free(hw); free(up); free(low);
	}
	return (jlong)(intptr_t)r;
}

static jobject new_word(JNIEnv *e, Word *w) {
	jclass c = (*e)->FindClass(e, "com/zenvitec/mazec/converter/MmjiWord");
	return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(J)V"), (jlong)(intptr_t)w);
}
static jobjectArray word_array(JNIEnv *e, Word **w, int n) {
	jobjectArray a = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, "com/zenvitec/mazec/converter/MmjiWord"), NULL);
	for (int i = 0; i < n; i++) { jobject o = new_word(e, w[i]); (*e)->SetObjectArrayElement(e, a, i, o); (*e)->DeleteLocalRef(e, o); }
	return a;
}

/* ---------- JNI: ConvertEngine ---------- */
#define CE(name) Java_com_zenvitec_mazec_converter_ConvertEngine_##name
#define Ep(h) ((Eng *)(intptr_t)(h))
#define Wp(h) ((Word *)(intptr_t)(h))

JNIEXPORT jlong JNICALL CE(createJNI)(JNIEnv *e, jclass c, jstring lang, jstring path) {
	char *l = jstr(e, lang), *p = jstr(e, path);
	Eng *g = calloc(1, sizeof(Eng));
	snprintf(g->lang, sizeof g->lang, "%s", l ? l : "");
	g->st = store_get(p ? p : "");
	free(l); free(p);
	return (jlong)(intptr_t)g;
}
JNIEXPORT void JNICALL CE(destroyJNI)(JNIEnv *e, jclass c, jlong h) { free(Ep(h)); }
JNIEXPORT jobject JNICALL CE(predictJNI)(JNIEnv *e, jclass c, jlong h, jlong cfg, jstring read, jlong hr, jlong ex) {
	if (!h) return NULL;
	char *s = jstr(e, read);
	jlong r = convert(Ep(h), (Cfg *)(intptr_t)cfg, s, 1);
	free(s);
	jclass rc = (*e)->FindClass(e, "com/zenvitec/mazec/converter/ConvertResult");
	return (*e)->NewObject(e, rc, (*e)->GetMethodID(e, rc, "<init>", "(J)V"), r);
}
JNIEXPORT jobject JNICALL CE(convertJNI)(JNIEnv *e, jclass c, jlong h, jlong cfg, jstring read, jlong ex) {
	if (!h) return NULL;
	char *s = jstr(e, read);
	jlong r = convert(Ep(h), (Cfg *)(intptr_t)cfg, s, 0);
	free(s);
	jclass rc = (*e)->FindClass(e, "com/zenvitec/mazec/converter/ConvertResult");
	return (*e)->NewObject(e, rc, (*e)->GetMethodID(e, rc, "<init>", "(J)V"), r);
}
/* learns a committed word when asked to and when the config allows it */
JNIEXPORT void JNICALL CE(commitJNI)(JNIEnv *e, jclass c, jlong h, jlong cfg, jlong hw, jboolean regist) {
	Word *w = Wp(hw);
	Cfg *g = (Cfg *)(intptr_t)cfg;
	if (!h || !w || !regist || (g && !g->learn) || !w->read[0] || !w->cand[0] || !strcmp(w->read, w->cand)) return;
	if (strlen(w->read) >= sizeof(((Ent *)0)->read) || strlen(w->cand) >= sizeof(((Ent *)0)->cand)) return;
	Store *s = Ep(h)->st;
	int i = list_find(&s->learned, w->read, w->cand);
	if (i >= 0) s->learned.e[i].n++;
	else {
		if (s->learned.n >= 500) list_remove(&s->learned, 0);
		list_add(&s->learned, w->read, w->cand, 0, 0, 1);
	}
	store_save(s);
}
JNIEXPORT void JNICALL CE(breakSequenceJNI)(JNIEnv *e, jclass c, jlong h) { /* no word sequences are kept */ }
JNIEXPORT void JNICALL CE(resetJNI)(JNIEnv *e, jclass c, jlong h) { /* no conversion state is kept between calls */ }
JNIEXPORT jobjectArray JNICALL CE(userWordsJNI)(JNIEnv *e, jclass c, jlong h) {
	if (!h) return NULL;
	List *u = &Ep(h)->st->user;
	Word **w = malloc(sizeof(Word *) * (u->n + 1));
	for (int i = 0; i < u->n; i++) w[i] = word_new(u->e[i].cand, u->e[i].read, u->e[i].lpos, u->e[i].rpos, WT_SINGLE);
	jobjectArray a = word_array(e, w, u->n);
	free(w);
	return a;
}
static int add_user(Eng *g, Word *w) {
	if (!g || !w || !w->read[0] || !w->cand[0] || strlen(w->read) >= sizeof(((Ent *)0)->read) || strlen(w->cand) >= sizeof(((Ent *)0)->cand)) return 0;
	if (list_find(&g->st->user, w->read, w->cand) >= 0) return 0;
	list_add(&g->st->user, w->read, w->cand, w->lpos, w->rpos, 0);
	return 1;
}
JNIEXPORT jboolean JNICALL CE(addUserWordJNI)(JNIEnv *e, jclass c, jlong h, jlong hw) {
	int ok = add_user(Ep(h), Wp(hw));
	if (ok) store_save(Ep(h)->st);
	return ok ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT jboolean JNICALL CE(addUserWordsJNI)(JNIEnv *e, jclass c, jlong h, jlongArray hws) {
	if (!h || !hws) return JNI_FALSE;
	int n = (*e)->GetArrayLength(e, hws), all = 1;
	jlong *w = (*e)->GetLongArrayElements(e, hws, NULL);
	for (int i = 0; i < n; i++) all &= add_user(Ep(h), Wp(w[i]));
	(*e)->ReleaseLongArrayElements(e, hws, w, JNI_ABORT);
	store_save(Ep(h)->st);
	return all ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT jboolean JNICALL CE(removeUserWordJNI)(JNIEnv *e, jclass c, jlong h, jlong hw) {
	Word *w = Wp(hw);
	if (!h || !w) return JNI_FALSE;
	int i = list_find(&Ep(h)->st->user, w->read, w->cand);
	if (i < 0) return JNI_FALSE;
	list_remove(&Ep(h)->st->user, i);
	store_save(Ep(h)->st);
	return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL CE(clearUserWordsJNI)(JNIEnv *e, jclass c, jlong h) {
	if (!h) return JNI_FALSE;
	Ep(h)->st->user.n = 0; store_save(Ep(h)->st);
	return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL CE(clearLearnWordsJNI)(JNIEnv *e, jclass c, jlong h) {
	if (!h) return JNI_FALSE;
	Ep(h)->st->learned.n = 0; store_save(Ep(h)->st);
	return JNI_TRUE;
}

/* ---------- JNI: ConvertResult ---------- */
#define CR(name) Java_com_zenvitec_mazec_converter_ConvertResult_##name
#define Rp(h) ((Res *)(intptr_t)(h))
JNIEXPORT void JNICALL CR(destroyJNI)(JNIEnv *e, jclass c, jlong h) {
	Res *r = Rp(h);
	if (!r) return;
	for (int i = 0; i < r->n; i++) word_free(r->w[i]);
	free(r->w); free(r->ct); free(r->input); free(r);
}
JNIEXPORT jstring JNICALL CR(getInputJNI)(JNIEnv *e, jclass c, jlong h) { return h ? (*e)->NewStringUTF(e, Rp(h)->input) : NULL; }
/* copies of the candidates of the given types, in the order of the types */
JNIEXPORT jobjectArray JNICALL CR(getCandidatesJNI)(JNIEnv *e, jclass c, jlong h, jintArray types) {
	Res *r = Rp(h);
	if (!r || !types) return NULL;
	int nt = (*e)->GetArrayLength(e, types), m = 0;
	jint *t = (*e)->GetIntArrayElements(e, types, NULL);
	Word **w = malloc(sizeof(Word *) * (r->n + 1));
	for (int k = 0; k < nt; k++)
		for (int i = 0; i < r->n; i++)
			if (r->ct[i] == t[k]) w[m++] = word_new(r->w[i]->cand, r->w[i]->read, r->w[i]->lpos, r->w[i]->rpos, r->w[i]->type);
	(*e)->ReleaseIntArrayElements(e, types, t, JNI_ABORT);
	jobjectArray a = word_array(e, w, m);
	free(w);
	return a;
}

/* ---------- JNI: MmjiWord ---------- */
#define MW(name) Java_com_zenvitec_mazec_converter_MmjiWord_##name
JNIEXPORT jlong JNICALL MW(createJNI__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *e, jclass c, jstring cand, jstring read) {
	char *a = jstr(e, cand), *b = jstr(e, read);
	Word *w = word_new(a, b, 0, 0, 0);
	free(a); free(b);
	return (jlong)(intptr_t)w;
}
JNIEXPORT jlong JNICALL MW(createJNI__Ljava_lang_String_2Ljava_lang_String_2II)(JNIEnv *e, jclass c, jstring cand, jstring read, jint l, jint r) {
	char *a = jstr(e, cand), *b = jstr(e, read);
	Word *w = word_new(a, b, l, r, 0);
	free(a); free(b);
	return (jlong)(intptr_t)w;
}
JNIEXPORT void JNICALL MW(destroyJNI)(JNIEnv *e, jclass c, jlong h) { word_free(Wp(h)); }
JNIEXPORT jstring JNICALL MW(getCandidateJNI)(JNIEnv *e, jclass c, jlong h) { return h ? (*e)->NewStringUTF(e, Wp(h)->cand) : NULL; }
JNIEXPORT jstring JNICALL MW(getReadingJNI)(JNIEnv *e, jclass c, jlong h) { return h ? (*e)->NewStringUTF(e, Wp(h)->read) : NULL; }
JNIEXPORT jint JNICALL MW(getLeftPosJNI)(JNIEnv *e, jclass c, jlong h) { return h ? Wp(h)->lpos : 0; }
JNIEXPORT jint JNICALL MW(getRightPosJNI)(JNIEnv *e, jclass c, jlong h) { return h ? Wp(h)->rpos : 0; }
JNIEXPORT jint JNICALL MW(getWordTypeJNI)(JNIEnv *e, jclass c, jlong h) { return h ? Wp(h)->type : -1; }
