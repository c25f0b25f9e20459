/*
 * Renders a square preview bitmap of a pen stroke, with each side twice the given width, and picks
 * the drawing from the pen style's type string. The shape, standard and marker types get a
 * straight stroked line, calligraphy gets a curve whose outline a CalligraphyFactory computes, and
 * the fountain pen gets a bitmap from NtPenPreview. Any other type draws nothing. After the stroke
 * is drawn, a two-colour gradation ink recolours only the pixels already painted.
 * getPenPreviewWeight separately maps a style's line width to a preview thickness.
 */
package com.zenvitec.mazec.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;

import com.zenvitec.ci.CalligraphyFactory;
import com.zenvitec.nt.share.NtPenPreview;
import com.zenvitec.nt.share.NtPenStyle;

import java.util.ArrayList;
import java.util.List;

public class PenPreviewUtil {
	/**
	 * Static list shared by every call; once filled, later data-style calligraphy previews pass
	 * this same list to the factory unchanged.
	 */
	static List<PointF> _samplePoints = new ArrayList<PointF>();
	/**
	 * Flattened x,y pairs of a sample curve in units of the preview size; the loop reads them two
	 * at a time, so the length must stay even.
	 */
	static float [] _sample = {
		0.855752f, 0.0848274f, 0.852864f, 0.1364064f, 0.84454f, 0.1873908f, 0.839658f, 0.2172894f,
		0.831654f, 0.2464426f, 0.814482f, 0.3090006f, 0.785168f, 0.3862616f, 0.728966f, 0.534387f,
		0.6338722f, 0.739865f, 0.5816232f, 0.852765f, 0.5402962f, 0.927515f, 0.4987182f, 1.002719f,
		0.3979986f, 1.160917f, 0.357215f, 1.224975f, 0.3233712f, 1.273249f, 0.287309f, 1.324687f,
		0.2660014f, 1.350867f, 0.240564f, 1.382123f, 0.2210498f, 1.401119f, 0.1809674f, 1.440141f,
		0.1431186f, 1.467155f, 0.1261554f, 1.479261f, 0.1103914f, 1.486629f, 0.0920156f, 1.495219f,
		0.0820564f, 1.496579f, 0.0672832f, 1.498597f, 0.0561698f, 1.494863f, 0.043383f, 1.490567f,
		0.0331986f, 1.479747f, 0.0232092f, 1.469133f, 0.0155524f, 1.449031f, 0.0089882f, 1.431797f,
		0.0042026f, 1.394823f, 0.0002162f, 1.364021f, 0.000102f, 1.314539f, 0.f, 1.270301f,
		0.0042026f, 1.226265f, 0.0085896f, 1.180297f, 0.0153192f, 1.149535f, 0.028937f, 1.087281f,
		0.0523414f, 1.024023f, 0.070396f, 0.975227f, 0.0997998f, 0.918291f, 0.1119158f, 0.894831f,
		0.1255502f, 0.874497f, 0.141039f, 0.851397f, 0.1520196f, 0.839665f, 0.1671126f, 0.823535f,
		0.179966f, 0.815345f, 0.1963736f, 0.804889f, 0.209409f, 0.802247f, 0.2261236f, 0.798859f,
		0.2366556f, 0.802751f, 0.2473302f, 0.806697f, 0.2599768f, 0.821985f, 0.2842308f, 0.866263f,
		0.357177f, 1.037333f, 0.4301234f, 1.208405f, 0.5027492f, 1.344329f, 0.5412642f, 1.405039f,
		0.5806806f, 1.449011f, 0.6177098f, 1.490319f, 0.6554052f, 1.518497f, 0.6885532f, 1.543275f,
		0.718956f, 1.556135f, 0.744264f, 1.566841f, 0.775994f, 1.571655f, 0.802688f, 1.575705f,
		0.837446f, 1.573835f, 0.870912f, 1.572035f, 0.906438f, 1.563905f, 0.941124f, 1.555967f,
		0.975196f, 1.542109f, 1.005602f, 1.529741f, 1.03548f, 1.511817f, 1.061784f, 1.496037f,
		1.08704f, 1.475389f, 1.110396f, 1.456295f, 1.132496f, 1.432563f, 1.152104f, 1.411509f,
		1.172784f, 1.383199f, 1.190848f, 1.358469f, 1.209126f, 1.327395f, 1.227796f, 1.295659f,
		1.242552f, 1.264147f, 1.259464f, 1.228035f, 1.271646f, 1.193329f, 1.285862f, 1.152825f,
		1.293936f, 1.117325f, 1.30949f, 1.048949f, 1.31998f, 0.958029f, 1.324626f, 0.917753f,
		1.32577f, 0.872561f, 1.327028f, 0.822879f, 1.3241f, 0.774255f, 1.320514f, 0.714763f,
		1.312498f, 0.6624078f, 1.302742f, 0.5987016f, 1.289954f, 0.5515094f, 1.276182f, 0.5006864f,
		1.255516f, 0.4505404f, 1.236444f, 0.4042606f, 1.208252f, 0.3534662f, 1.17781f, 0.2986194f,
		1.14886f, 0.2587938f, 1.111198f, 0.2069834f, 1.07775f, 0.1738288f, 1.036206f, 0.1326494f,
		0.991016f, 0.1025268f, 0.940616f, 0.0689328f, 0.88508f, 0.0463206f, 0.82509f, 0.0218956f,
		0.764626f, 0.0109622f, 0.704f, 0.f, 0.6408298f, 0.0020018f, 0.5838498f, 0.0038072f,
		0.5272366f, 0.0175012f, 0.4769374f, 0.0296678f, 0.4352156f, 0.0499534f, 0.3950616f, 0.0694766f,
		0.3669624f, 0.0933238f, 0.3389166f, 0.1171258f, 0.3164334f, 0.149853f, 0.294914f, 0.181177f,
		0.2797608f, 0.2212558f, 0.264197f, 0.2624204f, 0.261337f, 0.2938696f, 0.2582654f, 0.327646f,
		0.2652822f, 0.3525784f, 0.2714544f, 0.3745094f, 0.2900998f, 0.4000658f, 0.3048106f, 0.420229f,
		0.3365088f, 0.4470688f, 0.3651938f, 0.4713574f, 0.404762f, 0.4951216f, 0.4430662f, 0.5181264f,
		0.4851224f, 0.5357676f, 0.5188718f, 0.5499242f, 0.5673682f, 0.563578f, 0.5986824f, 0.5723944f,
		0.6522568f, 0.5828112f, 0.701942f, 0.592472f, 0.746164f, 0.5980888f, 0.799648f, 0.6048822f,
		0.857132f, 0.6082602f, 0.918128f, 0.6118446f, 0.987576f, 0.611651f, 1.06771f, 0.6114276f,
		1.126278f, 0.6072714f, 1.197182f, 0.60224f, 1.26737f, 0.5916712f, 1.332686f, 0.581836f,
		1.41546f, 0.5633766f, 1.496218f, 0.5453662f, 1.56038f, 0.5263632f, 1.629214f, 0.505977f,
		1.68612f, 0.4838806f, 1.741318f, 0.4624478f, 1.795574f, 0.4356664f, 1.927002f, 0.3707916f,
		2.05228f, 0.2947174f};
	
