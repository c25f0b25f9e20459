/*
 * Models one node of a tree of drawable objects that a stage renders, with a position, scale,
 * rotation in radians, size, alpha, visibility and clipping flags, an optional clip path and drop
 * shadow, its own Graphics and an ordered child list. The local-to-parent matrix, its inverse and
 * the local bounds are cached and marked valid by bits in flags; matrixChanged and boundsChange
 * clear those bits, and boundsChange walks up to the root so every ancestor rebuilds. Property
 * setters report the old and new covered areas through invalidate, which maps a local rectangle to
 * global coordinates and passes it to the root's SpriteOwner. paint recurses down the tree,
 * converting the context's dirty rectangle into each sprite's local space so paintContent can skip
 * sprites outside it.
 */
package com.zenvitec.df.sprite;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

//////////////////////////////////////////////////////////////////////////////
/**
 * 表示オブジェクトクラス.<br>
 * Sprite は、Stage クラスに配置して使用します。Sprite は、幾何学変換、alpha、クリッピング、ドロップシャドウなどを適用し、ツリー構造にできます。
 *
 */
public class Sprite {

	/**
	 * All state comes from the field initializers, so a new sprite is visible, at alpha 1 and
	 * scale 1, has no parent or owner, and has its matrix and bounds caches marked invalid.
	 */
	public Sprite() {

	}

    /**
     * 自身の名前を取得します.
     *
     * @return 自身の名前.
     */
	public String getName() {
		return this.name;
	}

    /**
     * 自身の名前を設定します.
     *
     * @param name 自身に設定する名前.
     */
	public void setName(String name) {
		this.name = name;
	}

    /**
     * スプライトオーナーを取得します.
     *
     * @return スプライトオーナー.
     */
	public SpriteOwner getOwner() {
		return this.owner;
	}

    /**
     * スプライトオーナーを設定します.
     *
     * @param owner スプライトオーナー.
     *
     */
	public void setOwner(SpriteOwner owner) {
		this.owner = owner;
	}

    /**
     * グラフィックを取得します.
     *
     * @return com.zenvitec.df.sprite.Graphics オブジェクト.
     *
     * @see com.zenvitec.df.sprite.Graphics
     */
	public Graphics getGraphics() {
		return this.graphics;
	}

    /**
     * 親スプライトを取得します.
     *
     * @return 親スプライト.
     */
	public Sprite getParent() {
		return this.parent;
	}

    /**
     * 最上位の親スプライトを取得します.
     *
     * @return 最上位の親スプライト.
     */
	public Sprite getRoot() {
		// Follows parent links recursively until a sprite with no parent is reached; a detached
		// sprite is its own root.
		return (this.parent != null ? this.parent.getRoot() : this);
	}

    /**
     * ステージを取得します.
     *
     * @return Stage ステージ.
     *
     * @see Stage
     */
	public Stage getStage() {
		// Only the root's owner counts, so this is null for any sprite whose tree is not attached
		// to an owner.
		final SpriteOwner owner = getRoot().getOwner();
		return (owner != null ? owner.toStage() : null);
	}

	/**
     * 子スプライトの数を返します.
     *
     * @return 子スプライトの数.
	 */
	public int getNumChildren() {
		return this.children.size();
	}

	/**
     * 子スプライトの配列（コピー）を返します.
     *
     * @return 子スプライトの配列（コピー）.
	 */
	public List<Sprite> getChildren() {
		// Returns a new list, so adding to or removing from it leaves the tree unchanged.
		return new ArrayList<Sprite>(this.children);
	}

	/**
     * 子スプライトを追加する.
     * @param child 追加する子スプライト.
	 */
	public void addChild(final Sprite child) {
		{
			// A sprite has at most one parent, so it is first detached, which also repaints the
			// area it covered in the old tree; re-adding a current child this way moves it to the
			// end.
			final Sprite p = child.parent;
			if (p != null) p.removeChild(child);
		}

		// The parent link must be set before invalidate, because invalidate reaches the owner
		// through getRoot and maps with the new chain of matrices.
		child.parent = this;
		synchronized (this.children) {
            this.children.add(child);
        }

		child.invalidate();
		boundsChange();
	}

	/**
     * 指定位置に子スプライトを追加する.
     *
     * @param child 追加する子スプライト.
     * @param childIndex 追加する位置（リスト中のインデクス）.
	 */
	public void addChildAt(final Sprite child, final int childIndex) {
		{
			// If the child already belongs to this sprite, it is removed first, so childIndex
			// refers to the list after that removal; ArrayList.add throws when the index is below
			// 0 or above the size.
			final Sprite p = child.parent;
			if (p != null) p.removeChild(child);
		}

		child.parent = this;
        synchronized (this.children) {
            this.children.add(childIndex,  child);
        }

		child.invalidate();
		boundsChange();
	}

