/*
 * Builds the small square bitmaps used as pen previews and selector buttons. CreatePenPreview
 * draws a sample stroke for a pen style, choosing how to draw it from the style's type string, and
 * then can recolor that stroke with a two-color gradient. CreatePenButton, CreatePalletButton and
 * CreateShapePenButton each draw a background drawable scaled to the button and lay an overlay
 * image on top of it. Every resource image is decoded through Compress, which uses the application
 * context. The only shared state is the static list of calligraphy sample points: the first
 * full-size calligraphy preview fills it, and later previews reuse it.
 */
package com.zenvitec.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.util.Log;

import com.zenvitec.ci.CalligraphyFactory;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.nt.NtShapePenSettings;
import com.zenvitec.nt.share.NtPenPreview;
import com.zenvitec.nt.share.NtPenStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * ペンの線プレビュー作成クラス
 */
public class HoverSelector {
	/**
	 * Scaled calligraphy points shared by all calls. CreatePenPreview fills this list only while
	 * it is empty, so every later full-size calligraphy preview reuses the points computed from
	 * the first call's section width, stroke width and pen angle.
	 */
	static List<PointF> _samplePoints = new ArrayList<PointF>();
	/**
	 * Flat list of x,y pairs in units of the scaled section radius. Even indexes hold x and odd
	 * indexes hold y, so the length must stay even for the pairing loop that reads it.
	 */
	static float[] _sample = {0.855752f,0.0848274f,0.852864f,0.1364064f,0.84454f,0.1873908f,0.839658f,0.2172894f,
		0.831654f,0.2464426f,0.814482f,0.3090006f,0.785168f,0.3862616f,0.728966f,0.534387f,0.6338722f,
		0.739865f,0.5816232f,0.852765f,0.5402962f,0.927515f,0.4987182f,1.002719f,0.3979986f,1.160917f,
		0.357215f,1.224975f,0.3233712f,1.273249f,0.287309f,1.324687f,0.2660014f,1.350867f,0.240564f,
		1.382123f,0.2210498f,1.401119f,0.1809674f,1.440141f,0.1431186f,1.467155f,0.1261554f,1.479261f,
		0.1103914f,1.486629f,0.0920156f,1.495219f,0.0820564f,1.496579f,0.0672832f,1.498597f,0.0561698f,
		1.494863f,0.043383f,1.490567f,0.0331986f,1.479747f,0.0232092f,1.469133f,0.0155524f,1.449031f,
		0.0089882f,1.431797f,0.0042026f,1.394823f,0.0002162f,1.364021f,0.000102f,1.314539f,0f,1.270301f,
		0.0042026f,1.226265f,0.0085896f,1.180297f,0.0153192f,1.149535f,0.028937f,1.087281f,0.0523414f,
		1.024023f,0.070396f,0.975227f,0.0997998f,0.918291f,0.1119158f,0.894831f,0.1255502f,0.874497f,
		0.141039f,0.851397f,0.1520196f,0.839665f,0.1671126f,0.823535f,0.179966f,0.815345f,0.1963736f,
		0.804889f,0.209409f,0.802247f,0.2261236f,0.798859f,0.2366556f,0.802751f,0.2473302f,0.806697f,
		0.2599768f,0.821985f,0.2842308f,0.866263f,0.357177f,1.037333f,0.4301234f,1.208405f,0.5027492f,
		1.344329f,0.5412642f,1.405039f,0.5806806f,1.449011f,0.6177098f,1.490319f,0.6554052f,1.518497f,
		0.6885532f,1.543275f,0.718956f,1.556135f,0.744264f,1.566841f,0.775994f,1.571655f,0.802688f,
		1.575705f,0.837446f,1.573835f,0.870912f,1.572035f,0.906438f,1.563905f,0.941124f,1.555967f,
		0.975196f,1.542109f,1.005602f,1.529741f,1.03548f,1.511817f,1.061784f,1.496037f,1.08704f,1.475389f,
		1.110396f,1.456295f,1.132496f,1.432563f,1.152104f,1.411509f,1.172784f,1.383199f,1.190848f,
		1.358469f,1.209126f,1.327395f,1.227796f,1.295659f,1.242552f,1.264147f,1.259464f,1.228035f,
		1.271646f,1.193329f,1.285862f,1.152825f,1.293936f,1.117325f,1.30949f,1.048949f,1.31998f,0.958029f,
		1.324626f,0.917753f,1.32577f,0.872561f,1.327028f,0.822879f,1.3241f,0.774255f,1.320514f,0.714763f,
		1.312498f,0.6624078f,1.302742f,0.5987016f,1.289954f,0.5515094f,1.276182f,0.5006864f,1.255516f,
		0.4505404f,1.236444f,0.4042606f,1.208252f,0.3534662f,1.17781f,0.2986194f,1.14886f,0.2587938f,
		1.111198f,0.2069834f,1.07775f,0.1738288f,1.036206f,0.1326494f,0.991016f,0.1025268f,0.940616f,
		0.0689328f,0.88508f,0.0463206f,0.82509f,0.0218956f,0.764626f,0.0109622f,0.704f,0f,0.6408298f,
		0.0020018f,0.5838498f,0.0038072f,0.5272366f,0.0175012f,0.4769374f,0.0296678f,0.4352156f,0.0499534f,
		0.3950616f,0.0694766f,0.3669624f,0.0933238f,0.3389166f,0.1171258f,0.3164334f,0.149853f,0.294914f,
		0.181177f,0.2797608f,0.2212558f,0.264197f,0.2624204f,0.261337f,0.2938696f,0.2582654f,0.327646f,
		0.2652822f,0.3525784f,0.2714544f,0.3745094f,0.2900998f,0.4000658f,0.3048106f,0.420229f,0.3365088f,
		0.4470688f,0.3651938f,0.4713574f,0.404762f,0.4951216f,0.4430662f,0.5181264f,0.4851224f,0.5357676f,
		0.5188718f,0.5499242f,0.5673682f,0.563578f,0.5986824f,0.5723944f,0.6522568f,0.5828112f,0.701942f,
		0.592472f,0.746164f,0.5980888f,0.799648f,0.6048822f,0.857132f,0.6082602f,0.918128f,0.6118446f,
		0.987576f,0.611651f,1.06771f,0.6114276f,1.126278f,0.6072714f,1.197182f,0.60224f,1.26737f,
		0.5916712f,1.332686f,0.581836f,1.41546f,0.5633766f,1.496218f,0.5453662f,1.56038f,0.5263632f,
		1.629214f,0.505977f,1.68612f,0.4838806f,1.741318f,0.4624478f,1.795574f,0.4356664f,1.927002f,
		0.3707916f,2.05228f,0.2947174f};