	/**
	 * ペンプレビューの作成
	 */
	public static Bitmap createPenPreview(NtPenStyle penStyle, float lineWidth, float width, float scale, boolean isDatarize) {
		// lineWidth * scale がscaleにより1を下回らないように
		float scaledLineWidth = lineWidth * scale;
		// Example: lineWidth 0.5 at scale 1.5 gives 0.75, which is raised to 1.0.
		if(scaledLineWidth < 1.0f){
			scaledLineWidth = 1.f;
		}
		float drawWidth = (width * 2.f);
		// The side is the truncated double width, so width 40 gives an 80 by 80 bitmap; the
		// positions below are fractions of drawWidth or width.
		int penWidth = (int)drawWidth;

		// Canvasとビットマップの作成
		Bitmap bmp = Bitmap.createBitmap( penWidth, penWidth, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		// Paint
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// ペンの色セット
		int alpha = (int)(penStyle.getLineAlpha() * 255.0f);
		int penColor = penStyle.getLineColor();
		// The style alpha is scaled by 255 and truncated (0.5 gives 127), and the line colour's
		// own alpha byte is discarded.
		paint.setColor(Color.argb( alpha, Color.red(penColor), Color.green(penColor), Color.blue(penColor)));
		// Penの塗りつぶし
		paint.setStyle(Paint.Style.FILL);

		//Penの描画
		if( penStyle.getType().equals("shapepen") ||
			penStyle.getType().equals("shapemarkerpen") ||
			penStyle.getType().equals("standard") ||
			penStyle.getType().equals("markerpen")){
			// Only this pen id gets a dash pattern that follows the width: width 4 gives dashes of
			// 6 and gaps of 5.
			if(penStyle.isPenId() && penStyle.getPenId().equals("com.zenvitec.pen.builtin.standard2")){
				float [] f = new float[2];
				f[0] = scaledLineWidth+2;
				f[1] = scaledLineWidth+1;
				paint.setPathEffect( new DashPathEffect( f, 0) );
			}
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(scaledLineWidth);          // 太さセット

			// The line spans the middle half at mid-height: for drawWidth 80 it runs from x 20 to
			// x 60 at y 40.
			float margin = drawWidth * 0.25f;
			Path path = new Path();
			path.moveTo( margin, drawWidth * 0.5f);
			path.lineTo( drawWidth - margin, drawWidth * 0.5f);
			// Switched to STROKE because filling a straight open path covers no area and would
			// draw nothing.
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, paint);
		}
		else if(penStyle.getType().equals("calligraphy")){
			// Paired with the restore below so the translation does not shift the gradient shader
			// of the gradation pass.
			canvas.save();
			float size = 0.7f * width;
			float offset = width * 0.3f;
			canvas.translate(offset, offset);
			// The angle is converted from degrees; dx and dy move the points by half the scaled
			// width along it, so angle 0 with width 4 gives dx -2, dy 0 and angle 90 gives about
			// dx 0, dy 2.
			double rad = penStyle.penAngle * 3.1415927f / 180.0f;
			float dx = -scaledLineWidth * (float)Math.cos(rad) / 2.f;
			float dy = (float)Math.sin(rad) * scaledLineWidth / 2.f;
			CalligraphyFactory factory = new CalligraphyFactory();
			List<PointF> list = new ArrayList<PointF>();
			if(isDatarize){
				// サンプル座標は初回の値でキャッシュする
				if(_samplePoints.size()==0){
					// Each pair becomes (x * size + sampleDx, y * size + sampleDy), moving the
					// curve left by a tenth and down by three tenths of size on top of the pen
					// offset.
					float sampleDx = (float)(dx - size * 0.1);
					float sampleDy = (float)(dy + 0.3 * size);
					for (int i=0; i<_sample.length; i+=2){
						_samplePoints.add(new PointF( _sample[i] * size + sampleDx,
								          			  _sample[i+1] * size + sampleDy ));
					}
				}
				list = _samplePoints;
			}
			else {
				// With width 40 (size 28, dx and dy 0) the points are (5.6, 25.2), (16.8, 47.6),
				// (28, 28), (39.2, 8.4), (50.4, 30.8), then moved 12 pixels by the translation.
				list.add(new PointF( 0.2f*size + dx, 0.9f*size + dy ));
				list.add(new PointF( 0.6f*size + dx, 1.7f*size + dy ));
				list.add(new PointF( 1.0f*size + dx, 1.0f*size + dy ));
				list.add(new PointF( 1.4f*size + dx, 0.3f*size + dy ));
				list.add(new PointF( 1.8f*size + dx, 1.1f*size + dy ));
			}
			
			// The factory takes the points first, then the width, angle and rate, then is reset
			// and solved; its shapes are filled with the pen paint, whose style is still FILL.
			factory.init(list);
			factory.penWidth = scaledLineWidth;
			factory.penAngle = penStyle.penAngle;
			factory.penRate  = penStyle.penRate;
			factory.type = 1;
			factory.roiReset();
			factory.solve();
			for(Path p : factory.shapes ){
				canvas.drawPath( p, paint );
			}
			canvas.restore();
		}
		else if(penStyle.getType().equals("fountainpen")){
			
			Bitmap srcBmp = NtPenPreview.getInstance(false).createPenPreview(penStyle, scaledLineWidth, width);
			
			// Canvas に設定
			Rect srcRect = new Rect(0, 0, penWidth, penWidth);
			Rect dstRect = new Rect(srcRect);
			
			// The left edge moves right by a tenth of the side times the unscaled line width over
			// 20: side 80 with line width 10 gives 4, so the image is squeezed into x 4 to 80.
			if(penStyle.beginRun>1){
				// 線幅に応じて描画先の左端をずらす
				float leftOffset = srcRect.right*0.1f*penStyle.getLineWidth()/20f;
				dstRect = new Rect(
						(int)(srcRect.left+leftOffset),
						srcRect.top,
						srcRect.right,
						srcRect.bottom );
			}
			canvas.drawBitmap(srcBmp, srcRect, dstRect, paint);
		}
		
        List<Integer> inkColors = penStyle.getInkColors();
		// At least two ink colours are required, and only the first two are used.
		if( inkColors != null && inkColors.size() > 1 && penStyle.getInkType().equals("gradation") ){
			// グラデーション変更
			paint.setAlpha( 255 );
			// 描画済みのペン部分にのみグラデーションを適用する。
			paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
			// start/endカラーセット
			int startColor = inkColors.get(0);
			int endColor = inkColors.get(1);
			// Both ends are forced opaque, and the paint alpha was set to 255, so the SRC_IN
			// result takes the gradient's colour and keeps the coverage of the pixels already
			// drawn.
			int startGradationColor = Color.argb( 255, Color.red(startColor), Color.green(startColor), Color.blue(startColor));
			int endGradationColor   = Color.argb( 255, Color.red(endColor), Color.green(endColor), Color.blue(endColor));

			// The gradient runs horizontally from 10% to 90% of the side (x 8 to 72 for 80); CLAMP
			// fills each end with its colour.
			Point startPoint = new Point((int)(drawWidth*0.1f), 0);
			Point endPoint = new Point((int)(drawWidth*0.9f), 0);
			paint.setShader( new LinearGradient( startPoint.x, startPoint.y,
					endPoint.x,   endPoint.y,
					startGradationColor,
					endGradationColor,
					Shader.TileMode.CLAMP ) );

			// drawPaint covers the whole canvas, but SRC_IN leaves transparent pixels transparent,
			// so only the drawn stroke is recoloured.
			canvas.drawPaint( paint );
		}
		
		return bmp;
	}
	
	/**
	 * Maps the raw line width in four steps: up to 1 gives 1, up to 5 gives 3, up to 15 gives 5
	 * and larger gives 7. Calligraphy with width 10 thus yields 5 × 1.5 = 7.5. The negated first
	 * test sends NaN to the largest step.
	 */
	public static float getPenPreviewWeight(NtPenStyle penStyle){
		float lineWeight = 1.f;
		if(!(penStyle.lineWidth<=1.f)){
			if(penStyle.lineWidth<=5.f){
				lineWeight = 3.f;
			}
			else if(penStyle.lineWidth<=15.f){
				lineWeight = 5.f;
			}
			else {
				lineWeight = 7.f;
			}
		}
		
		// カリグラフィ・万年筆の時はweightを1.5倍にする
		String penType = penStyle.getType();
		if( penType.equals("calligraphy") ||
			penType.equals("fountainpen")) {
			lineWeight *= 1.5f;
		}
		
		return lineWeight;
	}
}