	/**
     * 子スプライトを除去する
     *
     * @param child 除去する子スプライト.
	 */
	public void removeChild(final Sprite child) {
		if (child.parent == this) {
			// The child's global area is taken while its parent link still exists; once the link
			// is cleared, its global matrix would lose the ancestors' transforms.
			final RectF b = child.localToGlobal(Geometry.rectPool.withdraw(), child.getBounds());
			child.parent = null;
			synchronized (this.children) {
                this.children.remove(child);
            }
			// The owner is looked up from this sprite's root, because the removed child no longer
			// reaches it.
			final SpriteOwner owner = getRoot().getOwner();
			if (owner != null) owner.invalidateSpriteRect(b);
			Geometry.rectPool.deposit(b);
			boundsChange();
		}
	}

	/**
     * 子スプライトを除去する
     *
     * @param index 除去する子スプライトのインデクス.
	 */
	public void removeChildAt(final int index) {
		// The index is passed to List.get directly, so an out-of-range value throws instead of
		// being ignored.
		removeChild(this.children.get(index));
	}

	/**
     * 自分の全ての子スプライトを除去します.
	 */
	public void removeChildren() {
		RectF b = null;
		synchronized (this.children) {
			int n = this.children.size();
			if (n > 0) {
				b = Geometry.rectPool.withdraw();
				// The area to repaint is copied from this sprite's bounds while they still include
				// every child, because getBounds returns the cached rect itself.
				b.set(getBounds());
				// Only the parent links are cleared; the removed children are not invalidated one
				// by one, since the single copied rect already covers them all.
				for (int i = 0; i < n; i++) this.children.get(i).parent = null;
				this.children.clear();
			}
		}
		if (b != null) {
			// b is in this sprite's local coordinates, and invalidate maps it to global before
			// reporting it.
			invalidate(b);
			Geometry.rectPool.deposit(b);
			boundsChange();
		}
	}

	/**
     * コンテナ内で指定された子オブジェクトのインデックス位置を変更します.
     *
     * @param child 変更する子スプライト.
     * @param index 変更先のインデクス.
	 */
	public void setChildIndex(final Sprite child, final int index) {
		synchronized (this.children) {
			// The new index applies to the list after the child is taken out; for example, in [A,
			// B, C], moving A to 2 gives [B, C, A].
			final int oldIndex = this.children.indexOf(child);
			if (oldIndex >= 0 && oldIndex != index) {
				this.children.remove(oldIndex);
				this.children.add(index, child);
				// Only the drawing order changes, so the child's area is repainted but no bounds
				// cache is cleared.
				child.invalidate();
			}
		}
	}

	/**
     * 指定されたインデックス位置にある Sprite オブジェクトを返します.
     *
     * @param index 子スプライトのインデクス.
	 */
	public Sprite getChildAt(final int index) {
		// Out-of-range indexes give null here, while getChildIndex gives -1 for a sprite that is
		// not a child.
		if (index >= 0 && index < this.children.size()) return this.children.get(index);
		return null;
	}

	/**
     * 子スプライトのインデックスを返します.
     *
     * @param child 対象とする子スプライト.
	 */
	public int getChildIndex(final Sprite child) {
		return this.children.indexOf(child);
	}

	/**
	 * Tests against getBounds, so the area includes children, clipping and the drop shadow, not
	 * the exact shape drawn by Graphics.
	 */
	private boolean containsLocalPoint(final PointF pt) {
		return getBounds().contains(pt.x, pt.y);
	}

    /**
     * ローカル座標系の指定した点と交差している自分自身と子孫スプライトのすべてのオブジェクトのリストを返します.
     *
     * @param point ローカル座標系の点.
     * @return 指定した点と交差しているオブジェクトのリスト.
     */
	public List<Sprite> getObjectsUnderPoint(final PointF point) {
		final List<Sprite> result = new ArrayList<Sprite>();
		// point is in this sprite's local space; a hidden sprite and its whole subtree produce an
		// empty list.
		if (IS_VISIBLE() && containsLocalPoint(point)) {
			synchronized (this.children) {
                // Children are walked from last to first, and each child receives the point
                // converted into its own space, so sprites drawn on top appear earlier in the
                // result.
                for (int i = this.children.size() - 1; i >= 0; i--) {
                    final Sprite s = this.children.get(i);
                    result.addAll(s.getObjectsUnderPoint(s.parentToLocal(point)));
                }
            }
			// Each sprite is added after all of its descendants, so for a hit on a child of the
			// root, the list ends with the child and then the root.
			result.add(this);
		}
		return result;
	}

	/**
     * 子スプライトを含めたこのスプライトの親座標系での枠(bounds)を取得します.
     *
     * @return 子スプライトを含めたこのスプライトの親座標系での枠(bounds).
     */
	public RectF bounds() {
		// A new RectF is filled, so callers may modify the result without disturbing the cache.
		return getFrame(new RectF());
	}
	/**
     * 子スプライトを含めたこのスプライトのローカル座標系での枠(bounds)を返します.
     *
     * @return このスプライトのローカル座標系での枠(bounds).
	 */
	public RectF localBounds() {
		return getBounds();
	}

