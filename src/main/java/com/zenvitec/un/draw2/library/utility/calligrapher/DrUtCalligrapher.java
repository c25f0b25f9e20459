/*
 * Turns reduced stroke points into calligraphic outline paths by passing the bezier points kept by
 * the DrUtReducer base to a CalligraphyFactory, which is set up with pen width, angle and rate
 * plus the reducer's delta and zoom. A live stroke starts with beginCalligrapherAtPoint, which
 * builds the factory for the session. Each later addPoint re-solves only a window near the newest
 * points and appends one Path to bezierPaths; a finish point ends the session.
 * createInferentialPathToPoint works only during a session: it appends predicted points toward the
 * pointer, solves, then removes them. updateBezierPaths instead re-solves the whole stroke with a
 * fresh factory and replaces the path list.
 */
package com.zenvitec.un.draw2.library.utility.calligrapher;

import android.graphics.PointF;

import com.zenvitec.ci.CalligraphyFactory;
import com.zenvitec.df.sprite.Path;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.library.utility.reducer.DrUtReducer;

import java.util.ArrayList;
import java.util.List;

//
// 筆圧推定クラス
//
public class DrUtCalligrapher extends DrUtReducer
{

  // private constants
  private static final int CF_UNI_SURFACE = 1;
  
  // private vals
  private float m_penWidth = 0.0f;            // ペン太さ
  private float m_penAngle = 0.0f;            // ペンの角度
  /**
   * Kept within 0.01..1 by setPenRate, so it is never zero.
   */
  private float m_penRate  = 1.0f;            // ペンの経過
  /**
   * Stays 0 by default, which makes createInferentialPathToPoint return null until a positive
   * ratio is set.
   */
  private float m_inferenceRatio = 0.0f;      // 予測率
  /**
   * Built by beginCalligrapherAtPoint and reused by addPoint and the inference path; null after
   * clear.
   */
  private CalligraphyFactory m_calligraphyFactory;
  private ArrayList<Path> m_bezierPaths;
  /**
   * Set to 0 at begin and clear, and to 1 whenever addPoint appends a path; nothing else resets
   * it, so it stays 1 until the next begin or clear.
   */
  private int m_addedBezierPathCount;
  

  // private vals
  private boolean m_calligrapherBegan;        // 筆圧認識中か
  
  
  
  //
  // 関数
  //

  // 点の追加
  @Override  
  public void addPoint( PointF inputPoint, boolean finishPoint )
  {
    super.addPoint( inputPoint, finishPoint );

    // Outside a begun session, points only go to the reducer and no paths are produced.
    if( !m_calligrapherBegan ){
      return;
    }
        
    int addedBezierPointCount = this.addedBezierPointCount();
    // If the reducer produced no new bezier points, nothing is solved, but a finish point still
    // ends the session.
    if( addedBezierPointCount == 0 ){
      if( finishPoint ){
        m_calligrapherBegan = false;
      }
      
      return;
    }

    // The solve window starts three points before the newly added ones so neighbouring curve
    // context is included; e.g. 10 points with 2 new gives roiStart 5, and negative results clamp
    // to 0.
    int roiStart = DrAcPointArray.count( this.bezierPoints() ) - this.addedBezierPointCount() - 3;
    if( roiStart < 0 ){ roiStart = 0; }
    
    Path path = createPathFromCalligraphyFactory( m_calligraphyFactory, roiStart );
    if( path == null ){
      DrUtLogger.error( 0, null );
      if( finishPoint ){
        m_calligrapherBegan = false;
      }
      
      return;
    }
    // Paths are appended, not replaced, so bezierPaths builds up the stroke piece by piece.
    m_bezierPaths.add( path );
    m_addedBezierPathCount = 1;

    if( finishPoint ){
      m_calligrapherBegan = false;
    }
    
  }

  @Override
  public void clear()
  {
    // Dropping the factory and clearing the began flag means addPoint and inference do nothing
    // until beginCalligrapherAtPoint runs again.
    m_bezierPaths      = null;
    m_calligraphyFactory = null;
    m_addedBezierPathCount = 0;
    m_calligrapherBegan = false;
    super.clear();
  }
    

  //
  // PROPERTIES
  //

  public float penWidth()
  {
    return m_penWidth;
  }
  
  public void setPenWidth( float penWidth )
  {
    // Negative widths become 0.
    if( penWidth < 0.0f ){
      penWidth = 0.0f;
    }

    m_penWidth = penWidth;
  }

