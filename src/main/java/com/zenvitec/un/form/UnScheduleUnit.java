/*
 * Draws a calendar-style form into the form sprite from model properties: a monthly grid, a
 * twelve-month strip, or a single week down one column. For the monthly and weekly layouts it also
 * gives the page controller the page rectangle of each date's cell. updateFormSprite picks the
 * layout from the "type" property. Each layout reads the year, month or week number and the start
 * weekday, and uses the static date helpers to work out the date in the top-left cell. It then
 * draws grid lines, header labels and date labels with the line styles built in init, so init must
 * run before any drawing. collectDescription separately builds a static summary map from the same
 * properties.
 */
package com.zenvitec.un.form;

import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.WebColor;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Paint;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UnScheduleUnit extends UnFormBase {
	
	public static final String MODELTYPE = "$schedule";
	
	public class ModelDef extends NtUnitController.ModelDef {
		public final int VERSION_LATEST = 1;
	}
	
	/**
	 * The three line styles are read from the model under the "bl-", "gl-" and "ml-" prefixes in
	 * init. The drawing code applies gl to grid lines, ml to the short lines under date numbers,
	 * and bl to the outer border.
	 */
	UnFormLineStyle m_bl_style;
	UnFormLineStyle m_gl_style;
	UnFormLineStyle m_ml_style;

	public enum CAL_TYPE {
		MONTHLY,
		YEARLY,
		WEEKLY,
	};
	
	/**
	 * Maps the "type" property to a layout: "yearly" and "weekly" select those layouts, and null
	 * or any other value gives MONTHLY.
	 */
	public static
	CAL_TYPE calenderType(IModel aModel) {
		String s = aModel.getPropertyAsString("type");
		
		if (s == null) {
			return CAL_TYPE.MONTHLY;
		}
		else if ("yearly".equals(s)) {
			return CAL_TYPE.YEARLY;
		}
		else if ("weekly".equals(s)) {
			return CAL_TYPE.WEEKLY;
		}
		else {
			return CAL_TYPE.MONTHLY;
		}
	}
	
	/**
	 * Builds a map only for MONTHLY and YEARLY, and only when year and month are both non-zero;
	 * WEEKLY or a zero year or month returns null. Both kinds store the start weekday under "csd".
	 * Monthly keeps the month under "cm", while yearly keeps it under "csm" as the first of its
	 * twelve months.
	 */
	public static
	Map<String, Object>
	collectDescription(IModel aModel) {
		
		int		year		= aModel.getPropertyAsInt("year", 0);
		int		month		= aModel.getPropertyAsInt("month", 0);
		int		start		= aModel.getPropertyAsInt("startDayOfTheWeek", 0);
		CAL_TYPE calType	= calenderType(aModel);
		
		switch (calType) {
		case MONTHLY:
			if (year != 0 && month != 0) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("type", UnBGFormUnit.FORMDESC_VAL_TYPE.FORMDESC_VAL_TYPE_CALENDER_MONTHLY);
				map.put("cy", year);
				map.put("cm", month);
				map.put("csd", start);
				// GregorianCalendar months are zero-based, hence month - 1. The title is the full
				// English month name followed by the year, so month 3 gives "March" and then the
				// year.
				GregorianCalendar cal = new GregorianCalendar(year, month - 1, 1);
				map.put("ct", String.format(Locale.ENGLISH, "%1$tB %1$tY", cal, cal));
				return map;
			}
			break;
			
		case YEARLY:
			if (year != 0 && month != 0) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("type", UnBGFormUnit.FORMDESC_VAL_TYPE.FORMDESC_VAL_TYPE_CALENDER_YEARLY);
				map.put("cy", year);
				map.put("csm", month);
				map.put("csd", start);
				// The yearly title is just the year number.
				map.put("ct", String.format("%d", year));
				return map;
			}
			break;
			
		default:
			break;
		}
		return null;
	}
	
	public UnScheduleUnit(ControllerContext aCtx, IModel aModel, String aTypeName) {
		super(aCtx, aModel, aTypeName);
	}
	
	protected void init(ControllerContext aCtx) {
		super.init(aCtx);
		
		// Each of the three line styles gets this same extra entry mapping "style" to SOLID,
		// passed together with its property prefix.
		Map<String, Object> additional = new HashMap<String, Object>();
		additional.put("style", UnFormLineStyle.LineStyle.SOLID);

		m_bl_style = new UnFormLineStyle(_model, "bl-", additional);
		m_gl_style = new UnFormLineStyle(_model, "gl-", additional);
		m_ml_style = new UnFormLineStyle(_model, "ml-", additional);
	}
	
	protected void initAfter(ControllerContext aCtx, int aAttachingCount) {
		super.initAfter(aCtx, aAttachingCount);
	}
	
	public List		month_label()	{ return _model.getPropertyAsList("month-label-label"); }
	public List		month_fontName(){ return _model.getPropertyAsList("month-label-fontName"); }
	public List		month_fontSize(){ return _model.getPropertyAsList("month-label-fontSize"); }
	public List		month_textColor(){ return _model.getPropertyAsList("month-label-textColor"); }
	public List		month_textAlpha(){ return _model.getPropertyAsList("month-label-textAlpha"); }
	public List		lb_label()		{ return _model.getPropertyAsList("lb-label"); }
	public List		lb_fontName()	{ return _model.getPropertyAsList("lb-fontName"); }
	public List		lb_fontSize()	{ return _model.getPropertyAsList("lb-fontSize"); }
	public List		lb_textColor()	{ return _model.getPropertyAsList("lb-textColor"); }
	public List		lb_textAlpha()	{ return _model.getPropertyAsList("lb-textAlpha"); }
	public List		lb_fillColor()	{ return _model.getPropertyAsList("lb-fillColor"); }
	public List		lb_fillAlpha()	{ return _model.getPropertyAsList("lb-fillAlpha"); }
	public List		dl_fontSize()	{ return _model.getPropertyAsList("dl-fontSize"); }
	public List		dl_textColor()	{ return _model.getPropertyAsList("dl-textColor"); }
	public List		dl_textAlpha()	{ return _model.getPropertyAsList("dl-textAlpha"); }
	/**
	 * When the model has no value, this defaults to 10 mm expressed in points. The label height,
	 * marker offset and marker width getters use the same default.
	 */
	public float	month_width()	{
										float d = DfUtility.pointFromMm(10f);
										return (float)_model.getPropertyAsDouble("month-label-width", d);
									}
	public MMJHAlign month_halign() {
										// Alignment codes are stored as ints, default to 2, and
										// are converted by valueOf.
										return MMJHAlign.valueOf(_model.getPropertyAsInt("month-label-halign", 2));
									}
	public MMJVAlign month_valign() {
										return MMJVAlign.valueOf(_model.getPropertyAsInt("month-label-valign", 2));
									}
	public float	lb_height()		{
										float d = DfUtility.pointFromMm(10f);
										return (float)_model.getPropertyAsDouble("lb-height", d);
									}
	public MMJHAlign lb_halign()	{
										return MMJHAlign.valueOf(_model.getPropertyAsInt("lb-halign", 2));
									}
	public MMJVAlign lb_valign()	{
										return MMJVAlign.valueOf(_model.getPropertyAsInt("lb-valign", 2));
									}

	/**
	 * Applies the same mapping as calenderType to this unit's own model.
	 */
	public CAL_TYPE type()			{
		String s = _model.getPropertyAsString("type");
		
		if (s == null) {
			return CAL_TYPE.MONTHLY;
		}
		else if ("yearly".equals(s)) {
			return CAL_TYPE.YEARLY;
		}
		else if ("weekly".equals(s)) {
			return CAL_TYPE.WEEKLY;
		}
		else {
			return CAL_TYPE.MONTHLY;
		}
	}
	public int 		year()			{ return _model.getPropertyAsInt("year", 0); }
	public int		month()			{ return _model.getPropertyAsInt("month", 0); }
	public int		startDayOfTheWeek()	{ return _model.getPropertyAsInt("startDayOfTheWeek", 0); }
	/**
	 * Week number used by the weekly layout; 0 turns off its date labels and rectangles.
	 */
	public int		weeks()			{ return _model.getPropertyAsInt("weeks", 0); }
	
	// Zeller's congruence for the 1st of the month (0 = Saturday)
	private static int calcFirstDayOfTheWeek(int y, int m) {
		// January and February count as months 13 and 14 of the previous year, so the leap day
		// falls at the end of the counted year.
		if (m == 1 || m == 2) {
			--y;
			m += 12;
		}
		// The terms y + y/4 - y/100 + y/400 add the Gregorian leap-day count to the year. For
		// positive years the result is in 0..6.
		return ((y + y / 4 + y / 400 - y / 100 + 26 * (m + 1) / 10 + 1) % 7);
	}
	public static int calcDaysOfMonth(int y, int m) {
		// Any month outside 1..12 falls through to 30 days.
		switch (m) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
				return 31;
			case 2:
				return (
					isLeapYear(y) ?
					29:
					28
				);
			default:
				return 30;
		}
	}
	public static boolean isLeapYear(int y){
	 	
		// Applies the Gregorian rule: a year divisible by 4 is leap, except a century not
		// divisible by 400. So 100 gives false and 400 gives true.
		if( y % 4 == 0 ) {
			if( y % 400 == 0 ) {
				return true;
			}else if( y % 100 == 0){
				return false;
			}
			return true;
		}
		return false;
	}
	// Date shown in the top-left cell; zero or negative means a day of the previous month
	private static int 
	topLeftDate(int aYear, int aMonth, int aStart) {

		// With start and the weekday both in 0..6, v ranges from -10 to 2. The folding moves it
		// into -5..1, so day 1 always lands in column 1 - result, which is 0..6. Example: weekday
		// 0 with start 0 gives v = -4, so day 1 is in column 5; weekday 6 gives -10, folded to -3,
		// so day 1 is in column 4.
		int v = aStart - calcFirstDayOfTheWeek(aYear,aMonth) - 4;

		if (v <= -6) {
			return (v+7);
		}
		else if (2 <= v) {
			return (v-7);
		}
		else {
			return v;
		}
	}
	
	public float	ml_voffset()	{
										float d = DfUtility.pointFromMm(10f);
										return (float)_model.getPropertyAsDouble("ml-voffset", d);
									}
	public float	ml_width()	{
										float d = DfUtility.pointFromMm(10f);
										return (float)_model.getPropertyAsDouble("ml-width", d);
									}
	
	protected void updateFormSprite(ControllerContext.MediaType aMediaType) {

		switch (this.type()) {
		case MONTHLY:
			updateFormSprite_Monthly(aMediaType);
			break;

		case YEARLY:
			updateFormSprite_Yearly(aMediaType);
			break;

		case WEEKLY:
			updateFormSprite_Weekly(aMediaType);
			break;

		default:
			break;
		}
	}
	
	protected void updateFormSprite_Monthly(ControllerContext.MediaType aMediaType) {

		float			cw			= this.getContentWidth();
		float			ch			= this.getContentHeight();
		int				columns;
		UnFormTextStyle	lb_style	= new UnFormTextStyle(lb_label(),   lb_fontName(), lb_fontSize(), lb_textColor(), lb_textAlpha());
		int				year, month, start, topleft;
		int				days, weeks, v;
		boolean			flag;

		columns = lb_style.getCount();
		year	= this.year();
		month	= this.month();
		start	= this.startDayOfTheWeek();
		flag	= (year != 0 && month != 0);
		if (flag) {
			topleft = topLeftDate(year, month, start);
			days    = calcDaysOfMonth(year, month);
			// days - topleft is the cell index of the last day, so weeks is its row and v its
			// column. Example: 31 days with topleft -4 gives 35, which is row 5, column 0.
			weeks   = (days - topleft) / 7;
			v       = (days - topleft) % 7;
		} else {
			// Without a year and month, a fixed six-row grid is drawn with no dates.
			topleft = weeks = days = 0;
			v       = 0;
		}

		Graphics gr = m_formSprite.getGraphics();
		m_gl_style.applyToGraphics(gr);
		
		float lbh = this.lb_height();
		// The six rows share the height left below the header band.
		float yp  = (ch - lbh) / 6.0f;
		float xp  = cw / columns;
		float y0;
		if (!flag) {
			y0 = lbh; 
			for (int i = 0; i < 6; i++) {
				gr.moveTo(0f, y0);
				gr.lineTo(cw, y0);
				y0 += yp;
			}
		} else {
			y0 = lbh; 
			for (int i = 0; i < 6; i++) {
				gr.moveTo(0f, y0);
				// Lines for rows up to the last day's row run full width. Lines below it stop at
				// the right edge of column v, the last day's column.
				if (i <= weeks) {
					gr.lineTo(cw, y0);
				} else {
					gr.lineTo((v + 1) * xp, y0);
				}
				y0 += yp;
			}
		}
		// Without dates, only the first two dividers reach the bottom, so the sixth row keeps two
		// cells. y0 is the top of that row.
		y0 = 5 * yp + lbh; 
		if (!flag) {
			float x0 = xp;
			for (int j = 0; j < columns - 1; j++) {
				gr.moveTo(x0,  0);
				gr.lineTo(x0, j < 2 ? ch : y0);
				x0 += xp;
			}
		} else {
			float y3, y4;
			y3 = weeks * yp + lbh; 
			y4 = (weeks + 1) * yp + lbh; 
			float x0 = xp;
			for (int j = 0; j < columns - 1; j++) {
				gr.moveTo(x0,  0f);
				// Dividers to the right of columns 0..v reach the bottom of the last row; the rest
				// stop at its top. With v = 0, only the first divider goes down, which closes the
				// single cell in column 0.
				gr.lineTo(x0, j <= v ? y4 : y3);
				x0 += xp;
			}
		}
		gr.closePath();
		m_ml_style.applyToGraphics(gr);
		float	mlvo = this.ml_voffset();
		float	mlw  = this.ml_width();
		float	x, y;
		y = lbh;
		for (int i = 0; i < 6; i++) {
			x = 0;
			for (int j = 0; j < columns; j++) {
				if (flag) {
					// A cell index i*7+j beyond days - topleft comes after the last day, and so
					// does every later cell in the row, so the row ends here.
					if (days - topleft < i*7+j) break;
				} else {
					// Matches the two cells left open in the sixth row of the dateless grid.
					if (i == 5 && j > 1) break;
				}
				// A short line of width mlw sits mlvo below each cell's top, under the box that
				// holds the date number.
				float y2 = y + mlvo;
				gr.moveTo(x    , y2);
				gr.lineTo(x+mlw, y2);
				x += xp;
			}
			y += yp;
		}
		gr.closePath();
		m_bl_style.applyToGraphics(gr);
		// Draws the outer border.
		gr.drawRect(0, 0, cw, ch);
		
		MMJHAlign halign = this.lb_halign();
		MMJVAlign valign = this.lb_valign();
		x = 0;
		for (int i = 0; i < columns; i++) {
			// Column i shows weekday label (i + start) % 7, so start rotates which label comes
			// first.
			int      index = (i + start) % 7;
			float    tw = lb_style.textWidth (gr, index);
			float    th = lb_style.textHeight(gr, index);
			float    dx = boxOffsetX(halign, xp, tw);
			float    dy = boxOffsetY(valign, lbh, th);
			lb_style.applyToGraphics(gr, index);
			lb_style.drawString(gr, index, dx + x, dy);
			x += xp;
		}
		
		if (flag)	{
			HashMap<String, RectEx> h = new HashMap<String, RectEx>();
			float base_x = _sprite.getX() + getMarginLeft() + getPaddingLeft(); 
			float base_y = _sprite.getY() + getMarginTop()  + getPaddingTop();
			
			y = lbh;
			for (int i = 0; i < 6; i++, y += yp) {
				List   labels = new ArrayList(columns);
				for (int j = 0; j < columns; j++) {
					int offset;
					// The list is filled by weekday index, not by column. Entry k holds the date
					// of the column whose weekday is k, so dl_style's per-weekday size, color and
					// alpha lists line up. Example: with start 2, column 5 has index 0, and entry
					// 0 is topleft + i*7 + 0 - 2 + 7 = topleft + i*7 + 5, which is that column's
					// date.
					offset = topleft + i*7 + j - start + ((j < start) ? 7 : 0);
					labels.add(Integer.toString(offset));
				}
				
				UnFormTextStyle	dl_style = new UnFormTextStyle(labels, null, dl_fontSize(), dl_textColor(), dl_textAlpha());
				
				x = 0;
				for (int j = 0; j < columns; j++, x += xp) {
					int date = i*7 + j + topleft;
					// Cells before day 1 or after the last day stay blank and get no rectangle.
					if (date <= 0 || days < date) continue;

					int index= (j + start) % 7;
					float tw = dl_style.textWidth (gr, index);
					float th = dl_style.textHeight(gr, index);
					
					dl_style.applyToGraphics(gr, index);
					// Centres the number in the mlw by mlvo box at the cell's top-left corner.
					dl_style.drawString(gr, index, x+(mlw-tw)/2, y+(mlvo-th)/2);
					
					String label = dl_style.labelText(index);
					// Pads the day to two digits so keys read yyyy/mm/dd, the same form as the
					// weekly layout's keys.
					if (label.length() == 1) {
						label = "0" + label;
					}
					// Each date maps to its cell area below the short line. Adding the sprite
					// position plus margin and padding turns it into page coordinates.
					h.put(String.format("%04d/%02d/", this.year(), this.month()) + label, 
						  new RectEx(base_x+x, base_y+y+mlvo, xp, yp-mlvo));
				}
			}
			
			NtPageController	_ctl	= (NtPageController)this.pageController();
			// Hands the date-to-rectangle map to the page controller's form position data.
			_ctl.formPosData().setScheduleInfo(h);
		}
	}
	
	protected void updateFormSprite_Yearly(ControllerContext.MediaType aMediaType) {
		float			cw			= this.getContentWidth();
		float			ch			= this.getContentHeight();
		int				columns;
		UnFormTextStyle	lb_style	= new UnFormTextStyle(lb_label(),   lb_fontName(), lb_fontSize(), lb_textColor(), lb_textAlpha());
		int				year, month, start;
		int				columns2;
		boolean			flag;
		int[]			topLefts		= new int[12];
		int[]			daysInMonths	= new int[12];

		columns = lb_style.getCount();
		year	= this.year();
		month	= this.month();
		start	= this.startDayOfTheWeek();
		flag	= (year !=0 && month != 0);
		if (flag) {
			columns2 = 0;
			// The rows are the twelve months starting at month, wrapping into the next year.
			// columns2 becomes the widest row's cell count: 31 days with topleft -5 needs 31 + 5 +
			// 1 = 37, which is also the count used without dates.
			for (int i = 0; i < 12; i++) {
				int	y2, m2;

				m2	= month + i;
				y2	= year;
				if (12 < m2) {
					m2 -= 12;
					y2++;
				}
				int do_l = topLeftDate(y2, m2, start);
				int do_n = calcDaysOfMonth(y2, m2);
				topLefts[i]		= do_l;
				daysInMonths[i]	= do_n;
				int l    = do_n - do_l + 1;
				if (columns2 < l) { columns2 = l; }
			}
		} else {
			columns2 = 37;
		}

		Graphics	gr			= m_formSprite.getGraphics();
		float		lbh 		= this.lb_height();
		float		month_width = this.month_width();
		float		x, y;

		MMJHAlign		halign		= this.lb_halign();
		MMJVAlign		valign		= this.lb_valign();
		
		Paint[]			fillPaints	= new Paint[7];
		float[]			fillAlphas	= new float[7];
		List			colors		= lb_fillColor();
		List			l_alphas	= lb_fillAlpha();
		
		// Builds per-weekday fills: the alpha comes from "lb-fillAlpha" as a Double or Integer,
		// otherwise 0. A solid paint is made only for a non-zero alpha. When the alpha list
		// exists, both lists are read by index 0..6.
		for (int i = 0; i < 7; i++) {
			if (l_alphas != null) {
				Object o = l_alphas.get(i);
				float a;
				
				if (o != null && o instanceof Double) {
					a = ((Double)o).floatValue();
				}
				else if (o != null && o instanceof Integer) {
					a = ((Integer)o).floatValue();
				}
				else {
					a = 0;
				}
				fillAlphas[i] = a;
				if (a != 0) {
					int color = WebColor.colorWithString((String)colors.get(i));
					fillPaints[i] = new PaintSolid(color);
				}
			}
		}
		// p is the height of one month row, and q is the width of one day column to the right of
		// the month labels.
		float p  = (ch - lbh) / 12;
		float q  = (cw - month_width) / columns2;
		float x0 = month_width;
		for (int j = 0; j < columns2; j++) {
			int index = (j + start) % 7;
			float tw  = lb_style.textWidth (gr, index);
			float th  = lb_style.textHeight(gr, index);
			float dx  = boxOffsetX(halign, q, tw);
			float dy  = boxOffsetY(valign, lbh, th);
			lb_style.applyToGraphics(gr, index);
			lb_style.drawString(gr, index, dx + x0, dy);
			float f = fillAlphas[index];
			if (f != 0) {
				gr.setFillPaint(fillPaints[index]);
				gr.setFillAlpha(f);
				gr.setLineWidth(0);
			
				// Columns 6 to 27 hold a date in every month, because topleft is -5..1 and every
				// month has at least 28 days. Those columns are shaded full height. The others
				// shade only the header cell and the rows whose date exists.
				if (flag && (6 > j || j > 27)) {
					gr.drawRect(x0, 0, q, lbh);
					for (int i = 0; i < 12; i++) {
						int date = topLefts[i] + j;
						if (1 <= date && date <= daysInMonths[i]) {
							gr.drawRect(x0, i * p + lbh, q, p);
						}
					}
				}
				else {
					// Also used without dates, where every shaded column fills its full height.
					gr.drawRect(x0, 0, q, ch);
				}
			}
			x0 += q;
		}
		
		m_gl_style.applyToGraphics(gr);
		y = lbh;
		for (int j = 0; j < 12; j++) {
			gr.moveTo(0f, y);
			gr.lineTo(cw, y);
			y += p;
		}
		if (!flag) {
			x = month_width;
			for (int j = 0; j < columns2; j++) {
				gr.moveTo(x, 0);
				gr.lineTo(x, ch);
				x += q;
			}
		} else {
			x = month_width;
			for (int j = 0; j < columns2; j++) {
				gr.moveTo(x,  0f);
				// Lines at the left of columns 1..5 and beyond 28 stop at the header band. Edge 0
				// and edges 6..28 border a date cell in every month, so they run full height.
				gr.lineTo(x, (j != 0 && (6 > j || j > 28)) ? lbh : ch);
				x += q;
			}
			y = lbh;
			for (int i = 0; i < 12; i++) {
				int l    = topLefts[i];
				int days = daysInMonths[i];
				
				// For the ragged ends, the right edge of column j is drawn in a row when k =
				// topleft + j is in 0..days. k = 0 is the left edge of day 1, and k = days is the
				// right edge of the last day. Values of j from 5 to 27 are skipped because those
				// edges were already drawn full height.
				for (int j = 0; j <= columns2; j++) {
					if (5 <= j && j <= 27) continue;
					int k = l + j;
					if (k >= 0 && k <= days) {
						x = month_width + (j + 1) * q;
						gr.moveTo(x, y    );
						gr.lineTo(x, y + p);
					}
				}
				y += p;
			}
		}
		gr.closePath();
		m_bl_style.applyToGraphics(gr);
		// With zero fill alpha, the border rectangle shows no fill from whatever paint the weekday
		// shading left set.
		gr.setFillAlpha(0);
		gr.drawRect(0, 0, cw, ch);
		
		if (flag) {
			UnFormTextStyle	ml_style     = new UnFormTextStyle(month_label(),     month_fontName(),     month_fontSize(),     month_textColor(),     month_textAlpha());
			
			halign = month_halign();
			valign = month_valign();
			y = lbh;
			for (int i = 0; i < 12; i++) {
				// Label index 0 is January. The first row shows month's label and wraps after 12,
				// so month 11 gives indexes 10, 11, 0, 1 and so on.
				int index= (month + i - 1) % 12;
				float tw = ml_style.textWidth (gr, index);
				float th = ml_style.textHeight(gr, index);
				float dx = boxOffsetX(halign, month_width, tw);
				float dy = boxOffsetY(valign, p, th) + y;
				ml_style.applyToGraphics(gr, index);
				ml_style.drawString(gr, index, dx, dy);
				int topleft = topLefts[i];
				int days    = daysInMonths[i];
				
				x = month_width;
				for (int j = 0; j < 6; j++) {
					List   labels = new ArrayList(columns);
					for (int k = 0; k < columns; k++) {
						int offset;
						// Uses the same weekday-ordered label list as the monthly layout, built
						// for week j of this month.
						offset = topleft + j*7 + k - start + ((k < start) ? 7 : 0);
						labels.add(Integer.toString(offset));
					}
					
					UnFormTextStyle	dl_style2 = new UnFormTextStyle(labels, null, dl_fontSize(), dl_textColor(), dl_textAlpha());
					
					// x is not reset for each week, so week j's cells continue at columns j*7+k,
					// the same cells whose date is j*7+k+topleft.
					for (int k = 0; k < columns; k++, x+=q) {
						int date = j*7+k+topleft;
						if (date <= 0 || days < date) continue;
	
						int index2= (k + start) % 7;
						float tw2 = dl_style2.textWidth (gr, index2);

						dl_style2.applyToGraphics(gr, index2);
						// Numbers are centred in the column and drawn at the top of the row.
						dl_style2.drawString(gr, index2, x+(q-tw2)/2, y);
					}
				}
				y += p;
			}
		}
	}

	protected void updateFormSprite_Weekly(ControllerContext.MediaType aMediaType) {
		float			cw			= this.getContentWidth();
		float			ch			= this.getContentHeight();
		int				columns;
		UnFormTextStyle	lb_style	= new UnFormTextStyle(lb_label(),   lb_fontName(), lb_fontSize(), lb_textColor(), lb_textAlpha());
		int				year, weeks, start, topleft, month;
		int				days;
		boolean			flag;

		columns = lb_style.getCount();
		year	= this.year();
		weeks	= this.weeks();
		start	= this.startDayOfTheWeek();
		flag	= (year != 0 && weeks != 0);
		if (flag) {
			// topleft starts as the day-of-year of the first cell of the given week, counted in
			// January's grid. It is then reduced month by month to a date within month. Example:
			// January topleft -2 and week 6 give 33; since 33 > 31, it becomes 2 in month 2.
			topleft = topLeftDate(year, 1, start);
			topleft = topleft + (weeks - 1) * 7;
			for (month = 1; month <= 12; month++) {
				days = calcDaysOfMonth(year, month);
				if (topleft <= days) break;
				topleft -= days;
			}
		} else {
			topleft = days = month = 0;
		}

		Graphics gr = m_formSprite.getGraphics();
		
		m_gl_style.applyToGraphics(gr);

		// There are seven rows, one per weekday; the loop draws eight lines so the top and bottom
		// are included.
		float	p = ch / 7.0f;
		float	y = 0f; 

		for (int i = 0; i <= 7; i++) {
			gr.moveTo(0f, y);
			gr.lineTo(cw, y);
			y += p;
		}
	
		float	mlvo = this.ml_voffset();
		float	mlw  = this.ml_width();
		
		MMJHAlign		halign = this.lb_halign();
		MMJVAlign		valign = this.lb_valign();
		// Weekday labels sit in the left column of width mlw, below the mlvo band that holds the
		// date.
		y = mlvo;
		for (int i = 0; i < columns; i++, y+=p) {
			int index = (i + start) % 7;
			float tw = lb_style.textWidth (gr, index);
			float th = lb_style.textHeight(gr, index);
			float dx = boxOffsetX(halign, mlw, tw);
			float dy = boxOffsetY(valign, p - mlvo, th);
			lb_style.applyToGraphics(gr, index);
			lb_style.drawString(gr, index, dx, y + dy);
		}
		
		if (flag) {
			HashMap<String, RectEx> h = new HashMap<String, RectEx>();
			float base_x = _sprite.getX() + getMarginLeft() + getPaddingLeft(); 
			float base_y = _sprite.getY() + getMarginTop()  + getPaddingTop();
			int	   index, days_in_month;
			
			days_in_month = calcDaysOfMonth(year, month);
			List   labels	= new ArrayList(columns);
			List   dates	= new ArrayList(columns);
			for (int j = 0, lab = topleft; j < columns; j++, lab++) {
				int		offset;
				
				// Entries are stored by weekday index as in the monthly layout. Row j reads index
				// (j + start) % 7 and so shows date topleft + j.
				offset = lab - start + ((j < start) ? 7 : 0);
				String date;
				// A non-positive date belongs to the previous month, wrapping to December of the
				// previous year. For month 3, offset 0 becomes 2/28 or 2/29.
				if (offset <= 0) {
					int month2 = (month == 1) ? 12 : month -1;
					int year2  = (month == 1) ? year -1 : year;
					int offset2 = offset + calcDaysOfMonth(year2, month2);
					date   = String.format("%d/%d", month2, offset2);
					String curdate = String.format("%04d/%02d/%02d", year2, month2, offset2);
					labels.add(date);
					dates.add(curdate);
				} else if (days_in_month < offset) {
					int month2 = (month != 12) ? month + 1 : 1;
					int year2  = (month != 12) ? year : year + 1;
					int offset3 = offset - days_in_month;
					date   = String.format("%d/%d", month2, offset3);
					String curdate = String.format("%04d/%02d/%02d", year2, month2, offset3);
					labels.add(date);
					dates.add(curdate);
				} else {
					date   = String.format("%d/%d", month, offset);
					String curdate = String.format("%04d/%02d/%02d", year, month, offset);
					labels.add(date);
					dates.add(curdate);
				}
			}
			
			UnFormTextStyle	dl_style = new UnFormTextStyle(labels,  null,   dl_fontSize(),        dl_textColor(),        dl_textAlpha());
			y = 0f;
			for (int j = 0; j < columns; j++, y+=p) {
				index= (j + start) % 7;
				float tw = dl_style.textWidth (gr, index);
				float th = dl_style.textHeight(gr, index);
				dl_style.applyToGraphics(gr, index);
				dl_style.drawString(gr, index, 0+(mlw-tw)/2, y+(mlvo-th)/2);

				// Each weekday row's area to the right of the label column is keyed by that row's
				// yyyy/mm/dd date.
				RectEx rect = new RectEx(base_x + mlw, base_y+j*p, cw - mlw, p);
				h.put((String)dates.get(index), rect);
			}
			NtPageController	_ctl	= (NtPageController)this.pageController();
			_ctl.formPosData().setScheduleInfo(h);
		}
	}
}