	/**
     * 表示中の子スプライトの枠(bounds)を合成して返します.
     *
     * @return 子スプライトの枠(bounds). 表示中の子スプライトがない場合は null.
     */
	public RectF boundsOfChildren() {
		return boundsOfChildren(new RectF());
	}
	/**
	 * Hidden children are skipped; null is returned when none are visible, and out is then left
	 * unset.
	 */
	private RectF boundsOfChildren(final RectF out) {
		RectF all = null;
		synchronized (this.children) {
			final int n = this.children.size();
			if (n > 0) {
				final RectF b = Geometry.rectPool.withdraw();
				for (int i = 0; i < n; i++) {
					final Sprite child = this.children.get(i);
					// The one pooled rect b receives each child's frame in this sprite's
					// coordinates before it is merged into the running union, which starts from
					// null.
					if (child.IS_VISIBLE()) all = Geometry.union(all, child.getFrame(b), out);
				}
				Geometry.rectPool.deposit(b);
			}
		}
		if (all != null) {
			out.set(all);
			return out;
		}
		return null;
	}

	/**
     *自分自身のグラフィックがポイントにヒットするかを調べます．
     *
     * @param point 調べたいポイント.
     *
     * @return ポイントにヒットした場合にはtrue、しない場合にはfalse.
	 */
	public boolean hitTestPoint(final PointF point) {
		// Only this sprite's own Graphics is tested; children are not consulted.
		return graphics.containsPoint(point);
	}

    /**
     * 自分自身の複製を作成します.
     *
     * @return 自分自身の複製.
     */
	public Sprite clone() {
		return copyTo(new Sprite());
	}

	/**
     * 自分自身を指定したスプライトオブジェクトへ複製
     *
     * @param dst 複製先のスプライト.
     *
     * @return 複製された　dst のスプライトインスタンス.
	 */
	public Sprite copyTo(final Sprite dst) {
		// Fields are written directly rather than through setters, so nothing is invalidated for
		// the copied values; parent and owner are not copied.
		dst.name = this.name;
		dst.x = this.x;
		dst.y = this.y;
		dst.width = this.width;
		dst.height = this.height;
		dst.alpha = this.alpha;
		dst.scaleX = this.scaleX;
		dst.scaleY = this.scaleY;
		dst.rotation = this.rotation;
		dst.SET_VISIBLE(IS_VISIBLE());
		dst.SET_CLIPPING(IS_CLIPPING());
		dst.SET_PDFVIEW(IS_PDFVIEW());
		// The drop shadow is cloned, while the clip path reference is shared, so later changes to
		// that Path affect both sprites.
		dst.dropShadow = this.dropShadow != null ? this.dropShadow.clone() : null;
		dst.clippingPath = this.clippingPath != null ? this.clippingPath : null;

		// Children are deep-copied through clone and appended after any children dst already has.
		synchronized (this.children) {
			for (int i = 0, sz = this.children.size(); i < sz; i++) {
				final Sprite src = this.children.get(i);
				dst.addChild(src.clone());
			}
		}

		this.graphics.copyTo(dst.graphics);

		return dst;
	}

	/**
     * 自分自身の x 軸の座標を返します.
     *
     * @return 自分自身の x 軸の座標.
	 */
	public float getX() {
		return this.x;
	}

	/**
     * 自分自身の x 軸の座標を設定します.
     *
     * @param newX 自分自身に設定する x 軸の座標.
	 */
	public void setX(final float newX) {
		// Invalidating both before and after the change repaints the area the sprite leaves and
		// the area it enters; matrixChanged sits in between so the second call uses the new
		// matrix.
		if (this.x != newX) {
			invalidate();
			this.x = newX;
			matrixChanged();
			invalidate();
		}
	}

    /**
     * 自分自身の y 軸の座標を返します.
     *
     * @return 自分自身の y 軸の座標.
     */
	public float getY() {
		return this.y;
	}

    /**
     * 自分自身の y 軸の座標を設定します.
     *
     * @param newY 自分自身に設定する y軸の座標.
     */
	public void setY(final float newY) {
		if (this.y != newY) {
			invalidate();
			this.y = newY;
			matrixChanged();
			invalidate();
		}
	}

    /**
     * 自分自身の横幅を返します.
     *
     * @return 自分自身の横幅.
     */
	public float getWidth() {
		return this.width;
	}

    /**
     * 自分自身の横幅を設定します.
     *
     * @param newWidth 自分自身の横幅
     */
	public void setWidth(final float newWidth) {
		// Width and height are not part of the matrix, so no matrix rebuild is needed; they are
		// used by the clipping rectangle.
		if (this.width != newWidth) {
			invalidate();
			this.width = newWidth;
			invalidate();
		}
	}