	/**
	 * Maps the pen's line width to a preview weight in four steps. A width up to 1 gives 1, up to
	 * 5 gives 3, up to 15 gives 5, and anything wider gives 7. For example, a width of 10 gives 5.
	 * CreatePenPreview later multiplies this weight by density.
	 */
	public static float getPenPreviewWeight(NtPenStyle _penStyle){
		float weight;
		// ペンサイズによりプレビュー線の太さを変更する
		if(_penStyle.lineWidth <= 1){
			weight = 1;
		} else if(_penStyle.lineWidth <= 5) {
			weight = 3;
		} else if(_penStyle.lineWidth <= 15){
			weight = 5;
		} else {
			weight = 7;
		}
		return weight;
	}

	/**
	 * Returns a square bitmap whose side is _section_w * 2, truncated to int; a _section_w of 40
	 * gives 80 by 80. _fullSize matters only for calligraphy pens. A type that matches no branch
	 * leaves the bitmap transparent, and the gradation pass then has nothing to color.
	 */
	public static Bitmap CreatePenPreview(NtPenStyle _penStyle, float _weight, float _section_w, float _density,boolean _fullSize){
		// The weight is scaled to pixels and floored at 1, so a thin pen on a low-density screen
		// still gets a stroke at least one pixel wide.
		_weight = _weight * _density;
		if(_weight < 1){
			_weight = 1;
		}
		float _radius = _section_w * 2;
		int _width = (int) (_radius);
		int _height = (int) (_radius);
		Bitmap _bitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
		Canvas _canvas = new Canvas(_bitmap);
		Paint _paint = new Paint();
		_paint.setAntiAlias(true);

		// Line alpha is a fraction scaled to 0..255; for example, 0.5 gives 127 after truncation.
		// The color's own alpha is dropped and replaced by this value.
		int _alpha = (int) (_penStyle.getLineAlpha() * 255.0f);
		int _color = _penStyle.getLineColor();
		int _r = Color.red(_color);
		int _g = Color.green(_color);
		int _b = Color.blue(_color);
		_paint.setColor(Color.argb(_alpha, _r, _g, _b));
		_paint.setStyle(Paint.Style.FILL);

		if(_penStyle.getType().equals("shapepen") || 
				_penStyle.getType().equals("shapemarkerpen")){
			// The tinted shape image already has the preview's square size, so the source and
			// destination rects are the same and the image is copied 1:1.
			Bitmap _software_bitmap = createShapePenImage(_color,_alpha,_width);
			Rect _pdest = new Rect(0,0,_width,_height);
			_canvas.drawBitmap(_software_bitmap, _pdest, _pdest, _paint);

		}else if(_penStyle.getType().equals("standard") || 
				_penStyle.getType().equals("markerpen")){
			// ペンIDがあるか、ペンID=（ペンの太さが２Ｂ）であるか
			// １Ｂ or ２Ｂ を判定
			if(_penStyle.isPenId() && _penStyle.getPenId().equals("com.zenvitec.pen.builtin.standard2")){
				// The second standard pen draws dashed. With weight 3, each dash is 5 px on and 4
				// px off, and the round cap set below lengthens each dash.
				float[] intervals = {2 + _weight, 1 + _weight};
				_paint.setPathEffect(new DashPathEffect(intervals, 0));
			}
			_paint.setStrokeCap(Paint.Cap.ROUND);
			_paint.setStrokeWidth(_weight);
			// Path の移動
			Path _path = new Path();
			// Draws a horizontal stroke across the middle half of the bitmap. For an 80 px side it
			// runs from (20,40) to (60,40).
			_path.moveTo(_radius * 0.25f, _radius * 0.5f);
			// Path の線を引く
			_path.lineTo(_radius * 0.75f, _radius * 0.5f);

			// The path is a single open line, so it must be stroked; a fill would enclose no area
			// and draw nothing.
			_paint.setStyle(Paint.Style.STROKE);
			// Path の描画
			_canvas.drawPath(_path, _paint);

		}else if(_penStyle.getType().equals("calligraphy")){

			// Save and restore bracket the translate below, so the gradation pass after this
			// branch draws in untranslated coordinates.
			_canvas.save();
			float _sc = 0.7f;
			// Points are placed on a section 70% the size of _section_w, and the canvas is shifted
			// by 30% of _section_w on both axes.
			float _section_r = (_section_w * _sc);
			float _offset_w = (_section_w * 0.3f);

			_canvas.translate(_offset_w, _offset_w);
			float _strokeWidth = _weight;
			// The pen angle is in degrees. _dx and _dy shift every point by half the stroke width
			// along that angle, with x negated. For angle 0 and width 4, _dx is -2 and _dy is 0.
			double _rad = _penStyle.penAngle * 3.1415927f / 180.0f;
			float _dx = -_strokeWidth * (float) Math.cos(_rad) / 2.0f;
			float _dy = (float) Math.sin(_rad) * _strokeWidth / 2.0f;
			List<PointF> _points = new ArrayList<PointF>();

			if(_fullSize){

				if(_samplePoints.size() == 0){
					// Beyond the angle offset, the sample is also moved down by 0.3 and left by
					// 0.1 of the section radius.
					float _offset_y = (float) (_dy + 0.3 * _section_r);
					float _offset_x = (float) (_dx - _section_r * 0.1);
					for(int i=0;i < _sample.length;i+=2){
						float _x = _sample[i] * _section_r + _offset_x;
						float _y = _sample[i+1] * _section_r + _offset_y;
						_samplePoints.add(new PointF(_x,_y));
					}
				}
				_points = _samplePoints;
			}else{
				// サンプル表示（円盤に収める）
				_points.add(new PointF(_section_r * 0.2f + _dx, _section_r * 0.9f + _dy));
				_points.add(new PointF(_section_r * 0.6f + _dx, _section_r * 1.7f + _dy));
				_points.add(new PointF(_section_r * 1.0f + _dx, _section_r * 1.0f + _dy));
				_points.add(new PointF(_section_r * 1.4f + _dx, _section_r * 0.3f + _dy));
				_points.add(new PointF(_section_r * 1.8f + _dx, _section_r * 1.1f + _dy));
			}

			// Pen width, angle and rate are set after init and before roiReset and solve. The
			// outline paths that solve leaves in shapes are then filled with the FILL paint set
			// above.
			CalligraphyFactory _calligraphy = new CalligraphyFactory();
			_calligraphy.init(_points);
			_calligraphy.penWidth = _strokeWidth;
			_calligraphy.penAngle = _penStyle.penAngle;
			_calligraphy.penRate = _penStyle.penRate;
			_calligraphy.type = 1;
			_calligraphy.roiReset();
			_calligraphy.solve();
			for (Path _p : _calligraphy.shapes) {
				_canvas.drawPath(_p, _paint);
			}

			_canvas.restore();

		}else if(_penStyle.getType().equals("fountainpen")){
			Bitmap _bitmap_wrk;
			// The fountain pen preview comes ready-made from NtPenPreview and is drawn into the
			// full square.
			_bitmap_wrk = NtPenPreview.getInstance(false).createPenPreview(_penStyle, _weight, _section_w);
			Rect _srect = new Rect(0,0,_width,_height); // rect of former
			Rect _crect = new Rect(_srect);
			// When beginRun is above 1, the destination's left edge moves right by 10% of the
			// width, scaled by lineWidth / 20, and the image is squeezed into the remaining space.
			// For an 80 px side and line width 10, the left edge becomes 4.
			if(_penStyle.beginRun > 1){
				// ペンごとの起筆長のペン幅に対する割合を算出
				float _lineWidth = _penStyle.getLineWidth();
				float _x = _srect.right * 0.1f * _lineWidth / 20.0f;
				_crect.left = (int) (_x);
			}
			_canvas.drawBitmap(_bitmap_wrk,_srect,_crect, _paint);
		}

		// グラデーション対応設定
		List<Integer> _inks = _penStyle.getInkColors();
		// Gradation needs at least two ink colors, and only the first two are used.
		if(_inks != null && _inks.size()>1){
			if(_penStyle.getInkType().equals("gradation")){
				// Full alpha on the paint and opaque end colors mean that transparency comes only
				// from the stroke already on the bitmap, through the SRC_IN mode set next.
				_paint.setAlpha(255);

				// 透明値のみ取り出す
				_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

				// グラデーションのスタート・エンドの色を設定
				int _c0 = _inks.get(0);
				int _c1 = _inks.get(1);

				int _c0a = 255 * 1;
				_r = Color.red(_c0);
				_g = Color.green(_c0);
				_b = Color.blue(_c0);
				_c0 = Color.argb(_c0a, _r, _g, _b);

				_c0a = 255 * 1;
				_r = Color.red(_c1);
				_g = Color.green(_c1);
				_b = Color.blue(_c1);
				_c1 = Color.argb(_c0a, _r, _g, _b);

				// グラデーションのスタート・エンドの位置を設定
				Point _p0 = new Point((int)(_radius * 0.1f), 0);
				// The gradient runs horizontally from 10% to 90% of the width and is clamped, so
				// the outer tenths take the end colors. For 80 px it spans x = 8 to 72.
				Point _p1 = new Point((int)(_radius * 0.9f), 0);

				LinearGradient gradient = new LinearGradient(_p0.x, _p0.y, _p1.x, _p1.y, _c0, _c1, Shader.TileMode.CLAMP);
				_paint.setShader(gradient);
				// drawPaint covers the whole canvas, but under SRC_IN only pixels that already
				// have coverage take the gradient; the transparent background stays transparent.
				_canvas.drawPaint(_paint);
			}
		}

		return _bitmap;
	}

