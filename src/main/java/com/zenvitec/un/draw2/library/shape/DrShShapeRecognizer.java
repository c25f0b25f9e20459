/*
 * Gathers a stroke's points, passes them with scaled thresholds to the inherited native recognize
 * call, and unpacks its typed result into a DrShRecognitionResult. Callers add points with
 * beginAtPoint and the add methods, set the zoom, then call recognizeWithOption. Recognition does
 * not empty the point list, so clearPoints must run before the next stroke. Each added point is
 * copied, so callers may reuse their PointF objects.
 */
package com.zenvitec.un.draw2.library.shape;

import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.jni.library.reshape.Recognition;
import com.zenvitec.un.draw2.jni.library.reshape.Recognizer;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.ArrayList;
import java.util.Arrays;

//====================================================
public class DrShShapeRecognizer extends Recognizer {


    /**
     * キャンバスのズーム情報を取得する
     * @return float
     */
    public float coordinateZoom() {
        return m_coordinateZoom;
    }

    /**
     * キャンバスのズーム情報を設定する
     * @param coordinateZoom float
     */
    public void setCoordinateZoom(float coordinateZoom) {
        m_coordinateZoom = coordinateZoom;
    }

	/**
	 * キャンバスのズーム情報
	 */
	private float m_coordinateZoom;

	/**
	 * 座標リスト
	 */
    private ArrayList<PointF> m_points = new ArrayList<PointF>();

    /**
     * 実際のスケール
     */
    private float m_physical_scale = 1.0f;

    /**
     *認識開始位置座標を点情報に追加する。
     * 
     * @param     point            認識開始位置
     */
    public void beginAtPoint(PointF point) {
    	m_points.add(new PointF(point.x,  point.y));
    }

    /**
     * 通過位置（直線）点情報に追加する。
     * 
     * @param     point            通過位置
     */
    public void addLineToPoint(PointF point) {
    	m_points.add(new PointF(point.x,  point.y));
    }

    /**
     * 通過位置（曲線）を点情報に追加する。
     * 
     * @param     point            到着位置
     * @param     control          制御位置（使用しない）
     */
    public void addQuadCurveToPoint(PointF point, PointF control) {
    	// Only the end point is stored; the control point is dropped, so a curve contributes just
    	// its end positions.
    	m_points.add(new PointF(point.x,  point.y));
    }
    
