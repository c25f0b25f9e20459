/*
 * Builds the editor's floating undo and redo buttons as a fragment view. onCreateView inflates the
 * editor_floater layout and moves its button strip in from the right edge. It then runs the same
 * recipe for each button: read whether the command is enabled, compose normal, pressed and
 * disabled bitmaps with HoverCm, put them in a StateListDrawable and attach a click listener. The
 * command manager comes from the NtEditorWindowController singleton both at build time and on each
 * click, so a click uses whichever manager exists at that moment.
 */
package com.zenvitec.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;

public class CommandFloater extends Fragment {

    /**
     * Returns null instead of throwing while no editor window controller instance exists; each
     * caller in this class checks for that null.
     */
    private NtCommandManager getCommandManager() {
        NtEditorWindowController ewc = NtEditorWindowController.getInstance();
        if (ewc == null) {
            return null;
        }
        return ewc.getCommandManager();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View root = inflater.inflate(R.layout.editor_floater, container, false);
        
        LinearLayout layout = (LinearLayout) root.findViewById(R.id.floater_layout);

        // The cast requires floater_layout to sit directly inside a RelativeLayout in
        // editor_floater; any other parent type throws ClassCastException here.
        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        // Only the right margin is set, to 96dp converted to pixels (192 px on a 2.0 density
        // screen); the other three margins are reset to zero.
        llp.setMargins(0, 0, (int)CmUtils.dipToPx(96), 0);
        layout.setLayoutParams(llp);
        
        // May be null when no editor window controller exists, in which case the buttons start
        // disabled; the click handlers look the manager up again and tolerate null.
        NtCommandManager commandManager = getCommandManager();

        // Passed as both width and height to makeModeImage and margBitmap, so a 2.0 density screen
        // yields 80 by 80 px images.
        final int ICON_SIZE = (int) CmUtils.dipToPx(40);
        {
            View button = root.findViewById(R.id.floater_undo);
            // The enabled state is read once, when the view is created; nothing in this class
            // updates it afterward.
            button.setEnabled(commandManager != null && commandManager.isCommandEnabled(NtCommand.CMD_UNDO));
            String string = CmUtils.loadString(R.string.MMJNT_LSTR_ICON_TEXT_UNDO);
            Bitmap foreground = HoverCm.getRealSizeImage(R.drawable.bar_btn_undo);
            // The icon goes through three steps in this order: a mask with a dark gray,
            // makeModeImage with the localized label at ICON_SIZE, then a mask with a lighter
            // gray. The result serves both the normal and the pressed images.
            foreground = HoverCm.makeMaskImage(foreground, Color.argb(255, 0x45, 0x4b, 0x54));
            foreground = HoverCm.makeModeImage(foreground, 1.0f, string, ICON_SIZE, ICON_SIZE, false);
            foreground = HoverCm.makeMaskImage(foreground, Color.argb(255, 0x75, 0x79, 0x80));
            
            // This 0xc0 gray copy feeds only disabledImage below, not pressedImage.
            Bitmap pressedForeground = HoverCm.makeMaskImage(foreground, Color.argb(255, 0xc0, 0xc0, 0xc0));
            
            Bitmap background = HoverCm.getRealSizeImage(R.drawable.fullscreen_btn_base);
            Bitmap pressedBackground = HoverCm.getRealSizeImage(R.drawable.fullscreen_btn_base_p);
            
            // The normal and disabled images share the plain base, and the pressed image uses the
            // _p base; all three are merged at ICON_SIZE.
            Bitmap normalImage = HoverCm.margBitmap(background, foreground, ICON_SIZE, ICON_SIZE);
            Bitmap pressedImage = HoverCm.margBitmap(pressedBackground, foreground, ICON_SIZE, ICON_SIZE);
            Bitmap disabledImage = HoverCm.margBitmap(background, pressedForeground, ICON_SIZE, ICON_SIZE);
            Resources resources = CmUtils.getApplicationContext().getResources();
            BitmapDrawable normalDrawable = new BitmapDrawable(resources, normalImage);
            BitmapDrawable pressedDrawable = new BitmapDrawable(resources, pressedImage);
            BitmapDrawable disabledDrawable = new BitmapDrawable(resources, disabledImage);
            // StateListDrawable picks the first entry whose spec matches, and a negative id means
            // that state must be absent. An enabled view uses one of the first two entries,
            // depending on whether it is pressed. A disabled view shows disabledImage only while
            // it is also neither selected nor pressed, and otherwise it matches no entry.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed}, normalDrawable);
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, pressedDrawable);
            stateListDrawable.addState(new int[]{-android.R.attr.state_enabled, -android.R.attr.state_selected, -android.R.attr.state_pressed}, disabledDrawable);
            button.setBackgroundDrawable(stateListDrawable);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Looked up afresh rather than reusing the build-time manager, so a controller
                    // created after this view still receives the command; a click while no manager
                    // exists does nothing.
                    NtCommandManager commandManager = getCommandManager();
                    if (commandManager != null) {
                        commandManager.execCommand(NtCommand.CMD_UNDO, null);
                    }
                }
            });
        }
        {
            View button = root.findViewById(R.id.floater_redo);
            // Same recipe as the undo block, differing only in command id, label string and icon
            // resource; a change to one block usually needs the same change in the other.
            button.setEnabled(commandManager != null && commandManager.isCommandEnabled(NtCommand.CMD_REDO));
            String string = CmUtils.loadString(R.string.MMJNT_LSTR_ICON_TEXT_REDO);
            Bitmap foreground = HoverCm.getRealSizeImage(R.drawable.bar_btn_redo);
            foreground = HoverCm.makeMaskImage(foreground, Color.argb(255, 0x45, 0x4b, 0x54));
            foreground = HoverCm.makeModeImage(foreground, 1.0f, string, ICON_SIZE, ICON_SIZE, false);
            foreground = HoverCm.makeMaskImage(foreground, Color.argb(255, 0x75, 0x79, 0x80));
            
            Bitmap pressedForeground = HoverCm.makeMaskImage(foreground, Color.argb(255, 0xc0, 0xc0, 0xc0));
            
            Bitmap background = HoverCm.getRealSizeImage(R.drawable.fullscreen_btn_base);
            Bitmap pressedBackground = HoverCm.getRealSizeImage(R.drawable.fullscreen_btn_base_p);

            Bitmap normalImage = HoverCm.margBitmap(background, foreground, ICON_SIZE, ICON_SIZE);
            Bitmap pressedImage = HoverCm.margBitmap(pressedBackground, foreground, ICON_SIZE, ICON_SIZE);
            Bitmap disabledImage = HoverCm.margBitmap(background, pressedForeground, ICON_SIZE, ICON_SIZE);
            Resources resources = CmUtils.getApplicationContext().getResources();
            BitmapDrawable normalDrawable = new BitmapDrawable(resources, normalImage);
            BitmapDrawable pressedDrawable = new BitmapDrawable(resources, pressedImage);
            BitmapDrawable disabledDrawable = new BitmapDrawable(resources, disabledImage);
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed}, normalDrawable);
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, pressedDrawable);
            stateListDrawable.addState(new int[]{-android.R.attr.state_enabled, -android.R.attr.state_selected, -android.R.attr.state_pressed}, disabledDrawable);
            button.setBackgroundDrawable(stateListDrawable);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    NtCommandManager commandManager = getCommandManager();
                    if (commandManager != null) {
                        commandManager.execCommand(NtCommand.CMD_REDO, null);
                    }
                }
            });
        }
        return root;
    }

}
