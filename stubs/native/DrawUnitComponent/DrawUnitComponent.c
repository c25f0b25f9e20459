/*
 * Stand-in for the shape-recognition engine of the drawing unit (libDrawUnitComponent).
 *
 * It implements the one native method the Java side declares,
 *     static native Recognition Recognition.native_recognize(float[] points, float[] options)
 * with plain geometry: it measures how straight and how closed the stroke is, simplifies it to a
 * polyline (Douglas-Peucker), and fits a line, a polyline, a triangle, a rectangle, a circle, an
 * ellipse or quadratic curves to the points it is given.
 *
 * points:  x0, y0, x1, y1, ... in canvas coordinates.
 * options: absoluteScale, closingThreshold, horizontalAndVerticalThreshold (degrees),
 *          lineThreshold, rightAngleThreshold (radians), zeroAngleThreshold (radians),
 *          regularCircleThreshold, ellipseMaxRadius. Lengths are in screen pixels and become
 *          canvas lengths when multiplied by absoluteScale.
 *
 * The result is new Recognition(int type, boolean closed, int count, float[] data), with type the
 * ordinal of Recognition.Type (none, line, circle, ellipse, rectangle, quadratic) and data:
 *   line       count segments, count+1 points (closed: the last point repeats the first)
 *   circle     closed: cx, cy, r
 *   ellipse    closed: cx, cy, rx, ry, angle (rx lies along angle, radians)
 *   rectangle  x, y, width, height of the unrotated rectangle, angle about its centre (radians)
 *   quadratic  count segments, 2*count+1 points: start, then control and end of each segment
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

enum { T_NONE = 0, T_LINE = 1, T_CIRCLE = 2, T_ELLIPSE = 3, T_RECTANGLE = 4, T_QUADRATIC = 5 };

#define RESAMPLE 64
#define MAX_CURVE_SEGMENTS 8

typedef struct { float x, y; } pt;

typedef struct {
    float scale;            /* canvas units per screen pixel */
    float closing;          /* canvas units */
    float hv_angle;         /* radians */
    float line;             /* canvas units */
    float right_angle;      /* radians */
    float zero_angle;       /* radians */
    float regular_circle;   /* relative radius difference */
    float ellipse_max;      /* canvas units */
} options;

typedef struct {
    int type;
    int closed;
    int count;
    int n;          /* number of floats in data */
    float data[2 * (2 * MAX_CURVE_SEGMENTS + 1) + 64];
} result;

static float dist(pt a, pt b) { return hypotf(a.x - b.x, a.y - b.y); }

/* Distance from p to the segment a-b. */
static float seg_dist(pt p, pt a, pt b)
{
    float dx = b.x - a.x, dy = b.y - a.y;
    float len2 = dx * dx + dy * dy;
    if (len2 <= 1e-12f) return dist(p, a);
    float t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2;
    if (t < 0) t = 0; else if (t > 1) t = 1;
    pt q = { a.x + t * dx, a.y + t * dy };
    return dist(p, q);
}

static float path_length(const pt *p, int n)
{
    float l = 0;
    for (int i = 1; i < n; i++) l += dist(p[i - 1], p[i]);
    return l;
}

/* Resamples the stroke to m points evenly spaced along its length. */
static void resample(const pt *p, int n, pt *out, int m)
{
    float total = path_length(p, n);
    if (total <= 1e-6f || n < 2) {
        for (int i = 0; i < m; i++) out[i] = p[0];
        return;
    }
    float step = total / (m - 1);
    int j = 1;
    float acc = 0;          /* length up to p[j-1] */
    out[0] = p[0];
    for (int i = 1; i < m - 1; i++) {
        float target = step * i;
        while (j < n && acc + dist(p[j - 1], p[j]) < target) {
            acc += dist(p[j - 1], p[j]);
            j++;
        }
        if (j >= n) { out[i] = p[n - 1]; continue; }
        float d = dist(p[j - 1], p[j]);
        float t = (d > 1e-6f) ? (target - acc) / d : 0;
        out[i].x = p[j - 1].x + t * (p[j].x - p[j - 1].x);
        out[i].y = p[j - 1].y + t * (p[j].y - p[j - 1].y);
    }
    out[m - 1] = p[n - 1];
}

/* Douglas-Peucker: marks the points kept between first and last. */
static void dp(const pt *p, int first, int last, float tol, char *keep)
{
    if (last <= first + 1) return;
    float best = -1;
    int idx = -1;
    for (int i = first + 1; i < last; i++) {
        float d = seg_dist(p[i], p[first], p[last]);
        if (d > best) { best = d; idx = i; }
    }
    if (best > tol) {
        keep[idx] = 1;
        dp(p, first, idx, tol, keep);
        dp(p, idx, last, tol, keep);
    }
}