    /**
     * 自分自身の縦幅を返します.
     *
     * @return 自分自身の縦幅.
     */
	public float getHeight() {
		return this.height;
	}

    /**
     * 自分自身の縦幅を設定します.
     *
     * @param newHeight 自分自身に設定する縦幅.
     */
	public void setHeight(final float newHeight) {
		if (this.height != newHeight) {
			invalidate();
			this.height = newHeight;
			invalidate();
		}
	}

    /**
     * 自分自身のアルファ値を返します.
     *
     * @return 自分自身のアルファ値.
     */
	public float getAlpha() {
		return this.alpha;
	}

	/**
     * 自分自身のアルファ値を設定します.
     *
     * @param newAlpha 自分自身に設定するアルファ値.
	 */
	public void setAlpha(final float newAlpha) {
		// The covered area does not change with alpha, so one invalidate is enough.
		if (this.alpha != newAlpha) {
			this.alpha = newAlpha;
			invalidate();
		}
	}

    /**
     * 自分自身の回転角度を返します.
     *
     * @return 自分自身の回転角度.
     */
	public float getRotation() {
		return this.rotation;
	}

    /**
     * 自分自身の回転角度の設定します.
     *
     * @param newRotation 回転角度
     */
	public void setRotation(final float newRotation) {
		if (this.rotation != newRotation) {
			invalidate();
			this.rotation = newRotation;
			matrixChanged();
			invalidate();
		}
	}

    /**
     * 自分自身の X軸の拡大・縮小値を返します.
     *
     * @return 自分自身の X軸の拡大・縮小値.
     */
	public float getScaleX() {
		return this.scaleX;
	}

    /**
     * 自分自身の X軸の拡大・縮小値を設定します.
     *
     * @param newScaleX 設定する X軸の拡大・縮小値.
     */
	public void setScaleX(final float newScaleX) {
		if (this.scaleX != newScaleX) {
			invalidate();
			this.scaleX = newScaleX;
			matrixChanged();
			invalidate();
		}
	}

	/**
     * 自分自身の Y軸の拡大・縮小値を返します.
     *
     * @return 自分自身の Y軸の拡大・縮小値.
	 */
	public float getScaleY() {
		return this.scaleY;
	}

	/**
     * 自分自身の Y軸の拡大・縮小値を設定します.
     *
     * @param newScaleY 設定する Y軸の拡大・縮小値.
	 */
	public void setScaleY(final float newScaleY) {
		if (this.scaleY != newScaleY) {
			invalidate();
			this.scaleY = newScaleY;
			matrixChanged();
			invalidate();
		}
	}

	/**
     * 表示・非表示状態を返します.
     *
     * @return 表示状態の場合は true, 非表示状態の場合は false.
	 */
	public boolean isVisible() {
		return IS_VISIBLE();
	}

	/**
     * 表示・非表示状態を切り替えます.
     *
     * @param newVisible 表示状態の場合は true, 非表示状態の場合は falseを設定.
	 */
	public void setVisible(final boolean newVisible) {
		// The bounds cache is cleared before invalidate so the parent's union of visible children
		// is rebuilt; the sprite's own bounds still describe its area when it is hidden, so the
		// vacated region is reported.
		if (IS_VISIBLE() != newVisible) {
			SET_VISIBLE(newVisible);
			boundsChange();
			invalidate();
		}
	}

    /**
     * クリップ状態を返します.
     *
     * @return クリップ有効の場合は true, クリップなしの場合は false.
     */
	public boolean isClipping() {
		return IS_CLIPPING();
	}

	/**
     * クリップ状態を切り替えます.
     *
     * @param newClipping クリップ有効にする場合は true, クリップなしの場合は false を設定.
	 */
	public void setClipping(final boolean newClipping) {
		// Clipping can shrink or restore the bounds, so the first invalidate covers the larger
		// area when clipping is turned on and the second covers it when clipping is turned off.
		if (IS_CLIPPING() != newClipping) {
			invalidate();
			SET_CLIPPING(newClipping);
			boundsChange();
			invalidate();
		}
	}

	/**
     * PDF表示状態を返します.
     *
     * @return 	PDF表示状態.
	 */
	public boolean isPdfView() {
		return IS_PDFVIEW();
	}

	/**
     * PDF表示状態を設定します.
     *
     * @param newPdfView PDF表示状態.
	 */
	public void setPdfView(final boolean newPdfView) {
		// In this class the flag is only stored, copied and reported; toggling it just schedules a
		// repaint.
		if (IS_PDFVIEW() != newPdfView) {
			SET_PDFVIEW(newPdfView);
			invalidate();
		}
	}