  public float penAngle()
  {
    return m_penAngle;
  }
  
  public void setPenAngle( float penAngle )
  {
    penAngle = DrUtMathUtility.adjustDegree( penAngle );
    m_penAngle = penAngle;
  }

  public float penRate()
  {
    return m_penRate;
  }
  
  public void setPenRate( float penRate )
  {
    // 0 or below becomes 0.01 and 1.5 becomes 1.0.
    if( penRate <= 0.0f ){
      penRate = 0.01f;
    }else if( penRate > 1.0f ){
      penRate = 1.0f;
    }
    
    m_penRate = penRate;
  }

  
  //
  // Bezier
  //
  public ArrayList<Path> bezierPaths()
  {
    return m_bezierPaths;
  }
  
  public boolean updateBezierPaths()
  {
    // On failure bezierPaths is left as it was.
    if( updateBezierPoints() == false ){
      DrUtLogger.error( 0, null );
      return false;
    }

    // Whole-stroke rebuild: a new factory, separate from the session one, solved from index 0.
    m_bezierPaths = new ArrayList<Path>();

    CalligraphyFactory calligraphyFactory =
      createCalligraphyFactoryWithPenWidth( m_penWidth, this.delta(), this.zoom(),
                                            m_penAngle, m_penRate, true );
    calligraphyFactory.init( this.bezierPoints().getBackingStoreList() );

    Path path = createPathFromCalligraphyFactory ( calligraphyFactory, 0 );
    if( path == null ){
      DrUtLogger.error( 1, null );
      return false;
    }
    m_bezierPaths.add( path );
    
    return true;
  }

  public int addedBezierPathCount()
  {
    return m_addedBezierPathCount;
  }
    
  public void beginCalligrapherAtPoint( PointF inputPoint )
  {
    m_calligrapherBegan = true;

    m_bezierPaths = new ArrayList<Path>();
    m_addedBezierPathCount = 0;
    
    // The reducer is started first because the factory takes its delta, zoom and bezier points
    // from it.
    this.beginReducerAtPoint( inputPoint, true );
    m_calligraphyFactory = 
      createCalligraphyFactoryWithPenWidth( m_penWidth, this.delta(), this.zoom(),
                                            m_penAngle, m_penRate, true );
    m_calligraphyFactory.init( this.bezierPoints().getBackingStoreList() );
  }
  

  //
  // Inference
  //
  public float inferenceRatio()
  {
    return m_inferenceRatio;
  }

  public void setInferenceRatio( float inferenceRatio )
  {
    // The ratio cannot change mid-session; the call is logged and ignored.
    if( m_calligrapherBegan ){
      DrUtLogger.error( 0, null );
      return;
    }
    
    m_inferenceRatio = inferenceRatio;
  }
    