/* Simplifies an open polyline; returns the number of vertices written to out. */
static int simplify_open(const pt *p, int n, float tol, pt *out)
{
    char *keep = calloc(n, 1);
    keep[0] = keep[n - 1] = 1;
    dp(p, 0, n - 1, tol, keep);
    int m = 0;
    for (int i = 0; i < n; i++) if (keep[i]) out[m++] = p[i];
    free(keep);
    return m;
}

/*
 * Simplifies a closed loop (p[0] and p[n-1] close together). The loop is split at the point
 * farthest from p[0] so that both halves are simplified with fixed ends. Returns the number of
 * distinct vertices (the loop is not repeated at the end).
 */
static int simplify_closed(const pt *p, int n, float tol, pt *out)
{
    int far = 0;
    float best = -1;
    for (int i = 0; i < n; i++) {
        float d = dist(p[i], p[0]);
        if (d > best) { best = d; far = i; }
    }
    if (far == 0) { out[0] = p[0]; return 1; }
    char *keep = calloc(n, 1);
    keep[0] = keep[far] = keep[n - 1] = 1;
    dp(p, 0, far, tol, keep);
    dp(p, far, n - 1, tol, keep);
    keep[n - 1] = 0;        /* the end point closes onto the start */
    int m = 0;
    for (int i = 0; i < n; i++) if (keep[i]) out[m++] = p[i];
    free(keep);
    /* Drop the start vertex when it lies on the line between its neighbours. */
    if (m > 3 && seg_dist(out[0], out[m - 1], out[1]) <= tol) {
        memmove(out, out + 1, sizeof(pt) * (m - 1));
        m--;
    }
    return m;
}

/* Largest distance from the stroke to the closed polygon v (m vertices). */
static float polygon_error(const pt *p, int n, const pt *v, int m)
{
    float worst = 0;
    for (int i = 0; i < n; i++) {
        float best = 1e30f;
        for (int k = 0; k < m; k++) {
            float d = seg_dist(p[i], v[k], v[(k + 1) % m]);
            if (d < best) best = d;
        }
        if (best > worst) worst = best;
    }
    return worst;
}

/* Interior angle at b between a-b and b-c, in radians (0..pi). */
static float corner_angle(pt a, pt b, pt c)
{
    float ux = a.x - b.x, uy = a.y - b.y, vx = c.x - b.x, vy = c.y - b.y;
    float d = hypotf(ux, uy) * hypotf(vx, vy);
    if (d <= 1e-12f) return (float)M_PI;
    float cs = (ux * vx + uy * vy) / d;
    if (cs > 1) cs = 1; else if (cs < -1) cs = -1;
    return acosf(cs);
}

/* Brings an angle into (-pi/2, pi/2]. */
static float half_turn(float a)
{
    while (a > M_PI / 2) a -= (float)M_PI;
    while (a <= -M_PI / 2) a += (float)M_PI;
    return a;
}

static void put(result *r, float v) { r->data[r->n++] = v; }
static void put_pt(result *r, pt p) { put(r, p.x); put(r, p.y); }

/* Snaps a line to horizontal or vertical when it is within the threshold, keeping its middle. */
static void snap_line(pt *a, pt *b, float hv)
{
    float dx = b->x - a->x, dy = b->y - a->y;
    float ang = fabsf(atan2f(dy, dx));
    pt mid = { (a->x + b->x) / 2, (a->y + b->y) / 2 };
    if (ang < hv || fabsf(ang - (float)M_PI) < hv) {
        a->y = b->y = mid.y;
    } else if (fabsf(ang - (float)M_PI / 2) < hv) {
        a->x = b->x = mid.x;
    }
}