	/**
	 * Returns a _width by _width bitmap of the shape_pen drawable, scaled to fill it. The SRC_IN
	 * rectangle fill then keeps the drawable's coverage and replaces its color with lineColor at
	 * lineAlpha, so transparent areas stay transparent.
	 */
	static Bitmap createShapePenImage(int lineColor, int lineAlpha,int _width){
		// ペイントを作成して渡す
		Bitmap _paint_bitmap = Bitmap.createBitmap(_width, _width, Bitmap.Config.ARGB_8888);
		Canvas _paint_canvas = new Canvas(_paint_bitmap);
		Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		// ペンのベースイメージを抽出
		Bitmap _penImage = Compress(R.drawable.shape_pen);
		Rect _srect = new Rect(0,0,_penImage.getWidth(),_penImage.getHeight());
		Rect _crect = new Rect(0,0,_width,_width);
		_paint_canvas.drawBitmap(_penImage, _srect, _crect, _paint);

		// 色の置き換え
		_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int _r = Color.red(lineColor);
		int _g = Color.green(lineColor);
		int _b = Color.blue(lineColor);
		Path _path = new Path();
		_path.addRect(0, 0,_width, _width, Path.Direction.CCW);
		_paint.setColor(Color.argb(lineAlpha, _r, _g, _b));
		_paint.setStyle(Paint.Style.FILL);
		_paint_canvas.drawPath(_path, _paint);

		return _paint_bitmap;
	}

