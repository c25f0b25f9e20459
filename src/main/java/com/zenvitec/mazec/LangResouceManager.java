/*
 * Keeps a single shared registry of the input languages: a fixed list of locale names, which of
 * them are purchased, and which have a resource directory whose manifest version lies in the range
 * given by a bundled asset. reloadLanguages builds the language list and name map lazily, and
 * setNeedReload drops them, so the next access after an install or delete rescans the directory.
 * installLanguagePackage unpacks a zip and keeps only resources newer than the installed ones. It
 * frees the old ones in the running input service before moving the new ones in. Listeners are
 * held in a small linked list and called when the initial language install finishes.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvitec.mazec.util.FileUtil;
import com.zenvitec.mazec.util.JSONUtil;
import com.zenvitec.mazec.util.LocaleUtil;
import com.zenvitec.mazec.util.ResourceUtil;
import com.zenvitec.mazec.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LangResouceManager {
	
	public static interface Listener {
		public void initialLanguagesInstalled();
	}
	
	public static class VersionInfo {
		public final int mVerMajor;
		public final int mVerMinor;
		
		VersionInfo(int major, int minor) {
			mVerMajor = major;
			mVerMinor = minor;
		}
		
		/**
		 * Compares this version with subject.
		 * @param subject (type: VersionInfo)
		 * @return a negative value if this is older than subject. 0 if the same. a positive value if this is newer than subject.
		 */
		public int compare(VersionInfo subject) {
			// Major decides first, and minor only breaks a tie; 2.0 against 1.9 gives 1, while 1.3
			// against 1.5 gives -1.
			if (mVerMajor > subject.mVerMajor) {
				return 1;
			}
			if (mVerMajor == subject.mVerMajor) {
				if (mVerMinor > subject.mVerMinor) {
					return 1;
				}
				if (mVerMinor == subject.mVerMinor) {
					return 0;
				}
			}
			return -1;
		}
	}
	
	/**
	 * One entry per language from lang-resources.json; mVerMin and mVerMax bound the major version
	 * an installed resource may have.
	 */
	public static class SupportedVersionInfo {
		public final int mVer;
		public final int mVerMin;
		public final int mVerMax;
		
		SupportedVersionInfo(int ver, int verMin, int verMax) {
			this.mVer = ver;
			this.mVerMin = verMin;
			this.mVerMax = verMax;
		}
	}
	
	/**
	 * Fixed order of every known language; only these names are scanned and looked up, so a
	 * resource folder with any other name is ignored.
	 */
	private static final List<String> ALL_LANGS;
	static {
		List<String> lst = new ArrayList<String>();
		lst.add("ja_JP");	
		lst.add("en_US");
		lst.add("fr_FR");
		lst.add("de_DE");
		lst.add("it_IT");
		lst.add("es_ES");
		lst.add("ru_RU");
		lst.add("pt_BR");
		lst.add("nl_NL");	
		lst.add("pl_PL");
		lst.add("zh_CN");
		lst.add("zh_TW");
		lst.add("ko_KR");
		ALL_LANGS = Collections.unmodifiableList(lst);
	}

	private Context mCtx;
	private File mLangDir;
	private static LangResouceManager mInstance;
	private List<LangInfo> mLangs;
	private Map<String, LangInfo> mName2LangMap;
	private Map<String, SupportedVersionInfo> mSupportedLangVerMap;
	/**
	 * addListener prepends to this list, so the newest listener is notified first.
	 */
	private Cons<Listener> mListeners;
	private AsyncTask<Context, Void, Integer> mInitLangInstallTask;
	
	private LangResouceManager(Context ctx) {
		mCtx = ctx;
		mLangDir = MazecConfig.getLanguageBaseDirectory(ctx);
		MazecRACLibJNI.setIMResourceDirectory(mLangDir.getAbsolutePath());	// always set resource directory to JNI

	}
	
	/**
	 * Double-checked creation; the context from the first call is kept and later contexts are
	 * ignored.
	 */
	public static LangResouceManager getInstance(Context ctx) {
		if (mInstance == null) {
			synchronized (LangResouceManager.class) {
				if (mInstance == null) {
					mInstance = new LangResouceManager(ctx);
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * Rebuilt on first use, or after setNeedReload has cleared it.
	 */
	protected List<LangInfo> getLanguageList() {
		if (mLangs == null) {
			reloadLanguages();
		}
		return mLangs;
	}
	
	protected Map<String, LangInfo> getLanguageMap() {
		if (mName2LangMap == null) {
			reloadLanguages();
		}
		return mName2LangMap;
	}
	
	/**
	 * Clears both caches together so the list and the map are always rebuilt from the same scan.
	 */
	public void setNeedReload() {
		synchronized (this) {
			mLangs = null;
			mName2LangMap = null;
		}
	}
	
	protected void reloadLanguages() {
		synchronized (this) {
			List<LangInfo> langs = new ArrayList<LangInfo>();
			Map<String, LangInfo> name2langs = new HashMap<String, LangInfo>();
			
			for (String name : ALL_LANGS) {
				LangInfo li = new LangInfo(name);
				langs.add(li);
				name2langs.put(name, li);
			}
			
			LangInfo ja = name2langs.get("ja_JP");
			if (ja != null) {
				ja.mPurchased = true;	// Japanese is always treated as purchased
			}
			
			// Each subdirectory named after a known language gets its manifest version, or null
			// when the manifest is unreadable or unsupported; languages without a directory keep a
			// null version and so have no resource.
			if (mLangDir.exists() && mLangDir.isDirectory()) {
				for (File dir : mLangDir.listFiles()) {
					LangInfo li = name2langs.get(dir.getName());
					if (li != null) {
						li.mVersion = checkLanguageResource(dir);
					}
				}				
			}
			
			// Both collections are published only once filled, and callers cannot modify them.
			mLangs = Collections.unmodifiableList(langs);
			mName2LangMap = Collections.unmodifiableMap(name2langs);
		}
	}
	
	protected VersionInfo checkLanguageResource(File dir) {
		if (!dir.isDirectory()) {
			return null;
		}
		
		File f = new File(dir, "manifest.json");
		if (!f.exists()) {
			return null;
		}
		
		try {
			JSONObject json = JSONUtil.load(f);
			String version = json.getString("version");
			// For example "3.1" gives major 3 and minor 1; a version with no dot fails the length
			// check and yields null.
			String[] sver = version.split("\\.");
			if (sver.length >= 2) {
				int majVer = Integer.parseInt(sver[0], 10);
				int minVer = Integer.parseInt(sver[1], 10);
				SupportedVersionInfo svi = getSupportedVersion(dir.getName());
				// Only the major version is range-checked; with min 2 and max 3, version 3.1
				// passes and 4.0 is rejected. A language with no asset entry makes svi null, and
				// the resulting exception is logged and turns into null.
				if (svi.mVerMin <= majVer && majVer <= svi.mVerMax) {
					return new VersionInfo(majVer, minVer);
				}
			}
		}
		catch (Exception e) {
			Log.w("Mazec", "cannot read language resource manifest file", e);
		}
		
		return null;
	}
	
	/**
	 * Languages whose entry is null are left out of the map, so get returns null for them. On a
	 * read failure the error is logged and rethrown, and the map stays null, so the next call
	 * tries again.
	 */
	public SupportedVersionInfo getSupportedVersion(String lang) throws Exception {
		if (mSupportedLangVerMap == null) {
			synchronized (this) {
				try {
					Map<String, SupportedVersionInfo> map = new HashMap<String, SupportedVersionInfo>();
					InputStream in = mCtx.getResources().getAssets().open("lang-resources.json");
					try {
						JSONObject json = JSONUtil.load(in);						
						for (String name : ALL_LANGS) {
							if (json.isNull(name)) {
								continue;
							}
							JSONObject verInfo = json.getJSONObject(name);
							int ver = verInfo.getInt("version");
							int min = verInfo.getInt("version-min");
							int max = verInfo.getInt("version-max");
							map.put(name, new SupportedVersionInfo(ver, min, max));
						}						
						mSupportedLangVerMap = Collections.unmodifiableMap(map);
					}
					finally {
						// Closes the asset stream even when parsing throws.
						in.close();
					}
				}
				catch (Exception e) {
					Log.w("Mazec", "cannot read language resource version resource", e);
					throw e;
				}
			}
		}
		
		return mSupportedLangVerMap.get(lang);
	}
	
	public VersionInfo getVersion(String lang) throws Exception {
		LangInfo li = getLanguageMap().get(lang);
		return li == null ? null : li.mVersion;
	}
	
	/**
	 * 利用可能な言語を取得します。
	 */
	public List<String> getAvailableLanguages(boolean purchased, boolean installed) {
		// Each flag filters only when true; with both false every known language is returned in
		// ALL_LANGS order.
		List<String> result = new ArrayList<String>();
		for (LangInfo li : getLanguageList()) {
			if (purchased && !li.mPurchased) {
				continue;
			}
			if (installed && !li.hasResource()) {
				continue;
			}
			
			result.add(li.mName);
		}
		return result;
	}
	
	/**
	 * 指定言語が利用可能かどうかを調べます。
	 * @param lang
	 * @param purchased trueなら連携済みの言語に絞って調べます。
	 * @param installed trueなら言語リソースがインストールされている言語に絞って調べます。
	 */
	public boolean isAvailable(String lang, boolean purchased, boolean installed) {
		LangInfo li = getLanguageMap().get(lang);
		if (li == null) {
			return false;
		}
		if (purchased && !li.mPurchased) {
			return false;
		}
		if (installed && !li.hasResource()) {
			return false;
		}
		return true;
	}
	
	/**
	 * ラテン系MZC文字がサポートされる言語が利用可能かどうかを取得します。
	 * @param purchased trueなら連携済みの言語に絞って調べます。
	 * @param installed trueなら言語リソースがインストールされている言語に絞って調べます。
	 */
	public boolean isLatinAvailable(boolean purchased, boolean installed) {
		// Returns on the first Latin-script language that passes both filters.
		for (LangInfo li : getLanguageList()) {
			if (!LocaleUtil.isLatinLanguage(li.mName)) {
				continue;
			}
			if (purchased && !li.mPurchased) {
				continue;
			}
			if (installed && !li.hasResource()) {
				continue;
			}
			return true;
		}
		return false;
	}

	public int installLanguagePackage(File file) throws IOException {
		boolean needreload = false;
		int installed = 0;
		MazecIms ims = MazecIms.getInstance();
		// The map from before the install is used for version comparison; it is only invalidated
		// after the loop.
		Map<String, LangInfo> wordMap = getLanguageMap();

		File extDir = ZipUtil.unzip(mCtx, file);
		try {
			for (File f : extDir.listFiles()) {
				// check the extracted resource and skip it unless it is newer
				VersionInfo nver = checkLanguageResource(f);
				if (nver == null) {
					continue;
				}
				String lang = f.getName();
				LangInfo oinfo = wordMap.get(lang);
				// For example, an installed 2.1 skips a package holding 2.1 or 2.0, while 2.2
				// replaces it; a language with no resource always takes the new one.
				if (oinfo != null && oinfo.hasResource()) {
					VersionInfo over = oinfo.mVersion;
					if (over.compare(nver) >= 0) {
						continue;
					}
				}
				// delete existing resource 
				if (ims != null) {
					// A true result for any freed language marks the resources for reload.
					needreload |= ims.freeLanguageResource(lang);
				}
				// move to the resource directory
				File ldir = new File(mLangDir, lang);					
				// Only successful moves are counted, and that count is the return value.
				if (FileUtil.move(mCtx, f, ldir)) {
					++installed;
				}
			}
		}
		finally {
			// Runs even if the loop throws, so languages already moved are picked up and the
			// extraction folder is deleted.
			if (installed > 0) {
				setNeedReload();
			}				
			if (needreload) {
				// ims is non-null here, because needreload can only become true when it was.
				ims.reloadLanguageResource();
			}
			FileUtil.delete(extDir);
		}
		return installed;
	}
	
	public void deleteInstalledLanguagePackages() {
		MazecIms ims = MazecIms.getInstance();
		// Each entry is freed in the running service before its files are deleted; afterwards the
		// caches are dropped and the service reloads.
		for (File f : mLangDir.listFiles()) {		
			if (ims != null) {
				ims.freeLanguageResource(f.getName());
			}
			FileUtil.delete(f);
		}
		setNeedReload();
		if (ims != null) {
			ims.reloadLanguageResource();
		}
	}	

	Map<String, VersionInfo> getInitialLangageVersions() {
		Map<String, VersionInfo> result = new HashMap<String, VersionInfo>();
		try {
			List<String> resources = ResourceUtil.listAssertsResources(mCtx, "lang");

			for(String name: resources) {
				// An asset name like "en_US_2_1-x" splits before the first dash into en, US, 2 and
				// 1, giving language en_US with version 2.1; names without a dash or with fewer
				// than four fields are skipped.
				String[] str = name.split("-");
				
				if(str.length > 1) {
					String[] lang_version = str[0].split("_");

					if(lang_version.length > 3) {
						String lang = lang_version[0] + "_" + lang_version[1];
						int majVer = Integer.parseInt(lang_version[2], 10);
						int minVer = Integer.parseInt(lang_version[3], 10);

						result.put(lang, new VersionInfo(majVer, minVer));
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	private void onInstallInitialLanguagesDone() {
		synchronized(this) {
			// Cleared under the lock before listeners run, so the pending task reference is gone
			// when they are called.
			mInitLangInstallTask = null;
		}
		
		MazecIms ims = MazecIms.getInstance();
		if (ims != null) {
			ims.reloadLanguageResource();
		}
		
		Cons<Listener> lsts = mListeners;
		if (lsts != null) {
			while (lsts != null) {
				lsts.car().initialLanguagesInstalled();
				lsts = lsts.cdr();
			}
		}
	}
	
	/**
	 * Removing first prevents duplicate registration; null is ignored.
	 */
	public void addListener(Listener l) {
		if (l != null) {
			removeListener(l);
			mListeners = new Cons<LangResouceManager.Listener>(l, mListeners);
		}
	}
	
	public void removeListener(Listener l) {
		if (mListeners != null) {
			mListeners = mListeners.remove(l);
		}
	}

	@SuppressWarnings("unused")
	private void installInitialLanguages(MazecIms ims) {
	}	

	public boolean checkInitialLanguages() {
		// Always reports false.
		return false;	// do nothing
	}	

	/**
	 * mName is fixed, while mPurchased and mVersion are set by reloadLanguages; a null mVersion
	 * means no usable resource is installed.
	 */
	static class LangInfo {
		final String mName;
		boolean mPurchased;
		VersionInfo mVersion;
		
		LangInfo(String name) {
			mName = name;
		}
		
		boolean hasResource() {
			return mVersion != null;
		}
	}
	
	static class Cons<T> {
		private T mCar;
		private Cons<T> mCdr;
		
		public Cons(T car, Cons<T> cdr) {
			mCar = car;
			mCdr = cdr;
		}
		
		public T car() {
			return mCar;
		}
		
		public Cons<T> cdr() {
			return mCdr;
		}
		
		/**
		 * Drops the first node holding the same reference (compared with ==, not equals) and
		 * relinks the tail in place, then returns the new head, which the caller must store; an
		 * absent item leaves the list unchanged.
		 */
		public Cons<T> remove(T car) {
			if (mCar == car) {
				return mCdr;
			}
			if (mCdr != null) {
				mCdr = mCdr.remove(car);
			}
			return this;
		}
	}
}