/* Least-squares control point of a quadratic from a to b through the points q[0..m-1]. */
static pt fit_quadratic(const pt *q, int m, pt a, pt b, float *err)
{
    /* Parameter by chord length. */
    float *t = malloc(sizeof(float) * m);
    float total = path_length(q, m);
    float acc = 0;
    t[0] = 0;
    for (int i = 1; i < m; i++) {
        acc += dist(q[i - 1], q[i]);
        t[i] = (total > 1e-6f) ? acc / total : (float)i / (m - 1);
    }
    /* q(t) = (1-t)^2 a + 2t(1-t) c + t^2 b; minimise over c. */
    float sw = 0, sx = 0, sy = 0;
    for (int i = 0; i < m; i++) {
        float w = 2 * t[i] * (1 - t[i]);
        float rx = q[i].x - (1 - t[i]) * (1 - t[i]) * a.x - t[i] * t[i] * b.x;
        float ry = q[i].y - (1 - t[i]) * (1 - t[i]) * a.y - t[i] * t[i] * b.y;
        sw += w * w; sx += w * rx; sy += w * ry;
    }
    pt c = { (a.x + b.x) / 2, (a.y + b.y) / 2 };
    if (sw > 1e-9f) { c.x = sx / sw; c.y = sy / sw; }
    float worst = 0;
    for (int i = 0; i < m; i++) {
        float u = t[i];
        pt f = { (1 - u) * (1 - u) * a.x + 2 * u * (1 - u) * c.x + u * u * b.x,
                 (1 - u) * (1 - u) * a.y + 2 * u * (1 - u) * c.y + u * u * b.y };
        float d = dist(f, q[i]);
        if (d > worst) worst = d;
    }
    free(t);
    *err = worst;
    return c;
}

/* Fits k quadratic segments over equal runs of the resampled stroke; returns the worst error. */
static float fit_curves(const pt *q, int m, int k, result *r)
{
    float worst = 0;
    r->n = 0;
    put_pt(r, q[0]);
    for (int s = 0; s < k; s++) {
        int from = (m - 1) * s / k, to = (m - 1) * (s + 1) / k;
        float e;
        pt c = fit_quadratic(q + from, to - from + 1, q[from], q[to], &e);
        put_pt(r, c);
        put_pt(r, q[to]);
        if (e > worst) worst = e;
    }
    r->count = k;
    return worst;
}

/* Principal axes of the points: centre, radii (for points spread evenly along an ellipse the
 * variance along an axis is radius^2 / 2) and the angle of the major axis. */
static void principal_axes(const pt *q, int m, pt *c, float *ra, float *rb, float *angle)
{
    float sx = 0, sy = 0;
    for (int i = 0; i < m; i++) { sx += q[i].x; sy += q[i].y; }
    c->x = sx / m; c->y = sy / m;
    float cxx = 0, cyy = 0, cxy = 0;
    for (int i = 0; i < m; i++) {
        float dx = q[i].x - c->x, dy = q[i].y - c->y;
        cxx += dx * dx; cyy += dy * dy; cxy += dx * dy;
    }
    cxx /= m; cyy /= m; cxy /= m;
    float tr = cxx + cyy, det = cxx * cyy - cxy * cxy;
    float disc = sqrtf(fmaxf(tr * tr / 4 - det, 0));
    float l1 = tr / 2 + disc, l2 = tr / 2 - disc;
    *ra = sqrtf(2 * fmaxf(l1, 0));
    *rb = sqrtf(2 * fmaxf(l2, 0));
    *angle = 0.5f * atan2f(2 * cxy, cxx - cyy);
}

/* Refines the radii for the given centre and axis: least squares of u^2 A + v^2 B = 1 with
 * A = 1/ra^2, B = 1/rb^2. Keeps the first estimate when the fit fails. */
static void refine_radii(const pt *q, int m, pt c, float angle, float *ra, float *rb)
{
    float cs = cosf(angle), sn = sinf(angle);
    double s_uu = 0, s_uv = 0, s_vv = 0, s_u = 0, s_v = 0;
    for (int i = 0; i < m; i++) {
        float dx = q[i].x - c.x, dy = q[i].y - c.y;
        double u = dx * cs + dy * sn, v = -dx * sn + dy * cs;
        double u2 = u * u, v2 = v * v;
        s_uu += u2 * u2; s_uv += u2 * v2; s_vv += v2 * v2; s_u += u2; s_v += v2;
    }
    double det = s_uu * s_vv - s_uv * s_uv;
    if (fabs(det) < 1e-12) return;
    double A = (s_u * s_vv - s_v * s_uv) / det;
    double B = (s_v * s_uu - s_u * s_uv) / det;
    if (A <= 0 || B <= 0) return;
    *ra = (float)(1 / sqrt(A));
    *rb = (float)(1 / sqrt(B));
}

/* Mean relative radial error of the points against the ellipse. */
static float ellipse_error(const pt *q, int m, pt c, float ra, float rb, float angle)
{
    if (ra <= 1e-6f || rb <= 1e-6f) return 1e30f;
    float cs = cosf(angle), sn = sinf(angle), sum = 0;
    for (int i = 0; i < m; i++) {
        float dx = q[i].x - c.x, dy = q[i].y - c.y;
        float u = (dx * cs + dy * sn) / ra, v = (-dx * sn + dy * cs) / rb;
        sum += fabsf(sqrtf(u * u + v * v) - 1);
    }
    return sum / m;
}

