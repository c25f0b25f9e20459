/*
 * Shows a library item's thumbnail and lets the user edit its title and bookmark flag. init must
 * run before the dialog is shown, because it sets the layout, the title resource and the starting
 * values. updateData copies values from the fields into the widgets in onStart, and back from the
 * widgets into the fields on save and on Done. onDone compares the result with the values given to
 * init and reports what changed to the owning LibraryViewDialog through partInfoDlgDone. Cancel
 * reports no changes.
 */
package com.zenvitec.ui.library.item;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.library.note.LibraryNoteViewDialog;

import java.util.Map;

public class LibraryInfoDialog extends UiDialog {
    /**
     * Side of the thumbnail box in dip, converted to pixels with CmUtils.dipToPx; the padding is
     * also in dip.
     */
    private static final float THUMBNAIL_SIZE = 80;
    private static final float THUMBNAIL_PADDING = 8.0f/3.0f;

    private LibraryViewDialog mLibraryDlg;
    private String mEntityId;
    private Map<String, Object> mPartDic;
    private String mTitle;
    private boolean mBookmarked;
    private boolean mPrevBookmarked;
    private String mPrevTitle;
    private String mThumbnailPath;

    public String getEntityId() {
        return mEntityId;
    }

    public Map<String, Object> getPartDic() {
        return mPartDic;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isBookmarked() {
        return mBookmarked;
    }

    public void init(LibraryViewDialog libraryDlg,
                     int dlgTitleId,
                     String entityId,
                     Map<String, Object> partDic,
                     String thumbnailPath,
                     String title,
                     boolean bookmarked) {
        mLibraryDlg = libraryDlg;
        mEntityId = entityId;
        mPartDic = partDic;
        // A null title is stored as "", so later equals calls on mPrevTitle get a non-null
        // receiver.
        mPrevTitle = (title == null)? "" : title;
        mPrevBookmarked = bookmarked;
        mThumbnailPath = thumbnailPath;

        mViewId = R.layout.dialog_library_info;
        mTitleId = dlgTitleId;
        mTitle = mPrevTitle;
        mBookmarked = mPrevBookmarked;
    }

    @Override
    public void onStart() {
        Dialog dialog = getDialog();
        setThumbnail(dialog);
        updateData(false);

        super.onStart();
    }

    /**
     * Decodes only the bounds first to get the aspect ratio. A note library sizes the view to that
     * ratio; other owners use a fixed padded square.
     */
    private void setThumbnail(Dialog dialog) {
        int w = Math.round(CmUtils.dipToPx(THUMBNAIL_SIZE));
        int h = w;

        boolean isEmpty = (mThumbnailPath == null || mThumbnailPath.length() == 0);
        int orgW = 0, orgH = 0, dispW = w, dispH = h;

        BitmapFactory.Options opt = new BitmapFactory.Options();

        if (isEmpty == false) {
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mThumbnailPath, opt);

            orgW = opt.outWidth;
            orgH = opt.outHeight;

            // Zero bounds mean the file could not be decoded, so no bitmap is set at all.
            if (orgW == 0 || orgH == 0) {
                isEmpty = true;
            } else if (orgW > orgH) {
                // Fits the longer side to the box, e.g. a 240 px box and a 1200x600 image give
                // 240x120; Math.max stops a very thin image from reaching 0.
                dispH = Math.max(1, (int) (dispW * ((float) orgH / (float) orgW)));
            } else {
                dispW = Math.max(1, (int) (dispH * ((float) orgW / (float) orgH)));
            }
        }

        ImageView image = (ImageView) dialog.findViewById(R.id.image_libinfo_thumbnail);
        ViewGroup.LayoutParams imgParam = image.getLayoutParams();
        if (mLibraryDlg instanceof LibraryNoteViewDialog) {
            imgParam.width = dispW;
            imgParam.height = dispH;
        } else {
            imgParam.width = w;
            imgParam.height = h;

            int paddig = Math.round(CmUtils.dipToPx(THUMBNAIL_PADDING));
            image.setPadding(paddig, paddig, paddig, paddig);
        }

        if (isEmpty == false) {
            opt.inJustDecodeBounds = false;
            // Ceiling division gives the smallest factor that fits both sides in the box, e.g.
            // 1200x600 into 240x120 gives max(5, 5) = 5.
            opt.inSampleSize = Math.max((orgW + dispW - 1) / dispW, (orgH + dispH - 1) / dispH);
            Bitmap bitmap = BitmapFactory.decodeFile(mThumbnailPath, opt);
            image.setImageBitmap(bitmap);
        }
    }

    /**
     * true pulls the widget values into the fields; false pushes the fields into the widgets. It
     * does nothing when the dialog does not exist yet.
     */
    private void updateData(boolean saveAndVaildate) {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        EditText titleET = (EditText) dialog.findViewById(R.id.edit_libinfo_title);
        UiSwitch bookmarkSW = (UiSwitch) dialog.findViewById(R.id.switch_libinfo_bookmark);

        if (saveAndVaildate == true) {
            mTitle = titleET.getText().toString();
            mBookmarked = bookmarkSW.isChecked();
        } else {
            titleET.setText(mTitle);
            bookmarkSW.setChecked(mBookmarked);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        updateData(true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDone(View view) {
        updateData(true);

        // The values from init are the baseline, so the flags report only edits made in this
        // dialog.
        boolean isModifyMark = (mPrevBookmarked != mBookmarked);
        boolean isModifyTitle = (mPrevTitle.equals(mTitle) == false);

        super.onDone(view);

        mLibraryDlg.partInfoDlgDone(true, this, isModifyMark, isModifyTitle);
    }

    @Override
    public void onCancel(View view) {
        super.onCancel(view);

        mLibraryDlg.partInfoDlgDone(false, this, false, false);
    }
}
