/*
 * Builds Android Path outlines for a broad-nib calligraphy stroke swept along a chain of quadratic
 * Bezier points. The chain is read as anchor, control, anchor, control and so on, and the nib is a
 * parallelogram spanned by two vectors that solve() derives from penWidth, penAngle and penRate.
 * Segments are first split wherever their tangent turns parallel to a nib vector. Runs of segments
 * whose tangent stays on one side of that vector are then swept into closed regions. Callers call
 * init() with the points, optionally set roiStart/roiEnd afterwards, then call solve(), which
 * refills the parallel shapes and types lists.
 */
package com.zenvitec.ci;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class CalligraphyFactory {

    /**
     * Bit flags combined in type to choose what solve() builds, and reused, with REGULAR or INVERT
     * added, to tag each entry of types; a front-facing SURFACE run is tagged 2 | 512 = 514.
     * SURFACE and BACK_SURFACE sweep the pen vector at offsets zero and (bdx, bdy), while
     * SIDE_SURFACE and ALTER_SIDE_SURFACE sweep the cross vector at offsets zero and (pdx, pdy).
     */
    public static final int ALTER_SIDE_SURFACE = 1<<4;
    public static final int BACK_SURFACE = 1<<2;
    public static final int HEAD_EDGE_SURFACE = 1<<7;
    public static final int TAIL_EDGE_SURFACE = 1<<8;
    /**
     * REGULAR marks a run whose midpoint tangent has a positive cross product with the swept
     * vector, and INVERT marks the rest.
     */
    public static final int INVERT = 1<<10;
    public static final int REGULAR = 1<<9;
    public static final int SIDE_SURFACE = 1<<3;
    public static final int STROKE = 1<<5;
    public static final int SURFACE = 1<<1;
    public static final int UNI_SURFACE = 1<<0;
    public static final int ALTER_STROKE = 1 << 6;
        
    /**
     * Chooses the branch in solve(). UNI_SURFACE takes precedence, and in that branch only the two
     * stroke bits are read besides it.
     */
    public int type = UNI_SURFACE;

    public double scaleOfInputTime = 1.0;
    public double deltaOfInputTime = 0.95;
    /**
     * Length of the pen vector; the cross vector is penWidth * penRate long, and penAngle is in
     * degrees.
     */
    public double penWidth = 13.9474;
    public double penAngle = 45.4737;
    public double penRate = 0.2158;
    /**
     * When true, solve() uses the renderers that split against both nib vectors and pick faces per
     * run with selectSurface().
     */
    public boolean degenerateSurface = false;

    /**
     * Index range of bezier to render: roiStart is the first anchor, and roiEnd is exclusive, so
     * roiEnd - 1 is the last anchor. A value of -1 in either means the whole list, resolved by
     * solve().
     */
    public int roiStart;
    public int roiEnd;
    
    public void roiReset()
    {
        roiStart = -1;
        roiEnd = -1;
    }
    /**
     * Point chain set by init(). The reference is stored rather than the contents, so edits by the
     * caller show up in the next solve().
     */
    List<PointF> bezier;
    /**
     * Pen vector (pdx, pdy) and cross vector (bdx, bdy), recomputed by each solve(); every sweep
     * and nib parallelogram is built from these two.
     */
    float       pdx;
    float       pdy;
    float       bdx;
    float       bdy;

    /**
     * Parallel output lists: types.get(i) is the flag mask for shapes.get(i). solve() replaces
     * both lists.
     */
    public List<Path>   shapes;
    public List<Integer>   types;
    /**
     * Path being built. addPath() appends this reference, so a fresh path must be started before
     * the next separate shape, or the same object would be listed twice.
     */
    Path               path;

        public void init(List<PointF> bezierPointsArg)
    {
    	bezier = bezierPointsArg;
        // Clearing the range makes solve() cover the whole new list, unless roiStart/roiEnd are
        // set again after this call.
        roiReset();
    }

    
    /**
     * Derivative of the quadratic Bezier s, c, e at t, which is 2(c - s) + 2(e - 2c + s)t. Callers
     * only test the sign of its cross product with a vector.
     */
    PointF dBezier(PointF s, PointF c, PointF e, float t)
    {
        float x = 2.0f * ( c.x - s.x ) + 2.0f * ( ( e.x - 2.0f * c.x + s.x ) ) * t;
        float y = 2.0f * ( c.y - s.y ) + 2.0f * ( ( e.y - 2.0f * c.y + s.y ) ) * t;
        
        return new PointF( x, y );
    }

    /**
     * True when the tangent crosses to the other side of (dx, dy) inside the segment. The cross
     * product of the derivative with (dx, dy) is linear in t, so it has at most one root. Opposite
     * signs at t = 0 and t = 1 put that root strictly inside, and a zero at either end does not
     * count.
     */
    boolean isTwist(PointF s, PointF c, PointF e, float dx, float dy)
    {
        PointF   ds = dBezier( s, c, e, .0f );
        PointF   de = dBezier( s, c, e, 1.f );
        
        float   ls = ds.x * dy - ds.y * dx;
        float   le = de.x * dy - de.y * dx;

        return ( ls * le ) < 0.f;
    }

    /**
     * Copies the chain between roiStart and roiEnd, splitting each segment whose tangent turns
     * parallel to (dx, dy) into two quadratics. As a result, every output segment keeps its
     * tangent on one side of the vector. The output starts at index 0 and keeps the anchor/control
     * layout.
     */
    List<PointF>   divideBezier(float dx, float dy)
    {
        List<PointF>   divide = new ArrayList<PointF>();

        for ( int i = roiStart ; i < roiEnd - 1 ; i += 2 ) {
            divide.add( bezier.get( i ) );
            PointF    p0 = bezier.get( i );
            PointF    p1 = bezier.get( i + 1 );
            PointF    p2 = bezier.get( i + 2 );
            if ( isTwist( p0, p1, p2, dx, dy ) ) {
            	// split the segment where its tangent is parallel to (dx, dy)
            	float px = p0.x - 2.0f * p1.x + p2.x;
            	float py = p0.y - 2.0f * p1.y + p2.y;
            	
                // The cross product of the derivative with (dx, dy) equals b + a t, and k = -b / a
                // is its root. isTwist guarantees opposite signs at both ends, so a is nonzero and
                // k lies in (0, 1). Example: p0 (0,0), p1 (1,1), p2 (2,0) and d (1,0) give a = 4,
                // b = -2 and k = 0.5.
                float a = 2.f * px * dy - 2.f * py * dx;
                float b = 2.f * ( p1.x - p0.x ) * dy - 2.f * ( p1.y - p0.y ) * dx;
                float k = -b / a;
                
            	float dx0 = p1.x - p0.x;
            	float dy0 = p1.y - p0.y;
            	float dx1 = p2.x - p1.x;
            	float dy1 = p2.y - p1.y;
            	
            	// de Casteljau split at k: m0 and m1 become the controls of the two halves, and p3
            	// is the curve point between them. In the example, m0 is (0.5,0.5), p3 is (1,0.5)
            	// and m1 is (1.5,0.5).
            	PointF m0 = new PointF(p0.x + k * dx0, p0.y + k * dy0);
            	PointF m1 = new PointF(p1.x + k * dx1, p1.y + k * dy1);
            	
            	PointF p3 = new PointF(m0.x + k * (m1.x - m0.x), m0.y + k * (m1.y - m0.y));
            	
                // Added as control, anchor, control; the next iteration adds p2 as the closing
                // anchor.
                divide.add( m0 );
                divide.add( p3 );
                divide.add( m1 );
            }
            else {
                divide.add( bezier.get( i + 1 ) );
            }
        }
        // The last anchor of the range is never added inside the loop.
        divide.add( bezier.get( roiEnd - 1) );
        
        return divide;
    }

    /**
     * WINDING fill lets the overlapping sub-regions from addSubSurface, all wound the same way,
     * merge into one area instead of cancelling.
     */
    void initSurfacePath() {
        path = new Path();
        path.setFillType( Path.FillType.WINDING );
    }

    void initStrokePath() {
        path = new Path();
    }
    
    void moveTo( float x, float y ) {
        path.moveTo( x, y );
    }
    void lineTo( float x, float y ) {
        path.lineTo( x, y );
    }
    void bezierTo( float cx, float cy, float x, float y ) {
        path.quadTo( cx, cy, x, y );
    }

    /**
     * Adds one closed region swept between the chain offset by (ox, oy) and the same chain offset
     * by (ox + dx, oy + dy), over segments s..e with e - s even. front picks the traversal so the
     * region keeps the same winding sense whichever side of (dx, dy) the tangent is on. A front
     * run goes out along d, forward on the far curve, then back on the near one; otherwise it goes
     * forward on the near curve and back on the far one.
     */
    void addSubSurface(List<PointF> bezier,
            int s, int e, float ox, float oy, float dx, float dy, boolean front)
    {
        float   dx0 = dx + ox;
        float   dy0 = dy + oy;
        
        PointF   p;
        PointF   c;

        p = bezier.get( s );
        moveTo( p.x + ox, p.y + oy );
        if ( front ) {
            lineTo( p.x + dx0, p.y + dy0 );
            for ( int i = s ; i < e ; i += 2 ) {
                c = bezier.get( i + 1 );
                p = bezier.get( i + 2 );
                bezierTo( c.x + dx0, c.y + dy0, p.x + dx0, p.y + dy0 );
            }
            // Here p is the anchor at e, left by the forward loop, or the anchor at s when s
            // equals e.
            lineTo( p.x + ox, p.y + oy );
            for ( int i = e ; i > s ; i -= 2 ) {
                c = bezier.get( i - 1 );
                p = bezier.get( i - 2 );
                bezierTo( c.x + ox, c.y + oy, p.x + ox, p.y + oy );
            }
        }
        else {
            for ( int i = s ; i < e ; i +=2 ) {
                c = bezier.get( i + 1 );
                p = bezier.get( i + 2 );
                bezierTo( c.x + ox, c.y + oy, p.x + ox, p.y + oy );
            }
            lineTo( p.x + dx0, p.y + dy0 );
            for ( int i = e ; i > s; i -= 2 ) {
                c = bezier.get( i - 1 );
                p = bezier.get( i - 2 );
                bezierTo( c.x + dx0, c.y + dy0, p.x + dx0, p.y + dy0 );
            }
        }
        path.close();
    }

    /**
     * Groups consecutive segments whose midpoint tangent lies on the same side of (dx, dy) and
     * adds one sub-region per run to the current path. It relies on the chain being split at
     * parallel points, so each segment's midpoint tangent speaks for the whole segment. A single
     * point adds nothing.
     */
    void addTwistSurface(List<PointF> bezier, float ox, float oy, float dx, float dy)
    {
            
        if ( bezier.size() == 1 ) {
            return;
        }

        for ( int i = 0 ; i < bezier.size() - 2 ;  ) {
            PointF    s = bezier.get( i );
            PointF    c = bezier.get( i + 1 );
            PointF    e = bezier.get( i + 2 );
            PointF    d = dBezier( s, c, e, 0.5f );
            boolean   front = ( d.x * dy - d.y * dx ) > 0.f;
            // j ends at the anchor that closes the run: either the last anchor, or the first
            // anchor of a segment on the other side.
            int j = i + 2;
            while ( j < bezier.size() - 2 ) {
                s = bezier.get( j );
                c = bezier.get( j + 1 );
                e = bezier.get( j + 2 );
                d = dBezier( s, c, e, 0.5f );
                if ( front != ( ( d.x * dy - d.y * dx ) > 0.f ) ) {
                    break;
                }
                j += 2;
            }
            addSubSurface( bezier, i, j, ox, oy, dx, dy, front );
            i = j;
        }
    }

    /**
     * Nib parallelogram at p with corners p, p + pen, p + pen + cross and p + cross, added as a
     * closed subpath of the current path.
     */
    void addEdgeSurface(PointF p)
    {
        
        moveTo(p.x, p.y);
        lineTo(p.x + pdx, p.y + pdy);
        lineTo(p.x + pdx + bdx, p.y + pdy + bdy);
        lineTo(p.x + bdx, p.y + bdy);
        path.close();
    }

    void addPath(int t)
    {
        shapes.add( path );
        types.add(t);
    }
    
    /**
     * Open centreline of segments s..e shifted by (ox, oy), stored under type. The caller must
     * start a fresh path first.
     */
    void addStroke(List<PointF> bezier, int s, int e, float ox, float oy, int type)
    {
        PointF  p0 = bezier.get( s );
        moveTo( p0.x + ox, p0.y + oy );
        for ( int i = s ; i < e ; i += 2 ) {
            p0 = bezier.get( i + 1 );
            PointF  p1 = bezier.get( i + 2 );
            bezierTo( p0.x + ox, p0.y + oy, p1.x + ox, p1.y + oy );
        }
        addPath(type);
    }

    /**
     * Builds one merged outline in a single path tagged UNI_SURFACE. It sweeps the pen vector
     * along the chain at offsets zero and cross, then the cross vector at offsets zero and pen,
     * then adds the nib at the last anchor. The chain is divided twice because the split points
     * depend on the vector being swept.
     */
    void renderUniSurface() {

        initSurfacePath();

        List<PointF>    divide = divideBezier( pdx, pdy );
        addTwistSurface( divide, 0.f, 0.f, pdx, pdy );
        addTwistSurface( divide, bdx, bdy, pdx, pdy );
        divide = divideBezier( bdx, bdy );
        addTwistSurface( divide, 0.f, 0.f, bdx, bdy );
        addTwistSurface( divide, pdx, pdy, bdx, bdy );
        addEdgeSurface( bezier.get( roiEnd - 1) );
        
        addPath(UNI_SURFACE);
    }
    
    /**
     * Like addTwistSurface, but each run becomes its own path tagged surf plus REGULAR or INVERT,
     * and runs whose orientation bit is not in draw are skipped. When draw holds STROKE or
     * ALTER_STROKE, the near or far edge of the run is also added as an open path with the same
     * orientation.
     */
    void addSurface(List<PointF> bezier,
            float ox, float oy, float dx, float dy, int surf, int draw)
    {
            
        if ( bezier.size() == 1 ) {
            return;
        }

        for ( int i = 0 ; i < bezier.size() - 2 ;  ) {
            PointF    s = bezier.get( i );
            PointF    c = bezier.get( i + 1 );
            PointF    e = bezier.get( i + 2 );
            PointF    d = dBezier( s, c, e, 0.5f );
            boolean   front = ( d.x * dy - d.y * dx ) > 0.f;
            int j = i + 2;
            while ( j < bezier.size() - 2 ) {
                s = bezier.get( j );
                c = bezier.get( j + 1 );
                e = bezier.get( j + 2 );
                d = dBezier( s, c, e, 0.5f );
                if ( front != ( ( d.x * dy - d.y * dx ) > 0.f ) ) {
                    break;
                }
                j += 2;
            }
            
            int orient = front ? REGULAR : INVERT;
            if ( ( orient & draw ) != 0 ) {
                initSurfacePath();
                addSubSurface( bezier, i, j, ox, oy, dx, dy, front );
                // Masking out the stroke bits keeps face entries distinct from stroke entries in
                // types.
                addPath((surf & ~(STROKE | ALTER_STROKE)) | orient);
                if ( ( draw & STROKE ) != 0 ) {
                    initStrokePath();
                    addStroke( bezier, i, j, ox, oy, orient | STROKE );
                }
                if ( ( draw & ALTER_STROKE ) != 0 ) {
                    initStrokePath();
                    addStroke( bezier, i, j, ox + dx, oy + dy, orient | ALTER_STROKE );
                }
            }
            i = j;
        }
    }

    /**
     * Adds each face requested by type as separate run paths. The call order sets the list order:
     * back faces, inverted side faces, regular side faces, then the front surface. A consumer that
     * draws shapes in list order therefore paints the front surface last.
     */
    void renderSurface() {

        // divide0 is split against the pen vector for SURFACE and BACK_SURFACE, and divide1
        // against the cross vector for the two side faces.
        List<PointF>    divide0 = divideBezier( pdx, pdy );
        List<PointF>    divide1 = divideBezier( bdx, bdy );

        if ( ( type & BACK_SURFACE ) != 0 ) {
            addSurface( divide0, bdx, bdy, pdx, pdy, BACK_SURFACE, REGULAR | INVERT );
        }
        if ( ( type & SIDE_SURFACE ) != 0 ) {
            addSurface( divide1, 0.f, 0.f, bdx, bdy, SIDE_SURFACE, INVERT );
        }
        if ( ( type & ALTER_SIDE_SURFACE ) != 0 ) {
            addSurface( divide1, pdx, pdy, bdx, bdy, ALTER_SIDE_SURFACE, INVERT );
        }
        if ( ( type & SIDE_SURFACE ) != 0 ) {
            addSurface( divide1, 0.f, 0.f, bdx, bdy, SIDE_SURFACE, REGULAR );
        }
        if ( ( type & ALTER_SIDE_SURFACE ) != 0 ) {
            addSurface( divide1, pdx, pdy, bdx, bdy, ALTER_SIDE_SURFACE, REGULAR );
        }
        if ( ( type & SURFACE ) != 0 ) {
            addSurface( divide0, 0.f, 0.f, pdx, pdy, SURFACE, REGULAR | INVERT );
        }
    }
    
    /**
     * Appends the split of p0, p1, p2 at the parameter where its tangent is parallel to (dx, dy),
     * as control, anchor, control, using the same arithmetic as divideBezier. Callers test isTwist
     * first, which keeps a nonzero and k inside (0, 1).
     */
    void addDivideBezier(PointF p0, PointF p1, PointF p2, float dx, float dy, List<PointF> divide)
    {
        float a = 2.f * ( p0.x - 2.f * p1.x + p2.x ) * dy - 2.f * ( p0.y - 2.f * p1.y + p2.y ) * dx;
        float b = 2.f * ( p1.x - p0.x ) * dy - 2.f * ( p1.y - p0.y ) * dx;
        float k = -b / a;
            	
        float dx0 = p1.x - p0.x;
        float dy0 = p1.y - p0.y;
        float dx1 = p2.x - p1.x;
        float dy1 = p2.y - p1.y;
        	
    	PointF    m0 = new PointF(p0.x + k * dx0, p0.y + k * dy0);
    	PointF    m1 = new PointF(p1.x + k * dx1, p1.y + k * dy1);
    	PointF    p3 = new PointF(m0.x + k * (m1.x - m0.x), m0.y + k * (m1.y - m0.y));

    	divide.add( m0 );
        divide.add( p3 );
        divide.add( m1 );
    }

    /**
     * Copies the range like divideBezier, but tests each segment against the pen vector first and
     * the cross vector second. A segment that twists against both is split only at its pen-vector
     * point, so its halves can still turn across the cross vector.
     */
    List<PointF>   divideBezier2()
    {
        List<PointF>   divide = new ArrayList<PointF>();

        // The bound keeps i + 2 at or below roiEnd - 1, the last anchor.
        for ( int i = roiStart ; i < roiEnd - 2 ; i += 2 ) {
            divide.add( bezier.get( i ) );
            PointF    p0 = bezier.get( i );
            PointF    p1 = bezier.get( i + 1 );
            PointF    p2 = bezier.get( i + 2 );
            if ( isTwist( p0, p1, p2, pdx, pdy ) ) {
                addDivideBezier( p0, p1, p2, pdx, pdy, divide);
            }
            else if ( isTwist( p0, p1, p2, bdx, bdy ) ) {
                addDivideBezier( p0, p1, p2, bdx, bdy, divide);
            }
            else {
                divide.add( p1 );
            }
        }
        divide.add( bezier.get( roiEnd - 1) );
        
        return divide;
    }

    /**
     * Signed angle in degrees from v to u, between -180 and 180. acos of the normalized dot
     * product gives its size, and the sign of the asin of the normalized cross product gives its
     * sign. Example: v (1,0) and u (0,1) have cross product 1, so the result is +90.
     */
    double angle( double vx, double vy, double ux, double uy ) {
        double a = Math.sqrt( vx * vx + vy * vy ) * Math.sqrt( ux * ux + uy * uy );
        double rad1 = Math.asin( ( vx * uy - ux * vy ) / a ) * 180 / Math.PI;
        double rad2 = Math.acos( ( vx * ux + vy * uy ) / a ) * 180 / Math.PI;
        if ( rad1 < 0 ) {
            rad2 = -1.0 * rad2;
        }
        return rad2;
    }

    /**
     * Returns the two faces that meet at one corner of the nib parallelogram at p0: the corner
     * whose direction toward the nib centre makes the smallest absolute angle with tangent d.
     * Corner p0, for instance, lies on the pen edge swept as SURFACE and on the cross edge swept
     * as SIDE_SURFACE.
     */
    int   selectSurface(PointF p0, PointF d) {
        
        float   cx = p0.x + ( pdx + bdx ) / 2;
        float   cy = p0.y + ( pdy + bdy ) / 2;
        
        // p0 cancels out of every v, so the choice depends only on d and the two nib vectors. v0
        // starts at corner p0, v1 at p0 + pen, v2 at the far corner and v3 at p0 + cross.
        float   v0x = cx - p0.x;
        float   v0y = cy - p0.y;
        
        float   v1x = cx - ( p0.x + pdx );
        float   v1y = cy - ( p0.y + pdy );
        
        float   v2x = cx - ( p0.x + pdx + bdx );
        float   v2y = cy - ( p0.y + pdy + bdy );
        
        float   v3x = cx - ( p0.x + bdx );
        float   v3y = cy - ( p0.y + bdy );
        
        double   a0 = angle( v0x, v0y, d.x, d.y );
        a0 = Math.abs(a0);
        
        double   a1 = angle( v1x, v1y, d.x, d.y );
        a1 = Math.abs(a1);
        
        double   a2 = angle( v2x, v2y, d.x, d.y );
        a2 = Math.abs(a2);
        
        double   a3 = angle( v3x, v3y, d.x, d.y );
        a3 = Math.abs(a3);
        
        double   a = a0;
        
        if ( a1 < a ) {
            a = a1;
        }
        if ( a2 < a ) {
            a = a2;
        }
        if ( a3 < a ) {
            a = a3;
        }
        
        // Ties go to the earliest corner in the order a0, a1, a2, a3.
        int   surface;
        if ( a == a0 ) {
            surface =  SIDE_SURFACE | SURFACE;
        }
        else if ( a == a1 ) {
            surface =  ALTER_SIDE_SURFACE | SURFACE;
        }
        else if ( a == a2 ) {
            surface =  ALTER_SIDE_SURFACE | BACK_SURFACE;
        }
        else {
            surface =  SIDE_SURFACE | BACK_SURFACE;
        }
                
        return surface;
    }
    
    /**
     * Face-by-face renderer for the degenerateSurface mode. A run groups segments whose midpoint
     * tangent keeps its side relative to both nib vectors. Its faces are those selectSurface picks
     * at the run's first segment that type also requests. Each face becomes its own path, tagged
     * with its flag and the orientation for the vector it sweeps.
     */
    void renderSurface2() {

        // A single-point list yields no shapes.
        if ( bezier.size() == 1 ) {
            return;
        }

        List<PointF>   divide = divideBezier2();
        for ( int i = 0 ; i < divide.size() - 2 ;  ) {
            PointF    s = divide.get( i );
            PointF    c = divide.get( i + 1 );
            PointF    e = divide.get( i + 2 );
            PointF    d = dBezier( s, c, e, 0.5f );
            boolean   front0 = ( d.x * pdy - d.y * pdx ) > 0.f;
            boolean   front1 = ( d.x * bdy - d.y * bdx ) > 0.f;
            int       orient0 = front0 ? REGULAR : INVERT;
            int       orient1 = front1 ? REGULAR : INVERT;
            int       surface = selectSurface(s, d);

            int j = i + 2;
            while ( j < divide.size() - 2 ) {
                s = divide.get( j );
                c = divide.get( j + 1 );
                e = divide.get( j + 2 );
                d = dBezier( s, c, e, 0.5f );
                if (!(( front0 == ( (d.x * pdy - d.y * pdx) > 0.f)) &&
                      ( front1 == ((d.x * bdy - d.y * bdx) > 0.f) ))) {
                    break;
                }
                j += 2;
            }

            if ( ( ( surface & SURFACE ) != 0 ) && ( ( type & SURFACE ) != 0 ) ) {
                initSurfacePath();
                addSubSurface( divide, i, j, 0.f, 0.f, pdx, pdy, front0 );
                addPath(orient0 | SURFACE);
            }

            if ( ( ( surface & BACK_SURFACE ) != 0 ) && ( ( type & BACK_SURFACE ) != 0 ) ) {
                initSurfacePath();
                addSubSurface( divide, i, j, bdx, bdy, pdx, pdy, front0 );
                addPath(orient0 | BACK_SURFACE);
            }
            if ( ( ( surface & SIDE_SURFACE ) != 0 ) && ( ( type & SIDE_SURFACE ) != 0 ) ) {
                initSurfacePath();
                addSubSurface( divide, i, j, 0.f, 0.f, bdx, bdy, front1 );
                addPath(orient1 | SIDE_SURFACE);
            }
            if ( ( ( surface & ALTER_SIDE_SURFACE ) != 0 ) & ( ( type & ALTER_SIDE_SURFACE ) != 0 ) ) {
                initSurfacePath();
                addSubSurface( divide, i, j, pdx, pdy, bdx, bdy, front1 );
                addPath(orient1 | ALTER_SIDE_SURFACE);
            }
            i = j;
        }
    }
    
    /**
     * Merged outline for the degenerateSurface mode. A first pass adds whichever of SURFACE and
     * BACK_SURFACE selectSurface picks at the start of each run of constant side against the pen
     * vector. A second pass does the same for the side faces against the cross vector, then the
     * nib at the last anchor is added. Everything goes into one path tagged UNI_SURFACE, whatever
     * face bits type holds.
     */
    void renderUniSurface2() {

        initSurfacePath();

        List<PointF>   divide = divideBezier2();
        for ( int i = 0 ; i < divide.size() - 2 ;  ) {
            PointF    s = divide.get( i );
            PointF    c = divide.get( i + 1 );
            PointF    e = divide.get( i + 2 );
            PointF    d = dBezier( s, c, e, 0.5f );
            boolean   front0 = ( d.x * pdy - d.y * pdx ) > 0.f;
            int surface = selectSurface(s, d);
            
            int j = i + 2;
            while ( j < divide.size() - 2 ) {
                s = divide.get( j );
                c = divide.get( j + 1 );
                e = divide.get( j + 2 );
                d = dBezier( s, c, e, 0.5f );
                if (front0 != ((d.x * pdy - d.y * pdx) > 0.f)) {
                    break;
                }
                j += 2;
            }

            if ( ( surface & SURFACE ) != 0 ) {
                addSubSurface( divide, i, j, 0.f, 0.f, pdx, pdy, front0 );
            }
            if ( ( surface & BACK_SURFACE ) != 0 ) {
                addSubSurface( divide, i, j, bdx, bdy, pdx, pdy, front0 );
            }
            i = j;
        }

        for ( int i = 0 ; i < divide.size() - 2 ;  ) {
            PointF    s = divide.get( i );
            PointF    c = divide.get( i + 1 );
            PointF    e = divide.get( i + 2 );
            PointF    d = dBezier( s, c, e, 0.5f );
            boolean   front1 = ( d.x * bdy - d.y * bdx ) > 0.f;
            int       surface = selectSurface(s, d);
            
            int j = i + 2;
            while ( j < divide.size() - 2 ) {
                s = divide.get( j );
                c = divide.get( j + 1 );
                e = divide.get( j + 2 );
                d = dBezier( s, c, e, 0.5f );
                if (front1 != ((d.x * bdy - d.y * bdx) > 0.f)) {
                    break;
                }
                j += 2;
            }

            if ( ( surface & SIDE_SURFACE ) != 0 ) {
                addSubSurface( divide, i, j, 0.f, 0.f, bdx, bdy, front1 );
            }
            if ( ( surface & ALTER_SIDE_SURFACE ) != 0 ) {
                addSubSurface( divide, i, j, pdx, pdy, bdx, bdy, front1 );
            }
            i = j;
        }

        addEdgeSurface( bezier.get( roiEnd - 1) );

        addPath(UNI_SURFACE);
    }

    /**
     * Recomputes the nib vectors and output lists, resolves the range, then builds shapes for the
     * first matching branch of type: UNI_SURFACE, then any face or edge bit, then stroke bits
     * alone. init() must have supplied the points.
     */
    public void solve()
    {
        // Converts degrees to radians and negates y, so positive angles turn counterclockwise on a
        // y-down canvas. Example: penAngle 0, penWidth 10 and penRate 0.2 give pen (10, 0) and
        // cross about (0, -2).
        double   a = penAngle * Math.PI / 180;
        pdx = (float)(Math.cos(a) * penWidth);
        pdy = (float)(-Math.sin(a) * penWidth);

        a = (penAngle + 90.0) * Math.PI / 180;
        bdx = (float)(Math.cos(a) * penWidth * penRate);
        bdy = (float)(-Math.sin(a) * penWidth * penRate);
        shapes = new ArrayList<Path>();
        types = new ArrayList<Integer>();
        
        // -1 means unset, so each end falls back to the whole list.
        if ( roiStart == -1 ) {
            roiStart = 0;
        }
        if ( roiEnd == -1 ) {
            roiEnd = bezier.size();
        }

        if ( ( type & UNI_SURFACE ) != 0 ) {
            if (degenerateSurface) {
                 renderUniSurface2();
            }
            else {
                 renderUniSurface();
            }
            // Strokes follow the undivided chain. ALTER_STROKE traces the far pen edge at offset
            // (pdx, pdy).
            if ( ( type & STROKE ) != 0 ) {
                initStrokePath();
                addStroke( bezier, roiStart, roiEnd - 1, 0.f, 0.f, STROKE );
            }
            if ( ( type & ALTER_STROKE ) != 0 ) {
                initStrokePath();
                addStroke( bezier, roiStart, roiEnd - 1, pdx, pdy, ALTER_STROKE );
            }
        }
        else if ((type & (SURFACE | BACK_SURFACE | SIDE_SURFACE | ALTER_SIDE_SURFACE
                | HEAD_EDGE_SURFACE | TAIL_EDGE_SURFACE)) != 0) {
            if ( degenerateSurface ) {
                 renderSurface2();
            }
            else {  
                 renderSurface();
            }
            
            // Edge caps are separate paths: the nib at the first anchor for the head and at the
            // last anchor for the tail.
            if ( ( type & HEAD_EDGE_SURFACE ) != 0 ) {
                initSurfacePath();
                addEdgeSurface(bezier.get( roiStart ));
                addPath(HEAD_EDGE_SURFACE);
            }
            
            if ( ( type & TAIL_EDGE_SURFACE ) != 0 ) {
                initSurfacePath();
                addEdgeSurface( bezier.get( roiEnd - 1) );
                addPath(TAIL_EDGE_SURFACE);
            }
        }
        else if ((type & (STROKE | ALTER_STROKE)) != 0) {
            if ( ( type & STROKE ) != 0 ) {
                initStrokePath();
                addStroke( bezier, roiStart, roiEnd - 1, 0.f, 0.f, STROKE );
            }
            if ( ( type & ALTER_STROKE ) != 0 ) {
                initStrokePath();
                addStroke( bezier, roiStart, roiEnd - 1, pdx, pdy, ALTER_STROKE );
            }
        }
    }
}