/* Rectangle from four corners with near right angles: orientation from the edges, extents from
 * the corners in that orientation. */
static int try_rectangle(const pt *v, const options *o, result *r)
{
    for (int k = 0; k < 4; k++) {
        float a = corner_angle(v[(k + 3) % 4], v[k], v[(k + 1) % 4]);
        if (fabsf(a - (float)M_PI / 2) > o->right_angle * 2) return 0;
    }
    /* Mean edge direction, folded into (-pi/4, pi/4]. */
    float sx = 0, sy = 0;
    for (int k = 0; k < 4; k++) {
        float ang = atan2f(v[(k + 1) % 4].y - v[k].y, v[(k + 1) % 4].x - v[k].x);
        float len = dist(v[k], v[(k + 1) % 4]);
        sx += len * cosf(4 * ang); sy += len * sinf(4 * ang);
    }
    float angle = atan2f(sy, sx) / 4;
    if (fabsf(angle) < o->zero_angle) angle = 0;
    float cs = cosf(angle), sn = sinf(angle);
    float minu = 1e30f, maxu = -1e30f, minv = 1e30f, maxv = -1e30f;
    for (int k = 0; k < 4; k++) {
        float u = v[k].x * cs + v[k].y * sn, w = -v[k].x * sn + v[k].y * cs;
        minu = fminf(minu, u); maxu = fmaxf(maxu, u);
        minv = fminf(minv, w); maxv = fmaxf(maxv, w);
    }
    float w = maxu - minu, h = maxv - minv;
    if (w <= 1e-3f || h <= 1e-3f) return 0;
    float cu = (minu + maxu) / 2, cv = (minv + maxv) / 2;
    pt c = { cu * cs - cv * sn, cu * sn + cv * cs };
    r->type = T_RECTANGLE; r->closed = 1; r->count = 4; r->n = 0;
    put(r, c.x - w / 2); put(r, c.y - h / 2); put(r, w); put(r, h); put(r, angle);
    return 1;
}