	/**
     * クリッピングパスを返します.
     *
     * @return クリッピングパス.
	 */
	public android.graphics.Path getClippingPath() {
		return this.clippingPath;
	}

	/**
     * クリッピングパスを設定します.
     *
     * @param newClippingPath 設定するクリッピングパス.
	 */
	public void setClippingPath(final android.graphics.Path newClippingPath) {
		// The comparison is by reference, so passing the same Path object again after changing it
		// triggers no repaint.
		if (this.clippingPath != newClippingPath) {
			invalidate();
			this.clippingPath = newClippingPath;
			invalidate();
		}
	}

	/**
     * ドロップシャドウを返します.
     *
     * @return 設定されたドロップシャドウ.
	 */
	public DropShadow getDropShadow() {
		return this.dropShadow;
	}

	/**
     * ドロップシャドウを設定します.
     *
     * @param newDropShadow 設定するドロップシャドウ.
	 */
	public void setDropShadow(final DropShadow newDropShadow) {
		// The comparison is by reference, as with the clip path.
		if (this.dropShadow != newDropShadow) {
			invalidate();
			this.dropShadow = newDropShadow;
			invalidate();
		}
	}

	//------------------------------------------------------------
	// Matrix (transformation)

	private void matrixChanged() {
		// Only the validity bits are cleared; getMatrix and getInverseMatrix rebuild lazily on
		// their next call.
		synchronized (this.matrix) {
			SET_ENABLED_MATRIX(false);
		}
		synchronized (this.inverseMatrix) {
			SET_ENABLED_INVERSE_MATRIX(false);
		}
		// The local bounds stay the same, but this sprite's frame in its parent's space changes,
		// so the ancestors' caches are cleared.
		if (this.parent != null) this.parent.boundsChange();
	}

	//////////////////////////////////////////////////////////////////////

	private void buildMatrix(final Matrix out) {
		// pre-operations apply in reverse order to points, giving translate·scale·rotate; for
		// x=10, y=0, scale 2 and rotation 0, the local point (1, 1) maps to (12, 2).
		out.reset();
		out.preTranslate(this.x, this.y);
		out.preScale(this.scaleX, this.scaleY);
		// rotation is stored in radians and converted because Matrix.preRotate takes degrees.
		out.preRotate((float)Math.toDegrees(this.rotation));
	}

	/**
     * このスプライトのローカル座標系から親の座標系への変換行列を取得します.
     *
     * @return ローカル座標系から親の座標系への変換行列.
	 */
	public Matrix getMatrix() {
		// The cached Matrix object itself is returned, so callers that modify it change this
		// sprite's transform until the next matrixChanged.
		synchronized (this.matrix) {
			if (!IS_ENABLED_MATRIX()) {
				buildMatrix(this.matrix);
				SET_ENABLED_MATRIX(true);
			}
			return this.matrix;
		}
	}

	private Matrix getInverseMatrix() {
		synchronized (this.inverseMatrix) {
			if (!IS_ENABLED_INVERSE_MATRIX()) {
				// The lock on inverseMatrix is held while getMatrix takes the lock on matrix, so
				// the forward matrix is rebuilt first if it is stale.
				getMatrix().invert(this.inverseMatrix);
				SET_ENABLED_INVERSE_MATRIX(true);
			}
			return this.inverseMatrix;
		}
	}

	/**
     * グローバル座標系で表示に使用された変換行列を取得します.
     *
     * @return グローバル座標系で表示に使用された変換行列.
	 */
	public Matrix getGlobalMatrix() {
		return getGlobalMatrix(new Matrix());
	}

	/**
	 * Each ancestor's matrix is post-concatenated, so this sprite's own transform is applied to a
	 * point first; a child at x=5 inside a parent at x=10 maps the local origin to global x=15.
	 */
	private Matrix getGlobalMatrix(final Matrix out) {
		out.reset();
		Sprite s = this;
		while (s != null) {
			out.postConcat(s.getMatrix());
			s = s.parent;
		}
		return out;
	}