	/**
	 * Builds the button for the pen at index _driver in the master settings. The background
	 * drawable is chosen from the pen's line and ink colors and scaled to the button, and the pen
	 * preview is drawn over it. Half the button width is passed as the section width, so the
	 * preview has exactly the button's size (96 gives 96 by 96) and is drawn 1:1. Density is
	 * doubled for the stroke weight. Any exception is logged and null is returned.
	 */
	public static Bitmap CreatePenButton(int _driver,float _button_w, float _density){
		int _width = (int) _button_w;
		int _height = (int) _button_w;
		try{
			NtPenStyle _penStyle = NtShapePenSettings.getMasterPenSettings().getPenAt(_driver) ;
			Bitmap _button = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
			Canvas _button_canvas = new Canvas(_button);
			Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

			int _resId = NtInkManager.penPreviewBackgroundId(_penStyle.getLineColor(), _penStyle.getInkColors());
			Bitmap _background_bitmap = Compress(_resId);
			Rect _srect = new Rect(0,0,_background_bitmap.getWidth(),_background_bitmap.getHeight());
			Rect _crect = new Rect(0,0,_width,_height);
			// 背景描画
			_button_canvas.drawBitmap(_background_bitmap, _srect, _crect, _paint);

			// ペンのプレビューを作成する
			float _weight = getPenPreviewWeight(_penStyle);
			float _section_w = _button_w /2;
			float _penDensity = _density * 2.0f;
			Bitmap _bitmap = CreatePenPreview(_penStyle,_weight,_section_w,_penDensity,false);

			_srect = new Rect(0,0,_bitmap.getWidth(),_bitmap.getHeight());
			_crect = _srect;

			// ペンプレビューを重ね合わせ
			_button_canvas.drawBitmap(_bitmap, _srect, _crect, _paint);
			return _button;
		}catch (Exception e) {
			Log.e("Hover@CreatePenButton", e.toString());
			return null;
		}
	}