static void recognize(const pt *in, int n, const options *o, result *r)
{
    memset(r, 0, sizeof(*r));
    r->type = T_NONE;
    if (n < 2) return;

    pt q[RESAMPLE];
    resample(in, n, q, RESAMPLE);
    float len = path_length(in, n);
    float chord = dist(q[0], q[RESAMPLE - 1]);
    if (len <= o->line) return;     /* a dot */

    /* Closure: the ends meet, absolutely or compared with the size of the stroke. */
    int closed = (chord <= o->closing) || (chord <= 0.12f * len && len > 4 * o->closing);
    float tol = fmaxf(o->line * 1.5f, 0.02f * len);

    if (!closed) {
        /* Straightness: how far the stroke strays from its chord. */
        float dev = 0;
        for (int i = 0; i < RESAMPLE; i++) {
            float d = seg_dist(q[i], q[0], q[RESAMPLE - 1]);
            if (d > dev) dev = d;
        }
        if (dev <= fmaxf(o->line, 0.035f * chord)) {
            pt a = q[0], b = q[RESAMPLE - 1];
            snap_line(&a, &b, o->hv_angle);
            r->type = T_LINE; r->closed = 0; r->count = 1; r->n = 0;
            put_pt(r, a); put_pt(r, b);
            return;
        }
        /* A few straight pieces with clear corners: a polyline. */
        pt v[RESAMPLE];
        int m = simplify_open(q, RESAMPLE, tol, v);
        int sharp = 1;
        for (int k = 1; k + 1 < m; k++) {
            if (corner_angle(v[k - 1], v[k], v[k + 1]) > (float)M_PI * 0.8f) sharp = 0;
        }
        if (m >= 3 && m <= 6 && sharp) {
            r->type = T_LINE; r->closed = 0; r->count = m - 1; r->n = 0;
            for (int k = 0; k < m; k++) put_pt(r, v[k]);
            return;
        }
        /* Otherwise a curve: as few quadratic segments as fit within the tolerance. */
        r->type = T_QUADRATIC; r->closed = 0;
        for (int k = 1; k <= MAX_CURVE_SEGMENTS; k++) {
            float e = fit_curves(q, RESAMPLE, k, r);
            if (e <= tol * 1.5f) return;
        }
        return;
    }

    /* Closed: polygon with few corners, rectangle, circle or ellipse. */
    pt v[RESAMPLE];
    int m = simplify_closed(q, RESAMPLE, tol, v);
    float polyerr = (m >= 3) ? polygon_error(q, RESAMPLE, v, m) : 1e30f;

    pt c; float ra, rb, angle;
    principal_axes(q, RESAMPLE, &c, &ra, &rb, &angle);
    refine_radii(q, RESAMPLE, c, angle, &ra, &rb);
    if (rb > ra) { float t = ra; ra = rb; rb = t; angle += (float)M_PI / 2; }
    float eerr = ellipse_error(q, RESAMPLE, c, ra, rb, angle);

    /* Sharp-cornered shapes first: a round stroke simplifies to many vertices. */
    if (m == 3 && polyerr <= tol * 1.5f) {
        r->type = T_LINE; r->closed = 1; r->count = 3; r->n = 0;
        for (int k = 0; k < 3; k++) put_pt(r, v[k]);
        put_pt(r, v[0]);
        return;
    }
    if (m == 4 && polyerr <= tol * 1.5f && eerr > 0.06f) {
        if (try_rectangle(v, o, r)) return;
        r->type = T_LINE; r->closed = 1; r->count = 4; r->n = 0;
        for (int k = 0; k < 4; k++) put_pt(r, v[k]);
        put_pt(r, v[0]);
        return;
    }
    if (eerr <= 0.15f && ra <= o->ellipse_max) {
        if (rb <= 1e-3f || (ra - rb) / ra <= o->regular_circle) {
            r->type = T_CIRCLE; r->closed = 1; r->count = 1; r->n = 0;
            put(r, c.x); put(r, c.y); put(r, (ra + rb) / 2);
            return;
        }
        angle = half_turn(angle);
        if (fabsf(angle) < o->zero_angle) {
            angle = 0;
        } else if (fabsf(fabsf(angle) - (float)M_PI / 2) < o->zero_angle) {
            float t = ra; ra = rb; rb = t;      /* major axis vertical */
            angle = 0;
        }
        r->type = T_ELLIPSE; r->closed = 1; r->count = 1; r->n = 0;
        put(r, c.x); put(r, c.y); put(r, ra); put(r, rb); put(r, angle);
        return;
    }
    if (m >= 3 && m <= 8 && polyerr <= tol * 2) {
        r->type = T_LINE; r->closed = 1; r->count = m; r->n = 0;
        for (int k = 0; k < m; k++) put_pt(r, v[k]);
        put_pt(r, v[0]);
        return;
    }
    /* Nothing fits well: none. */
}

JNIEXPORT jobject JNICALL
Java_com_zenvitec_un_draw2_jni_library_reshape_Recognition_native_1recognize(
        JNIEnv *env, jclass cls, jfloatArray jpoints, jfloatArray joptions)
{
    jint np = jpoints ? (*env)->GetArrayLength(env, jpoints) : 0;
    jint no = joptions ? (*env)->GetArrayLength(env, joptions) : 0;
    float opt[8] = { 1, 20, 7.5f, 5, (float)(M_PI * 10 / 180), (float)(M_PI * 10 / 180), 0.2f, 500 };
    if (no > 0) (*env)->GetFloatArrayRegion(env, joptions, 0, no < 8 ? no : 8, opt);

    options o;
    o.scale = (opt[0] > 0) ? opt[0] : 1;
    o.closing = opt[1] * o.scale;
    o.hv_angle = opt[2] * (float)M_PI / 180;
    o.line = opt[3] * o.scale;
    o.right_angle = opt[4];
    o.zero_angle = opt[5];
    o.regular_circle = opt[6];
    o.ellipse_max = opt[7] * o.scale;

    int n = np / 2;
    pt *p = malloc(sizeof(pt) * (n > 0 ? n : 1));
    if (n > 0) {
        jfloat *raw = (*env)->GetFloatArrayElements(env, jpoints, NULL);
        for (int i = 0; i < n; i++) { p[i].x = raw[2 * i]; p[i].y = raw[2 * i + 1]; }
        (*env)->ReleaseFloatArrayElements(env, jpoints, raw, JNI_ABORT);
    }

    result r;
    recognize(p, n, &o, &r);
    free(p);

    jfloatArray data = (*env)->NewFloatArray(env, r.n);
    if (data == NULL) return NULL;
    if (r.n > 0) (*env)->SetFloatArrayRegion(env, data, 0, r.n, r.data);

    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(IZI[F)V");
    if (ctor == NULL) return NULL;
    return (*env)->NewObject(env, cls, ctor, (jint)r.type, (jboolean)(r.closed ? JNI_TRUE : JNI_FALSE),
                             (jint)r.count, data);
}