    /**
     * 図形認識を行う。
     * 
     * @param     option    図形認識用オプション
     * @return    図形認識結果        
     */
    public DrShRecognitionResult recognizeWithOption(DrShRecognizerOption option) {

    	// 認識対象点配列を作成する
    	float[] points = toFloatArray(m_points);
	
        Options opt = new Options();
        // Physical scale divided by zoom: at zoom 2 this is 0.5. The zoom field starts at 0, so
        // setCoordinateZoom must be called before recognizing.
        opt.absoluteScale = m_physical_scale * 1.0f / m_coordinateZoom;
        opt.closingThreshold = 1.0f * option.closingThreshold;
        opt.horizontalAndVerticalThreshold = 1.0f * option.horizontalAndVerticalThreshold;
        opt.lineThreshold = 1.0f * option.lineThreshold;
        opt.rightAngleThreshold = option.rightAngleThreshold;
        opt.zeroAngleThreshold = option.zeroAngleThreshold;
        opt.regularCircleThreshold = option.regularCircleThreshold;
    	opt.ellipseMaxRadius = 1.0f * option.ellipseMaxRadius;
    	
    	Recognition.Type type = Recognition.Type.none;
    	int              count = 0;
    	boolean          closed = false;
    	float[]          data = null;

    	DrShRecognitionResult r = new DrShRecognitionResult();
    	
    	// If the native call throws, the error is logged and the fresh result, still typed NONE,
    	// is returned.
    	try {
    		//＊＊＊＊＊＊ＪＮＩ呼び出し＊＊＊＊＊＊＊＊＊＊
    		Recognition  reg = recognize(points, opt);

    		type = reg.type;
            count = reg.count;
            closed = reg.closed;
            data = reg.data;
    	
    	} catch(Exception e) {
    		//＊＊＊＊＊＊ＪＮＩ呼び出し中、レコグナイザの内部例外発生のケース＊＊＊＊＊＊＊＊＊＊＊
            DrUtLogger.error(-1, null,e);

    		return r;
    	}

        switch (type) {
        case none:
        	//＊＊＊＊＊＊認識不能＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
            break;

        case line:
        	//＊＊＊＊＊＊直線＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
        	if (count < 1) {
                DrUtLogger.error(0, null);
                break;
            }
            
        	//  配列
        	PointF[] pointArray = toPointArray(data);
        	// A count of 1 reads two points as the line's start and end; a closed result with
        	// count 3 reads three points as triangle vertices.
        	if (count == 1) {
        		//＊＊＊＊＊＊直線＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
        		// 始点終点のみの場合、その箇所を返す
        		r.setLineStartPoint(pointArray[0], pointArray[1]);
        		
        	} else if(closed && count == 3) {
        		//＊＊＊＊＊＊三角形＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
        		// 三角形データ
        		r.setTrianglePoint1(pointArray[0], pointArray[1], pointArray[2]);

        	} else {
        		//＊＊＊＊＊＊ポリライン＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
        		PointArray points_a = new PointArray(Arrays.asList(pointArray));
        		// Both multi-point setters reject arrays under 3 points, logging an error and
        		// leaving the result typed NONE.
        		if (closed) {
        			
        			//＊＊＊＊＊＊ポリゴン＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
            		// 多数点（閉曲線）
            		r.setPolygonPoints(points_a);

        		} else {
            		// 多数点（開曲線）
            		r.setMultiLinePoints(points_a);
        		}
        	}
            break;

        // data holds center x, y and radius; an open arc adds start and end angles at indexes 3
        // and 4.
        case circle:
        	//＊＊＊＊＊＊円＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
            if (closed) {
            	// 円データ
            	r.setCircleCenter(new PointF(data[0], data[1]), data[2]);

            } else {
            	// 円弧データ
            	r.setCircleArcCenter(new PointF(data[0], data[1]), data[2], data[3], data[4]);
            }           
            break;

        // data holds center x, y, horizontal radius, vertical radius and the shape angle at index
        // 4; an open arc adds start and end at 5 and 6, which the call reorders so the shape angle
        // comes last.
        case ellipse:
        	//＊＊＊＊＊＊楕円＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
        	if (closed) {

        		// 楕円データ
        		r.setEllipseCenter(new PointF(data[0], data[1]), data[2], data[3], data[4]);

            } else {

            	// 楕円弧データ
            	r.setEllipseArcCenter(new PointF(data[0], data[1]), data[2], data[3], data[5], data[6], data[4]);
            }            
            break;
            
        // data holds the four values passed to the RectEx constructor, followed by the angle at
        // index 4.
        case rectangle:
        	//＊＊＊＊＊＊四角形＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
        	// 四角情報
        	r.setRectangleBaseRect(new RectEx(data[0], data[1], data[2], data[3]), data[4]);
            break;

        case quadratic:
        	//＊＊＊＊＊＊二次曲線＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
        	if (count < 1) {
                DrUtLogger.error(1, null);
                break;
            }

        	pointArray = toPointArray(data);
        	// A count of 1 reads start, control and end points; other results must pass the
        	// multi-curve check (an odd count of at least 5) or stay typed NONE.
        	if (count == 1) {
        		// 曲線
        		r.setCurveStartPoint(pointArray[0], pointArray[1], pointArray[2]);

        	} else {
        		PointArray points_m = new PointArray(Arrays.asList(pointArray));

        		// 多重曲線
        		r.setMultiCurvePoints(points_m);
            }           
            break;

        default:
        	// 想定外の図形タイプ
            DrUtLogger.error(2, null);
            break;
        }
    	
    	return r;
    }
    
    /**
     * 点情報をクリアする。
     */
    public void clearPoints() {
    	m_points.clear();
    }

    /**
     * 内部関数
     */
    
    /**
     * Point配列に変換する。
     * 
     * @param     data        座標
     * @return    point 配列   
     */
    private static PointF[] toPointArray(float[] data) {
    	// Integer division drops an unpaired trailing value, so 7 floats give 3 points.
    	int pointCount = data.length/2;
    	PointF[] points = new PointF[pointCount];
    	
    	for (int i = 0, j=0; i < pointCount; i++, j = j + 2) {
    		
    		points[i] = new PointF(data[j], data[j+1]);
		}
    	
    	return points;
    }
    
    /**
     * float配列に変換する。
     * 
     * @param     alist       座標配列
     * @return    Float値   
     */
    private static float[] toFloatArray(ArrayList<PointF> alist) {
    	// Interleaves coordinates: points (1,2) and (3,4) give [1,2,3,4], the flat array passed to
    	// recognize.
    	float[] data = new float[alist.size()*2];
    	
    	int i = 0;
    	for (PointF p : alist) {
    		data[i++] = p.x;
    		data[i++] = p.y;
		}
    	
    	return data;
    }
}