    /**
     * 指定した PointF オブジェクトをこのスプライトの座標系からグローバルステージ座標に変換します.
     *
     * @param point 変換する PointF オブジェクト.
     * @return 変換された PointF オブジェクト.
     */
	public PointF localToGlobal(final PointF point) {
		return Geometry.transform(getGlobalMatrix(), point);
	}
	/**
     * 指定した点のオブジェクトをグローバルステージ座標からこのスプライトの座標に変換します.
     *
     * @param point 変換する点オブジェクト
     *
     * @return 変換された点のオブジェクト.
     *
	 */
	public PointF globalToLocal(final PointF point) {
		return Geometry.transform(Geometry.invert(getGlobalMatrix()), point);
	}
	/**
     * 指定した矩形オブジェクトを、このスプライトの座標系(ローカル座標系)からグローバルステージ座標系に変換します.
     *
     * @param rect 変換する矩形オブジェクト.
     *
     * @return 変換された矩形オブジェクト.
     *
	 */
	public RectF localToGlobal(final RectF rect) {
		return Geometry.transform(getGlobalMatrix(), rect);
	}
	private RectF localToGlobal(final RectF out, final RectF r) {
		out.set(r);
		// The matrix is borrowed from the pool and must be deposited again once mapRect is done.
		final Matrix m = Geometry.matrixPool.withdraw();
		getGlobalMatrix(m);
		m.mapRect(out);
		Geometry.matrixPool.deposit(m);
		return out;
	}
	/**
     * 指定した矩形オブジェクトを、グローバルステージ座標系からこのスプライトの座標系(ローカル座標系)に変換します.
     *
     * @param rect 変換する矩形オブジェクト.
     *
     * @return 変換された矩形オブジェクト.
     *
	 */
	public RectF globalToLocal(final RectF rect) {
		return Geometry.transform(Geometry.invert(getGlobalMatrix()), rect);
	}

    /**
     * 指定した PointFオブジェクトの、親からみた場合のポイントを計算します.
     *
     * @param point 変換する PointF オブジェクト.
     *
     * @return 変換後のPointF オブジェクト.
     */
	public PointF localToParent(final PointF point) {
		return Geometry.transform(getMatrix(), point);
	}

    /**
     * 親の座標系で指定した PointF オブジェクトを、このスプライトのローカル座標系に変換します.
     *
     * @param point 親の座標系の点.
     *
     * @return ローカル座標系に変換された点オブジェクト.
     */
	public PointF parentToLocal(final PointF point) {
		return Geometry.transform(getInverseMatrix(), point);
	}

    /**
     * 指定した矩形をローカル座標系から親の座標系に変換します.
     *
     * @param rect ローカル座標系の矩形.
     * @return 親の座標系に変換された矩形.
     */
	public RectF localToParent(final RectF rect) {
		return Geometry.transform(getMatrix(), rect);
	}
	/**
	 * Matrix.mapRect stores the axis-aligned box of the transformed corners, so under rotation the
	 * result can be larger than the source.
	 */
	private RectF localToParent(final RectF outParent, final RectF rectLocal) {
		outParent.set(rectLocal);
		getMatrix().mapRect(outParent);
		return outParent;
	}
	/**
     * 指定した矩形を親の座標系からローカル座標系に変換します.
     *
     * @param rect 親の座標系の矩形.
     * @return ローカル座標系に変換された矩形.
	 */
	public RectF parentToLocal(final RectF rect) {
		return Geometry.transform(getInverseMatrix(), rect);
	}

	//////////////////////////////////////////////////////////////////////
	// Invalidation

	/**
     * 自身のバウンド範囲を再描画対象にします.
	 */
	public void invalidate() {
		invalidate(getBounds());
	}

	public void invalidate(final RectF dirty) {
		if (dirty != null) {
			// A local rect is mapped to global coordinates; a null rect or a tree without an owner
			// at its root is ignored.
			final SpriteOwner owner = getRoot().getOwner();
			if (owner != null) {
				final RectF b = Geometry.rectPool.withdraw();
				owner.invalidateSpriteRect(localToGlobal(b, dirty));
				Geometry.rectPool.deposit(b);
			}
		}
	}

	/**
     * キューイング状態を設定します.
     *
     * @param queueing キューイング状態.
	 */
	public void setQueueing(final boolean queueing) {
		// Forwarded to the root's owner; nothing happens while the tree is detached.
		final SpriteOwner owner = getRoot().getOwner();
		if (owner != null) {
			owner.setQueueing(queueing);
		}
	}

