package com.zenvitec.un.draw2.library.shape;

/**
 * 図形認識用オプション
 * 
 * 代表値
 * @value closingThreshold = 20.0
 * @value horizontalAndVerticalThreshold = 7.5
 * @value lineThreshold = 5.0
 * @value rightAngleThreshold = M_PI * 10 / 180
 * @value zeroAngleThreshold = M_PI * 10 / 180
 * @value regularCircleThreshold = 0.2
 * @value ellipseMaxRadius = 500.0
 *
 */
public class DrShRecognizerOption {
    
    //////////////////////////////////////////////////////
    // MARK: メンバ変数
	/**
	 * クローズか開曲線かを判定するしきい値(ピクセル)
	 */
	public float closingThreshold = 20.0f;

	/**
	 * 水平や垂直線かどうか判定するしきい値(角度)
	 */
	public float horizontalAndVerticalThreshold = 7.5f;

	/**
	 * 折れ線と判定するしきい値(ピクセル)
	 */
	public float lineThreshold = 5.0f;

    /**
     * 直角と判定するしきい値(ラジアン差)
     */
	public float rightAngleThreshold = (float)(Math.PI * 10 / 180);

	/**
	 * 0度と判定するしきい値(ラジアン)
	 */
	public float zeroAngleThreshold = (float)(Math.PI * 10 / 180);

	/**
	 * 円か楕円かを判定するしきい値
	 */
	public float regularCircleThreshold = 0.2f;

	/**
	 * 楕円と判定される縦横最大サイズ
	 */
	public float ellipseMaxRadius = 500.0f;
}
