/*
 * Copies preferences and per-language user dictionaries from one Context's data into another's on
 * a background thread, reporting each stage to a listener. start launches run on a new thread. run
 * imports preferences first. Then, for each language, it opens the source SQLite dictionary
 * read-only, creates a destination ConvertEngine, and copies registered words followed by learned
 * word sequences. Each stage posts a start status and a finished status carrying 0 or a negative
 * error constant, delivered through a Handler on the creating thread's looper.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.MmjiWord;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataImporter implements Runnable {
	/**
	 * Called on the looper thread that built the importer, with a status constant and an error
	 * that is 0 on success or one of the negative codes.
	 */
	public interface StatusListener {
		public void statusChanged(int status, int err);
	}

	// Status codes
	public static final int IMPORT_START = 0;
	public static final int IMPORT_PREFERENCE_START = 10;
	public static final int IMPORT_PREFERENCE_FINISHED = 11;
	public static final int IMPORT_USER_DICTS_START = 20;
	public static final int IMPORT_USER_DICTS_FINISHED = 21;
	public static final int IMPORT_USER_WORDS_START = 200;
	public static final int IMPORT_USER_WORDS_FINISHED = 201;
	public static final int IMPORT_LEARN_WORDS_START = 210;
	public static final int IMPORT_LEARN_WORDS_FINISHED = 211;
	public static final int IMPORT_FINISHED = 1000;

	// Error codes
	public static final int ERROR_IMPORT_PREFERENCE_FAILED = -11;
	public static final int ERROR_IMPORT_USER_DICTS_FAILED = -21;
	public static final int ERROR_IMPORT_USER_WORDS_FAILED = -201;
	public static final int ERROR_IMPORT_USER_WORDS_PARTIALLY = -202;
	public static final int ERROR_IMPORT_LEARN_WORDS_FAILED = -211;

	Context mContextImportFrom;
	Context mContextImportTo;

	StatusListener mStatusListener;
	Handler mListenerHandler;

	Thread mThread;

	public DataImporter(Context ctxImportFrom, Context ctxImportTo, StatusListener listener) {
		mContextImportFrom = ctxImportFrom;
		mContextImportTo = ctxImportTo;
		mStatusListener = listener;
		// Binds callbacks to the constructing thread's looper, so listener calls run there rather
		// than on the import thread; construct on a thread that has a looper.
		mListenerHandler = new Handler(Looper.myLooper());
	}

	public void start() {
		// Shares the monitor with the reset at the end of run, so a second start during an import
		// launches nothing.
		synchronized (this) {
			if (mThread == null) {
				mThread = new Thread(this);
				mThread.start();
			}
		}
	}

	@Override
	public void run() {
		notiryStatusChanged(IMPORT_START);
		imoprtPreference();
		importUserDictionary();
		notiryStatusChanged(IMPORT_FINISHED);
		// Clearing under the same lock lets a later start run the whole import again.
		synchronized (this) {
			mThread = null;
		}
	}

	private void imoprtPreference() {
		notiryStatusChanged(IMPORT_PREFERENCE_START);
		int errorCode;
		try {
			new MazecPreferences(mContextImportTo).importFrom(mContextImportFrom);
			errorCode = 0;
		} catch (Exception e) {
			errorCode = ERROR_IMPORT_PREFERENCE_FAILED;
		}
		notiryStatusChanged(IMPORT_PREFERENCE_FINISHED, errorCode);
	}

	private void importUserDictionary() {
		notiryStatusChanged(IMPORT_USER_DICTS_START);

		// A language whose source file is absent or whose engine cannot be created is skipped
		// without setting an error.
		String[] languages = { "ja_JP", "en_US" };
		int errorCode = 0;
		for (String language : languages) {
			SQLiteDatabase fromDb = null;
			try {
				fromDb = getFromUserDictionaryDB(language);
				if (fromDb == null) {
					continue;
				}
				ConvertEngine toConverter = getToConverter(language);
				if (toConverter == null) {
					continue;
				}
				// The inner finally destroys the engine even if a copy step throws, while the
				// outer catch marks the step failed and still moves on to the next language.
				try {
					importUserWords(fromDb, toConverter);
					importLearnWords(fromDb, toConverter);
				} finally {
					toConverter.destroy();
				}
			} catch (Exception e) {
				errorCode = ERROR_IMPORT_USER_DICTS_FAILED;
			} finally {
				if (fromDb != null) {
					fromDb.close();
				}
			}
		}
		notiryStatusChanged(IMPORT_USER_DICTS_FINISHED, errorCode);
	}

	private SQLiteDatabase getFromUserDictionaryDB(String language) {
		File fromUserDict = MazecConfig.getConversionUserDictionary(mContextImportFrom, language);
		// Returning null tells the caller there is nothing to import for this language.
		if (!fromUserDict.exists()) {
			return null;
		}
		return SQLiteDatabase.openDatabase(fromUserDict.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	private ConvertEngine getToConverter(String language) {
		return ConvertEngine.createConverter(mContextImportTo, language);
	}

	private void importUserWords(SQLiteDatabase fromDb, ConvertEngine toConverter) {
		notiryStatusChanged(IMPORT_USER_WORDS_START);

		SQLiteCursor cursor = null;
		int errorCode = 0;
		try {
			// Rows of type 0 are registered words; newest rowid first means that if capacity
			// truncates the list, the most recent entries are the ones kept.
			String sql = "select distinct candidate, stroke from dic where type=0 order by rowid desc";
			cursor = (SQLiteCursor) fromDb.rawQuery(sql, null);

			int recCount = cursor.getCount();
			if (recCount > 0) {
				List<MmjiWord> fromDbWords = new ArrayList<MmjiWord>();

				cursor.moveToFirst();
				for (int recNo = 0; recNo < recCount; recNo++) {
					fromDbWords.add(new MmjiWord(cursor.getString(0), cursor.getString(1)));
					cursor.moveToNext();
				}

				MmjiWord[] toDbWords = toConverter.userWords();

				// remaining room in the destination user dictionary
				int freeRecCount = 2000 - toDbWords.length;
				// Groups destination words by reading so each source word can be checked for an
				// existing identical entry.
				HashMap<String, List<String>> toWordMap = new HashMap<String, List<String>>();
				for (MmjiWord word : toDbWords) {
					List<String> candidates = toWordMap.get(word.getReading());
					if (candidates == null) {
						candidates = new ArrayList<String>();
						toWordMap.put(word.getReading(), candidates);
					}
					candidates.add(word.getCandidate());
				}

				List<MmjiWord> newWords = new ArrayList<MmjiWord>();
				for (MmjiWord word : fromDbWords) {
					List<String> candidates = toWordMap.get(word.getReading());
					// A source word whose reading and candidate both match a destination entry is
					// skipped, while a new candidate under an existing reading is still added.
					if (candidates == null || !candidates.contains(word.getCandidate())) {
						newWords.add(word);
					}
				}

				if (newWords.size() > 0) {
					// Example: 1990 existing words leave 10 free; with 25 new words only the first
					// 10 are added and the result is PARTIALLY, which a failed add then overrides
					// with FAILED.
					if (freeRecCount < newWords.size()) {
						newWords = newWords.subList(0, freeRecCount);
						errorCode = ERROR_IMPORT_USER_WORDS_PARTIALLY;
					}

					if (!toConverter.addUserWords(newWords)) {
						errorCode = ERROR_IMPORT_USER_WORDS_FAILED;
					}
				}
			}
		} catch (Exception e) {
			errorCode = ERROR_IMPORT_USER_WORDS_FAILED;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// Sits in finally so the finished status is posted even when the query or the add
			// throws.
			notiryStatusChanged(IMPORT_USER_WORDS_FINISHED, errorCode);
		}
	}

	private void importLearnWords(SQLiteDatabase fromDb, ConvertEngine toConverter) {
		notiryStatusChanged(IMPORT_LEARN_WORDS_START);

		RACConfig raConfig = new RACConfig();
		MmjiWord lastWord = null;
		SQLiteCursor cursor = null;
		int errorCode = 0;
		try {
			// Rows of type 1 are learned words in insertion order, each with an optional
			// predecessor in the prev columns.
			String sql = "select distinct candidate, stroke, posLeft, posRight, prevCandidate, prevStroke, prevPosLeft, prevPosRight"
					+ " from dic"
					+ " where type=1"
					+ " order by rowid";
			cursor = (SQLiteCursor) fromDb.rawQuery(sql, null);

			int recCount = cursor.getCount();
			if (recCount > 0) {
				cursor.moveToFirst();
				for (int recNo = 0; recNo < recCount; recNo++) {
					MmjiWord curWord = new MmjiWord(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3));

					if (!cursor.isNull(4)) {
						String prevCandidate = cursor.getString(4);
						String prevReading = cursor.getString(5);
						int prevPos_l = cursor.getInt(6);
						int prevPos_r = cursor.getInt(7);

						// A predecessor equal to the last committed word continues the chain.
						// Example: rows X (no prev), Y (prev X), Z (prev W) give break, X; then Y;
						// then break, W, Z.
						if (lastWord == null || 
								!lastWord.getCandidate().equals(prevCandidate) ||
								!lastWord.getReading().equals(prevReading) ||
								lastWord.getPOSLeft() != prevPos_l ||
								lastWord.getPOSRight() != prevPos_r) {
							toConverter.breakSequence();
							MmjiWord prevWord = new MmjiWord(prevCandidate, prevReading, prevPos_l, prevPos_r);
							toConverter.commit(raConfig, prevWord, true);
						}
					} else {
						toConverter.breakSequence();
					}
					toConverter.commit(raConfig, curWord, true);

					lastWord = curWord;
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			errorCode = ERROR_IMPORT_LEARN_WORDS_FAILED;
		} finally {
			// The config is disposed and the cursor closed whatever happened, before the finished
			// status is posted.
			raConfig.dispose();
			if (cursor != null) {
				cursor.close();
			}
			notiryStatusChanged(IMPORT_LEARN_WORDS_FINISHED, errorCode);
		}
	}

	protected void notiryStatusChanged(final int status) {
		notiryStatusChanged(status, 0);
	}

	protected void notiryStatusChanged(final int status, final int err) {
		// Handler posts run in order, so the listener sees statuses in the sequence the import
		// thread produced them.
		mListenerHandler.post(new Runnable() {
			@Override
			public void run() {
				mStatusListener.statusChanged(status, err);
			}
		});
	}
}
