/*
 * Constants and static helpers for pen attribute records and for quadratic Bezier point lists. The
 * byte codes name record kinds. The predicate methods sort those codes into head or tail, point-2,
 * and old or new groups, and hiddenRecordSize uses the old/new split to choose 21 or 25. The
 * geometry helpers build on one another: im combines add, mul and sub. The list form of bezier
 * picks a segment and calls the three-point form. nearestParamOnBezier evaluates that three-point
 * form again and again and measures each result with dist.
 */
package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.List;

class CI {
	/**
	 * Cast to a signed byte this value is -16, so a comparison against it must use a byte, not the
	 * int 0xf0.
	 */
	static final byte PEN_ATTR_VER							= (byte)0xf0;							// ペン属性のバージョン
	static final byte PEN_ATTR_STOP_EDGE_TYPE				= (byte)1;								// 実在 STOP/淡色送り
	static final byte PEN_ATTR_GO_EDGE_TYPE				= (byte)0;								// 実在 GO/濃色送り

	static final byte PEN_ATTR_DENSITY_RECORD			    = (byte)0;								// ペンの濃度情報を格納
	static final byte PEN_ATTR_HIDDEN_HEAD_POINTS1_OLD_RECORD	= (byte)1;								// ペンが隠された(pen up された)時の始点側の接線端点情報を格納するレコード(旧)
	static final byte PEN_ATTR_HIDDEN_HEAD_POINTS2_OLD_RECORD	= (byte)2;								// ペンが隠された(pen up された)時の始点側の始点端点情報を格納するレコード(旧)
	static final byte PEN_ATTR_HIDDEN_TAIL_POINTS1_OLD_RECORD	= (byte)3;								// ペンが隠された(pen up された)時の終点側の接線端点情報を格納するレコード(旧)
	static final byte PEN_ATTR_HIDDEN_TAIL_POINTS2_OLD_RECORD	= (byte)4;								// ペンが隠された(pen up された)時の終点側の終点端点情報を格納するレコード(旧)
	static final byte PEN_ATTR_HIDDEN_HEAD_POINTS1_RECORD	= (byte)5;								// ペンが隠された(pen up された)時の始点側の接線端点情報を格納するレコード
	static final byte PEN_ATTR_HIDDEN_HEAD_POINTS2_RECORD	= (byte)6;								// ペンが隠された(pen up された)時の始点側の始点端点情報を格納するレコード
	static final byte PEN_ATTR_HIDDEN_TAIL_POINTS1_RECORD	= (byte)7;								// ペンが隠された(pen up された)時の終点側の接線端点情報を格納するレコード
	static final byte PEN_ATTR_HIDDEN_TAIL_POINTS2_RECORD	= (byte)8;								// ペンが隠された(pen up された)時の終点側の終点端点情報を格納するレコード

	static final int PEN_ATTR_HIDDEN_OLD_RECORD_SIZE			= 21;									// pen update with hidden レコードのサイズ(旧)
	static final int PEN_ATTR_HIDDEN_RECORD_SIZE			= 25;									// pen update with hidden レコードのサイズ
	static final int PEN_ATTR_HEAD_EDGE_OFF					= 1;									// 論理構造の始点側
	static final int PEN_ATTR_TAIL_EDGE_OFF					= 2;									// 論理構造の終点側
	static final int PEN_ATTR_REDUCE_COUNT_BITOFF			= 2;									// 縮退長の先頭ビット位置
	static final int PEN_ATTR_REDUCE_COUNT_OFF				= 3;									// 縮退長に隣接する送り属性の実体または直線集合属性へのインデックス
	static final int PEN_ATTR_REDUCE_COUNT_MAX				= 15;									// 縮退長の最大

	static final int SEGMENT_ATTR_SIZE						= 2;									// 線集合属性のサイズ(short単位)

	static final int SEGMENT_ATTR_MASK						= 0x0003;								// 線集合属性のうち、縮退か非縮退かを示すマスク
	static final int SEGMENT_ATTR_LINEAR					= 0;									// 固定値添付なし。直線接続。
	static final int SEGMENT_ATTR_REDUCED					= 1;									// 縮退線集合属性に付随した固定値添付可能
	static final int SEGMENT_ATTR_NONREDUCED				= 2;									// 非縮退線集合属性に付随した固定値添付可能

	// レコードのサイズ情報
	static int hiddenRecordSize(byte m) {
		// A byte that is not one of the four old codes gets 25, and this includes codes that are
		// not hidden records at all, such as the density record.
		return isHiddenOldRecord( m ) ? CI.PEN_ATTR_HIDDEN_OLD_RECORD_SIZE : CI.PEN_ATTR_HIDDEN_RECORD_SIZE;
	}