	/**
	 * Draws the frame drawable, scaled to the button square, and then lays the _resID image over
	 * it. That image is drawn unscaled, at its decoded size, from the top-left corner. If anything
	 * throws, the error is logged and null is returned.
	 */
	public static Bitmap CreatePalletButton(int _resID,float _button_w, float _density){
		int _width = (int) _button_w;
		int _height = (int) _button_w;
		try{

			Bitmap _button = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
			Canvas _button_canvas = new Canvas(_button);
			Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

			int _resId = R.drawable.hoverselector_pen_preview_frame;
			Bitmap _background_bitmap = Compress(_resId);
			Rect _srect = new Rect(0,0,_background_bitmap.getWidth(),_background_bitmap.getHeight());
			Rect _crect = new Rect(0,0,_width,_height);
			// 背景描画
			_button_canvas.drawBitmap(_background_bitmap, _srect, _crect, _paint);

			Bitmap _bitmap = Compress(_resID);
			_srect = new Rect(0,0,_bitmap.getWidth(),_bitmap.getHeight());
			_crect = _srect;

			// ボタンを重ね合わせ
			_button_canvas.drawBitmap(_bitmap, _srect, _crect, _paint);

			return _button;
		}catch (Exception e) {
			Log.e("HoverCreatePalletButton", e.toString());
			return null;
		}

	}

