/*
 * Lists the handwriting samples in the user dictionary, grouped by character, in two flow panels:
 * registered entries (learning type 2) and auto-learned entries (type 1). Selecting a character
 * fills a checkable list of its stroke samples, and the delete button removes the checked ones.
 * setupLanguage registers a result receiver and requests both entry sets asynchronously. Each
 * request calls startWaiting, and each answer calls stopWaiting. The panels are rebuilt, and the
 * selection restored, only once isWaiting reports false after an answer. Deletions use the same
 * waiting pattern and reload the selected panel's entries.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zenvitec.mazec.recognizer.HwRecognitionLearningInfo;
import com.zenvitec.mazec.ui.FlowLayout;
import com.zenvitec.mazec.ui.HwrCandidatesView;
import com.zenvitec.mazec.ui.RecognizeUserCharView;
import com.zenvitec.mazec.ui.StrokeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecognizeUserDictionaryListActivity extends RecognizeUserDictionaryBaseActivity {
		
	//
	// for registered string Panel
	//
	
	FlowLayout mRegisteredCharsPanel;
		
	//
	// for auto_learning string Panel
	//
	
	FlowLayout mAutoLearnedCharsPanel;

	//
	// for select char
	//
	
	FlowLayout mCurSelectPanel;
	
	/**
	 * Child index of the selected character view inside mCurSelectPanel; -1 means nothing is
	 * selected.
	 */
	int mCurSelectCharIndex;
	
	//
	// for strokes List
	//
	
	ListView mStrokesList;
	/**
	 * Number of true flags in mStrokesChecked. onClickStrokesAt keeps it current and
	 * clearStrokesList resets it; the delete button is enabled only while it is above zero.
	 */
	int mCheckedStrokesNum;
	/**
	 * One flag per adapter item, matched by position, for the selected character's samples; null
	 * when no character is selected or it has no samples.
	 */
	boolean[] mStrokesChecked;
	StrokesAdapter mStrokesAdapter;
	
	Button mDeleteButton;
	
	//
	// for Learning Info
	//
	
	Map<String,List<HwRecognitionLearningInfo>> mRegisteredLearnings;
	/**
	 * Set when a registered-entry result has been stored since the last request; consumed when the
	 * registered panel is rebuilt.
	 */
	boolean mRegisterdLeaningsUpdated;
	
	Map<String,List<HwRecognitionLearningInfo>> mAutoLearnings;
	/**
	 * Same flag for auto-learned results and the auto-learned panel.
	 */
	boolean mAutoLearningsUpdated;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        setContentView(RHelper.getResource("layout.recog_user_dict_list"));
        
		int initialSpaceSize = getResources().getDimensionPixelSize(RHelper.getResource("dimen.recog_user_char_spacing"));

		// Starting at -1 makes the first selectCurrentChar() fall back to the first character of
		// the first non-empty panel.
		mCurSelectCharIndex = -1;
		
		mRegisteredCharsPanel = (FlowLayout) findViewById(RHelper.getResource("id.registerd_chars_panel"));
		mRegisteredCharsPanel.setHorizontalSpacing(initialSpaceSize);
		mRegisteredCharsPanel.setVerticalSpacing(initialSpaceSize);
		
		mAutoLearnedCharsPanel = (FlowLayout) findViewById(RHelper.getResource("id.learned_chars_panel"));
		mAutoLearnedCharsPanel.setHorizontalSpacing(initialSpaceSize);
		mAutoLearnedCharsPanel.setVerticalSpacing(initialSpaceSize);
		
		mStrokesList = (ListView) findViewById(RHelper.getResource("id.recog_user_char_list_stroke_list"));
		mStrokesList.setAdapter(mStrokesAdapter = new StrokesAdapter(this));
		mStrokesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onClickStrokesAt(position);
			}
		});
		
		mDeleteButton = (Button) findViewById(RHelper.getResource("id.button_delete"));
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	deleteCheckedStrokes();
            }
        });
		
		initCommon();
		
	}
		
	@Override
	protected void setupLanguage() {
		
		super.setupLanguage();
		
		RecognitionUserDictionary rud = getUserDictionary();
		if(rud == null) return;
		
		// One receiver handles both entry requests, because updateRegisteredLearningInfo routes
		// each result by its learning type.
		rud.addResultReceiver(new RecognizerUserDictionaryResultReceiverAdapter() {
			
			@Override
			public void getLearnedEntriesResult(RecognitionUserDictionary sender, List<HwRecognitionLearningInfo> learnedEntries) {
				updateRegisteredLearningInfo(sender, learnedEntries);
			}
			
			@Override
			public void deleteLearnedEntryResult(RecognitionUserDictionary sender, HwRecognitionLearningInfo deletedEntry) {
				learnedEntryDeleted(sender, deletedEntry);
			}
			
		});
		
		// Both requests are sent back to back, so the panels are refreshed together after the
		// later answer arrives.
		updateRegisterdLearnings(rud);
		updateAutoLearnings(rud);
		
	}
	
	/**
	 * Clears the panel and map before the request. If the answer is an empty list, no map is
	 * replaced and the panel stays empty.
	 */
	protected void updateRegisterdLearnings(RecognitionUserDictionary rud) {
		mRegisteredCharsPanel.removeAllViews();
		if(mRegisteredLearnings != null) mRegisteredLearnings.clear();
		mRegisterdLeaningsUpdated = false;
        startWaiting();
        // Requests type-2 entries, which updateRegisteredLearningInfo stores in
        // mRegisteredLearnings.
        rud.getLearnedEntries(2);
	}
	
	protected void updateAutoLearnings(RecognitionUserDictionary rud) {
		mAutoLearnedCharsPanel.removeAllViews();
		if(mAutoLearnings != null) mAutoLearnings.clear();
		mAutoLearningsUpdated = false;
        startWaiting();
        rud.getLearnedEntries(1);
	}
	
	/**
	 * Groups entries by character, keeping their order. For example, entries for A, B, A give
	 * {"A": [first, third], "B": [second]}. The whole list is classified by its first entry's
	 * learning type: 2 goes to the registered map and anything else to the auto-learned map.
	 */
	protected void updateRegisteredLearningInfo(RecognitionUserDictionary rud, List<HwRecognitionLearningInfo> learnedEntries) {

		if(learnedEntries.size() > 0) {
			
			// 設定されたプロファイル言語の学習情報のみがリストにふくまれているはず
			
			int learningType = learnedEntries.get(0).getLearningType();
			
			Map<String,List<HwRecognitionLearningInfo>> learnings = new HashMap<String,List<HwRecognitionLearningInfo>>();
			for(HwRecognitionLearningInfo info : learnedEntries) {
				String CS = info.getCharacter();
				List<HwRecognitionLearningInfo> cl = learnings.get(CS);
				if(cl == null) {
					cl = new ArrayList<HwRecognitionLearningInfo>();
					learnings.put(CS, cl);
				}
				cl.add(info);
			}
			
			if(learningType == 2) {
				mRegisteredLearnings = learnings;
				mRegisterdLeaningsUpdated = true;
				
			} else {
				mAutoLearnings = learnings;
				mAutoLearningsUpdated = true;
				
			}

		}
		
		// Runs for empty results too, so every request is balanced against its startWaiting().
		stopWaiting();
		
		if(! isWaiting()) {
			if(mRegisterdLeaningsUpdated) {
				mRegisterdLeaningsUpdated = false;
				updateCharsPanel(mRegisteredCharsPanel, mRegisteredLearnings);
			}
			if(mAutoLearningsUpdated) {
				mAutoLearningsUpdated = false;
				updateCharsPanel(mAutoLearnedCharsPanel, mAutoLearnings);
			}
			
			// Runs after a rebuild so the selection and stroke list point at the new child views.
			selectCurrentChar();
				
		}

	}
	
	/**
	 * Characters are sorted in String natural order, so child index i is the i-th sorted key. Each
	 * click listener captures that index, which is why any change to the map needs a full rebuild.
	 * Each view's category color comes from HwrCandidatesView.getBkColor for that character and
	 * the current language.
	 */
	protected void updateCharsPanel(final FlowLayout charsPanel, Map<String,List<HwRecognitionLearningInfo>> learnings) {
		
    	charsPanel.removeAllViews();
    	
    	String LangID = getLanguage();
		
    	String[] learnolist = learnings.keySet().toArray(new String[learnings.size()]);
    	
    	Arrays.sort(learnolist);
    	
		int i = 0;
    	for(String CS : learnolist) {
    		final int idx = i ++;
        	
    		RecognizeUserCharView view = new RecognizeUserCharView(this);
        	
			view.setText(CS);
			
			view.setCategoryColor(HwrCandidatesView.getBkColor(this, CS, 0, -1, LangID));
			
			view.setClickable(true);
			
			view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	selectCurrentChar(charsPanel, idx);
                }
            });
			
			charsPanel.addView(view);
    		
    	}
		
	}

	/**
	 * Reselects after a reload. It keeps the previous panel and clamps the index to its new size,
	 * so index 5 in a panel now holding 3 characters becomes 2. If there was no previous panel, or
	 * it is empty, it uses the first non-empty panel at index 0. Clearing mCurSelectPanel first
	 * makes the two-argument overload treat the same index as a change and refill the stroke list.
	 * When every panel is empty, the index ends as -1 or the panel as null, and nothing is
	 * selected.
	 */
	protected void selectCurrentChar() {
		
		if(isWaiting()) return;
		
		FlowLayout orgSelPanel = mCurSelectPanel;
		int orgSelCharIndex = mCurSelectCharIndex;
		
		mCurSelectPanel = null;
		mCurSelectCharIndex = -1;
		
		clearStrokesList();
		
		if(orgSelPanel == null || orgSelPanel.getChildCount() == 0) {
			if(mRegisteredCharsPanel.getChildCount() > 0) {
				orgSelPanel = mRegisteredCharsPanel;
			}
			else if(mAutoLearnedCharsPanel.getChildCount() > 0) {
				orgSelPanel = mAutoLearnedCharsPanel;
			}
			orgSelCharIndex = 0;
		}
		
		if(orgSelPanel != null) {
			
			// keep the previous selection inside the current number of chars
			if(orgSelCharIndex < 0) orgSelCharIndex = 0;
			else if(orgSelPanel.getChildCount() <= orgSelCharIndex) {
				orgSelCharIndex = orgSelPanel.getChildCount() - 1;
			}
			
			selectCurrentChar(orgSelPanel, orgSelCharIndex);
			
		}
		
	}

	/**
	 * Ignores out-of-range indexes and repeats of the current selection. Otherwise it moves the
	 * selected state between views and loads the samples for the view's text from the map that
	 * matches the panel.
	 */
	protected void selectCurrentChar(FlowLayout selPanel, int selCharIndex) {
		
		if(0 <= selCharIndex && selCharIndex < selPanel.getChildCount()) {
			if(mCurSelectPanel != selPanel || mCurSelectCharIndex != selCharIndex) {
				if( mCurSelectPanel != null  && 0 <= mCurSelectCharIndex) {
					mCurSelectPanel.getChildAt(mCurSelectCharIndex).setSelected(false);
				}
				
				mCurSelectPanel = selPanel;
				mCurSelectCharIndex = selCharIndex;
				
				RecognizeUserCharView curSelCharView = (RecognizeUserCharView) selPanel.getChildAt(selCharIndex);
				curSelCharView.setSelected(true);
				
				Map<String,List<HwRecognitionLearningInfo>> learnings = (mCurSelectPanel == mRegisteredCharsPanel ? mRegisteredLearnings : mAutoLearnings);
				
				List<HwRecognitionLearningInfo> strokesList = learnings.get(curSelCharView.getText());
				updateStrokesList(strokesList);
				
			}
		}
		
	}
	
	/**
	 * Item views reuse convertView when given one. The checkbox reflects mStrokesChecked at that
	 * position and is unchecked when the position is out of range or the array is null. The stroke
	 * view is read-only and centred horizontally.
	 */
	class StrokesAdapter extends ArrayAdapter<HwRecognitionLearningInfo>  {
		
		public StrokesAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = convertView;
			if(view == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(RHelper.getResource("layout.recog_user_dict_list_item"), null);
			}
			
			CheckBox checkbox = (CheckBox)view.findViewById(RHelper.getResource("id.check_box"));
			checkbox.setChecked((mStrokesChecked != null && 0 <= position && position < mStrokesChecked.length) ? mStrokesChecked[position] : false);
			
			StrokeView strokeView = (StrokeView)view.findViewById(RHelper.getResource("id.stroke_view"));
			strokeView.setEditable(false);
			strokeView.setHorizentalCenterring(true);
			
			HwRecognitionLearningInfo info = getItem(position);
			if(info != null) strokeView.setStrokes(info.getStrokes());
			else strokeView.clearStrokes();
			
			return view;
		}
		
	}

	/**
	 * Creates a fresh flag array sized to the new list, so positions in the flags and the adapter
	 * match. A null or empty list leaves everything cleared.
	 */
	protected void updateStrokesList(List<HwRecognitionLearningInfo> strokesList) {
		clearStrokesList();
		if(strokesList != null && 0 < strokesList.size()) {
			mStrokesChecked = new boolean[strokesList.size()];
			for(HwRecognitionLearningInfo info : strokesList) mStrokesAdapter.add(info);
		}
	}
	
	private void clearStrokesList() {
		mStrokesChecked = null;
		mCheckedStrokesNum = 0;
		mStrokesAdapter.clear();
		mDeleteButton.setEnabled(false);
	}

	/**
	 * Toggles a flag and adjusts the count. For example, checking 0 and 2 gives 2; unchecking 0
	 * gives 1, and the button stays enabled. The adapter refresh redraws the checkboxes from the
	 * flags.
	 */
	protected void onClickStrokesAt(int position) {
		if(mStrokesChecked != null && 0 <= position && position < mStrokesChecked.length) {
			
			mStrokesChecked[position] = ! mStrokesChecked[position];
			if(mStrokesChecked[position]) mCheckedStrokesNum++;
			else mCheckedStrokesNum--;
			mDeleteButton.setEnabled(mCheckedStrokesNum > 0);
			
			// TODO もっと気の効いた方法で...
			mStrokesAdapter.notifyDataSetChanged();
			
		}
	}

	/**
	 * Sends one asynchronous delete per checked position, calling startWaiting for each, so
	 * learnedEntryDeleted acts only after the last answer. Items are taken from the adapter by the
	 * same positions as the flags.
	 */
	protected void deleteCheckedStrokes() {
		
    	for(int i=0; i<mStrokesChecked.length; i++ ) {
    		if(mStrokesChecked[i]) {
    			
    			RecognitionUserDictionary rud = getUserDictionary();
    			if(rud == null) continue;
    			
    			startWaiting();
    			rud.deleteLearnedEntry(mStrokesAdapter.getItem(i));
    			
    		}
    	}

	}

	/**
	 * Does work only after the final pending delete answer. The error check covers the entry
	 * delivered with that answer. It then reloads the registered panel if that panel holds the
	 * selection, and the auto-learned panel otherwise.
	 */
	protected void learnedEntryDeleted(RecognitionUserDictionary rud, HwRecognitionLearningInfo deletedEntry) {
		
		stopWaiting();
		
		if(! isWaiting()) {
			
			if(deletedEntry != null) {
				if(deletedEntry.getError() != 0) {
					showMessage(getString(RHelper.getResource("string.char_form_list_err_msg_faild_to_delete")), false);
				}
			}
			
			if(mCurSelectPanel == mRegisteredCharsPanel) updateRegisterdLearnings(rud);
			else updateAutoLearnings(rud);
			
		}
		
	}
    	
	
}
