/*
 * Thins a polyline in passes whose step starts at division and halves while it is above 1, which
 * gives steps 4 and 2 when called from fdiReduce. Each pass walks the points in steps of that size
 * and looks at the segment from point i to i+step. It removes the points strictly inside that
 * segment when the four surrounding points show little bend and every inside point lies near the
 * chord. Removals are recorded in delete_check, which all passes share, and a final copy keeps
 * only the unmarked points.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.PointF;

import java.util.List;

public class StrokeFDI 
{
	static private final double FDI_WEIGHT          = 16;
	static private final float FDI_EPS_DEFAULT      = 1.5f;
	static private final float FDI_EPS_DASH         = 0.0f;
	static private final float FDI_ALPHA_DEFAULT    = 1.0f;
	static private final int FDI_DIVISION_FACTOR    = 4;
	static private final float FDI_REDUCE_THRESHOLD_DEFAULT = 1.0f;
	
	static private PointF[] DeFitDEx( 
		PointF[] point,
		double   weight,
		float    error,
		float    edash,
		float    cornering_a,
		float    cornering_e,
		int      division,
		int      NP)
	{
		int delete_check[];
		double pi0x,pi0y,pi1x,pi1y,pi2x,pi2y,pi3x,pi3y;
		double ldd,correcting_x,correcting_y,wpi1x,wpi1y,wt;
		int first_delete_flg;
		int newNP;
		int arraysize;
		
		arraysize = NP;
		if( NP <= 256 )
		{
			arraysize = 256;	// 最小サイズ 
		}
		delete_check = new int[ arraysize ];

		ldd  = 1.0 / weight;		// 関数関連 
		newNP = 0;
		
		while( division > 1 )			// 戦略の段階のループ 
		{
			// The interior i+1..i+division-1 never reaches the last index, so the first and last
			// points always survive; for example NP=10 with division 4 visits only i=0 and i=4.
			for( int i = 0 ; i < (NP-division) ; i = i + division )		// 各順列点に対して 
			{
				// 制順 
				if( i == 0 )
				{
					// The first segment repeats point 0 as pi0; if no segment can follow it (NP=8,
					// division 4: 8 is not below 8) the whole pass is ended by pushing i to NP.
					if( division*2 < NP )
					{
						pi0x = point[ 0 ].x;
						pi0y = point[ 0 ].y;
						pi1x = point[ i ].x;
						pi1y = point[ i ].y;
						pi2x = point[ i+division ].x;
						pi2y = point[ i+division ].y;
						pi3x = point[ i+division*2 ].x;
						pi3y = point[ i+division*2 ].y;
						first_delete_flg = 1;
					}
					else
					{
						i = NP;			// 処理なし 
						continue;
					}
				}// 終順 
				else if( i+division*2 > NP-1 )
				{
					pi0x = point[ i-division ].x;
					pi0y = point[ i-division ].y;
					pi1x = point[ i ].x;
					pi1y = point[ i ].y;
					pi2x = point[ i+division ].x;
					pi2y = point[ i+division ].y;
					pi3x = pi2x;		// 後続点がないため pi2 を流用 
					pi3y = pi2y;
					first_delete_flg=1;
				}
				else if( i == NP-1 )	// 処理なし 
				{
					continue;
				}// 内順 
				else
				{
					pi0x = point[ i-division ].x;
					pi0y = point[ i-division ].y;
					pi1x = point[ i ].x;
					pi1y = point[ i ].y;
					pi2x = point[ i+division ].x;
					pi2y = point[ i+division ].y;
					pi3x = point[ i+division*2 ].x;
					pi3y = point[ i+division*2 ].y;
					first_delete_flg=1;
				}

				// 処理不要点か否か 
				if( delete_check[ i+1 ] == 1 /*TRUE*/ )	// 移動済み 
				{
					// A marked point i+1 means a coarser pass already removed this interior;
					// skipping it keeps newNP equal to the number of distinct marks, which sizes
					// the result array.
					division = (division << 1) - division;
					continue;
				}

				// A second difference of the four points, zero for an inner segment of evenly
				// spaced collinear points.
				correcting_x = pi1x + pi2x - pi0x - pi3x;
				correcting_y = pi1y + pi2y - pi0y - pi3y;

				// 点列の真曲率が無視できるか否か 
				if( correcting_x * correcting_x + correcting_y * correcting_y > cornering_e*cornering_e*16.0*16.0*FDI_DIVISION_FACTOR )
				{
					// Too curved to thin: with cornering_e 1.0 the squared limit is 1*256*4 =
					// 1024, so a correction vector longer than 32 keeps this segment.
					continue;
				}

				// 設定以内にあるか否か 
				double pi2i1x = pi2x - pi1x;
				double pi2i1y = pi2y - pi1y;
				double k_o;
				
				// k_o first holds the point's projection ratio along the chord pi1->pi2, then is
				// reused as the projected y coordinate, with wt as x.
				for( int j = i+1 ; j < i+division ; j = j + 1 )
				{
					wpi1x = point[ j ].x;
					wpi1y = point[ j ].y;

					// 内分点を算出 （pi1 からの内分比） 
					k_o = ( (wpi1x-pi1x) * pi2i1x + (wpi1y-pi1y) * pi2i1y )
							/ ( Math.pow( pi2i1x, 2.0 ) + Math.pow( pi2i1y, 2.0 ) );
					
					// 内分点計算 
					if( k_o == 0.0 )
					{
						wt   = pi1x;
						k_o  = pi1y;
					}
					else if( k_o == 1.0 )
					{
						wt   = pi2x;
						k_o  = pi2y;
					}
					else if( k_o == 0.5 )
					{
						wt   = (pi1x + pi2x) * 0.5;
						k_o  = (pi1y + pi2y) * 0.5;
					}
					else if( (pi1x==pi2x) && (pi1y==pi2y) )
					{
						// When pi1 equals pi2 the ratio is NaN or infinite and matches no case
						// above, so the point is left unchecked and does not block deletion.
						continue;	// 処理不要 
					}
					else
					{
						wt   = pi1x + k_o * pi2i1x;
						k_o  = pi1y + k_o * pi2i1y;
					}

					// 距離条件を満たすか否か (dξj不等式左辺とF絶対値) 
					if( !check_range( ldd, error, edash, cornering_a, correcting_x, wt, wpi1x )
					||  !check_range( ldd, error, edash, cornering_a, correcting_y, k_o, wpi1y ) )
					{
						// 動かせない点があった 
						first_delete_flg = -1;
						// One interior point failing in x or in y keeps the whole interior.
						break;
					}
				}
				
				if( first_delete_flg == 1 /*TRUE*/ )		// これまでの処理で動かせる点なら 
				{
					for( int j = i+1 ; j < i+division ; j = j + 1 )
					{
						delete_check[ j ] = 1 /*TRUE*/;				// 消去する 
						newNP = newNP + 1;				// 消去指定する点数をカウント 
					}
				}
			}
			division >>= 1;	// 増分を‥‥ 1/2
		}// while(戦略の段階のループ)

		// Kept points are copied into new PointF objects, so the result shares none with the
		// input.
		PointF[] reduced = new PointF[NP-newNP];		// 新しく作る
		for(int i=0, j=0; i < NP; i++)
		{
			if( delete_check[ i ] == 0 ) 
			{
				PointF p = new PointF();
				p.set( point[ i ] );
				reduced[ j ] = p;
				j++;
			}
		}
		
		return reduced ;
	}
	

    // 条地判定 
    static private boolean check_range( double ldd, double error, double edash, float cornering_e, double xd, double pix, double wpix )
    {
	    // 条件判定：その２を優先する 
	    if( cornering_e > Math.abs( pix-wpix ) ) 				// 条件判定：その２ 
	    {
		    // An offset below cornering_e (1.0 from fdiReduce) passes whatever the curvature.
		    return true;		// 許容内判定 
	    }
	    else if( xd >= 0.0 ) 
	    {
	    	// Otherwise the point must sit in a band on the correction's side: with edash 0, error
	    	// 1.5 and ldd 1/16, xd=16 and pix=10 accept 10 to 11.5.
	    	if( ( ( wpix >= pix - edash*xd      ) &&
	    		  ( wpix <= pix + error*xd*ldd  ) )  ) 	// 条件判定xd 正側 
		    {
			    return true;
		    }
	    }
	    else 
	    {
		    // Mirror case: xd=-16 and pix=10 accept 8.5 to 10.
		    if (( ( wpix >= pix + error *xd*ldd  ) &&
		          ( wpix <= pix - (edash*xd)     ) ) ) // 条件判定xd 負側 
		    {
			    return true;
		    }
	    }
	    return false;					// 不許容判定 
    }
    
	static public PointF[] fdiReduce( List<PointF> points )
	{
		return fdiReduce( points, 18 );
	}
	
    static public PointF[] fdiReduce( List<PointF> points, int granularityType )
	{
		PointF[] reduced = points.toArray( new PointF[0] );
		
		int NP = reduced.length;
		// Two or fewer points are returned as they are; otherwise the threshold constant becomes
		// the curvature limit and the alpha constant the per-point tolerance.
		if( NP <= 2 )
		{
			return reduced;
		}
		else
		{
			reduced = DeFitDEx( 
							reduced, 
							FDI_WEIGHT, 
							FDI_EPS_DEFAULT, 
							FDI_EPS_DASH, 
							FDI_ALPHA_DEFAULT, 
							FDI_REDUCE_THRESHOLD_DEFAULT, 
							FDI_DIVISION_FACTOR,
							NP );			
		}
		
		return reduced;
	}
    
}