	/// @name ベジェ補間点列関数群
	//@{
	// ベクトルの加法(+)
	static PointF add(PointF p,PointF q) { return new PointF(p.x+q.x,p.y+q.y); }
	// スカラ倍
	static PointF mul(PointF p,float f) { return new PointF(p.x*f,p.y*f); }
	// ベクトルの引き算
	static PointF sub(PointF p, PointF q) { return new PointF(p.x-q.x,p.y-q.y); }
	// 線形補間
	static PointF im(PointF p,PointF q,float pos) { return add(p,mul(sub(q, p),pos)); }
	// ベクトルのなす角θ(-180～180)
	static double angle(PointF pp,PointF qp,PointF rp)
	{
		double p=(double)(qp.x-pp.x);
		double q=(double)(qp.y-pp.y);
		double r=(double)(rp.x-qp.x);
		double s=(double)(rp.y-qp.y);
		// n is the product of the two segment lengths. If either segment has zero length, n is 0,
		// both quotients are NaN and the method returns NaN.
		double n=(Math.sqrt(p*p+q*q)*Math.sqrt(r*r+s*s));
		double t;
		// 符号は asin、大きさは acos から求める
		t=Math.asin((p*s-r*q)/n);
		double d=t*180.0/Math.PI;
		t=Math.acos((p*r+q*s)/n);
		double a=t*180.0/Math.PI;
		if(d<0) return a*-1;
		return a;
	}
	// 距離
	static double dist(PointF p,PointF q)
	{
		double a=(double)(p.x-q.x);
		double b=(double)(p.y-q.y);
		return Math.sqrt(a*a+b*b);
	}
	// param(0.0< <1.0)パラメータを持つ ベジェ補間点
	static PointF bezier(PointF st,PointF ct,PointF en,float p)
	{
		// Interpolates along both control legs, then between those two points. p=0 yields st and
		// p=1 yields en.
		float ax=st.x+p*(ct.x-st.x);
		float ay=st.y+p*(ct.y-st.y);
		float bx=ct.x+p*(en.x-ct.x);
		float by=ct.y+p*(en.y-ct.y);
		return new PointF(ax+p*(bx-ax),ay+p*(by-ay));
	}
	// 整数部が区間番号、小数部が区間内パラメータを表す p で ベジェ補間点列から1点
	static PointF bezier(List<PointF> bezierPoints, float p)
	{
		// Consecutive segments share an endpoint, so a list of 2k+1 points holds k segments, and
		// segment i uses indices 2i to 2i+2. Example: with 5 points, p=1.25 uses points 2, 3 and 4
		// at local parameter 0.25.
		int i=(int)p;
		// With p equal to the segment count, for example 2.0 with 5 points, i drops to 1 and the
		// local parameter becomes 1.0, which returns the last point.
		if(i==(bezierPoints.size()-1)/2) i--;
		int j=i*2;
		return bezier(bezierPoints.get(j+0),bezierPoints.get(j+1),bezierPoints.get(j+2),p-i);
	}
	// 与えられた点から一番近いベジェ補間点へのパラメータを返す
	static float nearestParamOnBezier(PointF pt,PointF st,PointF ct,PointF en) {
		// 二分法で近づく
		PointF pmin=bezier(st,ct,en,0);
		double dmin=dist(pt,pmin);
		float pminparam=0;
		PointF pmax=bezier(st,ct,en,1);
		double dmax=dist(pt,pmax);
		float pmaxparam=1;
		// Each pass moves whichever bracket end lies farther from pt to the midpoint parameter; on
		// a tie the max end moves. The bracket halves on each pass until its two curve points lie
		// within 0.5 of each other.
		while(dist(pmin,pmax)>0.5) { // 両端点の距離が0.5以下になるまで絞り込む
			float pparam=(pminparam+pmaxparam)/2.0f;
			if(dmin>dmax) {
				pmin=bezier(st,ct,en,pparam);
				dmin=dist(pt,pmin);
				pminparam=pparam;
			}
			else {
				pmax=bezier(st,ct,en,pparam);
				dmax=dist(pt,pmax);
				pmaxparam=pparam;
			}
		}
		// The midpoint of the final bracket is returned, and it always lies within [0,1].
		return (pminparam+pmaxparam)/2.0f;
	}
	//@}

	// ユーティリティメソッド
	static boolean isHiddenHeadRecord(byte m) {
		// The head codes are 1, 2, 5 and 6, and the tail codes are 3, 4, 7 and 8.
		return m == PEN_ATTR_HIDDEN_HEAD_POINTS1_OLD_RECORD || m == PEN_ATTR_HIDDEN_HEAD_POINTS1_RECORD || m == PEN_ATTR_HIDDEN_HEAD_POINTS2_OLD_RECORD || m == PEN_ATTR_HIDDEN_HEAD_POINTS2_RECORD;
	}
	static boolean isHiddenTailRecord(byte m) {
		return m == PEN_ATTR_HIDDEN_TAIL_POINTS1_OLD_RECORD || m == PEN_ATTR_HIDDEN_TAIL_POINTS1_RECORD || m == PEN_ATTR_HIDDEN_TAIL_POINTS2_OLD_RECORD || m == PEN_ATTR_HIDDEN_TAIL_POINTS2_RECORD;
	}
	static boolean isHiddenPoint2Record(byte m) {
		// The point-2 codes are the even codes 2, 4, 6 and 8.
		return m == PEN_ATTR_HIDDEN_HEAD_POINTS2_OLD_RECORD || m == PEN_ATTR_HIDDEN_HEAD_POINTS2_RECORD || m == PEN_ATTR_HIDDEN_TAIL_POINTS2_OLD_RECORD || m == PEN_ATTR_HIDDEN_TAIL_POINTS2_RECORD;
	}
	static boolean isHiddenOldRecord(byte m) {
		// The old codes are 1 to 4, and their new counterparts are the same code plus 4.
		return m == PEN_ATTR_HIDDEN_HEAD_POINTS1_OLD_RECORD || m == PEN_ATTR_HIDDEN_HEAD_POINTS2_OLD_RECORD || m == PEN_ATTR_HIDDEN_TAIL_POINTS1_OLD_RECORD || m == PEN_ATTR_HIDDEN_TAIL_POINTS2_OLD_RECORD;
	}
}
