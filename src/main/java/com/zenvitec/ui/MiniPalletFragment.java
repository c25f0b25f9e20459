/*
 * Fragment whose only work is to inflate the editor's mini palette layout and return it as the
 * fragment's view.
 */
package com.zenvitec.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenvitec.noteanytime.R;

/**
 * 画面下部のミニパレットを表現するフラグメント
 */
public class MiniPalletFragment extends Fragment {

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onCreateView(LayoutInflater,ViewGroup,Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // レイアウトファイル読み込み
        final View layout = inflater.inflate(R.layout.editor_minipallet_fragment, container, false);

        // attachToRoot is false, so the fragment manager adds the returned view to the container
        // itself.
        return layout;
    }
}