	// リソースID から画像を読み込む
	private static Bitmap Compress(int resid){
		// リソースIDを元に装飾画像を１つ読み込む
		Resources res = CmUtils.getApplicationContext().getResources();
		// Decoding goes through the application context from CmUtils, so these helpers need no
		// context from the caller. BitmapFactory returns null when the resource cannot be decoded.
		return BitmapFactory.decodeResource(res, resid);
	}


	/**
	 * Draws both bitmaps into a new square whose side is the first bitmap's width. _topBitmap is
	 * drawn first and _bottomBitmap second, so the second argument ends up painted over the first.
	 * Both are read through the same width-by-width source rect. If anything throws, the error is
	 * logged and null is returned.
	 */
	public static Bitmap margBitmap(Bitmap _topBitmap, Bitmap _bottomBitmap){
		try{
			int _width = _topBitmap.getWidth();
			int _height = _width;
			Bitmap _button = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
			Canvas _button_canvas = new Canvas(_button);
			Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

			Rect _srect = new Rect(0,0,_width,_height);
			Rect _crect = new Rect(0,0,_width,_height);
			// 背景描画
			_button_canvas.drawBitmap(_topBitmap, _srect, _crect, _paint);
			_button_canvas.drawBitmap(_bottomBitmap, _srect, _crect, _paint);

			return _button;
		}catch (Exception e) {
			Log.e("Hover@CreatePenButton", e.toString());
			return null;
		}
	}

	/**
	 * Draws the frame drawable and then the shape pen image, both sized to the button. The image
	 * is tinted opaque black, or opaque red when _penSelect is true. If anything throws, the error
	 * is logged and null is returned.
	 */
	public static Bitmap CreateShapePenButton(float _button_w,float _density,boolean _penSelect){
		int _width = (int) _button_w;
		int _height = (int) _button_w;
		try{
			Bitmap _button = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
			Canvas _button_canvas = new Canvas(_button);
			Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

			int _resId = R.drawable.hoverselector_pen_preview_frame;
			Bitmap _background_bitmap = Compress(_resId);
			Rect _srect = new Rect(0,0,_background_bitmap.getWidth(),_background_bitmap.getHeight());
			Rect _crect = new Rect(0,0,_width,_height);
			// 背景描画
			_button_canvas.drawBitmap(_background_bitmap, _srect, _crect, _paint);

			int _alpha = (int) (1 * 255.0f);
			int _color = Color.argb(_alpha, 0, 0, 0);
			if(_penSelect){
				_color = Color.argb(_alpha, 255, 0, 0);
			}

			// ペンプレビューを作成する
			Bitmap _bitmap = createShapePenImage(_color,_alpha,_width);
			_srect = new Rect(0,0,_bitmap.getWidth(),_bitmap.getHeight());
			_crect = _srect;

			// ペンプレビューを重ね合わせ
			_button_canvas.drawBitmap(_bitmap, _srect, _crect, _paint);

			return _button;
		}catch (Exception e) {
			Log.e("CreateShapePenButton", e.toString());
			return null;
		}
	}
}
