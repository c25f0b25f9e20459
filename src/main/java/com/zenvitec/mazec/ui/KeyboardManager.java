/*
 * Turns soft-keyboard taps and hardware key events into either direct text commits or edits of a
 * composing buffer, which is romaji-to-kana converted and passed to the input method service for
 * clause conversion. KeyboardView calls onKey. Characters go through insertStringToComposingText,
 * which inserts into ComposingText, runs the pre-converter, rebuilds the styled display text in
 * updateComposingText and then raises an event for the clause before the cursor in
 * convertComposingText. Hardware keys from onKeyDown and keyPress first go through handleKeyEvent,
 * which looks up the key and its modifiers in two keymaps parsed from an XML resource at
 * construction and runs the named KeyAction. mConversionMode decides whether typed text is
 * composed or committed at once, and mKeyboardType selects which view slot and keyboard layout
 * setKeyboard shows.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.ComposingText;
import com.zenvitec.mazec.MazecEventAdapter;
import com.zenvitec.mazec.MazecEventListener;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.StrSegment;
import com.zenvitec.mazec.converter.JAJP.Roman2KanaConverter;
import com.zenvitec.mazec.converter.LetterConverter;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Registers itself as the action listener of every KeyboardView handed to it, so taps on any
 * slot's view arrive at onKey below.
 */
public class KeyboardManager implements KeyboardView.OnKeyboardActionListener {
    /**
     * Notified at the end of onKey only when that key left handled true: delete, space, enter,
     * next and non-negative character codes. Mode, shift, month and menu keys do not notify.
     */
    public interface OnKeyboardListener {
        void onKey(int primaryCode, int[] keyCodes);
    }

    /**
     * Action names as written in the key_maps XML "action" attribute. Each one is a key of
     * mActionMap, and bindings naming anything else are dropped while parsing.
     */
    private static final String ACTION_CANCEL = "cancel";
    private static final String ACTION_COMMIT = "commit";
    private static final String ACTION_COMMIT_CLAUSE = "commit-clause";
    private static final String ACTION_DELETE_NEXT_CHAR_FROM_COMPOSING_TEXT = "delete-next-char-from-composing-text";
    private static final String ACTION_DELETE_PREV_CHAR_FROM_COMPOSING_TEXT = "delete-prev-char-from-composing-text";
    private static final String ACTION_EXPAND_CLAUSE = "expand-clause";
    private static final String ACTION_INSERT_FULLWIDTH_SPACE = "insert-fullwidth-space";
    private static final String ACTION_INSERT_SPACE = "insert-space";
    private static final String ACTION_NEXT_CANDIDATE = "next-candidate";
    private static final String ACTION_SHRINK_CLAUSE = "shrink-clause";
    private static final String ACTION_TOGGLE_CONVERSION = "toggle-conversion";
    /**
     * Attribute names read by parseAttribute: "state" on key-map elements, "action" on binding
     * elements.
     */
    private static final String ATTR_ACTION = "action";
    private static final String ATTR_STATE = "state";
    private static final int DELAY_MENUBTNS_POPUP = 150;
    /**
     * KEYBOARD_COUNT sizes mKeyboardViews, and the type constants 0 to 6 index it directly, so a
     * new type must stay below the count.
     */
    public static final int KEYBOARD_COUNT = 7;
    public static final int KEYBOARD_DATETIME_DONE = 5;
    public static final int KEYBOARD_DATETIME_NEXT = 4;
    public static final int KEYBOARD_MONTH = 6;
    public static final int KEYBOARD_NUMBERS_AND_SYMBOLS_1 = 2;
    public static final int KEYBOARD_NUMBERS_AND_SYMBOLS_2 = 3;
    public static final int KEYBOARD_QWERTY = 0;

    public static final int KEYBOARD_SYMBOLS = 1;
    /**
     * Custom key codes used by the keyboard layouts. They are negative so they cannot collide with
     * the default branch of onKey, which treats every code of zero or more as a Unicode character.
     */
    private static final int KEYCODE_CONV = -102;
    private static final int KEYCODE_CONVERT_MODE = -109;
    private static final int KEYCODE_ENTER = -101;
    private static final int KEYCODE_HIDE = -107;
    private static final int KEYCODE_LEFT = -106;
    private static final int KEYCODE_MENU = -103;
    private static final int KEYCODE_MONTH_APR = -203;
    private static final int KEYCODE_MONTH_AUG = -207;
    private static final int KEYCODE_MONTH_DEC = -211;
    private static final int KEYCODE_MONTH_FEB = -201;
    private static final int KEYCODE_MONTH_JAN = -200;
    private static final int KEYCODE_MONTH_JUL = -206;
    private static final int KEYCODE_MONTH_JUN = -205;
    private static final int KEYCODE_MONTH_MAR = -202;
    private static final int KEYCODE_MONTH_MAY = -204;
    private static final int KEYCODE_MONTH_NOV = -210;
    private static final int KEYCODE_MONTH_OCT = -209;
    private static final int KEYCODE_MONTH_SEP = -208;
    private static final int KEYCODE_NEXT = -110;
    private static final int KEYCODE_RIGHT = -105;
    private static final int KEYCODE_SPACE = -104;
    private static final int KEYCODE_STROKE_MODE = -108;
    /**
     * Composing-buffer cap. The check runs before insertion, so input is dropped once size reaches
     * 30, but a multi-character string inserted at 29 still goes in whole.
     */
    private static final int LIMIT_INPUT_NUMBER = 30;
    /**
     * These values equal KeyEvent.META_ALT_ON, META_CTRL_ON and META_SHIFT_ON, the same bits
     * parseKey stores, so masked event meta states compare equal to parsed bindings.
     */
    private static final int META_ALT_MASK = 2;
    private static final int META_CTRL_MASK = 4096;
    private static final int META_MASK;
    private static final int META_SHIFT_MASK = 1;
    private static final String MOD_ALT_STR = "ALT";
    private static final String MOD_CTRL_STR = "CTRL";
    private static final String MOD_SHIFT_STR = "SHIFT";
    /**
     * Values of the key-map "state" attribute: neutral bindings go to mKeymapNeutral and composing
     * bindings go to mKeymapComposing.
     */
    private static final String STATE_COMPOSING = "composing";
    private static final String STATE_NEUTRAL = "neutral";
    private static final String TAG_BINDING = "binding";
    private static final String TAG_KEYMAP = "key-map";
    /**
     * Single shared span instances. setSpan on an object already attached moves it, and
     * mDisplayText is cleared before each rebuild, so one instance per style is enough for the one
     * buffer.
     */
    private static final CharacterStyle SPAN_EXACT_BGCOLOR_HL = new BackgroundColorSpan(-10039894);
    private static final CharacterStyle SPAN_REMAIN_BGCOLOR_HL = new BackgroundColorSpan(-983041);
    private static final CharacterStyle SPAN_TEXTCOLOR = new ForegroundColorSpan(-16777216);
    private static final CharacterStyle SPAN_UNDERLINE = new UnderlineSpan();
    /**
     * Symbolic key names allowed in binding text. Any other non-modifier token must parse as an
     * integer key code.
     */
    private static final Map<String, Integer> KEY_NAME_CODE_MAP;

