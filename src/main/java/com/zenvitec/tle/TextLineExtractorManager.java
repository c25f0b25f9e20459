/*
 * Turns the user's selected handwritten strokes into text units on the current page. A text-line
 * engine (or a figure/text classifier when the engine is skipped) groups the strokes into lines,
 * and the lines are then merged, sorted and chained into paragraphs. Each paragraph's strokes are
 * rotated level and scaled, then packed into one TextModel, either as recognized text or as the
 * original strokes. The models are inserted in one undoable edit that also tells the object
 * listener which strokes became which paragraphs. User settings are cached in static fields, where
 * -1 means "not read yet". Per-run state lives on a lazily created singleton and is cleared by
 * terminateExtractor.
 */
package com.zenvitec.tle;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.ctold.CtObjectListener;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.ctold.CtTaggedObjectFilter;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.mazecclient.stroke.CalligraphyPaintType;
import com.zenvitec.mazecclient.stroke.FountainProperties;
import com.zenvitec.mazecclient.stroke.HandwriteStroke;
import com.zenvitec.mazecclient.stroke.HandwriteStrokes;
import com.zenvitec.mazecclient.stroke.IHandwriteStroke;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.IStrokeInk;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeInk;
import com.zenvitec.mazecclient.stroke.StrokeInkType;
import com.zenvitec.mazecclient.stroke.StrokePenType;
import com.zenvitec.mazecclient.stroke.StrokeStyle;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtStrokeInfo;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.tntc.LineResultList;
import com.zenvitec.tntc.LineResultRef;
import com.zenvitec.tntc.TextLineUtFigSeparation;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.draw2.unit.tag.DrUnTaggableObject;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;
import com.zenvitec.un.text.sprite.TextSprite;
import com.zenvitec.un.util.UnTaggableSaveObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TextLineExtractorManager {
	/**
	 * Cached on/off setting. A negative value means it has not been read from NtUserDefaults yet;
	 * after reading it holds 0 (off) or 1 (on).
	 */
	static private int _useTextLineExtract = -1;
	/**
	 * Cached point-count limit. A negative value means it has not been read yet. When positive,
	 * strokes with this many points or more are skipped by addStroke; 0 turns both that limit and
	 * the flat-stroke filter in setStrokeToExtractor off.
	 */
	static private int _excludeStrokeCount = -1;
	/**
	 * Cached multi-line combine ratio. A negative value means it has not been read yet; a stored
	 * value of 0 or less turns line combining off.
	 */
	static private float _multiBoundCombineRatio = -1;
	/**
	 * Lazily created by getInstance and kept for the life of the process; it carries the per-run
	 * fields below between the steps of one conversion.
	 */
	static private TextLineExtractorManager	_instance;
	/**
	 * True while the background worker has initialized the recognizer and is analysing, so other
	 * code can ask whether recognition is in progress.
	 */
	static private boolean _recognitionInText;
	/**
	 * Point-count thresholds behind the three extract levels; High is 0, which disables the limit.
	 */
	static private final	int		ExtractStrokeCount_Low = 60;
	static private final	int		ExtractStrokeCount_High = 0;
	static private final	int		ExtractStrokeCount_Def = 200;

	/**
	 * Target height that one font-size unit is scaled to in createTextModel. It is passed negated
	 * as the baseline height of every HandwriteStrokes built here.
	 */
	private static final	float 	MAZEC_BASELINE_HEIGHT = 108.0f;
	/**
	 * Horizontal shift added to every rotated stroke point and line bound, and also the left
	 * padding added to each character group's outer bounds.
	 */
	private static final	float	MAZEC_LEFTMARGIN = 12.0f;
	/**
	 * Extra left padding for each frame rectangle. It is also used as the font size when measuring
	 * the minimum block size in createTextUnitSeed.
	 */
	private static final	float	MAZEC_LEFTFRAMEMARGIN = 4.0f;
	
	/**
	 * Snap tolerances in degrees used by rotationReflect for the Large, Normal and Small rotation
	 * settings.
	 */
	private static final	float	REFLECTANGLE_LARGE = 45.0f;
	private static final	float	REFLECTANGLE_NORMAL = 15.0f;
	private static final	float	REFLECTANGLE_SMALL = 5.0f;
	/**
	 * Ratio written when combining is switched on through setMulitiBoundCombine.
	 */
	private static final	float	MULTICOMBINERATIO_DEF = 0.8f;
	
	/**
	 * Run flags set by analyzeTextLineExtract before each run; _isConfirm stops the run before any
	 * model is built.
	 */
	private boolean		_isConfirm;
	/**
	 * When false, getStrokeStyle and getTextColorFromStrokeStyle return null, so converted strokes
	 * lose their pen style and text gets no color.
	 */
	private	boolean		_reflectStrokeStyle;
	/**
	 * Loaded from settings. When above 0, recognized text is split wherever the gap between
	 * character groups exceeds a width derived from it; 0 disables that split.
	 */
	private float		_divideCharFontRatio;
	private RotationReflectType	_rotationReflectType;
	private BoundSortType		_boundSortType;
	private boolean		_ignoreSmallBlock;
	private boolean	_isRecognizeText;
	private boolean _isUnnecessaryFigure;
	/**
	 * Number of models handed to insertTextUnit in the current run; terminateExtractor resets it
	 * to 0.
	 */
	private int _createdModelCount;
	
	/**
	 * Run state. It becomes Start at the beginning of a run and Complete after insertion;
	 * createTextUnitSeed and analyzeTextLineExtract stop early wherever they find Canceled.
	 */
	private ProcessState	_processState;
	private	enum ProcessState {
		None,
		Start,
		Complete,
		Canceled;
	}
	
	/**
	 * Drops all three cached settings back to -1 so the next getter rereads them. If the singleton
	 * already exists, its instance settings are reloaded right away as well.
	 */
	public static void	clearTextLineExtractorSettingsCache() {
		_useTextLineExtract = -1;
		_excludeStrokeCount = -1;
		_multiBoundCombineRatio = -1;
		TextLineExtractorManager manager = _instance;
		if(manager != null) {
			manager.loadSettings();
		}
	}
	
	static public boolean isUseTextLineExtractSetting() {
		// Read lazily once; the default 0 means the engine setting is off until the user turns it
		// on.
		if(_useTextLineExtract < 0) {
			_useTextLineExtract = NtUserDefaults.getInstance().getIntValue("MMJTextLineExtUseEngine", 0);
		}
		return (_useTextLineExtract != 0);
	}
	
	/**
	 * Only writes to NtUserDefaults when the value actually changes, keeping the cache and the
	 * stored setting in step.
	 */
	static public void setUseTextLineExtractSetting(boolean useExtract) {
		int use = (true == useExtract) ? 1 : 0;
		if(_useTextLineExtract == use) {
			return;
		}
		
		_useTextLineExtract = use;
		NtUserDefaults.getInstance().setValue("MMJTextLineExtUseEngine", _useTextLineExtract);
	}
	
	static public int	getTextLineExtractStrokeCount() {
		if(_excludeStrokeCount < 0) {
			// Default limit is 200 points when nothing has been stored.
			_excludeStrokeCount = NtUserDefaults.getInstance().getIntValue("MMJTextLineExtExtractStrokeCount", ExtractStrokeCount_Def);
		}
		
		return _excludeStrokeCount;
	}
	
	static public void setTextLineExtractStrokeCount(int count) {
		if(_excludeStrokeCount == count) {
			return;
		}
		
		_excludeStrokeCount = count;
		NtUserDefaults.getInstance().setValue("MMJTextLineExtExtractStrokeCount", _excludeStrokeCount);
	}
	
	/**
	 * Maps the stored point limit onto a level. For example, 250 or 200 gives Normal, 60 to 199
	 * gives Low, and anything below 60 (including the High value 0) gives High.
	 */
	static public TextLineExtractLevel	getTextLineExtractLevelSetting() {
		int strokeCount = getTextLineExtractStrokeCount();
		
		TextLineExtractLevel result = TextLineExtractLevel.ExtractLevel_Normal;
		if(strokeCount >= ExtractStrokeCount_Def) {
			result = TextLineExtractLevel.ExtractLevel_Normal;
		} else if(strokeCount >= ExtractStrokeCount_Low) {
			result = TextLineExtractLevel.ExtractLevel_Low;
		} else {
			result = TextLineExtractLevel.ExtractLevel_High;
		}
		
		return result;
	}
	
	/**
	 * Inverse of the getter. Normal stores 200, Low stores 60, and High or any other level stores
	 * 0, which removes the point-count limit.
	 */
	static public void setTextLineExtractLevelSetting(TextLineExtractLevel level) {
		int strokeCount = ExtractStrokeCount_High;
		if(TextLineExtractLevel.ExtractLevel_Normal == level) {
			strokeCount = ExtractStrokeCount_Def;
		} else if(TextLineExtractLevel.ExtractLevel_Low == level) {
			strokeCount = ExtractStrokeCount_Low;
		}
		
		setTextLineExtractStrokeCount(strokeCount);
	}

	/**
	 * Maps each created TextModel's unitId to one stroke-id list per frame, in frame order. It is
	 * filled by createTextModel and read by insertTextUnit to pair original strokes with
	 * paragraphs.
	 */
	private	Map<String, List<Object>>		_convertStrokeParagraphInfo = null;
	
	/**
	 * Unpacks every entry of the bundled zip asset into the app's private "TextLineExtractorDic"
	 * directory, overwriting existing files. Any exception is logged rather than thrown, so
	 * callers must check the result with isExistDictionaryFile.
	 */
	static public void initTextLineExtractorDic() {
		Context context = CmUtils.getApplicationContext();
		AssetManager am = context.getResources().getAssets();
		
		InputStream is = null;
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		try {
			
			//	読み込み対象ファイルはすべて一つのzipにパッケージングされている
			is = am.open("TextLineExtractorDic.zip", AssetManager.ACCESS_BUFFER);
			zis = new ZipInputStream(is);
			ZipEntry zipEntry	= null;
			
			// Each entry's bytes are copied to a file named after the entry, in 1024-byte chunks,
			// until read reports end of entry with -1.
			while((zipEntry = zis.getNextEntry()) != null) {
				try {
					String			outFilePath	= context.getDir("TextLineExtractorDic", Context.MODE_PRIVATE).toString() + "/" + zipEntry.getName();
					fos = new FileOutputStream(outFilePath,	false);
					
					int	read_size	= 1024;
					byte[]	buff	= new	byte[read_size];
					for(int	size	= 0; (size	= zis.read(buff, 0, read_size)) > -1; ) {
						fos.write(buff, 0, size);
					}
				} finally {
					if(fos != null) {
						fos.close();
						fos	= null;
					}
					zis.closeEntry();
				}
			}
		} catch (Exception e) {
			CmLog.error(e);
		} finally {
			// Closing the zip stream also closes the asset stream it wraps.
			if(zis != null) {
				try {
					zis.close();
				} catch (Exception e) {
					CmLog.error(e);
				}
			}
		}
	}
	
	/**
	 * Builds the three fixed dictionary paths inside the directory that initTextLineExtractorDic
	 * fills. isExistDictionaryFile checks them, and beginLineExtractor hands them to the engine.
	 */
	static public String[] getDictionaryFilePaths() {
		Context context = CmUtils.getApplicationContext();
		String dirPath = context.getDir("TextLineExtractorDic", Context.MODE_PRIVATE).toString() + "/";
		String[] filePaths = new String[3];
		filePaths[0] = dirPath + "unarySvmModel.res";
		filePaths[1] = dirPath + "binarySvmScoreTbl.res";
		filePaths[2] = dirPath + "dictInfo.xml";
				
		return filePaths;
	}
	
	/**
	 * Enables the command only when the ConvertTextToFont feature is available and the current
	 * root controller is a DrUnUnitController that has strokes selected.
	 */
	static public boolean isEnableCommand(TextLineExtractType extractType) {
		if(!NtFeatureManager.getInstance().isAvailable(NtFeature.ConvertTextToFont)) {
			return false;
		}
		
		NtUnitController	controller	= NtEditorWindowController.getInstance().getMainSheet().getCurrentRootUnitController();
		if(controller instanceof DrUnUnitController) {
			return ((DrUnUnitController)controller).isSelectingStroke();
		}
		return false;
	}

	/**
	 * Reflects the flag set by the background worker in textLineExtract.
	 */
	static public boolean isRecognitionInText() { return _recognitionInText; }
	static protected void setRecognitionInText(boolean recognition) { _recognitionInText = recognition; }
	/**
	 * Text-line engine for the current run; non-null means running (see isRun). It is created in
	 * beginLineExtractor and closed in terminateExtractor.
	 */
	private TextLineExtractor		_extractor = null;
	
	//	選択されていたストローク群
	private List<NtStrokeInfo>		_registeredStrokeInfos = null;
	
	/**
	 * Per-stroke analysis keyed by strokeId, holding the stroke and its bounding rectangle.
	 * setStrokeToExtractor removes rejected strokes, and later steps look ids up here to get
	 * points back.
	 */
	private Map<String, TextLineAnalysInfo>		_analysStrokeInfos = null;
	
	//	行抽出処理の結果
	private List<LineResult>		_analysResult = null;
	
	/**
	 * Casts the editor delegate's view; callers rely on it being an InputViewForTLE for
	 * recognition.
	 */
	static public InputViewForTLE	getInputViewForTLE() { return (InputViewForTLE)NtEditorWindowController.editorDelegate().getInputViewForTLE(); }
	
	/**
	 * Entry point for every conversion command. It first makes sure the dictionary files exist,
	 * extracting them once if needed and giving up silently if they are still missing. It then
	 * derives four flags from extractType and runs the analysis on a background task. For example,
	 * ToStroke gives recognizeText false, confirm false, engine on and no figure flag; ToFontAll
	 * gives recognizeText true with the engine off.
	 */
	static public void	textLineExtract(final TextLineExtractType extractType) {
		if(false == isExistDictionaryFile()) {
			initTextLineExtractorDic();
			if(false == isExistDictionaryFile()) {
				return;
			}
		}
		
		// Recognition is off only for the three ToStroke variants, which keep the strokes instead
		// of turning them into text.
		final boolean	recognizeText = ((TextLineExtractType.ToStroke != extractType) && (TextLineExtractType.ToStrokeAll != extractType) && (TextLineExtractType.ToStrokePlus != extractType));
		final boolean	confirm = ((TextLineExtractType.Confirm == extractType) || (TextLineExtractType.ConfirmAll == extractType) || (TextLineExtractType.ConfirmPlus == extractType));
		// The three *All variants skip the engine and use the figure/text classifier on every
		// selected stroke.
		final boolean	useEngine =
				((TextLineExtractType.ToFontAll != extractType) && (TextLineExtractType.ToStrokeAll != extractType) && (TextLineExtractType.ConfirmAll != extractType));
		final boolean	unnecessaryFigure = ((TextLineExtractType.ToFontPlus == extractType) || (TextLineExtractType.ToStrokePlus == extractType) || (TextLineExtractType.ConfirmPlus == extractType));
		
		Runnable worker = new Runnable() {
			@Override
			public void run() {
				// When recognition is wanted, the recognizer must initialize first. If it fails, a
				// dialog is shown, the recognizer is uninitialized, the flag is cleared, and the
				// run ends before any stroke is read.
				if(recognizeText) {
					setRecognitionInText(true);
					InputViewForTLE	inputview	= getInputViewForTLE();
					if(inputview.initRecognizeText() == false) {
						CmUtils.modalConfirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(),  R.string.Msg_NotSupportConvertStrokes, 0);
						inputview.uninitRecognizeText();
						setRecognitionInText(false);
						return;
					}
				}
				
				// The selection is read inside the worker. If the root controller is not a
				// DrUnUnitController, the list stays null and analyzeTextLineExtract returns at
				// once.
				NtUnitController	controller	= NtEditorWindowController.getInstance().getMainSheet().getCurrentRootUnitController();
				List<NtStrokeInfo> selectionStrokes = null;
				if(controller instanceof DrUnUnitController) {
					DrUnUnitController	unitController = (DrUnUnitController)controller;
					selectionStrokes = unitController.getSelectedStrokeInformations();
				}
				// The doubled negation passes useEngine through unchanged.
				TextLineExtractorManager.analyzeTextLineExtract(selectionStrokes, (!useEngine == false), recognizeText, confirm, unnecessaryFigure);
				setRecognitionInText(false);
				
				// Uninitializing the recognizer is posted to the CmTaskManager handler, so it runs
				// after the whole analysis and insertion have finished on this worker.
				CmTaskManager.getInstance().getHandler().post(new Runnable() {
					@Override
					public void run() {
						if(recognizeText) {
							getInputViewForTLE().uninitRecognizeText();
						}
					}
				});
			}
		};
		
		final CmTaskManager tm = CmTaskManager.getInstance();
		// The wait screen is suppressed for the whole background run and restored in onCompleted,
		// whether or not the worker threw.
		tm.suppressWaitScreen(true);
		tm.ensureRunOnBackground(worker, null, new CmTaskManager.IOnCompleted() {
			
			@Override
			public void onCompleted(Throwable throwable) {
				tm.suppressWaitScreen(false);
			}
		});
	}
	
	//	外部とのつなぎ部分
	static private void analyzeTextLineExtract(List<NtStrokeInfo> selectionStrokes, boolean useEngine, boolean recognizeText, boolean confirm, boolean unnecessaryFigurel) {
		// An empty or null selection returns before any instance state changes, so no dialog
		// appears.
		if((selectionStrokes == null) || (selectionStrokes.size() <= 0)) {
			return;
		}
		
		// Output lists filled by getLineResult in the engine path: matched ink strokes, the first
		// ink stroke of each line, and each line's bound polygon.
		List<NtStrokeInfo> inkInfos = new ArrayList<NtStrokeInfo>();
		List<NtStrokeInfo> lineInfos = new ArrayList<NtStrokeInfo>();
		List<List<PointF>> areaBounds = new ArrayList<List<PointF>>();
		List<LineResult> analysResult = null;
		TextUnitSeed unitSeed = null;
	
		// Stores the run flags on the singleton and marks the run as started before any extraction
		// happens.
		TextLineExtractorManager	instance = TextLineExtractorManager.getInstance();
		instance._isConfirm = confirm;
		instance._isRecognizeText = recognizeText;
		instance._isUnnecessaryFigure = unnecessaryFigurel;
		instance._processState = ProcessState.Start;
		
		// In the engine path, strokes are filtered and registered first and then extracted. In the
		// classifier path, classification uses every selected stroke, and each stroke is
		// registered afterwards without the point limit, so createTextUnitSeed can still look up
		// every id that came back.
		if(useEngine) {
			instance.beginLineExtractor();
			instance.addStrokes(selectionStrokes);
			
			analysResult = instance.getLineResult(inkInfos, lineInfos, areaBounds);
		} else {
			analysResult = instance.getLineResultOfNoTextNoClassify(selectionStrokes);
			for(NtStrokeInfo	info : selectionStrokes) {
				instance.addStroke(info, false);
			}
		}
		
		// The line results are kept on the instance, because createTextUnitSeed reads and reorders
		// them there.
		instance.setAnalysResult(analysResult);
		
		// Confirm runs stop after extraction: no models are built, and the extractor is
		// terminated at the end.
		if(instance._isConfirm == false) {
			unitSeed = instance.createTextUnitSeed();
		}
		
		// A canceled run terminates the extractor and returns without inserting anything and
		// without showing the no-result dialog.
		if(ProcessState.Canceled == instance._processState) {
			instance.terminateExtractor();
			unitSeed = null;
			return;
		}
		
		//	TextModelsからDFのModelのTextUnitを生成
		if(instance._isConfirm == false) {
			// Insertion happens only while the state is still Start and at least one model was
			// built; the state then moves to Complete.
			if((ProcessState.Start == instance._processState) && (unitSeed != null) && (unitSeed.textUnitModels != null) && (unitSeed.textUnitModels.size() > 0)) {
				instance.insertTextUnit(unitSeed.textUnitModels, unitSeed.removeStrokeIds);
				instance._processState = ProcessState.Complete;
			}
			// terminateExtractor clears _analysStrokeInfos and the line results, so it must run
			// after insertTextUnit, which still looks strokes up by id.
			instance.terminateExtractor();
			
			// Shown whenever nothing was produced, including when the seed was null because no
			// lines survived filtering.
			if((unitSeed == null) || (unitSeed.textUnitModels == null) || (unitSeed.textUnitModels.size() <= 0)) {
				CmUtils.modalConfirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(),  R.string.Msg_ConvertText_Error_NoConvert, 0);
			}
		} else {
			instance.terminateExtractor();
		}

	}
	
	/**
	 * Created on first use and reused across runs; the per-run fields are reset by
	 * beginLineExtractor and terminateExtractor, not by re-creating it.
	 */
	static private TextLineExtractorManager getInstance() {
		if(_instance == null) {
			_instance = new TextLineExtractorManager();
		}
		return _instance;
	}
	
	/**
	 * The constructor resets the stroke-count cache to -1, so the stored value is read on next
	 * use.
	 */
	private TextLineExtractorManager() {
		_excludeStrokeCount = -1;
		if(_convertStrokeParagraphInfo != null) {
			_convertStrokeParagraphInfo.clear();
			_convertStrokeParagraphInfo = null;
		}
		// Instance settings are read once here; clearTextLineExtractorSettingsCache calls
		// loadSettings again when settings change.
		loadSettings();
	}
	
	/**
	 * Reads the rotation snap mode, sort direction, small-block filter, style reflection and
	 * character split ratio. The defaults are Normal, Left, true, true and 0. fromInt returns null
	 * for a stored number that matches no enum value.
	 */
	private void loadSettings() {
		NtUserDefaults	userDef	= NtUserDefaults.getInstance();
		
		_rotationReflectType = RotationReflectType.fromInt(userDef.getIntValue("MMJTextLineExtRotationReflect", RotationReflectType.Normal.toInt()));
		_boundSortType = BoundSortType.fromInt(userDef.getIntValue("MMJTextLineExtBoundSortType", BoundSortType.Left.toInt()));
		_ignoreSmallBlock = userDef.getBoolValue("MMJTextLineExtIgnoreSmall", true);
		_reflectStrokeStyle = userDef.getBoolValue("MMJTextLineExtReflectStyle", true);
		_divideCharFontRatio = userDef.getFloatValue("MMJTextLineExtDivideRatio", 0.0f);
	}
	
	/**
	 * True only when all three dictionary files exist; the loop stops at the first missing file,
	 * so the count then falls short of the array length.
	 */
	static public boolean isExistDictionaryFile() {
		String[] filePaths = TextLineExtractorManager.getDictionaryFilePaths();
		if((filePaths == null) || (filePaths.length <= 0)) { return false; }

		int exsistCount = 0;
		for(int i = 0; i < filePaths.length; i++) {
			
			File file = new	File(filePaths[i]);
			
			if(file.exists() != true)
				break;
			
			exsistCount++;
		}
		return (exsistCount == filePaths.length);
	}
	
	/**
	 * Per-run aggregates over the registered strokes: the union of accepted rectangles, summed
	 * widths and heights, and the largest single width and height. They are reset at the start and
	 * end of every engine run.
	 */
	RectF				_analysStrokesOutBounds = new RectF();
	float				_totalAnalysStrokeWidth = 0;
	float				_totalAnalysStrokeHeight = 0;
	SizeF				_analysStrokeMaxSize = new SizeF();
	/**
	 * Line spacing coefficient for the engine; beginLineExtractor uses 4.0 whenever this is 0 or
	 * negative.
	 */
	float				_lineSpacingCoef = 0;
	/**
	 * The aggregates are reset before the isRun check, so a second call on a live engine still
	 * starts fresh totals. The dictionary is attached and the coefficient set only when a new
	 * engine is taken.
	 */
	private	void 	beginLineExtractor() {
		_analysStrokesOutBounds = new RectF();
		_totalAnalysStrokeWidth = 0;
		_totalAnalysStrokeHeight = 0;
		_analysStrokeMaxSize = new SizeF();
		
		if(isRun() == true) {
			return;
		}
		
		String[] filePaths = TextLineExtractorManager.getDictionaryFilePaths();
		_extractor = TextLineExtractor.getInstance();
		_extractor.attachDictionary(filePaths);
		_extractor.setLineCoef(_lineSpacingCoef <= 0.0f ? 4.0f : _lineSpacingCoef);
	}
	
	/**
	 * Closes the engine if it is running and clears every per-run field, including the stroke map
	 * and line results that insertTextUnit depends on.
	 */
	private void terminateExtractor() {
		if(isRun()) {
			_extractor.close();
			_extractor = null;
		}
		
		_registeredStrokeInfos = null;
		_analysStrokeInfos = null;
		_analysResult = null;
		_analysStrokesOutBounds = new RectF();
		_totalAnalysStrokeWidth = 0;
		_totalAnalysStrokeHeight = 0;
		_analysStrokeMaxSize = new SizeF();
		_createdModelCount = 0;
	}
	
	private boolean	isRun() {
		return (_extractor != null);
	}
	
	/**
	 * Registers each stroke with the point-count check on, so strokes at or over the limit never
	 * reach the engine.
	 */
	private void	addStrokes(List<NtStrokeInfo> strokes) {
		Iterator<NtStrokeInfo>	it = strokes.iterator();
		while(it.hasNext() == true) { addStroke(it.next(), true); }
	}
	
	/**
	 * Computes the stroke's bounding rectangle and records it with the stroke. Strokes with no
	 * points are ignored, and with the check on, a positive limit also drops strokes of that many
	 * points or more. Sides of 1.0 or less are widened to 1.0; for example, points spanning x 5 to
	 * 5.5 at y 7 give the rectangle (5, 7, 6, 8).
	 */
	private void addStroke(NtStrokeInfo strokeInfo, boolean extractCountCheck) {
		PointArray stroke = strokeInfo.stroke;
		int count = stroke.size();
		if(count <= 0) { return; }

		if(extractCountCheck) {
			if((TextLineExtractorManager.getTextLineExtractStrokeCount() > 0) && (count >= TextLineExtractorManager.getTextLineExtractStrokeCount())) {
				return;
			}
		}
		
		if(_registeredStrokeInfos == null) {
			_registeredStrokeInfos = new ArrayList<NtStrokeInfo>();
		}
		
		if(_analysStrokeInfos == null) {
			_analysStrokeInfos = new HashMap<String, TextLineAnalysInfo>();
		}
		
		TextLineAnalysInfo	strokeAnalysInfo = new TextLineAnalysInfo();
		strokeAnalysInfo.strokeInfo = strokeInfo;
		
		// Integer extremes act as float sentinels, so the first point always replaces them.
		float	minX = 	Integer.MAX_VALUE, maxX = 		Integer.MIN_VALUE;
		float	minY = 	Integer.MAX_VALUE, maxY = 		Integer.MIN_VALUE;
		for(int index = 0; index < count; index++) {
			PointF	vertex = stroke.get(index);
			
			minX = Math.min(minX, vertex.x);
			minY = Math.min(minY, vertex.y);
			maxX = Math.max(maxX, vertex.x);
			maxY = Math.max(maxY, vertex.y);
		}
		
		//	幅・高さが1.0以下のストロークは1.0に補正する
		if((maxX - minX) <= 1.0f) { maxX = minX + 1.0f; }
		if((maxY - minY) <= 1.0f) { maxY = minY + 1.0f; }
		strokeAnalysInfo.strokeRect = new RectF(minX, minY, maxX ,maxY);
		
		// The totals accumulate across all registered strokes and are reset only by
		// beginLineExtractor or terminateExtractor.
		_totalAnalysStrokeWidth += strokeAnalysInfo.strokeRect.width();
		_totalAnalysStrokeHeight += strokeAnalysInfo.strokeRect.height();
		_analysStrokeMaxSize.width = Math.max(_analysStrokeMaxSize.width, strokeAnalysInfo.strokeRect.width());
		_analysStrokeMaxSize.height = Math.max(_analysStrokeMaxSize.height, strokeAnalysInfo.strokeRect.height());
		
		// A repeated strokeId is added to the list again while its map entry is overwritten by the
		// newer info.
		_registeredStrokeInfos.add(strokeInfo);
		_analysStrokeInfos.put(strokeInfo.strokeId, strokeAnalysInfo);
	}
	
	/**
	 * Returns null when nothing is registered or the id is unknown; getMostOldAuthorInfo relies on
	 * this to skip such ids.
	 */
	private NtStrokeInfo	getStrokeInfo(String strokeId) {
		NtStrokeInfo	strokeInfo = null;
		if(_analysStrokeInfos != null) {
			TextLineAnalysInfo	info = _analysStrokeInfos.get(strokeId);
			if(info != null)  {
				strokeInfo = info.strokeInfo;
			}
		}
		return strokeInfo;
	}
	
	/**
	 * Runs the engine over the registered strokes and converts each returned text line into a
	 * LineResult. Only non-figure strokes with an id go into strokeIds. It returns null when the
	 * engine is not running, no stroke survived setStrokeToExtractor, or the engine found no
	 * lines. The engine result is always disposed in the finally block.
	 */
	private List<LineResult> getLineResult(List<NtStrokeInfo> outInkInfos, List<NtStrokeInfo> outLineInfos, List<List<PointF>> outAreaBounds) {
		
		if(!isRun())
			return null;
		
		//	必要なストローク情報だけ設定する
		setStrokeToExtractor();
		
		// setStrokeToExtractor returns early when the map is null, which happens when no stroke
		// was registered.
		if((_analysStrokeInfos == null) || (_analysStrokeInfos.size() <= 0))
			return null;
		
		//	エクストラクター実行
		_extractor.extractTextLine();
		//	結果取得
		TextLineArrayList result = _extractor.getResult();
		// Stays null if the result reports zero lines, so callers treat zero lines the same as
		// failure.
		List<LineResult>	lineResult = null;
		try	{
			int	lineCount	= result.getCount();
			if(lineCount <= 0)
				return null;
			
			lineResult = new ArrayList<LineResult>();
			
			for(int i = 0; i < lineCount;	i++)	{
				TextLineRef	line	= result.getRefAt(i);
				
				LineResult	li = new LineResult();
				lineResult.add(li);
				
				List<String>	strokeIdList = li.strokeIds = new ArrayList<String>();
				
				InkStrokeArrayListRef	strokeArrayRef	= line.getStrokesRef();
				int					strokeCount		= strokeArrayRef.getCount();
				
				// Becomes true after the first ink stroke of the line, so outLineInfos gets
				// exactly one stroke per line that has any ink.
				boolean isInk = false;
				for(int j = 0; j < strokeCount;	j++)	{
					InkStrokeRef stroke = strokeArrayRef.getRefAt(j);
					String strokeID = stroke.getId();
					
					//	Inkの場合
					if((strokeID != null) && (stroke.isFigure() != true)) {
						strokeIdList.add(strokeID);
						
						// The lookup done for outInkInfos is reused for outLineInfos, so the map
						// is searched again only when outInkInfos was null.
						NtStrokeInfo	strokeInfo = null;
						if(outInkInfos != null) {
							TextLineAnalysInfo	analysInfo = _analysStrokeInfos.get(strokeID);
							if(analysInfo != null)
								strokeInfo = analysInfo.strokeInfo;
							
							if(strokeInfo != null) {
								outInkInfos.add(strokeInfo);
							}
						}
						
						//	行内で最初に見つかったストロークが出力対象
						if((isInk == false) && (outLineInfos != null)) {
							if(strokeInfo == null) {
								TextLineAnalysInfo	analysInfo = _analysStrokeInfos.get(strokeID);
								if(analysInfo != null)
									strokeInfo = analysInfo.strokeInfo;
							}
							
							if(strokeInfo != null) {
								outLineInfos.add(strokeInfo);
							}
						}
						
						isInk = true;
					}
				}
				
				// The engine's polygon vertices are copied into PointF objects; the single xy
				// buffer is overwritten for each vertex.
				List<PointF>	boundPoints = new ArrayList<PointF>();
				
				//	バウンド情報を取得
				CPolygonRef	bound		= line.getBoundRef();
				int			vertexCount	= bound.getVertexNum();
				float[]	xy			= new float[2];
				
				for(int vertexIndex = 0; vertexIndex < vertexCount; vertexIndex++) {
					bound.getVertex(vertexIndex, xy);
					boundPoints.add(new PointF(xy[0], xy[1]));
				}
				
				// A separate copy goes to outAreaBounds, so later changes to one list do not
				// affect the other.
				if(outAreaBounds != null) {
					outAreaBounds.add(new ArrayList<PointF>(boundPoints));
				}
				
				List<PointF>	baseLineInfos = new ArrayList<PointF>();
				// The baseline points are derived from the bound polygon by
				// TextLineExtractUtil.addBaseLine, not read from the engine.
				TextLineExtractUtil.addBaseLine(boundPoints, baseLineInfos);
				
				li.baseline = baseLineInfos;
				li.bound = boundPoints;
			}
		}
		finally	{
			result.dispose();
		}
		return lineResult;
	}
	
	/**
	 * Sends each registered stroke's points to the engine and keeps only the accepted ones. A
	 * stroke is rejected when it has no analysis info or an empty rectangle. It is also rejected
	 * when, with a positive point limit, its rectangle is long and flat, or when the engine does
	 * not return Success. Accepted rectangles are unioned into _analysStrokesOutBounds.
	 */
	private void setStrokeToExtractor() {
		if(!isRun())
			return;
		
		if((_registeredStrokeInfos == null) || (_analysStrokeInfos == null))
			return;
		
		if(_registeredStrokeInfos.size() <= 0)
			return;
		
		// Rejected strokes are collected first and removed after the loop, because removing from
		// the list while its iterator is in use would throw ConcurrentModificationException.
		List<NtStrokeInfo> excludeList = new ArrayList<NtStrokeInfo>();
		Iterator<NtStrokeInfo>	iterator = _registeredStrokeInfos.iterator();
		
		while(iterator.hasNext() == true) {
			NtStrokeInfo	strokeInfo = iterator.next();
			TextLineAnalysInfo	analysInfo = _analysStrokeInfos.get(strokeInfo.strokeId);
			boolean	addStroke = false;
			
			if(analysInfo == null) {
				excludeList.add(strokeInfo);
				continue;
			}
			
			RectF	rect = 	analysInfo.strokeRect;
			if((rect.width() <= 0) || (rect.height() <= 0)) {
				excludeList.add(strokeInfo);
				continue;
			}
			
			if(TextLineExtractorManager.getTextLineExtractStrokeCount() > 0) {
				// Flat-stroke filter. A 40 x 3 rectangle has ratio 13.3 > 10 and width 40 > 30, so
				// it is excluded; a 25 x 2 rectangle is kept because its width is not over 30.
				if((rect.width() / rect.height() > 10) && (rect.width() > 30)) {
					excludeList.add(strokeInfo);
					continue;
				}
			}
			
			//	ストロークを追加する
			if(ProcessingStatus.Success == _extractor.addStrokePoint(strokeInfo.strokeId, strokeInfo.stroke.getBackingStoreList())) {
				addStroke = true;
				_analysStrokesOutBounds.union(analysInfo.strokeRect);
			} else {
				addStroke = false;
			}
			
			if(addStroke == false) {
				excludeList.add(strokeInfo);
				continue;
			}
		}
		
		Iterator<NtStrokeInfo>	itExclude = excludeList.iterator();
		while(itExclude.hasNext() == true) {
			NtStrokeInfo inf = itExclude.next();
			//	認識対象のストロークから除外
			_registeredStrokeInfos.remove(inf);
			_analysStrokeInfos.remove(inf.strokeId);
		}
	}
	
	private void setAnalysResult(List<LineResult> result) {
		this._analysResult = result;
	}
	
	/**
	 * Classifier path used when the engine is skipped. Every given stroke is classified by
	 * TextLineUtFigSeparation, and the lines it reports are copied into LineResults with their
	 * bound, baseline and stroke ids. The classifier is disposed before its result is read; the
	 * result is disposed in its own finally block.
	 */
	private List<LineResult> getLineResultOfNoTextNoClassify(List<NtStrokeInfo> strokeInfos) {
		List<LineResult> lineResult = null;
		
		TextLineUtFigSeparation extractor = new TextLineUtFigSeparation();
		LineResultList extractResult = null;
		try {
			for(NtStrokeInfo strokeInfo	: strokeInfos)
			{
				extractor.addStrokePoint(strokeInfo.strokeId, strokeInfo.stroke.getBackingStoreList());
			}
			
			extractor.classify();
			
			extractResult = extractor.getResult();
		} finally {
			extractor.dispose();
		}
		
		try {
			lineResult = new ArrayList<LineResult>();
			
			int count	= extractResult.getLineResultCount();
			for(int i = 0; i < count; i++) {
				LineResult li = new LineResult();
				lineResult.add(li);
				
				LineResultRef	refs = extractResult.getLineResultRefAt(i);
				
				// Declared final so the anonymous PointF initializers below can read the current
				// coordinates.
				final float[] xy = new float[2];
				
				List<PointF>	bounds = new ArrayList<PointF>();
				int vertexCount = refs.getBoundPtCount();
				for(int j = 0; j < vertexCount; j++) {
					refs.getBoundPtAt(j, xy);
					
					// Each point is a new anonymous PointF whose initializer copies the current xy
					// values, so later overwrites of xy do not affect it.
					bounds.add(new PointF() { { x = xy[0]; y = xy[1]; } });
				}
				li.bound = bounds;
				
				List<PointF>	baseline = new ArrayList<PointF>();
				vertexCount = refs.getBaselinePtCount();
				for(int j = 0; j < vertexCount; j++) {
					refs.getBaselinePtAt(j, xy);
					
					baseline.add(new PointF() { { x = xy[0]; y = xy[1]; } });
				}
				li.baseline = baseline;
				
				int	strokeCount = refs.getStrokeIdCount();
				List<String>	strokeIds = new ArrayList<String>();
				li.strokeIds = strokeIds;
				for(int j = 0; j < strokeCount; j++) {
					strokeIds.add(refs.getStrokeIdAt(j));
				}
			}
		} finally {
			extractResult.dispose();
		}
		
		return lineResult;
	}
	
	/**
	 * One text line: its bound polygon, baseline points and stroke ids. In the engine path,
	 * strokeIds holds ink strokes only.
	 */
	private class LineResult {
		public	List<PointF> 	bound;
		public	List<PointF>	baseline;
		public	List<String>	strokeIds;
	}
	
	/**
	 * Pairs a registered stroke with its bounding rectangle, whose sides are at least 1.0.
	 */
	private class TextLineAnalysInfo {
		public	NtStrokeInfo	strokeInfo;
		public	RectF			strokeRect;
	}
	
	/**
	 * Output of createTextUnitSeed: the built text models and the ids of every stroke in a grouped
	 * line, to be replaced on insertion.
	 */
	private class TextUnitSeed {
		public List<IModel> textUnitModels;
		public	List<String>	removeStrokeIds;
	}
	
	/**
	 * Builds the text models for the current run. It merges and sorts the lines, drops tiny
	 * blocks, and chains consecutive compatible lines into groups. Each line's strokes are then
	 * rotated level into a frame, strokes outside their line's bounds are attached to another
	 * frame, and one TextModel is built per group. It returns null when the run is canceled, there
	 * are no results, or nothing survives filtering.
	 */
	private TextUnitSeed createTextUnitSeed() {
		
		if(ProcessState.Canceled == _processState) {
			return null;
		}
		
		if(_analysResult == null)
			return null;
		
		_createdModelCount = 0;
		
		// Reordering must run before any index-based grouping, because it merges and removes
		// entries and sorts the list.
		reorderExtractResult();
		
		int	inCount		= _analysStrokeInfos.size();
		int	lineCount	= _analysResult.size();
		
		// Small-block filter. The minimum size is the smaller side of "W" measured at font size 4.
		// A line is dropped when its level-rotated bound, or the raw bounding box of its strokes'
		// points, is below that size on both sides. The loop runs backwards so removing an entry
		// does not shift lines not yet checked.
		if(_ignoreSmallBlock == true) {
			SizeF pt = TextSprite.getSizeOfStringWithFont("W", "", MAZEC_LEFTFRAMEMARGIN);
			float minRectSize = Math.min(pt.width, pt.height);
			
			for(int i = (lineCount - 1); i >= 0; i--) {
				LineResult	lineResult = _analysResult.get(i);
				
				List<PointF>	orgBound = lineResult.bound;
				
				TextLineRotateInfo	rotateInfo = TextLineExtractUtil.getTextLineRotateInfo(orgBound, lineResult.baseline);
				
				List<PointF>	rotateBound = TextLineExtractUtil.rotateBound(orgBound, rotateInfo.radian, rotateInfo.cx, rotateInfo.cy);
				
				RectF	rotateBoundRect	= TextLineExtractUtil.boundToRect(rotateBound);
				
				if((rotateBoundRect.width() < minRectSize) && (rotateBoundRect.height() < minRectSize)) {
					_analysResult.remove(i);
					continue;
				}
				
				float	minX	= Integer.MAX_VALUE;
				float	maxX	= Integer.MIN_VALUE;
				float	minY	= Integer.MAX_VALUE;
				float	maxY	= Integer.MIN_VALUE;
				
				List<String>	strokeIds = lineResult.strokeIds;
				int	strokeCount = strokeIds.size();
				
				for(int j = 0; j < strokeCount; j++) {
					// Assumes every id in the line has analysis info; both extraction paths
					// register strokes before this point.
					TextLineAnalysInfo	info = _analysStrokeInfos.get(strokeIds.get(j));
					NtStrokeInfo	strokeInfo = info.strokeInfo;
					
					PointArray	points = strokeInfo.stroke;
					Iterator<PointF> pit = points.getBackingStoreList().iterator();
					while(pit.hasNext()) {
						PointF	pt2 = pit.next();
						minX = Math.min(minX, pt2.x);
						minY = Math.min(minY, pt2.y);
						maxX = Math.max(maxX, pt2.x);
						maxY = Math.max(maxY, pt2.y);
					}
				}
				
				RectF	blockBound = new RectF(minX, minY, maxX, maxY);
				if((blockBound.width() < minRectSize) && (blockBound.height() < minRectSize)) {
					_analysResult.remove(i);
				}
			}
			
			lineCount = _analysResult.size();
		}
		
		
		// No registered strokes or no surviving lines means there is nothing to build.
		if((inCount == 0) || (lineCount == 0))
			return null;
		
		// connectInfos grows in step with the line indexes, one entry per line. Each entry in
		// connectGroups lists the consecutive line indexes that make up one paragraph.
		List<ConnectInfo>	connectInfos = new ArrayList<ConnectInfo>();
		List<List<Integer>> connectGroups = new ArrayList<List<Integer>>();
		
		if(ProcessState.Canceled == _processState) {
			return null;
		}
		
		// The inner loop extends the group that starts at line i. Each join also increments i, so
		// a joined line never starts a group of its own.
		for(int i = 0; i < lineCount; i++) {
			
			if(ProcessState.Canceled == _processState) {
				return null;
			}
			
			// Every group starts with its first line and a ConnectInfo of type None.
			List<Integer>	connectIndexes = new ArrayList<Integer>(Arrays.<Integer>asList(i));
			connectGroups.add(connectIndexes);
			
			LineResult	lineResult	= _analysResult.get(i);
			List<PointF>	orgBound = lineResult.bound;
			TextLineRotateInfo	rotateInfo	= TextLineExtractUtil.getTextLineRotateInfo(orgBound,lineResult.baseline);
			ConnectInfo	cInfo	= new ConnectInfo(rotateInfo, ConnectType.None);
			connectInfos.add(cInfo);
			
			//	右方向に連結した行の領域
			RectF	unionRect = new RectF();
			// Counts contained lines moved to the end of the list since the last join, which caps
			// how many can be skipped over.
			int	movedCount = 0;
			
			for(int j = (i + 1); j < lineCount; j++) {
				ConnectType	ctype = ConnectType.None;
				LineResult	targetInfo	= _analysResult.get(j);
				List<PointF>	targetBound	= targetInfo.bound;
				TextLineRotateInfo	targetRotateInfo = TextLineExtractUtil.getTextLineRotateInfo(targetBound, targetInfo.baseline);
				// Returns -1 when combining is disabled, which makes every pair fail and gives one
				// group per line.
				float	combineSpaceCoef = getMultilineCombineSpaceRatio();
				boolean	connectCheck = true;
				// Lines join only if rotationReflect snaps their angle difference to 0. With
				// Normal, lines at 3 and 10 degrees (difference 7 < 15) can join; a difference of
				// 20 degrees snaps to 20 and ends the group.
				if((-1 == combineSpaceCoef) || (rotationReflect(Math.abs((targetRotateInfo.radian - rotateInfo.radian))) != 0)) {
					connectCheck = false;
				}
				else {
					// Each bound is first rotated by the difference between its own angle and the
					// average, then both are rotated by the average about the first line's centre.
					// This puts the two in one common frame for the rectangle tests.
					double	avgRadian = (rotateInfo.radian + targetRotateInfo.radian)	/ 2;
					double	setRadian = -(avgRadian - rotateInfo.radian);
					double	testRadian = -(avgRadian - targetRotateInfo.radian);
					
					List<PointF>	orgRotateBound = TextLineExtractUtil.rotateBound(orgBound, setRadian,	rotateInfo.cx, rotateInfo.cy);
					List<PointF>	testRotateBound = TextLineExtractUtil.rotateBound(targetBound, testRadian, targetRotateInfo.cx, targetRotateInfo.cy);
					
					orgRotateBound = TextLineExtractUtil.rotateBound(orgRotateBound, avgRadian, rotateInfo.cx, rotateInfo.cy);
					testRotateBound = TextLineExtractUtil.rotateBound(testRotateBound, avgRadian, rotateInfo.cx, rotateInfo.cy);
					
					RectF	orgRect = TextLineExtractUtil.boundToRect(orgRotateBound);
					RectF	testRect =	TextLineExtractUtil.boundToRect(testRotateBound);
					
					float maxHeight = Math.max(orgRect.height(), testRect.height());
					float minHeight = Math.min(orgRect.height(), testRect.height());
					
					// A height ratio above 5 ends the group unless one rectangle contains the
					// other; heights 10 and 60 give 6, so they do not join.
					if(((maxHeight /	minHeight) > 5) && !orgRect.contains(testRect) && !testRect.contains(orgRect)) {
						connectCheck = false;
					}
					else {
						ctype = ConnectType.None;
						
						// A run of right-joined lines is unioned into orgRect, so the next line is
						// measured against the whole run.
						if(!unionRect.isEmpty()) {
							orgRect.union(unionRect);
						}
						
						// A contained line is moved to the end of the list and the same index is
						// tried again with the next line. This happens at most lineCount - j - 1
						// times in a row; for example, with 5 lines and j = 2, only 2 moves are
						// allowed before containment ends the group.
						if((orgRect.contains(testRect) || testRect.contains(orgRect))) {
							//	包含された行は末尾に移動して次の行をチェックする
							if(((j + 1) < lineCount) && (movedCount < (lineCount - j - 1))) {
								movedCount++;
								_analysResult.remove(j);
								_analysResult.add(targetInfo);
								--j;
								continue;
							}
							connectCheck = false;
						}
						else	{
							connectCheck = true;
							// For rectangles that do not touch, two overlaps are compared. The
							// first copies collapse x to 0..10, so their intersection area is 10
							// times the vertical overlap. The second copies collapse y, so theirs
							// is 10 times the horizontal overlap. A larger vertical overlap means
							// the lines sit side by side.
							if(!RectF.intersects(orgRect, testRect)) {
								RectF	yBackOrg = new RectF(orgRect);
								RectF	yBackTest = new RectF(testRect);
								
								yBackOrg.left = yBackTest.left = 0;
								yBackOrg.right = yBackTest.right = 10;
								
								RectF	intersection = RectUtils.intersection(yBackOrg, yBackTest);
								
								RectF	yBackOrgA = new RectF(orgRect);
								RectF	yBackTestA = new RectF(testRect);
								
								yBackOrgA.top = yBackTestA.top = 0;
								yBackOrgA.bottom = yBackTestA.bottom = 10;
								
								RectF	intersectionA = RectUtils.intersection(yBackOrgA, yBackTestA);
								
								//	横でくっ付くかのチェック
								if(!intersection.isEmpty() && ((intersection.width() * intersection.height())	>= (intersectionA.width() * intersectionA.height()))) {
									// The gap limit here is taken from the mean of the two widths:
									// the gap must not exceed mean / 3 * ratio. Widths 90 and 60
									// with ratio 0.8 allow a gap of 75 / 3 * 0.8 = 20.
									float avgHeight = (orgRect.width() + testRect.width())	/ 2;
									
									float	combinePosToRight;
									if(orgRect.right < testRect.left)
										combinePosToRight = Math.abs(testRect.left -	orgRect.right);
									else
										combinePosToRight = Math.abs(orgRect.left - testRect.right);
									
									if(combinePosToRight	>	(avgHeight / 3)	* combineSpaceCoef) {
										connectCheck = false;
									}
									else {
										ctype = ConnectType.Right;
										unionRect = RectUtils.union(orgRect, testRect);
									}
								}
								else {
									// Stacked lines join only if they overlap horizontally, the
									// vertical gap is at most the mean height times the ratio, and
									// the left edges differ by no more than the mean height.
									// Heights 20 and 30 with ratio 0.8 allow a gap of 20 and a
									// left offset of 25.
									float	avgHeight = (orgRect.height() + testRect.height()) / 2;
									float	combinePosToBottom;
									
									if(orgRect.bottom < testRect.top)
										combinePosToBottom = Math.abs(testRect.top - orgRect.bottom);
									else
										combinePosToBottom = Math.abs(orgRect.top - testRect.bottom);
									
									if(intersectionA.isEmpty() || (combinePosToBottom > avgHeight * combineSpaceCoef) ||
											(Math.abs(testRect.left - orgRect.left)	> avgHeight	* 1.0f)) {
										connectCheck = false;
									}
								}
							}
							
							// Lines whose rectangles intersect without containment, or that pass
							// the stacking test, are joined as Bottom, which later starts a new
							// text line.
							if(connectCheck && (ConnectType.None == ctype))
								ctype = ConnectType.Bottom;
						}
					}
				}
				
				// The first line that fails ends this group; it then starts the next group in the
				// outer loop.
				if(connectCheck != true) {
					break;
				}
				
				connectIndexes.add(j);
				movedCount = 0;
				i++;
				cInfo = new ConnectInfo(targetRotateInfo, ctype);
				connectInfos.add(cInfo);
				
				// Only a Right join keeps the running union; a Bottom join starts a fresh one for
				// the new row.
				if(ConnectType.Right	!= ctype) {
					unionRect = new RectF();
				}
				// The next candidate is compared with the line just joined, not with the group's
				// first line.
				orgBound = targetBound;
				rotateInfo = targetRotateInfo;
			}
		}
		
		if(ProcessState.Canceled == _processState) {
			return null;
		}
		
		List<IModel> outModels = new	ArrayList<IModel>();
		List<String> removeStrokeIds = new ArrayList<String>();
	
		
		List<List<TextFrameInfo>>	paragraph = new ArrayList<List<TextFrameInfo>>();
		
		
		// Strokes whose rotated rectangle misses their own line's bounds are parked here and
		// offered to every frame afterwards.
		List<ElementInfo>	intersectionElementStaySideArray = new ArrayList<ElementInfo>();
		List<String>	intersectionElementStaySideStrokeIds = new ArrayList<String>();
		
		
		int	connectGroupCount = connectGroups.size();
		// Each connect group becomes one list of frames and, later, one TextModel.
		for(int cgi = 0; cgi < connectGroupCount; cgi++) {
			
			if(ProcessState.Canceled == _processState) {
				return null;
			}
			
			List<Integer>	connectGroup	= connectGroups.get(cgi);
			
			List<TextFrameInfo>	frameArray = new ArrayList<TextFrameInfo>();
			paragraph.add(frameArray);
			
			int	cgCount = connectGroup.size();
			for(int	connectIndex = 0; connectIndex < cgCount; connectIndex++) {
				int	analysIndex	= connectGroup.get(connectIndex);
				
				if(analysIndex >= connectInfos.size())
					continue;
				
				ConnectInfo	connectInfo	= connectInfos.get(analysIndex);
				TextLineRotateInfo	rotateInfo	= connectInfo.rotateInfo;
				ConnectType	connectType	= connectInfo.connectType;
				
				float	cx	= rotateInfo.cx;
				float	cy	= rotateInfo.cy;
				double	redian	= rotateInfo.radian;
				
				LineResult	lineResult	= _analysResult.get(analysIndex);
				List<PointF>	orgBound	= lineResult.bound;
				List<String>	strokeIds	= lineResult.strokeIds;
				
				int	strokeCount	= strokeIds.size();
				List<String>	frameElementStrokeIds = new ArrayList<String>();
				
				// The line bound is rotated by the line's own angle and shifted by the left
				// margin, the same transform applied to its stroke points below, so both can be
				// compared directly.
				List<PointF>	rotateBounds = TextLineExtractUtil.rotateBound(orgBound, redian, cx, cy);
				RectF	bRect	= TextLineExtractUtil.boundToRect(rotateBounds);
				bRect.offset(MAZEC_LEFTMARGIN, 0);
				RectF	frameRect	= new RectF();
				List<ElementInfo>	elementArray	= new ArrayList<ElementInfo>();
				
				for(int si = 0; si < strokeCount; si++) {
					String	strokeId	= strokeIds.get(si);
					
					TextLineAnalysInfo	info	= _analysStrokeInfos.get(strokeId);
					NtStrokeInfo	strokeInfo	=	info.strokeInfo;
					
					
					// Every stroke id of the line is queued for removal here, before the
					// intersection test below decides which frame its points go to.
					removeStrokeIds.add(strokeId);
					
					PointArray	ptArray	= strokeInfo.stroke;
					
					int	pointsCount = ptArray.size();
					if(pointsCount > 0) {
						PointArray	cmPoints = new PointArray();
						float	minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
						
						Iterator<PointF>	pit = ptArray.getBackingStoreList().iterator();
						while(pit.hasNext()) {
							PointF	point	= pit.next();
							// Rotates each point by -radian about the line centre, then shifts it
							// right by the margin. For example, at radian pi/2 a point one unit
							// right of the centre ends up one unit above it.
							float	x	= point.x - cx;
							float	y	= point.y - cy;
							
							float	rx = (float)(x * Math.cos(-redian) - y * Math.sin(-redian) + cx);
							float	ry = (float)(x * Math.sin(-redian) + y * Math.cos(-redian) + cy);
							
							rx += MAZEC_LEFTMARGIN;
							cmPoints.add(new PointF(rx, ry));
							
							minX = Math.min(minX, rx);
							minY = Math.min(minY, ry);
							
							maxX = Math.max(maxX, rx);
							maxY = Math.max(maxY, ry);
						}
						RectF	strokeRect = new RectF(minX, minY, maxX, maxY);
						
						ElementInfo	eInfo	= new ElementInfo();
						eInfo.pointArray = cmPoints;
						eInfo.pointsStyle = strokeInfo.strokePenStyle;
						eInfo.frameRect = strokeRect;
						// A stroke whose rectangle touches the line bounds joins this frame. The
						// first such stroke sets frameRect, and later ones extend it.
						if(RectF.intersects(bRect, strokeRect)) {
							if(elementArray.isEmpty())
								frameRect = strokeRect;
							else {
								frameRect.union(strokeRect.left, strokeRect.top);
								frameRect.union(strokeRect.right, strokeRect.bottom);
							}
							
							elementArray.add(eInfo);
							frameElementStrokeIds.add(strokeId);
						}
						else {
							intersectionElementStaySideArray.add(eInfo);
							intersectionElementStaySideStrokeIds.add(strokeId);
						}
					}
				}
				
				// Pads the frame. The left edge moves out by 4, and the width becomes the stroke
				// width plus 12, the larger of the two margins.
				if((elementArray.size() > 0) && (frameRect.isEmpty() == false)) {
					float width = frameRect.width();
					frameRect.left -= MAZEC_LEFTFRAMEMARGIN;
					width += (Math.max(MAZEC_LEFTFRAMEMARGIN, MAZEC_LEFTMARGIN));
					RectUtils.setWidth(frameRect, width);
					
					TextFrameInfo	textFrameInfo	=	new	TextFrameInfo();
					textFrameInfo.frameRect = frameRect;
					textFrameInfo.elementArray = elementArray;
					textFrameInfo.elementStrokeIds = frameElementStrokeIds;
					textFrameInfo.strokeIds = strokeIds;
					textFrameInfo.rotation = redian;
					textFrameInfo.connectType	= connectType;
					textFrameInfo.boundsRect = bRect;
					
					frameArray.add(textFrameInfo);
				}
			}
		}
		
		if(ProcessState.Canceled == _processState) {
			return null;
		}
		
		
		// A parked stroke is added to the first frame whose line bounds cover more than 60% of the
		// stroke's rectangle area. For example, an 8 x 8 overlap on a 10 x 10 stroke is 0.64, so
		// it is added. The frame rectangle then grows to include it.
		int	countOfIntersection	= intersectionElementStaySideArray.size();
		// The two parked lists are filled together; this check keeps index i valid in both.
		if(intersectionElementStaySideStrokeIds.size() == countOfIntersection) {
			for(int i =	0; i < countOfIntersection;	i++) {
				ElementInfo	elementInfo	= intersectionElementStaySideArray.get(i);
				RectF	inRect = elementInfo.frameRect;
				
				boolean	used	= false;
				Iterator<List<TextFrameInfo>> pit = paragraph.iterator();
				while(pit.hasNext()) {
					Iterator<TextFrameInfo> mit = pit.next().iterator();
					while(mit.hasNext()) {
						TextFrameInfo	frameInfo = mit.next();
						RectF	fRect = frameInfo.boundsRect;
						
						RectF	inIntersection = RectUtils.intersection(fRect, inRect);
						if(!inIntersection.isEmpty()) {
							if(((inIntersection.width() * inIntersection.height()) / (inRect.width() * inRect.height()) > 0.6)) {
								frameInfo.elementArray.add(elementInfo);
								
								frameInfo.elementStrokeIds.add(intersectionElementStaySideStrokeIds.get(i));
								
								RectF	baseFrameRect = frameInfo.frameRect;
								RectF	uni = new RectF(baseFrameRect);
								uni.union(inRect);
								
								frameInfo.frameRect = uni;
								
								used = true;
								break;
							}
						}
					}
					if(used)
						break;
				}
			}
		}
		intersectionElementStaySideArray.clear();
		intersectionElementStaySideStrokeIds.clear();
		
		if(ProcessState.Canceled == _processState) {
			return null;
		}
		
		// One TextModel per paragraph; createTextModel returns null for a paragraph with no
		// frames, and such paragraphs are skipped.
		Iterator<List<TextFrameInfo>> pit = paragraph.iterator();
		while(pit.hasNext()) {
			
			if(ProcessState.Canceled == _processState) {
				return null;
			}
			
			List<TextFrameInfo>	frameArray	= pit.next();
			
			
			TextModel	textModel	= createTextModel(frameArray);
			if(textModel != null) {
				outModels.add(textModel);
			}
		}
		
		if(ProcessState.Canceled == _processState) {
			return null;
		}
		
		TextUnitSeed unitSeed = new TextUnitSeed();
		unitSeed.textUnitModels = outModels;
		unitSeed.removeStrokeIds = removeStrokeIds;
		
		return unitSeed;
	}
	
	/**
	 * Combining counts as enabled whenever the stored ratio is positive.
	 */
	static public boolean isMultiBoundCombine() { return (getMultilineCombineRatio() <= 0) ? false : true;  }
	
	/**
	 * Switches between the default ratio and 0. Turning it on replaces any other positive ratio
	 * with 0.8; turning it off when it is already 0 or less writes nothing.
	 */
	static public void setMulitiBoundCombine(boolean combine) {
		float bound = getMultilineCombineRatio();
		if(combine) {
			if(MULTICOMBINERATIO_DEF == bound)
				return;
			else
				bound = MULTICOMBINERATIO_DEF;
		} else {
			if(bound <= 0)
				return;
			else
				bound = 0;
		}
		setMultiBoundCombineRatio(bound);
	}
	
	/**
	 * Uses -1 as the "disabled" marker checked in createTextUnitSeed.
	 */
	private float getMultilineCombineSpaceRatio() {
		float ratio = getMultilineCombineRatio();
		return (ratio <= 0 ? -1 : ratio);
	}

	
	/**
	 * Read lazily once, with 0.8 as the default.
	 */
	static public float	getMultilineCombineRatio() {
		if(_multiBoundCombineRatio < 0) {
			_multiBoundCombineRatio = NtUserDefaults.getInstance().getFloatValue("MMJTextLineExtMultiCombineRatio", MULTICOMBINERATIO_DEF);
		}
		return _multiBoundCombineRatio;
	}
	
	static public void	setMultiBoundCombineRatio(float ratio) {
		if(_multiBoundCombineRatio == ratio) {
			return;
		}
		
		_multiBoundCombineRatio = ratio;
		NtUserDefaults.getInstance().setValue("MMJTextLineExtMultiCombineRatio", _multiBoundCombineRatio);
	}
	
	/**
	 * Rotation of one line and how it joined the line before it; the first line of each group has
	 * None.
	 */
	private	class ConnectInfo {
		public TextLineRotateInfo rotateInfo;
		public	ConnectType	connectType;
		
		public	ConnectInfo(TextLineRotateInfo rotate, ConnectType connect)	{
			this.rotateInfo	= rotate;
			this.connectType = connect;
		}
	}
	private enum ConnectType {
		None, Bottom,	Right;
	}
	
	/**
	 * Snaps an angle in radians to whole 5-degree steps, or to 0 when it lies within the tolerance
	 * of 0 or 180 degrees. With Normal, 0.4 rad is about 22.9 degrees: that is not under 15 nor
	 * over 165, its floor gives 20, and the remainder 2.9 > 2.5 makes it 25 degrees, about 0.436
	 * rad. A negative input gives a negative result; None returns 0.
	 */
	private double rotationReflect(double r) {
		if(RotationReflectType.None == _rotationReflectType)	return 0;
		
		double abs = Math.abs((r * 180 / Math.PI));
		
		// This starting value is replaced in every case that does not return.
		double	tolerance	= 5;
		
		switch(_rotationReflectType) {
		case Small:
			tolerance = REFLECTANGLE_SMALL;
			break;
		case Normal:
			tolerance = REFLECTANGLE_NORMAL;
			break;
		case Large:
			tolerance = REFLECTANGLE_LARGE;
			break;
		default:
			return 0;
		}
		
		if((abs < tolerance)	|| (180	- tolerance	< abs)) return 0;
		
		int	baseAngle	= ((int)(Math.floor(abs)) / 5) * 5;
		if(abs - baseAngle > 2.5) {	baseAngle +=	5; }
		
		double fixAngle = r < 0 ? (baseAngle * -1) : baseAngle;
		
		return fixAngle * Math.PI	/	180;
	}
	
	
	
	/**
	 * One level-rotated line of a paragraph. frameRect is the padded bound of its strokes,
	 * boundsRect the shifted line bound, elementStrokeIds the strokes actually placed in it, and
	 * strokeIds every stroke of the line.
	 */
	private class TextFrameInfo	{
		public	List<ElementInfo>	elementArray;
		public	RectF	frameRect;
		public	List<String>		elementStrokeIds;
		public	double	rotation;
		public	ConnectType connectType;
		public	RectF	boundsRect;
		public	List<String> strokeIds;
	}
	/**
	 * One rotated stroke: its shifted points, the original pen style and its rectangle.
	 */
	private class ElementInfo {
		public	PointArray	pointArray;
		public	NtPenStyle pointsStyle;
		public	RectF	frameRect;
	}
	
	/**
	 * First merges line pairs that belong together. A pair merges when one rectangle contains the
	 * other, or when their vertical overlap is at least 75% of both heights; for example, heights
	 * 20 and 24 with an overlap of 18 give 0.9 and 0.75. Then the list is sorted into reading
	 * order. Each rectangle is taken after rotating the bound level by its own angle.
	 */
	private void reorderExtractResult() {
		for(int	i = 0; i < _analysResult.size(); i++) {
			LineResult	baseLine	= _analysResult.get(i);
			
			List<PointF>	baseBound = baseLine.bound;
			
			TextLineRotateInfo	rotate = TextLineExtractUtil.getTextLineRotateInfo(baseBound,	baseLine.baseline);
			List<PointF>	rotateBound = TextLineExtractUtil.rotateBound(baseBound, rotate.radian, rotate.cx, rotate.cy);
			
			RectF	baseRect = TextLineExtractUtil.boundToRect(rotateBound);
			
			boolean	checkedX	= false;
			
			LineResult combineLine = null;
			LineResult	targetLine	= null;
			
			for(int j =	(i	+ 1); j <	_analysResult.size(); j++) {
				targetLine = _analysResult.get(j);
				
				List<PointF>	targetBound = targetLine.bound;
				
				TextLineRotateInfo	targetRotate = TextLineExtractUtil.getTextLineRotateInfo(targetBound,	targetLine.baseline);
				List<PointF>	targetRotateBound = TextLineExtractUtil.rotateBound(targetBound, targetRotate.radian, targetRotate.cx, targetRotate.cy);
				RectF	targetRect = TextLineExtractUtil.boundToRect(targetRotateBound);
				
				// When the later line contains the earlier one, the merged line keeps the later
				// line's bound and baseline.
				if(targetRect.contains(baseRect)) {	//	包含
					checkedX = true;
					combineLine = targetLine;
				}
				else if(baseRect.contains(targetRect)) {	//	包含
					combineLine = targetLine;
				}
				else {	//	重なり
					RectF	intersection	= RectUtils.intersection(baseRect,	targetRect);
					if(!intersection.isEmpty()) {
						
						if(intersection.height() / baseRect.height() >= 0.75 && intersection.height() / targetRect.height() >= 0.75) {
							combineLine = targetLine;
							
							// For an overlap merge, the wider or equally wide later line supplies
							// the bound and baseline; otherwise the earlier line's are kept.
							if(targetRect.width() >= baseRect.width())
								checkedX = true;
						}
					}
				}
				
				if(combineLine != null) {
					_analysResult.remove(j);
					break;
				}
			}
			
			if(combineLine != null) {
				LineResult newLine = new LineResult();
				
				List<String> strokeIds = new ArrayList<String>();
				strokeIds.addAll(baseLine.strokeIds);
				strokeIds.addAll(targetLine.strokeIds);
				newLine.strokeIds = strokeIds;
				
				if(checkedX) {
					newLine.baseline = targetLine.baseline;
					newLine.bound = targetLine.bound;
				}
				else {
					newLine.baseline = baseLine.baseline;
					newLine.bound = baseLine.bound;
				}
				
				// The merged line takes the earlier index and the later entry has already been
				// removed. i-- makes the loop check the merged line again against the remaining
				// lines.
				_analysResult.set(i, newLine);
				i--;
			}
		}
		
		
		// Orders lines top to bottom, treating two lines as one row when they overlap vertically
		// by at least 75% of both heights. Lines in the same row are ordered by left edge,
		// ascending for Left and descending for Right; any other sort type makes them compare
		// equal.
		Collections.sort(_analysResult, new Comparator<LineResult>() {

			@Override
			public int compare(LineResult object1, LineResult object2) {
				List<PointF>	leftBound = object1.bound;
				List<PointF> rightBound = object2.bound;
				
				List<PointF> lb = object1.baseline;
				List<PointF> rb = object2.baseline;
				
				TextLineRotateInfo	lro = TextLineExtractUtil.getTextLineRotateInfo(leftBound, lb);
				TextLineRotateInfo	rro = TextLineExtractUtil.getTextLineRotateInfo(rightBound, rb);
				
				leftBound = TextLineExtractUtil.rotateBound(leftBound, lro.radian, lro.cx, lro.cy);
				rightBound = TextLineExtractUtil.rotateBound(rightBound, rro.radian, rro.cx, rro.cy);
				
				RectF	lRect = TextLineExtractUtil.boundToRect(leftBound);
				RectF	rRect = TextLineExtractUtil.boundToRect(rightBound);
				
				// A line whose bottom is strictly above the other's top comes first.
				if(lRect.bottom < rRect.top)
					return -1;
				else if(rRect.bottom < lRect.top)
					return 1;
				
				RectF	intersection = RectUtils.intersection(lRect,	rRect);
				
				boolean	intersectionCheck = true;
				if(!intersection.isEmpty()) {
					if(intersection.height()	/	lRect.height() < 0.75	|| intersection.height() / rRect.height()	< 0.75)
						intersectionCheck	= false;
				}
				
				if(intersectionCheck != true) {
					if(lRect.top < rRect.top)
						return -1;
					else if(rRect.top < lRect.top)
						return 1;
				}
				
				// The clipped copies share x range 0..10, so their intersection measures vertical
				// overlap alone even for lines that are far apart horizontally.
				RectF	lRectClip = new RectF(lRect);
				RectF	rRectClip = new RectF(rRect);
				
				lRectClip.left = rRectClip.left = 0.0f;
				lRectClip.right = rRectClip.right = 10.0f;
				
				intersection = RectUtils.intersection(lRectClip,	rRectClip);
				if(intersection.isEmpty() != true) {
					if(intersection.height()	/	lRectClip.height() < 0.75	|| intersection.height() / rRectClip.height()	< 0.75) {
						intersection.setEmpty();
					}
				}
				
				if(intersection.isEmpty()) {
					if(lRect.top < rRect.top)
						return -1;
					else if(rRect.top < lRect.top)
						return 1;
				}
				
				if(BoundSortType.Left == _boundSortType) {
					if(lRect.left <= rRect.left) { return -1; }else {	return 1;}
				} else if(BoundSortType.Right == _boundSortType) {
					if(lRect.left <= rRect.left)	{ return 1; }else {	return -1;}
				}
				
				return 0;
			}
			
		});
	}
	
	/**
	 * Builds one TextModel from a paragraph's frames. The font size comes from the mean frame
	 * height, and stroke points are scaled so the font size maps to 108. Each frame then adds
	 * either recognized strings or stroke-only strings to the model. Position, size and snapped
	 * rotation are set at the end, and the frames' stroke-id lists are saved under the model's
	 * unitId.
	 */
	private TextModel	createTextModel(List<TextFrameInfo>	frameArray) {
		int	lineCount	= frameArray.size();
		if(lineCount == 0) {
			return null;
		}
		
		//	先頭フレームの矩形を全体の矩形として広げていく
		RectF	baseRect	= frameArray.get(0).frameRect;
		float	baseY = 0.0f;
		
		Iterator<TextFrameInfo> tit = frameArray.iterator();
		while(tit.hasNext()) {
			TextFrameInfo	frameInfo	= tit.next();
			RectF	frameRect	= frameInfo.frameRect;
			
			baseY += frameRect.height();
		}
		// The mean frame height is multiplied by 12 and by 1.1363636, then divided by the height
		// of "W" at size 12 and rounded by toUseableFontSize. A mean height of 30 gives about
		// 409.1 before the division.
		float	baseHeight = baseY / lineCount * 12.0f;
		baseHeight *= 1.1363636f;
		SizeF	charSize = TextSprite.getSizeOfStringWithFont("W",	"",	12.0f);
		float	fontSize = TextLineExtractUtil.toUseableFontSize(baseHeight	/ charSize.height);
		
		float	setFontSize	 = fontSize;
		if(_isRecognizeText) {
			// Recognized text is set at 80% of the measured size, rounded again to a usable size.
			setFontSize	= TextLineExtractUtil.toUseableFontSize(0.8f * fontSize);
		}
		
		float	reflectFontSize	 = setFontSize;
		
		// Scale from page units to recognizer units; a font size of 24 gives 108 / 24 = 4.5.
		float	ratio = 1.0f;
		if(0 != 	fontSize)
			ratio	= MAZEC_BASELINE_HEIGHT / fontSize;
		
		NtNoteController mainSheet	= NtEditorWindowController.getInstance().getMainSheet();

		TextModel	model =	(TextModel)UnTextUnit.createNewTextModel(mainSheet.getModelManager(),	mainSheet.getTextUnitSettings( ));

		String	fontName = model.getDefaultStringAttributes().getFontName();
		model.makeFontSetting(fontName, setFontSize);	
		
		ColorComponent 	defalutUnitFontColor = model.getDefaultUnitFontColor();
		
		if(ModelInfo.isTextVerticalWritingEnabled) {		//	強制的に横書きにする
			model.setVerticalWriting(true ? false : true);
		}
		
		StringWithStrokesArray	wsArray	= model.getStringWsArrayObject();
		StrokeStyle.standartStyle(0xFF000000,	0.2f,	null);
		
		// totalWidth measures the current row of recognized text and is reset by each Bottom join;
		// maxWidth keeps the widest row.
		float	totalWidth	= 0;
		float	maxWidth	= -1;
		double radian = 0;
		
		List<Object>	taggableObjectList	= new	ArrayList<Object>();
		
		tit = frameArray.iterator();
		while(tit.hasNext()) {
			TextFrameInfo	frameInfo	= tit.next();
			
			RectF	frameRect	= frameInfo.frameRect;
			
			ConnectType	conType	= frameInfo.connectType;
			// Frame rotations are summed here and averaged over the frames at the end.
			radian	+= frameInfo.rotation;
			
			// A Bottom join starts a new text line with "\n"; a Right join continues the current
			// line.
			if(ConnectType.Bottom == conType) {
				wsArray.addStringWs(new	StringWithStrokes("\n"));
				totalWidth = 0;
			}
			
			// Points are shifted so the frame's left edge and a y of top plus fontSize become the
			// origin, then scaled. With ratio 4.5, a point 10 right of the left edge lands at x
			// 45.
			float	startY	= frameRect.top + fontSize;
			
			List<PointArray>	ptsArray	= new	ArrayList<PointArray>();
			
			List<IStrokeStyle>	styles	= new	ArrayList<IStrokeStyle>();
			RectF	strokesBounds	= new	RectF();
			
			Iterator<ElementInfo> eit = frameInfo.elementArray.iterator();
			while(eit.hasNext()) {
				ElementInfo	eInfo	= eit.next();
				
				PointArray	points	= eInfo.pointArray;
				NtPenStyle penStyle = eInfo.pointsStyle;
				PointArray	cmPoints = new PointArray();
				
				Iterator<PointF> pit2 = points.getBackingStoreList().iterator();
				
				while(pit2.hasNext()) {
					PointF	ptf	= pit2.next();
					cmPoints.add(new PointF((ptf.x - frameRect.left) * ratio, (ptf.y - startY)	* ratio));
				}
				
				ptsArray.add(cmPoints);
				// Styles are added in the same order as ptsArray, so the index ranges passed to
				// recognizeStrokes select matching points and styles.
				styles.add(getStrokeStyle(penStyle,	reflectFontSize));
			}
			
			List<String> elementStrokeIds = frameInfo.elementStrokeIds;
			
			// All of the frame's strokes go in together and are then split into per-character
			// stroke groups.
			HandwriteStrokes handWriteStrokes = createHandwriteStrokes(ptsArray, styles, 0, ptsArray.size(), -MAZEC_BASELINE_HEIGHT, 0);
			List<HandwriteStrokes>	handWriteStrokeCharacterArray = handWriteStrokes.divide2CharacterStrokes(false);
			
			if(_isRecognizeText) {
				float	singleCharWidth	= 0;
				// Sets the gap that splits recognized text. It is -2 when the split ratio is 0;
				// otherwise it keeps the value of getStrokeMaxWidth unless that is at least 0. In
				// that case it becomes fontSize * 2 scaled by 0.1 + (1 - ratio) * 0.9, times a
				// further 0.6 below size 10. Ratio 0.5 with fontSize 20 and set size 16 gives 40 *
				// 0.55 = 22.
				if(_divideCharFontRatio > 0) {
					singleCharWidth	= getStrokeMaxWidth(handWriteStrokeCharacterArray);
					if(singleCharWidth	>= 0) {
						singleCharWidth	= fontSize	 * 2.0f;
						float	radioSize = 0.1f + (1.0f - _divideCharFontRatio) * 0.9f;
						singleCharWidth	= setFontSize < 10.0f ? (float) (singleCharWidth	* (radioSize * 0.6)) : singleCharWidth	* radioSize;
					}
				}
				else
					singleCharWidth = -2;
				
				List<IHandwriteStrokes>	strokesArray	= new	ArrayList<IHandwriteStrokes>();
				
				int	characterCount	= handWriteStrokeCharacterArray.size();
				
				// Start index and count of the strokes in ptsArray that belong to the pending run,
				// passed to the recognizer when the run is flushed.
				int	strokestartIndexInPtsArray = 0;
				int	strokeCount = 0;
				int	currentIndex = 0;
				float	befoRight	= -1;
				Integer textColor = null;
				for(HandwriteStrokes hs : handWriteStrokeCharacterArray) {
					// A group whose strokes have no points acts as a separator and uses its stored
					// outer bounds instead of point bounds.
					boolean	isPointsCountZero	= isPointsCountZero(hs);
					RectF	rect;
					if(isPointsCountZero)
						rect = hs.getOuterBounds();
					else
						rect = getStrokesOutBounds(hs);
					
					HandwriteStrokes	stroke = isPointsCountZero ? null : hs;
					
					if(!isPointsCountZero) {
						// After the first group, each group is shifted left by the width covered
						// so far, so every character starts near the origin.
						if(strokesBounds.isEmpty()	!= true) {
							stroke = correctHandwriteStrokes(hs, strokesBounds, -MAZEC_BASELINE_HEIGHT, 0, null);
						}
						
						// The run's color comes from the first styled stroke of its first group; a
						// color equal to the unit's default font color counts as none.
						boolean isSetTextColor = false;
						for(int j = 0; j < stroke.getCountOfStroke(); j++) {
							IHandwriteStroke is = stroke.getStrokeAt(j);
							if(is.getStyle() != null && isSetTextColor == false) {
								if(strokesArray.size() <= 0) {
									textColor = getTextColorFromStrokeStyle(is.getStyle());
									
									if(textColor != null	&& new	ColorComponent(textColor.intValue()).equals(defalutUnitFontColor) == true)
										textColor = null;
								}
								isSetTextColor = true;
							}
						}
						strokesArray.add(stroke);
						
						// The unshifted bounds are accumulated, so the shift for the next group is
						// the full width covered so far.
						strokesBounds.union(hs.getOuterBounds());
						// Each group's outer bounds are widened 12 to the left.
						RectF	sRect = new RectF(stroke.getOuterBounds());
						float width = sRect.width();
						sRect.left -= MAZEC_LEFTMARGIN;
						width += MAZEC_LEFTMARGIN;
						
						RectUtils.setWidth(sRect, width);
						stroke.setOuterBounds(sRect);
					}
					
					//	次の文字と色が変わるかどうか
					boolean colorChagned = false;
					
					// Looks ahead to the next group's first stroke to see whether the text color
					// changes after this group; colors equal to the default count as none.
					if(!isPointsCountZero || singleCharWidth == -2)
					{
						if(currentIndex + 1 < characterCount) {
							HandwriteStrokes	strokes = handWriteStrokeCharacterArray.get(currentIndex + 1);
							if(strokes.getCountOfStroke() > 0)
							{	IStrokeStyle st = strokes.getStrokeAt(0).getStyle();
								if(st != null) {
									Integer	nextColorStyle = getTextColorFromStrokeStyle(st);
									if(nextColorStyle != null)	if(new	ColorComponent(nextColorStyle.intValue()).equals(defalutUnitFontColor) == true) nextColorStyle	= null;
									
									colorChagned = ((textColor == null && nextColorStyle != null ) || ((nextColorStyle == null && textColor != null ) 
											|| (textColor != null && nextColorStyle != null && textColor.equals(nextColorStyle) != true ))) ? true : false;
								}
							}
						}
					}
					
					// Decides whether to keep adding to the pending run or flush it. The run keeps
					// growing when the color stays the same, the group is not a separator (or the
					// split is off), and the gap to the previous group is within the width limit.
					// Otherwise the current group is counted in and the whole run is recognized
					// into one colored string. With a limit of 22, a previous right edge of 100
					// and a left edge of 130, the gap of 30 causes a flush.
					if((colorChagned || (isPointsCountZero && singleCharWidth != -2) || rect.isEmpty() == false) && strokesArray.size() > 0) {
						if(colorChagned == false && (!isPointsCountZero || singleCharWidth == -2) && (befoRight == -1 || !(singleCharWidth >= 0)
								|| !((rect.left - befoRight) > singleCharWidth))) {
							strokeCount	+= hs.getCountOfStroke();
						}
						else {
							if(!isPointsCountZero) {
								strokeCount	+= hs.getCountOfStroke();
							}
							String	strokeRecogize	= recognizeStrokes(ptsArray, styles, strokestartIndexInPtsArray, strokeCount, -MAZEC_BASELINE_HEIGHT, 0);
							
							StringWithStrokes 	s = createStringWs(strokeRecogize, textColor, strokesArray);
							wsArray.addStringWs(s);
							// The author is taken from the oldest stroke of the frame. The id list
							// is then cleared, so only the frame's first string gets author info.
							addMostOldAuthorInfoFromStrokeIds(s, elementStrokeIds);
							
							totalWidth += TextSprite.getSizeOfStringWithFont(strokeRecogize, fontName, setFontSize).width;
							
							// The next run starts right after the strokes just recognized.
							strokestartIndexInPtsArray += strokeCount;
							strokesArray = new	ArrayList<IHandwriteStrokes>();
							strokeCount	= 0;
							textColor = null;
							elementStrokeIds = null;
						}
						
						befoRight = rect.right;
					}
					
					currentIndex++;
				}
				
				// Flushes the run still pending after the last group.
				if((strokeCount > 0) && strokesArray.size() > 0) {
					String	strokeRecogize	= recognizeStrokes(ptsArray, styles, strokestartIndexInPtsArray, strokeCount, -MAZEC_BASELINE_HEIGHT, 0);
					StringWithStrokes 	s = createStringWs(strokeRecogize, textColor, strokesArray);
					wsArray.addStringWs(s);
					addMostOldAuthorInfoFromStrokeIds(s, elementStrokeIds);
					
					totalWidth += TextSprite.getSizeOfStringWithFont(strokeRecogize, fontName, setFontSize).width;
				}
				
				if(totalWidth > 0) {
					maxWidth = Math.max(totalWidth, maxWidth);
				}
			}
			else {
				
				// Stroke-keeping path: the frame's character groups are shifted and padded the
				// same way and collected into StringWithStrokes entries without recognition.
				List<IHandwriteStrokes>	strokesArray	= new	ArrayList<IHandwriteStrokes>();
				
				for(HandwriteStrokes sStrokes : handWriteStrokeCharacterArray) {
					
					boolean	isPointsCountZero	= isPointsCountZero(sStrokes);
					HandwriteStrokes	stroke = isPointsCountZero ? null : sStrokes;
					
					if(!isPointsCountZero) {
						if(strokesBounds.isEmpty()	!= true) {
							stroke = correctHandwriteStrokes(sStrokes, strokesBounds, -MAZEC_BASELINE_HEIGHT, 0, null);
						}
						
						strokesArray.add(stroke);

						if(!isPointsCountZero(sStrokes)) {
							strokesBounds.union(sStrokes.getOuterBounds());
						}
						else {
							if(strokesArray.size() > 0) {
								RectF 	r = sStrokes.getOuterBounds();
								if(baseRect.height() < r.width()) {
									StringWithStrokes 	s	= new	StringWithStrokes(strokesArray);
									wsArray.addStringWs(s);
									strokesArray = new	ArrayList<IHandwriteStrokes>();
									addMostOldAuthorInfoFromStrokeIds(s, elementStrokeIds);
									elementStrokeIds = null;
								}
							}
						}
	
						RectF	sRect = new RectF(stroke.getOuterBounds());
						float width = sRect.width();
						sRect.left -= MAZEC_LEFTMARGIN;
						width += MAZEC_LEFTMARGIN;
						
						RectUtils.setWidth(sRect, width);
						stroke.setOuterBounds(sRect);
					}
				}
				if(strokesArray.size()	> 0) {
					StringWithStrokes 	s	= new	StringWithStrokes(strokesArray);
					wsArray.addStringWs(s);
					addMostOldAuthorInfoFromStrokeIds(s, elementStrokeIds);
				}
			}
			
			// One id list per frame is recorded in frame order; insertTextUnit pairs these lists
			// with the model's paragraphs in that order.
			List<String> strokeIds = frameInfo.strokeIds;
			if(strokeIds == null) {
				strokeIds = new ArrayList<String>();
			}
			
			taggableObjectList.add(strokeIds);
			// The model rectangle grows to cover every frame.
			baseRect.union(frameRect);
		}
		
		// With recognized text, the width is set to the widest row plus 4.
		if(maxWidth	> 0)
			RectUtils.setWidth(baseRect, maxWidth + MAZEC_LEFTFRAMEMARGIN);
		
		// With recognized text, the height is capped at the set font size.
		if((_isRecognizeText == true) && (baseRect.height() > setFontSize)) {
			RectUtils.setHeight(baseRect, setFontSize);
		}
		
		model.setProperty("x", baseRect.left);
		model.setProperty("y", baseRect.top);
		model.setProperty("width", baseRect.width());
		model.setProperty("height", baseRect.height());
		
		// The mean frame rotation is snapped by rotationReflect and written only when it stays
		// nonzero.
		double	finalRadian = (lineCount > 0) ? (radian / lineCount) : 0;
		if(0 != finalRadian)
		{
			finalRadian	= rotationReflect(finalRadian);
			if(0 != finalRadian)
				model.setProperty("rotation", finalRadian);
		}
		
		if(_convertStrokeParagraphInfo == null) {
			_convertStrokeParagraphInfo =	 new	HashMap<String,	List<Object>>();
		}
		// Saved under the model's unitId so insertTextUnit can find the per-frame stroke lists for
		// this model.
		_convertStrokeParagraphInfo.put(model.getPropertyAsString("unitId"), taggableObjectList);
		return model;
	}
	
	/**
	 * Builds a HandwriteStrokes from the slice [startIndex, startIndex + count) of the parallel
	 * point and style lists.
	 */
	private HandwriteStrokes createHandwriteStrokes(List<PointArray> ptsArray, List<IStrokeStyle> styles, int startIndex, int count,
			float baseHeight, float baseLineDist) {
		
		HandwriteStrokes strokes	= new HandwriteStrokes(baseHeight, baseLineDist);
		for(int	i	= startIndex; i	<	startIndex + count; i++) {
			PointArray	points	= ptsArray.get(i);
			IStrokeStyle style = styles.get(i);
			HandwriteStroke stroke = HandwriteStroke.createStroke(points.getBackingStoreList(), style);
			strokes.addStroke(stroke);
		}
		return strokes;
	}
	
	/**
	 * Counts empty-point groups against groups with points. It returns -2 when there are at most
	 * 10 groups in all and at least one is empty, and the widest non-empty group when empty groups
	 * are fewer than half the others; otherwise -1. For example, 8 groups with 1 empty give -2,
	 * and 30 groups with 2 empty give the widest width.
	 */
	private float	getStrokeMaxWidth(List<HandwriteStrokes>	handWriteStrokeCharacterArray) {
		float maxWidth	= -1;
		
		if(handWriteStrokeCharacterArray != null) {
			float	photoShapeCount	= 0;
			float	fixedStrokes = 0;
			float	w = -1;
			for(HandwriteStrokes strokes : handWriteStrokeCharacterArray) {
				if(isPointsCountZero(strokes)) {
					photoShapeCount	+= 1;
					continue;
				}
				
				fixedStrokes += 1;
				w = Math.max(w, getStrokesOutBounds(strokes).width());
			}
			
			if(((photoShapeCount	+	fixedStrokes) <= 10) && (photoShapeCount >= 1))
				maxWidth = -2;
			else if(!(photoShapeCount >= fixedStrokes / 2))
				maxWidth = w;
		}
		return maxWidth;
	}
	
	/**
	 * Bounding box over all stroke points; with no points it keeps the inverted integer sentinels.
	 */
	private RectF getStrokesOutBounds(HandwriteStrokes strokes) {
		int	strokeCount	= strokes.getCountOfStroke();

		float	minX = 	Integer.MAX_VALUE, maxX = 		Integer.MIN_VALUE;
		float	minY = 	Integer.MAX_VALUE, maxY = 		Integer.MIN_VALUE;
		for(int si = 0; si < strokeCount; si++) {
			IHandwriteStroke stroke = strokes.getStrokeAt(si);
			
			List<PointF> points = stroke.getPoints();
			Iterator<PointF> it = points.iterator();
			while(it.hasNext()) {
				PointF pt = it.next();
				minX = Math.min(minX, pt.x);
				minY = Math.min(minY, pt.y);
				
				maxX = Math.max(maxX, pt.x);
				maxY = Math.max(maxY, pt.y);
			}
		}
		return new RectF(minX, minY, maxX, maxY);
	}
	
	/**
	 * Returns new strokes with every point moved left by the width of beforeBounds, keeping each
	 * stroke's style. A width of 150 moves x 320 to 170.
	 */
	private HandwriteStrokes correctHandwriteStrokes(HandwriteStrokes orgStrokes, RectF beforeBounds, float baselineHeight, float baseLineDist, List<Byte>	segmentAttrs) {
		
		float	xOffset	= -beforeBounds.width();
		
		HandwriteStrokes strokes = new HandwriteStrokes(baselineHeight, baseLineDist);
		int	strokeCount	= orgStrokes.getCountOfStroke();
		
		for(int i =	0; i < strokeCount; i++) {
			IHandwriteStroke	orgStroke = orgStrokes.getStrokeAt(i);
			List<PointF>	pts	= orgStroke.getPoints();
			IStrokeStyle style = orgStroke.getStyle();
			
			List<PointF>	correctedPts = new ArrayList<PointF>();
			Iterator<PointF> it = pts.iterator();
			while(it.hasNext()) {
				PointF	oPoint	= it.next();
				PointF	nPoint	= new PointF(oPoint.x + xOffset, oPoint.y);
				correctedPts.add(nPoint);
			}
			
			HandwriteStroke stroke = HandwriteStroke.createStroke(correctedPts, style);
			strokes.addStroke(stroke);
		}
		
		return strokes;
	}
	
	/**
	 * Converts the stored pen style into a stroke style. It returns null when style reflection is
	 * off or no pen style was stored. The pen type comes from the type string, a missing alpha
	 * becomes 1, and gradation and two-color inks need at least two colors. The width is rescaled
	 * to size 12, so width 1.2 at font size 24 becomes 0.6.
	 */
	private IStrokeStyle getStrokeStyle(NtPenStyle penStyle, float originalFontSize) {
		if(_reflectStrokeStyle	!= true)
			return null;
		
		IStrokeStyle style = null;
		if(penStyle != null) {
			StrokePenType defPen = StrokePenType.STANDARD;
			if("calligraphy".equals(penStyle.type)) {
				defPen = StrokePenType.CALLIGRAPHY;
			} else if("fountainpen".equals(penStyle.type)) {
				defPen = StrokePenType.FOUNTAIN;
			}
			
			// -1 marks an unset value in NtPenStyle; here it falls back to fully opaque.
			float	alpha	= -1 != penStyle.lineAlpha ? penStyle.lineAlpha : -1;
			alpha	= -1 == alpha ? 1.0f : alpha;
			int	lineColor	 = ColorUtils.colorWithAlphaByFloat(penStyle.getLineColor(), alpha);
			
			IStrokeInk ink = null;
			if(penStyle.inkType != null) {
				if("gradation".equals(penStyle.inkType)) {
					if(penStyle.getInkColors().size() >= 2)
						ink = StrokeInk.strokeInkGradation(penStyle.getInkColors().get(0), penStyle.getInkColors().get(1));
				} else if("2colors".equals(penStyle.inkType)) {
					if(penStyle.getInkColors().size() >= 2) {
						ink = StrokeInk.strokeInkCubic2Surface(penStyle.getInkColors().get(0), penStyle.getInkColors().get(1));
					}
				}
			}
			
			float	MAZEC_DEFSTROKEWIDTH = 0.6f;
			// Width 0.6 is used when the pen style has no width.
			float	strokeWidth	= (-1 != penStyle.lineWidth) ? penStyle.lineWidth	: MAZEC_DEFSTROKEWIDTH;
			
			if((12.0f != originalFontSize) && (0 != originalFontSize))
				strokeWidth	= strokeWidth	* (12.0f / originalFontSize);
			
			if(defPen == StrokePenType.CALLIGRAPHY) {
				float	angle = (-1 != penStyle.penAngle) ? penStyle.penAngle : -1;
				float	penRate = (-1 != penStyle.penRate) ? penStyle.penRate : -1;
				
				// Calligraphy falls back to a 45-degree pen angle and a 0.2 pen rate when those
				// are unset.
				angle	= -1 == angle ? 45 : angle;
				penRate	= -1 == penRate ? 0.2f : penRate;
				
				style = StrokeStyle.calligraphyStyle(CalligraphyPaintType.DEFAULT, angle, penRate, lineColor, strokeWidth, ink);
			}
			else {
				if(defPen == StrokePenType.FOUNTAIN) {
					style = StrokeStyle.fountainStyle(lineColor,	strokeWidth,	ink, new FountainProperties(penStyle));
				} else {
					style = StrokeStyle.standartStyle(lineColor,	strokeWidth,	ink);
				}
			}
		}
		
		return style;
	}
	
	/**
	 * True when no stroke has a point, including a group with no strokes at all.
	 */
	private boolean	isPointsCountZero(HandwriteStrokes strokes) {
		for(int	i =	0; i < strokes.getCountOfStroke(); i++) {
			IHandwriteStroke	stroke	= strokes.getStrokeAt(i);
			if(stroke.getCountOfPoints() > 0)
				return false;
		}
		return true;
	}
	
	/**
	 * Gives an opaque version of the line color, or the first ink color for gradation and
	 * two-color inks with at least two colors. It returns null when style reflection is off or
	 * there is no style.
	 */
	private Integer	getTextColorFromStrokeStyle(IStrokeStyle style) {
		if(_reflectStrokeStyle	!= true)
			return null;
		Integer	color = null;
		
		if(style != null) {
			
			color = ColorUtils.colorWithAlpha(style.getLineColor(), 255);
			
			if(style.getInk() != null) {
				
				if(StrokeInkType.GRADIATION == style.getInk().getType()) {
					if(style.getInk().getCountOfColor() >= 2) {
						color = style.getInk().getColorAt(0);
					}
				}
				else if(StrokeInkType.CUBIC2SURFACE == style.getInk().getType()) {
					if(style.getInk().getCountOfColor() >= 2) {
						color = style.getInk().getColorAt(0);
					}
				}
			}
		}
		
		return color;
	}
	
	/**
	 * The color attribute is applied only when a color is given; otherwise the string keeps the
	 * model's default attributes.
	 */
	private StringWithStrokes	createStringWs(String string, Integer textColor, List<IHandwriteStrokes> strokesArray) {
		StringWithStrokes	stringWs = new	StringWithStrokes(string, null, strokesArray, null);
		if(textColor != null) {
			MutableStringAttributes	attr	= new	MutableStringAttributes();
			attr.setColor(new ColorComponent(textColor.intValue()));
			stringWs.fillAttributesForString(attr);
		}
		return stringWs;
	}
	
	/**
	 * Recognizes a slice of the parallel lists and never returns null, so callers can measure and
	 * store the result directly.
	 */
	private String	recognizeStrokes(List<PointArray> ptsArray, List<IStrokeStyle> styles, int startIndex, int count,
			float baseHeight, float baseLineDist) {
		
		HandwriteStrokes strokes	= createHandwriteStrokes(ptsArray, styles, startIndex, count, baseHeight, baseLineDist);
		String	string	= recognizeHandwriteStrokes(strokes);
		return string != null ? string : "";
	}
	
	/**
	 * A null result from the recognizer view is logged and replaced by an empty string.
	 */
	private String recognizeHandwriteStrokes(HandwriteStrokes	strokes) {
		InputViewForTLE	iView	= getInputViewForTLE();
		String	string	= iView.convertStrokes(strokes);
		if(string == null) {
			CmLog.error("InputViewForLTE.convertStrokes() return null");
			string = "";
		}
		return string;
	}
	
	/**
	 * Inserts the built models and replaces the original strokes in one page edit. Before the
	 * edit, each frame's selected stroke objects are re-parented under a new unit id and reported
	 * as transferred. After conversion, each paragraph of each new text unit is reported as
	 * unified with one frame's strokes, in order. Any leftover stroke lists are reported as
	 * removed, and the edit's undo is wrapped together with the inserted models.
	 */
	private void insertTextUnit(List<IModel> textUnits, List<String> removeStrokeIds) {
		_createdModelCount = textUnits.size();
		if(_createdModelCount <= 0)
			return;
		NtUnitController	ctrl	= NtEditorWindowController.getInstance().getMainSheet().getCurrentRootUnitController();
		if(!(ctrl instanceof DrUnUnitController)) {
			CmLog.error("UnTextUnit.commandSeparateUnit: unknown UnitController");
			return;
		}
		DrUnUnitController	unitController	= (DrUnUnitController)ctrl;
		
		List<NtStrokeInfo>	strokes = new	ArrayList<NtStrokeInfo>();
		
		Iterator<String> it = removeStrokeIds.iterator();
		while(it.hasNext()) {
			// Ids with no analysis info are skipped, so only registered strokes are passed for
			// removal.
			TextLineAnalysInfo	info	= _analysStrokeInfos.get(it.next());
			if(info	!= null)
				strokes.add(info.strokeInfo);
			
		}
		
		CtObjectListener	objectListener	= ctrl.getObjectListener();
		
		List<IModel>	pageElements	= new ArrayList<IModel>();
		
		Map<String, List<List<CtTaggableObject>>>	paragraphIdToBoundedStrokeIdsMap	= null;
		
		if(_convertStrokeParagraphInfo != null && objectListener != null) {
			// One new unit id serves as both source and target parent for every re-parented stroke
			// object.
			String newUnitId	= CmLocalIdManager.getInstance().generateSubIdWithType("unit");
			
			UnTaggableSaveObject parentSourceOfReplace = UnTaggableSaveObject.createObject(CtObjectType.CT_OBJTYPE_UNIT, newUnitId, null, null);
			UnTaggableSaveObject parentTargetOfReplace = parentSourceOfReplace;
			
			Iterator<IModel>	textModelIt	= textUnits.iterator();
			while(textModelIt.hasNext()) {
				IModel	model	= textModelIt.next();
				String	unitId	= model.getPropertyAsString("unitId");
				pageElements.add(model);
				List<List<CtTaggableObject>>	boundedStrokes	= new	ArrayList<List<CtTaggableObject>>();
				
				// The stored lists are List<Object> holding List<String> entries, cast back
				// through the raw type.
				List<List<String>>	strokeIdsForParagraphs	= (List<List<String>>)(List)_convertStrokeParagraphInfo.get(unitId);
				if(strokeIdsForParagraphs	!= null) {
					Iterator<List<String>>	pit	= strokeIdsForParagraphs.iterator();
					while(pit.hasNext()) {
						
						final List<String>	strokeIdsForParagraph	= pit.next();
						
						// Selects only stroke objects whose decoded stroke id is in this frame's
						// id list.
						CtTaggedObjectFilter	filter	= new	CtTaggedObjectFilter() {
							@Override	public boolean select(CtObject object, String sheetId, String taggableObjectId) {
								if(object == CtObject.CT_OBJECT_STROKE) {
									String strokeId	= DrUtIdGenerator.stringFromId(DrUnTaggableObject.idFromObjectId(taggableObjectId));
									
									if(strokeIdsForParagraph.contains(strokeId)) { return true; }
								}
								
								return false;
							}
						};
						
						List<CtTaggableObject>	strokeObjects	= unitController.getSelectedTaggableObjects(filter);
						
						List<CtTaggableObject>	boundedStroke	= new	ArrayList<CtTaggableObject>();
						
						if(strokeObjects	!= null) {
							Iterator<CtTaggableObject>	sit	= strokeObjects.iterator();
							while(sit.hasNext()) {
								CtTaggableObject	source	= sit.next();
								UnTaggableSaveObject	saveObject	= UnTaggableSaveObject.createObject(CtObjectType.CT_OBJTYPE_UNIT, source.getObjectId(),
										parentSourceOfReplace, parentTargetOfReplace);
								boundedStroke.add(saveObject);
								
								objectListener.notifyObjectTransferred(source, saveObject);
							}
						}
						
						boundedStrokes.add(boundedStroke);
					}
				}
				
				if(paragraphIdToBoundedStrokeIdsMap	== null)
					paragraphIdToBoundedStrokeIdsMap	= new	HashMap<String,	List<List<CtTaggableObject>>>();
				paragraphIdToBoundedStrokeIdsMap.put(unitId, boundedStrokes);
			}
		}
		
		NtPageController	pageController	= ctrl.getPageController();
		// Every change below happens inside one edit context, which is always closed in finally.
		EditContext	ctx		= pageController.beginEdit(null);
		try	{
			// A z-order of -1 is passed as the single reference z-order.
			List<Integer>	referenceZOrders = Arrays.<Integer>asList(-1);
			unitController.convertStrokeToTextWithModels(textUnits, strokes, -1, referenceZOrders);
			
			if(paragraphIdToBoundedStrokeIdsMap != null) {
				Iterator<IModel>	textModelIt	= textUnits.iterator();
				while(textModelIt.hasNext()) {
					IModel	model	= textModelIt.next();
					String	unitId	= model.getPropertyAsString("unitId");
					List<List<CtTaggableObject>>	boundedStrokes	= paragraphIdToBoundedStrokeIdsMap.get(unitId);
					
					List<CtTaggableObject>	paragraphObjects	= new ArrayList<CtTaggableObject>();
					DfController	elementController	= ctrl.getControllerOf(model);
					UnTextUnit	unit	= null;
					if(elementController instanceof UnTextUnit)
						unit	= (UnTextUnit)elementController;
					if(unit != null) {
						unit.collectAllParagraphInfos(paragraphObjects, false);
					}
					
					//	段落ごとに変換前のストロークを統合する
					for(CtTaggableObject paragraphObject : paragraphObjects) {
						// Paragraphs and frame stroke lists are paired by position; each pairing
						// consumes the first remaining list.
						if(boundedStrokes.size() <= 0)
							break;
						objectListener.notifyObjectUnificated(boundedStrokes.get(0), paragraphObject);
						boundedStrokes.remove(0);
					}
					
					// Frame lists with no matching paragraph are reported as removed.
					if(boundedStrokes.size() > 0) {
						for(List<CtTaggableObject> objectList : boundedStrokes) {
							objectListener.notifyObjectsRemoving(objectList);
						}
					}
					paragraphIdToBoundedStrokeIdsMap.remove(unitId);
				}
				
				// Any model entries not consumed by the loop above are also reported as removed
				// before the map is cleared.
				if(paragraphIdToBoundedStrokeIdsMap.size() > 0) {
					Iterator<String>	it3	= paragraphIdToBoundedStrokeIdsMap.keySet().iterator();
					while(it3.hasNext())
					{
						for(List<CtTaggableObject> objectList : paragraphIdToBoundedStrokeIdsMap.get(it3.next())) {
							objectListener.notifyObjectsRemoving(objectList);
						}
					}
				}

				paragraphIdToBoundedStrokeIdsMap.clear();
			}
			
			// The page edit's undo is wrapped with the inserted models under "t", so
			// performPageTextUnitConvertTextUndoOrRedo can notify the listener about them on undo.
			IModel	undo	= ctx.detachUndo();
			if(undo	!= null) {
				IModel	prop	= NtControllerUndoPerformer.makeNewUndoModelForController(pageController,	"page.textunit.converttext.undo",	1);
				prop.setProperty("m", undo);
				prop.setProperty("t", pageElements);
				ctx.addUndo(prop, true);
			}
		}	finally	{
			pageController.endEdit(ctx);
		}
	}
	
	/**
	 * Attaches a copy of the oldest author among the given strokes to the string's paragraph
	 * style; it does nothing if no author is found or the style is null.
	 */
	private void	addMostOldAuthorInfoFromStrokeIds(StringWithStrokes sws, List<String> strokeIds) {
		NtAuthorInfo	strokeAuthorInfo	= getMostOldAuthorInfo(strokeIds);
		if(strokeAuthorInfo == null)
			return;
		MutableParagraphStyle mutablePragraphSytle = sws.getParagraphStyle();
		if(mutablePragraphSytle != null) {
			mutablePragraphSytle.setAuthorInfo(strokeAuthorInfo);
		}
	}
	
	/**
	 * Picks the author with the smallest Unix action time among the strokes that are known and
	 * have an author. It returns a new NtAuthorInfo carrying only the user id, room id and action
	 * time.
	 */
	private NtAuthorInfo	getMostOldAuthorInfo(List<String> stroeIds) {
		if(stroeIds	== null)
			return null;
		NtAuthorInfo	retAuthorInfo	= null;
		Iterator<String>	it	= stroeIds.iterator();
		while(it.hasNext()) {
			NtStrokeInfo	info	= getStrokeInfo(it.next());
			if(info != null && info.authorInfo != null) {
				if(retAuthorInfo	== null) {
					retAuthorInfo	= info.authorInfo;
				} else {
					if(retAuthorInfo.getActionTimeInUnixTimestamp() > info.authorInfo.getActionTimeInUnixTimestamp()) {
						retAuthorInfo	= info.authorInfo;
					}
				}
			}
		}
		
		if(retAuthorInfo == null)
			return null;
		NtAuthorInfo	newAuthorInfo	= new	NtAuthorInfo();
		newAuthorInfo.setUserId(retAuthorInfo.getUserId());
		newAuthorInfo.setRoomId(retAuthorInfo.getRoomId());
		newAuthorInfo.setActionTime(retAuthorInfo.getActionTime());
		return newAuthorInfo;
	}
	
	/**
	 * On undo with an object listener available, every text unit listed under "t" first has its
	 * paragraphs and the unit itself reported as removed, then the wrapped undo model runs. Redo,
	 * or a missing controller or listener, runs the wrapped model once with no notifications.
	 */
	static public void performPageTextUnitConvertTextUndoOrRedo(boolean undo,	IModel m) {
		IModel	model	= m.getPropertyAsModel("m");
		if(model != null) {
			boolean	noteModification	= false;
			NtNoteController	s	= NtEditorWindowController.getInstance().getMainSheet();
			NtUnitController	ctrl	= s.getCurrentRootUnitController();
			if(ctrl != null) {
				CtObjectListener	objectListener	= ctrl.getObjectListener();
				if(objectListener != null && undo == true) {
					for(Object obj : m.getPropertyAsList("t")) {
						IModel	element	= null;
						if(obj instanceof IModel)
							element = (IModel)obj;
						if(element != null) {
							DfController	elementController	= ctrl.getControllerOf(element);
							UnTextUnit	unit	= null;
							if(elementController instanceof UnTextUnit)
								unit	= (UnTextUnit)elementController;
							if(unit != null) {
								
								
								List<CtTaggableObject>	objects	= new ArrayList<CtTaggableObject>();
								unit.collectAllParagraphInfos(objects, true);
								objectListener.notifyObjectsRemoving(objects);
								objectListener.notifyObjectRemoving(unit);
							}
						}
					}
					model.getModelManager().callUndoPerformer(model, undo);
					noteModification	= true;
				}
			}
			if(noteModification	!= true) {
				model.getModelManager().callUndoPerformer(model, undo);
			}
		}
		
		return;
	}
	
	/**
	 * Stored sort direction: 0 is Left, 1 is Right; fromInt returns null for any other number.
	 */
	private static enum BoundSortType {
		Left(0), Right(1);
		
		private int _value;
		
		BoundSortType(int value) {
			_value	= value;
		}
		public int	toInt()	{ return _value; }
		
		static public BoundSortType	fromInt(int type)	{
			for(BoundSortType t : BoundSortType.values()) {
				if(t.toInt() == type)	return t;
			}
			return null;
		}
	}
	
	/**
	 * The stored numbers do not follow declaration order: Normal is 3. fromInt returns null for an
	 * unknown number.
	 */
	private static enum RotationReflectType {
		None(0), Small(1), Large(2), Normal(3);
		
		private int _value;
		
		RotationReflectType(int value) {
			_value	= value;
		}
		public int	toInt()	{ return _value; }
		
		static public RotationReflectType	fromInt(int type)	{
			for(RotationReflectType t : RotationReflectType.values()) {
				if(t.toInt() == type)	return t;
			}
			return null;
		}
	}

	/**
	 * Public levels mapped to point limits: Low to 60, Normal to 200, High to 0.
	 */
	public enum TextLineExtractLevel
	{
		ExtractLevel_Low,
		ExtractLevel_Normal,
		ExtractLevel_High,
	}
	
}