  public Path createInferentialPathToPoint( PointF inputPoint )
  {
    if( !m_calligrapherBegan ){
      DrUtLogger.error( 0, null );
      return null;
    }
    
    // A ratio of 0 or less turns prediction off.
    if( m_inferenceRatio <= 0.0f ){
      return null;
    }

    
    Path outPath;
    
    int bezierCount = DrAcPointArray.count( bezierPoints() );
    if( bezierCount < 3 ){
      // dot
      if( bezierCount == 0 ){
        return null;
      }

      // With one or two points the stroke is a dot; the predicted point lies between the first
      // point and the input point at the inference ratio.
      PointF pt = 
        DrUtPathUtility.getDivisionOfSegment( DrAcPointArray.pointAtIndex( 0, bezierPoints() ),
                                              inputPoint,
                                              m_inferenceRatio, 1.0f );
      // It is added twice so the factory has enough points to solve.
      DrAcPointArray.addPoint( pt, bezierPoints() );
      DrAcPointArray.addPoint( pt, bezierPoints() );

      outPath = createPathFromCalligraphyFactory( m_calligraphyFactory, 0 );
      if( outPath == null ){
        DrUtLogger.error( 1, null );
      }
      
      // Both temporary points are removed whatever the solve result, leaving the bezier points as
      // they were.
      DrAcPointArray.removeLastPoint( bezierPoints() );        
      DrAcPointArray.removeLastPoint( bezierPoints() );        
      
      return outPath;
    }

    // Inferential Point
    
    PointF  p2, p3, p4;
    PointF  p5, p6, p7;

    int index;
    // p2..p5 are the last four bezier points; with exactly three, the first point stands for both
    // p2 and p3, giving p4 = point 1 and p5 = point 2.
    index = bezierCount - 4;
    if( index < 0 ){
      p2 = DrAcPointArray.pointAtIndex( 0, bezierPoints() );
      p3 = p2;
      index = 1;
    }else{
      p2 = DrAcPointArray.pointAtIndex( index++, bezierPoints() );
      p3 = DrAcPointArray.pointAtIndex( index++, bezierPoints() );
    }

    p4 = DrAcPointArray.pointAtIndex( index++, bezierPoints() );
    p5 = DrAcPointArray.pointAtIndex( index++, bezierPoints() );
            
    // 重なった点を隣接点との中点に置き換える
    if( IOSUtil.CGPointEqualToPoint( p3, p4 ) ){
      p4 = DrUtPathUtility.getCenterOfSegment( p4, p5 );
    }else if( IOSUtil.CGPointEqualToPoint( p4, p5 ) ){ 
      p4 = DrUtPathUtility.getCenterOfSegment( p3, p5 );
    }
            
    // p6 is derived from p4 and p5 with weights 2 and -1; p7 then lies between p6 and the input
    // point at the inference ratio.
    p6 = DrUtPathUtility.getDivisionOfSegment( p4, p5,
                                               2, -1 );
            
    p7 = DrUtPathUtility.getDivisionOfSegment( p6, inputPoint,
                                               m_inferenceRatio, 1 );

                
    // If the turn at p3 or at p6 is acute, no prediction is drawn.
    if( DrUtMathUtility.checkAcutenessOfAngle( p2, p3, p6 ) || DrUtMathUtility.checkAcutenessOfAngle( p3, p6, p7 ) ){
      return null;
    }



    DrAcPointArray.addPoint( p6, bezierPoints() );        
    DrAcPointArray.addPoint( p7, bezierPoints() );        

    // Five back instead of three, to cover the two temporary points; e.g. 12 points with 2
    // reported as new gives 5.
    int roiStart = DrAcPointArray.count( this.bezierPoints() ) - this.addedBezierPointCount() - 5;
    if( roiStart < 0 ){ roiStart = 0; }
    
    outPath = createPathFromCalligraphyFactory( m_calligraphyFactory, roiStart );
    if( outPath == null ){
      DrUtLogger.error( 2, null );
    }

    // Removes p7 and then p6.
    DrAcPointArray.removeLastPoint( bezierPoints() );        
    DrAcPointArray.removeLastPoint( bezierPoints() );        
        

    return outPath;
  }


  //
  // private class method
  //
  private static CalligraphyFactory createCalligraphyFactoryWithPenWidth( float penWidth, float delta, float zoom, float penAngle, float penRate, boolean degenerateSurface )
  {
    CalligraphyFactory calligraphyFactory = new CalligraphyFactory();

    // Delta is scaled by zoom, e.g. 2 × 1.5 = 3.
    calligraphyFactory.deltaOfInputTime = delta * zoom;
    calligraphyFactory.scaleOfInputTime = zoom;
    calligraphyFactory.penWidth = penWidth;
    calligraphyFactory.penAngle = penAngle;
    calligraphyFactory.penRate  = penRate;
    calligraphyFactory.degenerateSurface = degenerateSurface;

    return calligraphyFactory;
  }

    
  private static Path createPathFromCalligraphyFactory( CalligraphyFactory calligraphyFactory, int roiStart )
  {
    // The session factory is solved many times, so its window is reset before the new type and
    // start are set.
    calligraphyFactory.roiReset();
        
    calligraphyFactory.type = CF_UNI_SURFACE;
    if( roiStart < 0 ){
      roiStart = 0;
    }
    calligraphyFactory.roiStart = roiStart;
        
    calligraphyFactory.solve();
    List<android.graphics.Path> solvedPaths = calligraphyFactory.shapes;
        
    // Only the first solved shape is used; an empty list or a null first entry is logged and
    // yields null.
    if( solvedPaths.size() == 0 ){
      DrUtLogger.error( 0, null );
      return null;
    }else if( solvedPaths.get( 0 ) == null ){
      DrUtLogger.error( 1, null );
      return null;
    }
        
    return new Path( solvedPaths.get( 0 ) );
  }
    

  
}