    /**
     * Returns true when the key was consumed. False lets handleKeyEvent try the neutral map or
     * lets the caller fall back to default handling.
     */
    private interface KeyAction {
        boolean execute();
    }

    /**
     * Lookup key for the keymaps, pairing an Android key code with the masked meta state; equality
     * needs both fields to match.
     */
    private static final class KeyCombination {
        private final int mKeyCode;
        private final int mMetaState;

        protected KeyCombination(int keyCode, int metaState) {
            mKeyCode = keyCode;
            mMetaState = metaState;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof KeyCombination) {
                KeyCombination k = (KeyCombination) o;
                return this.mKeyCode == k.mKeyCode && this.mMetaState == k.mMetaState;
            }

            return false;
        }

        /**
         * XOR hash stays consistent with equals. Collisions such as (62, 1) and (63, 0), both 63,
         * are told apart by equals.
         */
        public int hashCode() {
            return this.mKeyCode ^ this.mMetaState;
        }
    }

    static {
        // META_MASK is 4099. Event meta states are ANDed with it, which drops side-specific bits:
        // left shift pressed gives 0x41, and 0x41 & 0x1003 leaves 1, matching a parsed "SHIFT".
        META_MASK = META_CTRL_MASK | META_SHIFT_MASK | META_ALT_MASK;
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("SPACE", KeyEvent.KEYCODE_SPACE);
        map.put("DEL", KeyEvent.KEYCODE_DEL);
        map.put("FORWARD_DEL", KeyEvent.KEYCODE_FORWARD_DEL);
        map.put("DPAD_LEFT", KeyEvent.KEYCODE_DPAD_LEFT);
        map.put("DPAD_RIGHT", KeyEvent.KEYCODE_DPAD_RIGHT);
        map.put("DPAD_DOWN", KeyEvent.KEYCODE_DPAD_DOWN);
        map.put("DPAD_UP", KeyEvent.KEYCODE_DPAD_UP);
        map.put("ENTER", KeyEvent.KEYCODE_ENTER);
        map.put("ESCAPE", KeyEvent.KEYCODE_ESCAPE);
        KEY_NAME_CODE_MAP = Collections.unmodifiableMap(map);
    }

    private AudioManager mAudioManager;
    private CnvCandidatesBar mCnvCandidatesBar; 
    private ArrayList<OnKeyboardListener> mOnKeyboardListeners;
    /**
     * Index into mKeyboardViews and selector of the XML layout in setKeyboard.
     */
    private int mKeyboardType;
    /**
     * When true, typed characters go into mComposingText; when false, they are committed directly
     * and most actions return false.
     */
    private boolean mConversionMode;
    private ComposingText mComposingText;
    /**
     * One view per keyboard type. The constructor fills every slot with the same view, and
     * setKeyboardView(view, type) can replace a slot.
     */
    private KeyboardView[] mKeyboardViews;
    /**
     * Current view. setKeyboard reassigns it from mKeyboardViews, so it always tracks
     * mKeyboardType after a rebuild.
     */
    private KeyboardView mKeyboardView;
    /**
     * Zero until setKeyboardWidth receives a positive value. It is only read by the sized-keyboard
     * path in setKeyboard.
     */
    private int mKeyboardWidth;
    private MazecEventListener mMazecEventListener;
    /**
     * Set by setKeyboard to the first key whose primary code is KEYCODE_CONV. mConvKey is reset on
     * each rebuild, while mConvKeyIndex keeps its previous value when no such key exists.
     */
    private Keyboard.Key mConvKey = null;
    private int mConvKeyIndex = -1;

    protected LetterConverter mPreConverter;
    protected SpannableStringBuilder mDisplayText;
    /**
     * Unmodifiable after loadKeymaps and never null, even when the resource is missing or fails to
     * parse.
     */
    private Map<KeyCombination, String> mKeymapNeutral;
    private Map<KeyCombination, String> mKeymapComposing;
    private Map<String, KeyAction> mActionMap;

    /*
     * Constructor
     */
    public KeyboardManager(KeyboardView keyboardView, CnvCandidatesBar cnvCandsBar) {
        super();
        // mActionMap is built before the key maps, since parsing the key maps looks up action names.
        mActionMap = createActionMap();
        // Reads resources through MazecIms.getInstance(), as do the audio and converter setup
        // below, so the service instance must exist before this constructor runs.
        loadKeymaps();
        mKeyboardType = KEYBOARD_QWERTY;
        mOnKeyboardListeners = new ArrayList<OnKeyboardListener>();
        mConversionMode = false;
        mPreConverter = null;
        // Clears only the current clause, and only in keyboard input mode. It takes effect only
        // after registerAsLister adds it to the service.
        mMazecEventListener = new MazecEventAdapter() {
            @Override
            public void onContentsCleared(MazecIms ims) {
                if (ims.getInputMode() == MazecIms.INPUT_MODE_KEYBOARD) {
                    KeyboardManager.this.clearCurrentClause();
                }
            }
        };

        mCnvCandidatesBar = cnvCandsBar;
        mAudioManager = (AudioManager)MazecIms.getInstance().getSystemService(Context.AUDIO_SERVICE);
        mComposingText = new ComposingText();
        mPreConverter = new Roman2KanaConverter();
        mDisplayText = new SpannableStringBuilder();
        
        // Every keyboard type shares the given view until one is set per type.
        mKeyboardViews = new KeyboardView[KEYBOARD_COUNT];
        for (int i = 0; i < KEYBOARD_COUNT; i++) {
            mKeyboardViews[i] = keyboardView;
        }
        
        // Set a keyboard view of current keyboard type.
        setKeyboardView(keyboardView);
    }

    /*
     * KeyAction本体
     */
    private Map<String, KeyAction> createActionMap() {
        // Each entry wraps one KeyboardManager method. The boolean it returns decides whether
        // handleKeyEvent reports the key as consumed.
        Map<String, KeyAction> map = new HashMap<String, KeyAction>();
        // Always returns true, so a bound toggle key never reaches the default key handling.
        map.put(ACTION_TOGGLE_CONVERSION, new KeyAction() {
            @Override
            public boolean execute() {
                KeyboardManager.this.toggleConversionMode();
                return true;
            }
        });
        map.put(ACTION_INSERT_FULLWIDTH_SPACE, new KeyAction() {
            @Override
            public boolean execute() {
                // Acts only in conversion mode with an empty buffer, sending U+3000 to the
                // service. Otherwise it returns false, and keyPress then sends its default event
                // for the key.
                if (KeyboardManager.this.mConversionMode == true && KeyboardManager.this.mComposingText.size(1) == 0) {
                    MazecIms.getInstance().onEvent(11, "\u3000", null);

                } else {
                    return false;
                }
                return true;
            }
        });
        map.put(ACTION_INSERT_SPACE, new KeyAction() {
            @Override
            public boolean execute() {
                // Same condition and same event, with U+3000 as the text, as the full-width action
                // above.
                if (KeyboardManager.this.mConversionMode == true && KeyboardManager.this.mComposingText.size(1) == 0) {
                    MazecIms.getInstance().onEvent(11, "\u3000", null);

                } else {
                    return false;
                }
                return true;
            }
        });
        map.put(ACTION_NEXT_CANDIDATE, new KeyAction() {
            @Override
            public boolean execute() {
                return KeyboardManager.this.selectNextCandidate();
            }
        });
        map.put(ACTION_DELETE_PREV_CHAR_FROM_COMPOSING_TEXT, new KeyAction() {
            @Override
            public boolean execute() {
                return KeyboardManager.this.deleteCharacterFromComposingText(false);
            }
        });
        map.put(ACTION_DELETE_NEXT_CHAR_FROM_COMPOSING_TEXT, new KeyAction() {
            @Override
            public boolean execute() {
                return KeyboardManager.this.deleteCharacterFromComposingText(true);
            }
        });
        map.put(ACTION_SHRINK_CLAUSE, new KeyAction() {
            @Override
            public boolean execute() {
                return KeyboardManager.this.shrinkComposingClause();
            }
        });
        map.put(ACTION_EXPAND_CLAUSE, new KeyAction() {
            @Override
            public boolean execute() {
                return KeyboardManager.this.expandComposingClause();
            }
        });
        map.put(ACTION_COMMIT_CLAUSE, new KeyAction() {
            @Override
            public boolean execute() {
                return KeyboardManager.this.commitCurrentClause();
            }
        });
        map.put(ACTION_COMMIT, new KeyAction() {
            @Override
            public boolean execute() {
                return KeyboardManager.this.commitConversionText();
            }
        });
        map.put(ACTION_CANCEL, new KeyAction() {
            @Override
            public boolean execute() {
                return KeyboardManager.this.cancelConversion();
            }
        });
        // Frozen so parseKeymap's action check and excecAction see the same fixed set.
        return Collections.unmodifiableMap(map);
    }

    /**
     * Walks the whole key_maps document and hands each key-map start tag to parseKeymap with the
     * map chosen by its state. Key-map elements with any other state are skipped.
     */
    private void loadKeymaps() {
        Map<KeyCombination, String> keymapNeutral = new HashMap<KeyCombination, String>();
        Map<KeyCombination, String> keymapComposing = new HashMap<KeyCombination, String>();

        try {
            XmlResourceParser xml = MazecIms.getInstance().getResources().getXml(
                    RHelper.getResource("xml.key_maps"));
            try {
                while (xml.getEventType() != XmlResourceParser.END_DOCUMENT) {
                    if (xml.getEventType() == XmlResourceParser.START_TAG
                            && xml.getName().equals(TAG_KEYMAP)) {
                        // A key-map without a state attribute gives null here. The resulting
                        // NullPointerException is caught below, and the bindings read up to that
                        // point are kept.
                        String state = parseAttribute(xml, ATTR_STATE);
                        if (state.equals(STATE_NEUTRAL)) {
                            parseKeymap(keymapNeutral, xml);
                        } else if (state.equals(STATE_COMPOSING)) {
                            parseKeymap(keymapComposing, xml);
                        }
                    }
                    // After parseKeymap returns, the parser sits on the key-map end tag, so this
                    // next() steps past it.
                    xml.next();
                }
            } catch (Exception e) {
                // Any parse failure stops the walk, but bindings already parsed stay in the maps
                // built at the end.
                Log.e("Mazec", "key map parse failed", e);
            } finally {
                xml.close();
            }
        } catch (Resources.NotFoundException e) {
            Log.e("Mazec", "key map resource not found", e);
        }

        mKeymapNeutral = Collections.unmodifiableMap(keymapNeutral);
        mKeymapComposing = Collections.unmodifiableMap(keymapComposing);
    }

    /**
     * Expects the parser on a key-map start tag and otherwise does nothing. It returns on the
     * matching end tag or at end of document.
     */
    private void parseKeymap(Map<KeyCombination, String> keymap, XmlResourceParser xml)
            throws XmlPullParserException, IOException {
        if ((xml.getEventType() != XmlResourceParser.START_TAG)
                || !xml.getName().equals(TAG_KEYMAP)) {
            return;
        }
        xml.next();

        while (true) {
            switch (xml.getEventType()) {
            case XmlResourceParser.START_TAG:
                if (xml.getName().equals(TAG_BINDING)) {
                    String action = parseAttribute(xml, ATTR_ACTION);
                    // Bindings whose action is absent from mActionMap are skipped without reading
                    // their text.
                    if (this.mActionMap.get(action) != null) {
                        // nextText returns the binding's text and leaves the parser on the binding
                        // end tag, which the next() at the bottom steps past. For example,
                        // "CTRL+SPACE" maps to (KEYCODE_SPACE, META_CTRL_ON).
                        KeyCombination k = parseKey(xml.nextText());
                        if (k != null) {
                            keymap.put(k, action);
                        }
                    }
                }
                break;
            case XmlResourceParser.END_TAG:
                if (xml.getName().equals(TAG_KEYMAP)) {
                    return;
                }
                break;
            case XmlResourceParser.END_DOCUMENT:
                return;
            default:
                break;
            }

            xml.next();
        }
    }

    /**
     * Linear scan of the current tag's attributes. It returns null when the name is absent.
     */
    private String parseAttribute(XmlResourceParser xml, String name) {
        int n = xml.getAttributeCount();
        for (int i = 0; i < n; ++i) {
            if (xml.getAttributeName(i).equals(name)) {
                return xml.getAttributeValue(i);
            }
        }
        return null;
    }

    /**
     * Splits on "+" and trims each token. For example, "SHIFT + DPAD_LEFT" gives metaState
     * META_SHIFT_ON and keyCode KEYCODE_DPAD_LEFT. Integer.decode also accepts "62" or "0x3E".
     */
    private KeyCombination parseKey(String keyDesc) {
        int keyCode = 0;
        int metaState = 0;

        String[] split = keyDesc.split("\\+");
        for (String key : split) {
            key = key.trim();
            if (key.equals(MOD_ALT_STR)) {
                metaState |= KeyEvent.META_ALT_ON;
            } else if (key.equals(MOD_CTRL_STR)) {
                metaState |= KeyEvent.META_CTRL_ON;
            } else if (key.equals(MOD_SHIFT_STR)) {
                metaState |= KeyEvent.META_SHIFT_ON;
            } else if (keyCode != 0) {
                Log.w("Mazec", String.format("invalid key '%s'", key));
                return null;
            } else if (KEY_NAME_CODE_MAP.containsKey(key)) {
                keyCode = KEY_NAME_CODE_MAP.get(key);
            } else {
                try {
                    keyCode = Integer.decode(key);
                } catch (NumberFormatException e) {
                    Log.w("Mazec", "invalid keycode", e);
                    return null;
                }
            }
        }

        return new KeyCombination(keyCode, metaState);
    }

    /**
     * setKeyboard then replaces mKeyboardView with mKeyboardViews[mKeyboardType], so the given
     * view stays current only if it occupies that slot, as it does in the constructor.
     */
    public void setKeyboardView(KeyboardView keyboardView) {
        mKeyboardView = keyboardView;
        keyboardView.setOnKeyboardActionListener(this);
        setKeyboard();
    }
    
    /**
     * Only stores and wires the view. It is shown at the next setKeyboard for that type.
     */
    public void setKeyboardView(KeyboardView keyboardView, int keyboardType) {
        mKeyboardViews[keyboardType] = keyboardView;
        keyboardView.setOnKeyboardActionListener(this);
    }
    
    /**
     * Unshifts the outgoing view before setKeyboard reads the shift state, so when all slots share
     * one view the new layout starts unshifted.
     */
    public void setKeyboardType(int keyboardType) {
        mKeyboardType = keyboardType;
        mKeyboardView.setShifted(false);
        setKeyboard();
    }
    
    public void updateKeyboard() {
        setKeyboard();
    }
    
    /**
     * Redraws every key, since the view may have been hidden while its keyboard changed.
     */
    public void showKeyboard() {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.invalidateAllKeys();
        this.setConversionMode(mConversionMode);
    }
    
    /**
     * Commits any composition first so buffered text reaches the editor. Outside conversion mode,
     * commitConversionText returns false and does nothing.
     */
    public void hideKeyboard() {
        commitConversionText();
        mKeyboardView.setVisibility(View.GONE);
    }
    
    /**
     * Tries the keymaps with no modifiers first. Otherwise space is sent as text through event 11
     * and every other code as a key code through event 9.
     */
    public void keyPress(int keyCode) {
        if (handleKeyEvent(keyCode,0)) { return; } // 定義済みキーアクションの場合

        if (keyCode != KeyEvent.KEYCODE_SPACE) {
            MazecIms.getInstance().onEvent(9, keyCode, null);
        } else {
            MazecIms.getInstance().onEvent(11, " ", null);
        }
    }
    
    /**
     * setKeyboard reads the flipped flag to choose between the shifted and plain QWERTY layouts;
     * other layouts just carry the flag.
     */
    private void toggleShift() {
        mKeyboardView.setShifted(!mKeyboardView.isShifted());
        setKeyboard();
    }

    public boolean getConversionMode() {
        return mConversionMode;
    }
    
    public void setConversionMode(boolean enable) {
        // Conversion mode follows the argument.
        mConversionMode = enable;
    }
    
    public void toggleConversionMode() {
        setConversionMode(!mConversionMode);
    }

    /**
     * Rebuilds the Keyboard for mKeyboardType. For example, QWERTY while shifted loads
     * keyboard_qwerty_shift. Date and month layouts turn key previews off.
     */
    private void setKeyboard() {
        mKeyboardView = mKeyboardViews[mKeyboardType];
        Keyboard keyboard;
        int xmlResourceId;
        boolean previewEnabled = true;
        boolean shifted = mKeyboardView.isShifted();
        
        switch (mKeyboardType) {
        case KEYBOARD_QWERTY:
            if (shifted) {
                xmlResourceId = RHelper.getResource("xml.keyboard_qwerty_shift");
            } else {
                xmlResourceId = RHelper.getResource("xml.keyboard_qwerty");
            }
            previewEnabled = true;
            break;
        case KEYBOARD_SYMBOLS:
            xmlResourceId = RHelper.getResource("xml.keyboard_symbols");
            previewEnabled = true;
            break;
        case KEYBOARD_NUMBERS_AND_SYMBOLS_1:
            xmlResourceId = RHelper.getResource("xml.keyboard_numbers_and_symbols_1");
            previewEnabled = true;
            break;
        case KEYBOARD_NUMBERS_AND_SYMBOLS_2:
            xmlResourceId = RHelper.getResource("xml.keyboard_numbers_and_symbols_2");
            previewEnabled = true;
            break;
        case KEYBOARD_DATETIME_NEXT:
            xmlResourceId = RHelper.getResource("xml.keyboard_datetime_1");
            previewEnabled = false;
            break;
        case KEYBOARD_DATETIME_DONE:
            xmlResourceId = RHelper.getResource("xml.keyboard_datetime_2");
            previewEnabled = false;
            break;
        case KEYBOARD_MONTH:
            xmlResourceId = RHelper.getResource("xml.keyboard_month");
            previewEnabled = false;
            break;
        default:
            xmlResourceId = -1;
            break;
        }

        keyboard = null;
        // On Amazon builds with a known width, the five-argument constructor sizes the layout to
        // mKeyboardWidth and the display height. Any reflective failure leaves keyboard null for
        // the plain constructor below.
        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.AMAZON 
            && mKeyboardWidth > 0) {

            // Build the keyboard with the given width through the sized constructor, looked up reflectively;
            // fall back to the default constructor if that fails.
            android.util.DisplayMetrics dm = MazecIms.getInstance().getResources().getDisplayMetrics();
            try {
                Class<?> keyboardClass = Keyboard.class;
                Constructor<?> keyboardConstructor = keyboardClass.getConstructor(new Class<?>[]{ Context.class, int.class, int.class, int.class, int.class });
                keyboard = (Keyboard)keyboardConstructor.newInstance(MazecIms.getInstance(), xmlResourceId, 0, mKeyboardWidth, dm.heightPixels);
            }
            catch (Exception e) {
                keyboard = null;
            }
        }
        if (keyboard == null) {
            keyboard = new Keyboard(MazecIms.getInstance(), xmlResourceId);
        }

        // Scans for the first key whose primary code is KEYCODE_CONV and stops there.
        List<Keyboard.Key> keycheck = keyboard.getKeys();
        int idx = 0;
        mConvKey = null;
        for (Keyboard.Key key : keycheck) { 
            if (key.codes[0] == KEYCODE_CONV) { 
                mConvKey = key; 
                mConvKeyIndex = idx;
                break;
            } 
            idx++;
        } 
        // KeyboardView.setShifted acts on the keyboard currently attached, so the shift state is
        // restored only after setKeyboard.
        mKeyboardView.setKeyboard(keyboard);
        mKeyboardView.setShifted(shifted);
        mKeyboardView.setPreviewEnabled(previewEnabled);
        this.setConversionMode(mConversionMode);

        // Hides every slot and then shows the current one. When slots share a view, that view is
        // hidden and shown again in the same pass.
        for (int i = 0; i < KEYBOARD_COUNT; i++) {
            mKeyboardViews[i].setVisibility(KeyboardView.GONE);
        }
        mKeyboardViews[mKeyboardType].setVisibility(KeyboardView.VISIBLE);
    }
    
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // handled marks keys that notify the OnKeyboardListeners. Layout, mode and month keys
        // clear it.
        boolean handled = true;
        switch (primaryCode) {
        case Keyboard.KEYCODE_DELETE:
            keyPress(KeyEvent.KEYCODE_DEL);
            break;
        case Keyboard.KEYCODE_SHIFT:
            toggleShift();
            handled = false;
            break;
        // Cycles QWERTY to SYMBOLS, swaps NUMBERS_AND_SYMBOLS_1 and _2, and sends every other
        // type, including SYMBOLS, back to QWERTY. Unlike setKeyboardType, it keeps the current
        // shift state.
        case Keyboard.KEYCODE_MODE_CHANGE:
            if (mKeyboardType == KEYBOARD_QWERTY) {
                mKeyboardType = KEYBOARD_SYMBOLS;
            } else if (mKeyboardType == KEYBOARD_NUMBERS_AND_SYMBOLS_1) {
                mKeyboardType = KEYBOARD_NUMBERS_AND_SYMBOLS_2;
            } else if (mKeyboardType == KEYBOARD_NUMBERS_AND_SYMBOLS_2) {
                mKeyboardType = KEYBOARD_NUMBERS_AND_SYMBOLS_1;
            } else {
                mKeyboardType = KEYBOARD_QWERTY;
            }
            setKeyboard();
            handled = false;
            break;
        case KEYCODE_HIDE:
            MazecIms ifc = MazecIms.getInstance();
            int flags = 0;
            ifc.requestHideSelf(flags);
            handled = false;
            break;
        case KEYCODE_SPACE:
            keyPress(KeyEvent.KEYCODE_SPACE);
            break;
        case KEYCODE_CONV:
            toggleConversionMode();
            handled = false;
            break;
        case KEYCODE_STROKE_MODE:
            ifc = MazecIms.getInstance();
            ifc.setInputMode(MazecIms.INPUT_MODE_STROKE);
            handled = false;
            break;
        case KEYCODE_CONVERT_MODE:
            ifc = MazecIms.getInstance();
            ifc.setInputMode(MazecIms.INPUT_MODE_TEXT);
            handled = false;
            break;

        case KEYCODE_ENTER:
            keyPress(KeyEvent.KEYCODE_ENTER);
            break;
        case KEYCODE_NEXT:
            keyPress(KeyEvent.KEYCODE_TAB);
            break;
        // commitResString always returns false, so month keys never notify listeners.
        case KEYCODE_MONTH_JAN:
            handled = commitResString("key_str_january");
            break;
        case KEYCODE_MONTH_FEB:
            handled = commitResString("key_str_februrary");
            break;
        case KEYCODE_MONTH_MAR:
            handled = commitResString("key_str_march");
            break;
        case KEYCODE_MONTH_APR:
            handled = commitResString("key_str_april");
            break;
        case KEYCODE_MONTH_MAY:
            handled = commitResString("key_str_may");
            break;
        case KEYCODE_MONTH_JUN:
            handled = commitResString("key_str_june");
            break;
        case KEYCODE_MONTH_JUL:
            handled = commitResString("key_str_july");
            break;
        case KEYCODE_MONTH_AUG:
            handled = commitResString("key_str_august");
            break;
        case KEYCODE_MONTH_SEP:
            handled = commitResString("key_str_september");
            break;
        case KEYCODE_MONTH_OCT:
            handled = commitResString("key_str_october");
            break;
        case KEYCODE_MONTH_NOV:
            handled = commitResString("key_str_november");
            break;
        case KEYCODE_MONTH_DEC:
            handled = commitResString("key_str_december");
            break;
        case KEYCODE_MENU:
            MazecIms.getInstance().showSettings();
            handled = false;
            break;

        default:
            // Non-negative codes are Unicode code points, and toChars yields a surrogate pair for
            // code points above U+FFFF. Unknown negative codes are ignored.
            if (primaryCode >= 0) {
                String text = new String(Character.toChars(primaryCode));
                if (mConversionMode) {
                    insertStringToComposingText(text);
                } else {
                    MazecIms.getInstance().commitText(text);
                }
            } else {
                handled = false;
            }
            break;
        }

        if (handled) {
            for (OnKeyboardListener l : mOnKeyboardListeners) {
                l.onKey(primaryCode, keyCodes);
            }
        }
    }

    /**
     * Resolves "string." plus the key through RHelper and then composes or commits the result the
     * same way as a typed character.
     */
    protected boolean commitResString(String resKey) {
        String mojiStr;
        mojiStr = MazecIms.getInstance().getString(RHelper.getResource("string." + resKey));
        if (mConversionMode) {
            insertStringToComposingText(mojiStr);
        } else {
            MazecIms.getInstance().commitText(mojiStr);
        }
        return false;
    }

    @Override
    public void onPress(int primaryCode) {
        // Plays a click on every press, before onKey runs.
        mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    @Override
    public void onRelease(int primaryCode) { }

    @Override
    public void onText(CharSequence text) {}

    @Override
    public void swipeDown() {}

    @Override
    public void swipeLeft() {}

    @Override
    public void swipeRight() {}

    @Override
    public void swipeUp() {}

    public void addOnKeyboardListener(OnKeyboardListener l) {
        mOnKeyboardListeners.add(l);
    }

    public void removeOnKeyboardListener(OnKeyboardListener l) {
        mOnKeyboardListeners.remove(l);
    }

    public void clearOnKeyboardListeners() {
        mOnKeyboardListeners.clear();
    }

    /*
     *  文字列を変換コンポーザーに挿入し、変換し直す
     */
    protected void insertStringToComposingText(String text) {
        // A pending candidate is committed first, so the new text starts after it rather than
        // being folded into that conversion.
        if (mCnvCandidatesBar.hasCurrentCandidate()) {
            mCnvCandidatesBar.commitCurrentCandidate();
        }

        if (mComposingText.size(1) >= LIMIT_INPUT_NUMBER) return ;

        // insert specified string into the composing text
        StrSegment strSeg = new StrSegment(text);
        // Insertion happens before the pre-converter runs, so convert can rewrite the newly added
        // romaji together with the text already pending.
        mComposingText.insertStrSegment(0, 1, strSeg );

        // convert the text 
        mPreConverter.convert(mComposingText);   // ここで変換後の文字列に変わる

        // 表示テキストのattributionを設定
        updateComposingText();

        // decide bestcandidate for current clause
        convertComposingText();
    }
    /**
     * Returns true whenever there is text to delete in conversion mode, even if delete fails, so
     * the key is still consumed. Emptying the buffer resets everything through clear(true).
     */
    protected boolean deleteCharacterFromComposingText(boolean forward) {
        if (mConversionMode==false) return false;
        if (mComposingText.size(1) <= 0) return false;

        boolean isSuccess = mComposingText.delete(1, forward);
        if (isSuccess) {
            if (mComposingText.size(1) > 0) {

                updateComposingText();
                convertComposingText();
            } else {
                this.clear(true);
            }
        }
        return true;
    }
    /**
     * The candidate bar alone changes selection; the composing buffer and display are left as they
     * are.
     */
    protected boolean selectNextCandidate() {
        if (mConversionMode==false) return false;
        if (mComposingText.size(1) <= 0) return false;

        mCnvCandidatesBar.setCurrentCandidateToNext();
        return true;
    }
    /**
     * The clause is the text before the cursor, so moving the cursor by -1 or +1 changes the
     * clause length. Display and conversion are refreshed only when the move succeeds.
     */
    protected boolean shrinkComposingClause() {
        if (mConversionMode==false) return false;
        if (mComposingText.size(1) <= 0) return false;

        if (mComposingText.moveCursor(1, -1)) {
            updateComposingText();
            convertComposingText();
        }
        return true;
    }
    protected boolean expandComposingClause() {
        if (mConversionMode==false) return false;
        if (mComposingText.size(1) <= 0) return false;

        if (mComposingText.moveCursor(1, +1)) {
            updateComposingText();
            convertComposingText();
        }
        return true;
    }

    /**
     * For a 5-character buffer with the cursor at 3: characters 0 to 3 get the exact highlight, 3
     * to 5 the remaining highlight, and all five get text color and underline. With the cursor at
     * 0 or 5, only the underline is applied.
     */
    private void updateComposingText() {
        int strSize; // 表示文字列数
        int cursorPos;  // 変換位置（対応する表示文字列の文字位置）

        mDisplayText.clear();

        // attribute 付きの変換用文字列を作成
        strSize = mComposingText.size(1);
        if (strSize > 0) {
            mDisplayText.insert(0, mComposingText.toString(1));

            cursorPos = mComposingText.getCursor(1);

            if (0 < cursorPos  &&  cursorPos < strSize) {
                mDisplayText.setSpan(SPAN_EXACT_BGCOLOR_HL, 0, cursorPos, Spannable
                                     .SPAN_EXCLUSIVE_EXCLUSIVE);
                mDisplayText.setSpan(SPAN_REMAIN_BGCOLOR_HL, cursorPos, strSize, Spannable
                                     .SPAN_EXCLUSIVE_EXCLUSIVE);
                mDisplayText.setSpan(SPAN_TEXTCOLOR, 0, strSize, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mDisplayText.setSpan(SPAN_UNDERLINE, 0, strSize, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            cursorPos = 0;
        }
        // Per InputConnection, newCursorPosition 1 puts the editor cursor after the composing text
        // and 0 puts it before. An empty buffer sets empty composing text.
        MazecIms.getInstance().getCurrentInputConnection().setComposingText(mDisplayText,
                                                                            ( (cursorPos == 0) ? 0 : 1));

    }

    /**
     * An empty clause cancels conversion and sends event 21. A clause shorter than the buffer
     * sends event 14, and one covering the whole buffer sends event 13. For example, 3 of 5
     * characters gives 14.
     */
    protected void convertComposingText() {

        String currentStr = getCurretnClauseString();
        int currentStrCount = mComposingText.size(1);
        if (!(currentStr != null  &&  currentStr.length() > 0)) {
            // 変換文字列がなければ、もう一度最初から
            MazecIms ifc = MazecIms.getInstance();
            ifc.cancelConversion();
            ifc.onEvent(21, null, null);


        } else {
            // 文節が全体より短いか、全体と同じかで送るイベントを変える
            if (currentStr.length() < currentStrCount) {
                MazecIms.getInstance().onEvent(14, currentStr,
                                               null);
            } else {
                MazecIms.getInstance().onEvent(13, currentStr,
                                               null);
            }
        }
    }

    // 確定
    protected boolean commitConversionText() {
        // If the candidate bar has nothing to commit, the raw composing string is committed. The
        // buffer and on-screen composition are cleared before the text is sent with event 11.
        if (mConversionMode == false) return false;
        if (mComposingText.size(1) <= 0) return false;

        if (!mCnvCandidatesBar.commitCurrentCandidate()) {
            String commitStr = mComposingText.toString(1);
            if (commitStr != null  &&  commitStr.length() > 0) {
                clear(true);
                MazecIms.getInstance().onEvent(11, commitStr, null);
            }
        }
        return true;
    }

    // 文節確定
    protected boolean commitCurrentClause() {
        // Commits the bar's candidate or, failing that, the raw clause text, then drops that
        // clause and leaves the rest composing.
        if (mConversionMode==false) return false;
        if (mComposingText.size(1) <= 0) return false;

        if (!mCnvCandidatesBar.commitCurrentCandidate()) {

            String currentStr = getCurretnClauseString();
            if (currentStr != null  &&  currentStr.length() > 0) {
                MazecIms.getInstance().onEvent(11, currentStr, null);
                this.clearCurrentClause();
            }
        }
        return true;
    }

    // 取り消し
    protected boolean cancelConversion() {
        // When closeCandidatesView returns true, the buffer is kept; otherwise the whole
        // composition is discarded.
        if (mConversionMode==false) return false;
        if (mComposingText.size(1) <= 0) return false;

        if (mCnvCandidatesBar.closeCandidatesView()==false) {
            this.clear(true);
        }
        return true;
    }

    // 初期状態に戻す
    public void clear(boolean updateDisplayText) {
        // Pass false when the editor has already dropped the composition, as onUpdateSelection
        // does, so no stale composing text is pushed back.
        mComposingText.clear();

        MazecIms.getInstance().onEvent(21, null, null);

        if (updateDisplayText) {
            updateComposingText();
        }
    }

    // カーソルより前の文節の文字列を取り出す
    protected String getCurretnClauseString() {

        // Returns the buffer text from index 0 to cursorPos-1, which is the clause that
        // convertComposingText and commitCurrentClause act on.
        int cursorPos = mComposingText.getCursor(1);

        return (mComposingText.toString(1, 0, (cursorPos-1)));
    }

    public void clearCurrentClause() {
        // For example, with size 5 and the cursor at 3, the first three characters are deleted and
        // the cursor moves to the new size, 2, so the remainder becomes one clause. A cursor at or
        // past the end clears everything, and a cursor at 0 changes nothing.
        int strSize = mComposingText.size(1);
        int cursorPos = mComposingText.getCursor(1);
        if (strSize <= cursorPos) { // 文節が全て消えた
            this.clear(true);
        } else {
            if (0 < cursorPos) {
                mComposingText.deleteStrSegment(1, 0, (cursorPos-1));
                mComposingText.setCursor(1, mComposingText.size(1));
                // 表示テキスト再編成
                updateComposingText();
                // 変換再開
                convertComposingText();
            }
        }
    }

    public void onUpdateSelection(int newSelStart, int newSelEnd,
                           int candidatesStart, int candidatesEnd) {
        // Per the InputMethodService convention, both candidate bounds at -1 mean the editor has
        // no composing region left, so only the internal state is reset.
        if (!mConversionMode) return;
        // 変換文字が全て確定した
        if (candidatesStart < 0  &&  candidatesEnd < 0) {
            clear(false);
            return;
        }

        // 変換バッファ内で カーソルが移動した
        // -> カーソル位置　＝　変換文字カーソル位置
        if (newSelStart != candidatesEnd) {
            int cPos;
            if (newSelStart < candidatesStart) {
                cPos = candidatesStart;
            } else if (candidatesEnd < newSelStart) {
                cPos = candidatesEnd;
            } else {
                cPos = newSelStart;
            }
            mComposingText.setCursor(1, (cPos-candidatesStart));
            // 表示テキスト再編成
            updateComposingText();
            // 変換再開
            convertComposingText();
        }
    }

    /**
     * System keys are declined so the framework still handles back, call, volume and menu.
     */
    public boolean onKeyDown(KeyEvent event){
        // システムが処理すべきキーは横取りしないでdispatchKeyEventに投げる
        int keyCode = event.getKeyCode();
        if (keyCode==KeyEvent.KEYCODE_BACK
           || keyCode==KeyEvent.KEYCODE_CALL
           || keyCode==KeyEvent.KEYCODE_VOLUME_UP || keyCode==KeyEvent.KEYCODE_VOLUME_DOWN
           || keyCode==KeyEvent.KEYCODE_MENU
          ) { return false; }

        // The meta state is masked so side-specific modifier bits do not prevent a match with
        // parsed bindings.
        if (handleKeyEvent(keyCode, event.getMetaState() & META_MASK)) {
        	return true;
        }
    
            // Printing keys with a Unicode character are composed. Any other key is still consumed
            // while the buffer holds text, so it cannot act on the editor behind the composition.
            if (!mConversionMode) return false;
            if (event.isPrintingKey()) {
                int unicodeChar = event.getUnicodeChar();
                if (unicodeChar != 0) {
                    String text = new String(Character.toChars(unicodeChar));
                    insertStringToComposingText(text);
                    return true;
                }
            }
        return (mComposingText.size(1) > 0);
    }

    /**
     * The composing map is tried only while the buffer holds text. If its action returns false,
     * the neutral map gets the same combination.
     */
    protected boolean handleKeyEvent(int keyCode, int metaState) {
        KeyCombination k = new KeyCombination(keyCode, metaState);
        if (this.mComposingText.size(1) > 0
                && this.excecAction(this.mKeymapComposing, k)) {
            return true;
        }
        if (this.excecAction(this.mKeymapNeutral, k)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when a map or the action map is missing, the combination is unbound, or the
     * action name has no KeyAction.
     */
    private boolean excecAction(Map<KeyCombination, String> keyMap, KeyCombination key) {
        if (keyMap != null && this.mActionMap != null) {
            String action = keyMap.get(key);
            if (action != null) {
                KeyAction a = this.mActionMap.get(action);
                if (a != null) {
                    return a.execute();
                }
            }
        }
        return false;
    }

    /**
     * Picks a layout from the editor's EditorInfo. Every branch turns conversion mode off, and the
     * last branch keeps the current type except on Samsung builds.
     */
    void onStarting() {
        EditorInfo ei = MazecIms.getInstance().getEditorInfo();
        if (MazecIms.isInputAlphaNum(ei)) {
            this.setKeyboardType(KeyboardManager.KEYBOARD_QWERTY);
            this.setConversionMode(false);
        }
        else if (MazecIms.isInputDateTime(ei)) {
            // Done-action date fields get the keyboard_datetime_2 layout; any other action gets
            // keyboard_datetime_1.
            this.setKeyboardType(EditorInfo.IME_ACTION_DONE == (ei.imeOptions & (EditorInfo.IME_MASK_ACTION)) ? KeyboardManager.KEYBOARD_DATETIME_DONE : KeyboardManager.KEYBOARD_DATETIME_NEXT);
            this.setConversionMode(false);
        }
        else if (MazecIms.isInputMonth(ei)) {
            this.setKeyboardType(KeyboardManager.KEYBOARD_MONTH);
            this.setConversionMode(false);
        }
        else {
            if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
                this.setKeyboardType(KeyboardManager.KEYBOARD_NUMBERS_AND_SYMBOLS_1);
            }
            this.setConversionMode(false);
       }
    }
    
    /**
     * Entering keyboard mode resets the composition without touching the editor. Leaving it goes
     * through hideKeyboard, which commits pending text first.
     */
    void onUIModeChanged(int currentUIMode) {
        if (currentUIMode==MazecIms.INPUT_MODE_KEYBOARD) {
            showKeyboard();
            clear(false);
            // キーボードを少し遅らせて再描画する
            if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.AMAZON) {
                // The posted Runnable calls setKeyboard later on the service handler's thread,
                // which also re-applies slot visibility.
                MazecIms.getInstance().getHandler().postDelayed(new Runnable() { public void run() { setKeyboard(); } },
                                  500  ); // ms
            }
        } else {
            hideKeyboard();
        }
    }

    /**
     * Must be called for onContentsCleared to reach this manager; unregisterFromLister removes the
     * same listener instance.
     */
    public void registerAsLister(MazecIms ims) {
        ims.addMazecEventListener(mMazecEventListener);
    }

    public void unregisterFromLister(MazecIms ims) {
        ims.removeMazecEventListener(mMazecEventListener);
    }

    /**
     * Non-positive or unchanged widths are ignored, so the keyboard is rebuilt only on a real
     * change.
     */
    public void setKeyboardWidth(int width) {
        if (mKeyboardWidth != width && width > 0) {
            this.mKeyboardWidth = width;
            this.updateKeyboard();
        }
    }

}