    /**
     * フリーズ状態を設定します.
     *
     * @param isFrozen フリーズ状態.
     */
	public void setFrozen(final boolean isFrozen) {
		// Forwarded to the root's owner, just as setQueueing does.
		final SpriteOwner owner = getRoot().getOwner();
		if (owner != null) {
			owner.setFrozen(isFrozen);
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Bounds

	/**
     * バウンドのキャッシュを無効にし、親スプライトにも通知します.
	 */
	public void boundsChange() {
		synchronized (this.bounds) {
			SET_ENABLED_BOUNDS(false);
			// The cached rect is zeroed, so getBounds yields an empty rect when the rebuild finds
			// no content.
			this.bounds.set(0, 0, 0, 0);
		}
		// Clearing recurses up to the root, because each ancestor's bounds include this sprite's
		// frame.
		if (this.parent != null) this.parent.boundsChange();
	}

	//////////////////////////////////////////////////////////////////////
	// Rendering

	public void paint(final Context ctx) {
		// A hidden sprite returns before save, so its whole subtree is skipped and nothing needs
		// restoring.
		if (!IS_VISIBLE()) return;

		ctx.save();
		ctx.concat(getMatrix());

		// The context's dirty rect is changed in place, so its edges are saved here and written
		// back at the end for siblings and the parent.
		final RectF dirty = ctx.getDirtyRect();
		final float l = dirty.left;
		final float t = dirty.top;
		final float r = dirty.right;
		final float b = dirty.bottom;

		// Maps the dirty rect into this sprite's local space so paintContent can compare it with
		// getBounds; children then map it further from here.
		getInverseMatrix().mapRect(dirty);

		{
			final float a = ctx.getAlpha();
			// Alpha multiplies down the tree: a parent at 0.5 and a child at 0.4 draw the child at
			// 0.2.
			ctx.setAlpha(ctx.getAlpha() * this.alpha);

			// A sprite without its own shadow keeps whatever shadow the context already has; the
			// previous shadow is put back after the content is drawn.
			final DropShadow dsOld = ctx.getDropShadow();
			if (this.dropShadow != null) {
				ctx.setDropShadow(this.dropShadow);
			}

			// The clip rectangle is given in local units because the matrix has already been
			// concatenated.
			if (IS_CLIPPING()) ctx.clipRect(0, 0, this.width, this.height);
			if (this.clippingPath != null) ctx.clipPath(this.clippingPath);

			paintContent(ctx);

			ctx.setDropShadow(dsOld);

			ctx.setAlpha(a);
		}

		dirty.left = l;
		dirty.top = t;
		dirty.right = r;
		dirty.bottom = b;

		// Matches the save above, after alpha, shadow and dirty rect have been put back by hand.
		ctx.restore();
	}

	/**
	 * Overridable drawing step, called only from paint with the context already in this sprite's
	 * local space.
	 */
	protected void paintContent(final Context ctx) {
		// Skips the sprite and its whole subtree when its local bounds miss the local dirty rect.
		if (!Geometry.intersects(getBounds(), ctx.getDirtyRect())) return;

		// Own graphics are drawn first and children follow in list order, so later children cover
		// earlier ones.
		this.graphics.paint(ctx);
		synchronized (this.children) {
			for (int i = 0, sz = this.children.size(); i < sz; i++) {
				this.children.get(i).paint(ctx);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Bounds

	/**
     * コンテンツの（ローカル）バウンドを算出します.
     * クリッピングが有効かどうかバウンドに影響します．
     *
     * @param out [out] コンテンツ範囲.
     *
     * @return 内容が空である場合はfalse.そうでなければtrue.
     */
	public boolean buildBounds(final RectF out) {
		// Starts with the union of visible children's frames and adds the Graphics bounds; content
		// may end up being out itself.
		RectF content = Geometry.union(null, boundsOfChildren(out), out);
		content = Geometry.union(content, this.graphics.getBounds(), out);

		// The clip rectangle (0, 0, width, height) trims content; for example, children covering
		// (0, 0, 200, 100) with width 150 and height 80 give (0, 0, 150, 80).
		if (IS_CLIPPING() && content != null) {
			content.intersect(0, 0, this.width, this.height);
		}

		// The clip path further limits content to the box computed from the Path.
		if (this.clippingPath != null && content != null) {
			final RectF b = new RectF();
			clippingPath.computeBounds(b, false);
			content.intersect(b);
		}

		// The shadow is applied last so the bounds include the shadow drawn outside the clipped
		// content.
		if (this.dropShadow != null) {
			content = this.dropShadow.inflate(content);
		}

		// With no children and no graphics content, false is returned and out is left as it was.
		if (content != null) {
			out.set(content);
			return true;
		} else {
			return false;
		}
	}

	/**
     * コンテンツの（ローカル）バウンドを返します.
     * クリッピングが有効かどうかバウンドに影響します．
     *
     * @return コンテンツの（ローカル）バウンド.
     */
	public RectF getBounds() {
		synchronized (this.bounds) {
			// The valid bit is set only when buildBounds finds content, so an empty sprite
			// rebuilds on every call.
			if (!IS_ENABLED_BOUNDS() && buildBounds(this.bounds)) {
				SET_ENABLED_BOUNDS(true);
			}
			// The shared cache rect is returned rather than a copy, so callers must not modify it.
			return this.bounds;
		}
	}

	/**
	 * Gives this sprite's bounds in its parent's space; for example, bounds (0, 0, 10, 20) with
	 * rotation π/2 at the origin give (-20, 0, 0, 10).
	 */
	private RectF getFrame(final RectF out) {
		return localToParent(out, getBounds());
	}

	//////////////////////////////////////////////////////////////////////

	public String shortDescription() {
		// Prefers the name, and otherwise falls back to the identity-based Object.hashCode in hex.
		if (this.name != null) {
			return " name=\"" + this.name + "\"";
		} else {
			return " 0x" + Integer.toHexString(super.hashCode());
		}
	}

	@Override
	public String toString() {
		// Lists only values that differ from their defaults, so a new unnamed sprite prints just
		// its hash.
		final StringBuilder s = new StringBuilder();
		s.append("{Sprite");
		s.append(shortDescription());
		if (this.x != 0)        s.append(" x=" + this.x);
		if (this.y != 0)        s.append(" y=" + this.y);
		if (this.width != 0)    s.append(" width=" + this.width);
		if (this.height != 0)   s.append(" height=" + this.height);
		if (this.scaleX != 1)   s.append(" scaleX=" + this.scaleX);
		if (this.scaleY != 1)   s.append(" scaleY=" + this.scaleY);
		if (this.rotation != 0) s.append(" rotation=" + this.rotation);
		if (!IS_VISIBLE())      s.append(" visible=false");
		if (this.alpha != 1)    s.append(" alpha=" + this.alpha);
		if (IS_CLIPPING())      s.append(" clipping=true");
		if (this.clippingPath != null)  s.append(" clippingPath=" + this.clippingPath);
		if (this.dropShadow != null)    s.append(" dropShadow=" + this.dropShadow);
		if (!this.graphics.isEmpty())   s.append(" graphics=" + this.graphics);
		s.append("}");
		return s.toString();
	}

	//////////////////////////////////////////////////////////////////////
	// Fields

	private List<Sprite> children = new ArrayList<Sprite>();
	/**
	 * Set and cleared only by addChild, addChildAt, removeChild and removeChildren on the parent.
	 */
	private Sprite parent;
	/**
	 * Read only on the root by invalidate, getStage, removeChild, setQueueing and setFrozen.
	 */
	private SpriteOwner owner;

	private Graphics graphics = new Graphics(this);
	private float x;
	private float y;
	private float width;
	private float height;
	private float alpha = 1;
	private float scaleX = 1;
	private float scaleY = 1;
	private float rotation;
	public String name;
	/**
	 * Holds both the user flags and the three cache-valid bits; starting as VISIBLE alone means
	 * every cache is invalid at first.
	 */
	private int flags = VISIBLE;
	private android.graphics.Path clippingPath;
	private DropShadow dropShadow;
	/**
	 * The cached local bounds, guarded by synchronizing on this object; valid only while the
	 * ENABLED_BOUNDS bit is set.
	 */
	private RectF bounds = new RectF();
	/**
	 * The cached forward matrix and its inverse, each guarded by its own monitor and valid only
	 * while its bit in flags is set.
	 */
	private Matrix matrix = new Matrix();
	private Matrix inverseMatrix = new Matrix();

	/**
	 * These are distinct single bits within flags; bits 2, 6 and 7 are unused here.
	 */
	private static final int VISIBLE = 1 << 0;
	private static final int CLIPPING = 1 << 1;
	private static final int PDFVIEW = 1 << 8;
	private static final int ENABLED_BOUNDS = 1 << 3;
	private static final int ENABLED_MATRIX = 1 << 4;
	private static final int ENABLED_INVERSE_MATRIX = 1 << 5;

    private boolean IS_VISIBLE() {
        return (this.flags & VISIBLE) != 0;
    }

    /**
     * Sets or clears one bit and returns the new flags value; the other SET_ helpers work the same
     * way on their bits.
     */
    private int SET_VISIBLE(final boolean x) {
        return this.flags = (x ? this.flags | VISIBLE : this.flags & ~VISIBLE);
    }

    private boolean IS_CLIPPING() {
        return (this.flags & CLIPPING) != 0;
    }

    private int SET_CLIPPING(final boolean x) {
        return this.flags = (x ? this.flags | CLIPPING : this.flags & ~CLIPPING);
    }

    private boolean IS_PDFVIEW() {
        return (this.flags & PDFVIEW) != 0;
    }

    private int SET_PDFVIEW(final boolean x) {
        return this.flags = (x ? this.flags | PDFVIEW : this.flags & ~PDFVIEW);
    }

    private boolean IS_ENABLED_BOUNDS() {
        return (this.flags & ENABLED_BOUNDS) != 0;
    }

    private int SET_ENABLED_BOUNDS(final boolean x) {
        return this.flags = (x ? this.flags | ENABLED_BOUNDS : this.flags & ~ENABLED_BOUNDS);
    }

    private boolean IS_ENABLED_MATRIX() {
        return (this.flags & ENABLED_MATRIX) != 0;
    }

    private int SET_ENABLED_MATRIX(final boolean x) {
        return this.flags = x ? this.flags | ENABLED_MATRIX : this.flags & ~ENABLED_MATRIX;
    }

    private boolean IS_ENABLED_INVERSE_MATRIX() {
        return (this.flags & ENABLED_INVERSE_MATRIX) != 0;
    }

    private int SET_ENABLED_INVERSE_MATRIX(final boolean x) {
        return this.flags = x ? this.flags | ENABLED_INVERSE_MATRIX : this.flags & ~ENABLED_INVERSE_MATRIX;
    }
}
