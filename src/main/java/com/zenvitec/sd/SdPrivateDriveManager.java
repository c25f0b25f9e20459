/*
 * Keeps the table of private drives in a central metadata store, and switches which drive is
 * current when a user logs in, changes or logs out. It also merges or discards the drives that are
 * left behind. Each operation opens a child context from the shared context manager, runs its work
 * through performBlock and usually callInTransaction, and closes the context in finally. Per-drive
 * document managers are built on first request and cached by private id, so the merge and
 * first-login steps reuse one instance per drive. A first login into an existing user drive
 * records a merging row and schedules mergeMergingPrivateDrive in the background, which copies
 * tags, then folders, then documents into the user's drive and marks the old one discarded.
 */
package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.dvm.fw.bean.DvmFolderBean;
import com.zenvitec.dvm.fw.bean.DvmTagBean;
import com.zenvitec.sd.cs.SdCloudServiceContext;
import com.zenvitec.sd.cs.SdHttpClient;
import com.zenvitec.sd.entities.SdMODiscardedPrivateDrive;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentSearchData;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOFolder;
import com.zenvitec.sd.entities.SdMOMergingPrivateDrive;
import com.zenvitec.sd.entities.SdMOPrivateDrive;
import com.zenvitec.sd.entities.SdMOTag;
import com.zenvitec.sd.entities.SdMOTagOrder;
import com.zenvitec.sd.entities.SdMOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class SdPrivateDriveManager {

    //--------------------------------------------------------------------------------
    // Constants

    private final static String CACHES_DIR = "/.sd_pr_caches";

    //--------------------------------------------------------------------------------
    // Properties

    protected static boolean _isInitialized;

    /**
     * Context manager for the central drive table; every instance method creates its child
     * contexts from it.
     */
    protected SdPrivateDriveMOCManager m_managedObjectContextManager;
    protected SdPrivateDriveMOManager m_managedObjectManager;
    /**
     * Filled by the first successful getLocationId call and reused after that.
     */
    protected String m_locationId;

    /**
     * Document managers keyed by private id, filled by getDocumentManagerByPrivateId and kept for
     * the life of this instance.
     */
    private ConcurrentHashMap<String,SdPrivateDriveDocumentManager> m_driveDocumentManagerMap = new ConcurrentHashMap<String,SdPrivateDriveDocumentManager>();

    //--------------------------------------------------------------------------------
    // Singleton

    private static SdPrivateDriveManager _instance = null;

	/**
	 * The first call sets up the main context before the instance is built; later calls return the
	 * same instance.
	 */
	public static SdPrivateDriveManager getInstance() {

        if (_instance == null) {
            SdPrivateDriveMOCManager mgr = new SdPrivateDriveMOCManager();
            mgr.setupMainContext();
            _instance = new SdPrivateDriveManager(mgr);
        }
        return _instance;
    }

	/**
	 * Only builds the path: the central database file directory plus the private id. Nothing is
	 * created on disk.
	 */
	public static String getPrivateDriveDataDirWithPrivateId(String privateId) {
		return SdPrivateDriveMOCManager.getDatabaseFileDir() + "/" + privateId;
	}

	/**
	 * Builds the cache path under the temporary data directory, for example
	 * <temp>/.sd_pr_caches/p1 for id "p1". The shared caches directory is made before the
	 * per-drive one because mkdir creates just one level.
	 */
	public static String getPrivateDriveCacheDirWithPrivateId(String privateId) {

		String dir = CmUtils.getTemporaryDataDirectory().getPath() + CACHES_DIR;
		File cacheDir = new File(dir);
		if (cacheDir.exists() == false) {
			cacheDir.mkdir();
		}

		dir = dir + "/" + privateId;
		cacheDir = new File(dir);
		if (cacheDir.exists() == false) {
    		cacheDir.mkdir();
    	}

		return dir;
	}

	/**
	 *
	 * プライベートドライブ作成
	 *
	 *	データーベースファイルを作成して初期化
	 *
	 * 	@param String privateId		作成するプライベートドライブID
	 *
	 * 	@return	true : success / false : fail
	 */
	public static boolean preparePrivateDrive(String privateId) {

		File file;
		String path;
		boolean isCreateDB = false;

		// ディレクトリ作成
		path = SdPrivateDriveManager.getPrivateDriveDataDirWithPrivateId(privateId);
		file = new File(path);
		if (file.exists() == false) {
			file.mkdir();
		}

		// データーベースの存在確認
		path = SdPrivateDriveContentsMOCManager.getDatabaseFilePathWithPrivateDriveDataDir(SdPrivateDriveManager.getPrivateDriveDataDirWithPrivateId(privateId));
		file = new File(path);
		// An existing database file is left untouched, and the method returns true without setup.
		if (file.exists() == false) {
			isCreateDB = true;
		}

		// DB初期化
		//
		if (isCreateDB == true) {
			String dataPath = SdPrivateDriveContentsMOCManager.getDatabaseFileDirWithPrivateDriveDataDir(SdPrivateDriveManager.getPrivateDriveDataDirWithPrivateId(privateId));
			file = new File(dataPath);
			if (file.exists() == false) {
				file.mkdir();
			}

			SdPrivateDriveContentsMOCManager ctxMgr;
		    ctxMgr = new SdPrivateDriveContentsMOCManager(path, privateId);
		    // On setup failure the data file folder is removed, so the next call finds no database
		    // and tries creation again.
		    try {
		    	ctxMgr.setupMainContext();
			} catch (Exception e) {
				// データファイルフォルダの削除
				CmUtils.deleteDirOrFile(file);
				return false;
			}
		}

		return true;
	}

	/**
	 *
	 * ユーザースタータス変更時イベントハンドラ
	 *
	 * @param CsDCUserInfo userInfo
	 */
	public static void handleChangeUserInfo(final CsDCUserInfo userInfo) {

		// 初期化
		if (_isInitialized == false) {
			// Migration and setup run before the singleton is fetched, since getInstance sets up
			// the main context.
			SdPrivateDriveManagerInitializer.migrateAndSetup();
		}

		final SdPrivateDriveManager pdmgr = SdPrivateDriveManager.getInstance();
		final SdPrivateDriveMOCManager ctxMgr = pdmgr.getManagedObjectContextManager();
		final SdPrivateDriveMOManager moMgr = new SdPrivateDriveMOManager();
       	// These holders carry results out of the anonymous callbacks, which can only capture final
       	// locals.
       	final SdValue<Boolean> isFirstLogin = new SdValue<Boolean>(false);
       	final SdValue<SdMOPrivateDrive> currentAfterFirstLogin = new SdValue<SdMOPrivateDrive>();

		SdManagedObjectContext ctx = ctxMgr.createChildContext();
		if (ctx == null) {
			if (ctx != null) { ctx.close(); }
			return;
		}

		try {
			final SdManagedObjectContext childContext = ctx;

            SdBlock<Void> block = new SdBlock<Void>() {

                @Override
                public Void call() throws Exception {

                	// All drive-table changes for one user change run in a single transaction, so
                	// the current flag moves from one drive to the other together.
                	childContext.callInTransaction(new Callable<Void>() {

                		@Override
                		public Void call() throws Exception {

                			// 現在のプライベートドライブ取得
                			SdMOPrivateDrive priv = moMgr.getCurrentPrivateDrive(childContext);
                			if (priv == null) {
                				return null;
                			}

                			// A user id of "-1" marks the drive used while no user is logged in;
                			// the logout branch below looks up or creates that drive.
                			if ("-1".equals(priv.getUserId())) {

                				// 初回ログイン
                				//
                				if (userInfo.userId == null || userInfo.userId.length() == 0) {
                					return null;
                				}

                				isFirstLogin.setValue(true);

                				// ユーザー用プライベートドライブ取得
                				SdMOPrivateDrive userPriv;
                				userPriv = moMgr.getPrivateDriveByUserId(userInfo.userId, childContext);
                				// When the user has no drive yet, the anonymous drive is claimed
                				// by giving it the user id, and no merge is needed.
                				if (userPriv == null) {
                					// 無い場合 : 現在のプライベートドライブをユーザーIDで登録
                					priv.setUserId(userInfo.userId);
                					userPriv = priv;
                				} else {
                					// ある場合   : ユーザーがもったプライベートドライブをCurrentにして
                					//             現在のプライベートドライブからユーザーのもったプライベートドライブへマージ
                					userPriv.setCurrent(true);
                					priv.setCurrent(false);
                					priv.setMerging(true);
                					SdMOMergingPrivateDrive merging = new SdMOMergingPrivateDrive();
                					merging.setId(priv.getId());
                					merging.setDestId(userPriv.getId());
                					moMgr.createMergingPrivateDrive(merging, childContext);
                				}
                				// In the claim case priv and userPriv are the same object, so the
                				// same row is written twice.
                				moMgr.updatePrivateDrive(priv, childContext);
                				moMgr.updatePrivateDrive(userPriv, childContext);
                				currentAfterFirstLogin.setValue(userPriv);
                			} else {

                				// The current drive belongs to a user here, so a non-empty id is a
                				// switch to another user and an empty id is a logout.
                				if (userInfo.userId != null && userInfo.userId.length() != 0) {

                					// ログイン
                					//

                					// 同じユーザーIDがログインした場合or初回ユーザーログイン後の場合
                					//
                					if (userInfo.userId.equals(priv.getUserId()) == true) {
                						return null;
                					}

                					// 同じユーザーIDのプライベートドライブがあるか？
                					//
                					SdMOPrivateDrive privDrive;
                					// When no drive comes back for this user, a new non-current
                					// drive with status 0 is built and its files are prepared
                					// before it is saved.
                					privDrive = moMgr.getPrivateDriveWithoutMergingByUserId(userInfo.userId, childContext);
                					if (privDrive == null) {
                						// ない場合生成
                						privDrive = new SdMOPrivateDrive();
                						privDrive.setId(moMgr.generatePrivateId(childContext));
                						privDrive.setUserId(userInfo.userId);
                						privDrive.setCurrent(false);
                						privDrive.setMerging(false);
                						privDrive.setStatus(0);

                						//プライベートドライブドライブの初期化（ファイルの用意等)
                						SdPrivateDriveManager.preparePrivateDrive(privDrive.getId());
                					}

                					// あればCurrent
                					privDrive.setCurrent(true);
                					priv.setCurrent(false);
                					// createOrUpdate is used because privDrive may be the object
                					// just built above.
                					moMgr.createOrUpdatePrivateDrive(privDrive, childContext);
                					moMgr.updatePrivateDrive(priv, childContext);
                				} else {

                					// ログアウト
                					//

                					SdMOPrivateDrive privDrive = moMgr.getPrivateDriveWithoutMergingByUserId("-1", childContext);
                					if (privDrive == null) {
                						privDrive = new SdMOPrivateDrive();
                						privDrive.setId(moMgr.generatePrivateId(childContext));
                						privDrive.setUserId("-1");
                						privDrive.setCurrent(false);
                						privDrive.setMerging(false);
                						privDrive.setStatus(0);

                						//プライベートドライブドライブの初期化（ファイルの用意等)
                						SdPrivateDriveManager.preparePrivateDrive(privDrive.getId());
                					}

                					// あればCurrent
                					privDrive.setCurrent(true);
                					priv.setCurrent(false);
                					moMgr.createOrUpdatePrivateDrive(privDrive, childContext);
                					moMgr.updatePrivateDrive(priv, childContext);
                				}

                				// 放棄プライベートドライブに登録
                				SdMODiscardedPrivateDrive discarded = new SdMODiscardedPrivateDrive();
                				discarded.setId(priv.getId());
                				moMgr.createDiscardedPrivateDrive(discarded, childContext);

                				// プライベートドライを削除
                				moMgr.deletePrivateDrive(priv, childContext);
                			}

                			// クッキーを削除する
                			SdHttpClient.clearCookies();

                			return null;
                		}
                	});

                   	// After the transaction, the user id is pushed into the cloud-service context
                   	// of the user drive's document manager. A manager cached before the claim
                   	// would otherwise still hold the old user id.
                   	if (isFirstLogin.getValue() == true) {
                		SdMOPrivateDrive userPriv = currentAfterFirstLogin.getValue();
                		SdPrivateDriveDocumentManager dmgr = pdmgr.getDocumentManagerByPrivateId(userPriv.getId());
                       	dmgr.getCloudService().getContext().setUserId(userPriv.getUserId());
                	}

                    return null;
                }
            };

            // Exceptions from the block or the transaction end in the catch below and are only
            // logged.
            ctx.performBlock(block);

        } catch (Exception e) {
			CmLog.error("[SdPrivateDriveManager] :: ERROR handleChangeUserInfo: %s", e.getMessage());

        } finally {
			if (ctx != null) { ctx.close(); }
		}

		// The background merge is started only after a first login, and only once the child
		// context here is closed, since it opens its own contexts.
		if (isFirstLogin.getValue() == true) {
			CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
				public void run() {
					pdmgr.mergeMergingPrivateDrive();
				}
			}, null, null);
		}
	}

    //--------------------------------------------------------------------------------
    // Lifecycle

    public SdPrivateDriveManager(SdPrivateDriveMOCManager maangedOjectContextManager) {
        // The given manager is expected to have its main context already set up, as getInstance
        // does.
        m_managedObjectContextManager = maangedOjectContextManager;
        m_managedObjectManager = new SdPrivateDriveMOManager();
    }

    //--------------------------------------------------------------------------------
    // Public

    public SdPrivateDriveMOCManager getManagedObjectContextManager() {
       	return m_managedObjectContextManager;
    }

    /**
     * Returns null when no drive is current, when no context can be created, or when the lookup
     * fails.
     */
    public String getCurrentPrivateId() {

		String privateId = null;

		SdManagedObjectContext managedObjectContext = m_managedObjectContextManager.createChildContext();
        if (managedObjectContext == null) {
        	if (managedObjectContext != null) { managedObjectContext.close(); }
            return null;
        }

        try {
            SdMOPrivateDrive priv = m_managedObjectManager.getCurrentPrivateDrive(managedObjectContext);
            if (priv != null) {
                privateId = priv.getId();
            }

        } catch (Exception e) {
			CmLog.error("[SdPrivateDriveManager] :: ERROR getCurrentPrivateId: %s", e.getMessage());
        } finally {
        	if (managedObjectContext != null) { managedObjectContext.close(); }
        }

        return privateId;
    }

    /**
     * The id is read from locationId.txt beside the database. If the file is absent, a random
     * lowercase UUID is generated and written there, so later runs read the same value. On an
     * exception the field may stay null and the next call tries again.
     */
    public String getLocationId() {
        try {
        	if (m_locationId == null) {
            	String path = SdPrivateDriveMOCManager.getDatabaseFilePathWithFileName("locationId.txt");
            	File file = new File(path);
            	if (file.exists()) {
                	m_locationId = SdUtils.readFileAsString(file);
            	} else {
            		m_locationId = UUID.randomUUID().toString().toLowerCase();
	               	SdUtils.writeStringAsFile(m_locationId, file);
            	}
           		CmLog.debug("locationId.txt:%s", m_locationId);
           	}
        } catch (Exception e) {
			CmLog.error("[SdPrivateDriveManager] :: ERROR getLocationId: %s", e.getMessage());
        }

        return m_locationId;
    }

	/**
	 * ORs the flags into the stored status: status 6 with flags 3 becomes 7. Returns false when
	 * the drive is missing or any step throws.
	 */
	public boolean putDriveStatusOn(final String privateId, final int flags) {

		final SdValue<Boolean> hasError = new SdValue<Boolean>(false);
		SdManagedObjectContext managedObjectContext = m_managedObjectContextManager.createChildContext();
        if (managedObjectContext == null) {
        	if (managedObjectContext != null) { managedObjectContext.close(); }
            return false;
        }

		try {
			final SdManagedObjectContext childContext = managedObjectContext;

            SdBlock<Void> block = new SdBlock<Void>() {
           		@Override
            	public Void call() throws Exception {

                	childContext.callInTransaction(new Callable<Void>() {

                		@Override
                		public Void call() throws Exception {

                			SdMOPrivateDrive priv = m_managedObjectManager.getPrivateDriveById(privateId, childContext);
                			if (priv == null) {
                				hasError.setValue(true);
                				return null;
                			}

                			int status = priv.getStatus();
                			status = status | flags;
                			priv.setStatus(status);
                			m_managedObjectManager.updatePrivateDrive(priv, childContext);

                			return null;
                		}
                	});
            		return null;
           		}
            };

        	managedObjectContext.performBlock(block);

			// The flag is set inside the transaction when the drive row is missing, and read here
			// once performBlock has returned.
			if (hasError.getValue() == true) {
				return false;
			}

        } catch (Exception e) {
			CmLog.error("[SdPrivateDriveManager] :: ERROR putDriveStatusOn: %s", e.getMessage());
			return false;
        } finally {
        	if (managedObjectContext != null) { managedObjectContext.close(); }
        }

        return true;
    }

	public boolean putDriveStatusOff(final String privateId, final int flags) {

		final SdValue<Boolean> hasError = new SdValue<Boolean>(false);
		SdManagedObjectContext managedObjectContext = m_managedObjectContextManager.createChildContext();
        if (managedObjectContext == null) {
        	if (managedObjectContext != null) { managedObjectContext.close(); }
            return false;
        }

		try {
			final SdManagedObjectContext childContext = managedObjectContext;

            SdBlock<Void> block = new SdBlock<Void>() {
           		@Override
            	public Void call() throws Exception {

                	childContext.callInTransaction(new Callable<Void>() {

                		@Override
                		public Void call() throws Exception {

                			SdMOPrivateDrive priv = m_managedObjectManager.getPrivateDriveById(privateId, childContext);
                			if (priv == null) {
                				hasError.setValue(true);
                				return null;
                			}

                			int status = priv.getStatus();
                			// Clears just the given bits: status 6 (0110) with flags 3 (0011)
                			// gives 6 minus 2, which is 4 (0100). Bits that are not set are left
                			// as they are.
                			status = status - (status & flags); 
                			priv.setStatus(status);
                			m_managedObjectManager.updatePrivateDrive(priv, childContext);

                			return null;
                		}
                	});
            		return null;
           		}
            };

        	managedObjectContext.performBlock(block);

			if (hasError.getValue() == true) {
				return false;
			}

        } catch (Exception e) {
			CmLog.error("[SdPrivateDriveManager] :: ERROR putDriveStatusOff: %s", e.getMessage());
			return false;

        } finally {
        	if (managedObjectContext != null) { managedObjectContext.close(); }
        }

        return true;
    }

	/**
	 * Returns 0 when no drive is current, no context is available, or the read fails; callers
	 * cannot tell these apart from a status with no flags set.
	 */
	public int getDriveStatus() {

		int status = 0;
		SdManagedObjectContext managedObjectContext = m_managedObjectContextManager.createChildContext();
        if (managedObjectContext == null) {
        	if (managedObjectContext != null) { managedObjectContext.close(); }
            return 0;
        }

        try {
        	SdMOPrivateDrive priv = m_managedObjectManager.getCurrentPrivateDrive(managedObjectContext);
          	if (priv != null) {
           		status = priv.getStatus();
           	}

        } catch (Exception e) {
			CmLog.error("[SdPrivateDriveManager] :: ERROR getDriveStatus: %s", e.getMessage());
        } finally {
        	if (managedObjectContext != null) { managedObjectContext.close(); }
        }

		return status;
    }

	/**
	 * Returns null when the drive is missing or the read fails.
	 */
	public String getLastUpdateRevisionByPrivateId(String privateId) {

		String revision = null;
		SdManagedObjectContext managedObjectContext = m_managedObjectContextManager.createChildContext();
        if (managedObjectContext == null) {
        	if (managedObjectContext != null) { managedObjectContext.close(); }
            return null;
        }

        try {
        	SdMOPrivateDrive priv = m_managedObjectManager.getPrivateDriveById(privateId, managedObjectContext);
          	if (priv != null) {
          		revision = priv.getLastUpdateRevision();
           	}

        } catch (Exception e) {
			CmLog.error("[SdPrivateDriveManager] :: ERROR getLastUpdateRevisionByPrivateId: %s", e.getMessage());
        } finally {
        	if (managedObjectContext != null) { managedObjectContext.close(); }
        }

		return revision;
    }

	/**
	 * Only SQLException is caught here; any other exception reaches the caller after the context
	 * is closed.
	 */
	public String getUserIdFromPrivateId(final String privateId) {

		SdManagedObjectContext managedObjectContext = m_managedObjectContextManager.createChildContext();
        if (managedObjectContext == null) {
            return null;
        }

        try {
        	SdMOPrivateDrive priv = m_managedObjectManager.getPrivateDriveById(privateId, managedObjectContext);
          	if (priv != null) {
          		return priv.getUserId();
           	}

		} catch (SQLException e) {
			e.printStackTrace();
        } finally {
        	managedObjectContext.close();
        }
		return null;
    }

    /**
     * For each discarded row, the drive's cache and data directories are deleted first and the row
     * afterwards. If the row deletion fails, the row is found again on the next run. The cache
     * path helper recreates the cache directory just before it is deleted.
     */
    public void clearnupDiscardedPrivateDrives() {

    	final SdManagedObjectContext ctx = m_managedObjectContextManager.createChildContext();
        try {
        	List<SdMODiscardedPrivateDrive> discardedList = m_managedObjectManager.getDiscardedPrivateDriveAll(ctx);
        	Iterator<SdMODiscardedPrivateDrive> iterator = discardedList.iterator();
        	while (iterator.hasNext()) {
        		final SdMODiscardedPrivateDrive moDiscarded = iterator.next();
        		String privateId = moDiscarded.getId();
        		File dataDir = new File(getPrivateDriveDataDirWithPrivateId(privateId));
        		CmUtils.deleteDirOrFile(new File(getPrivateDriveCacheDirWithPrivateId(privateId)));
        		CmUtils.deleteDirOrFile(dataDir);

                // The discarded entity is passed in as the block's argument, so each iteration
                // deletes its own row.
                SdBlock<Void> block = new SdParameterizedBlock<Void,SdMODiscardedPrivateDrive>(moDiscarded) {
                	@Override
                	public Void call() throws Exception {

                		SdMODiscardedPrivateDrive arg = getArgument();

                		m_managedObjectManager.deleteDiscardedPrivateDrive(arg, ctx);

                		return null;
                	}
                };

                ctx.performBlock(block);
        	}
        } catch (Exception e) {
			CmLog.error("[SdPrivateDriveManager] :: ERROR clearnupDiscardedDrives: %s", e.getMessage());
        } finally {
			if (ctx != null) { ctx.close(); }
		}
    }

    /**
     * Synchronized so concurrent callers do not build two managers for one id. When the drive row
     * is missing, or construction throws, null is returned and nothing is cached. When the
     * database file is missing, a manager is still built and cached, but without a set-up main
     * context and without home dir, maintenance text or user id.
     */
    public synchronized SdPrivateDriveDocumentManager getDocumentManagerByPrivateId(String privateId) {

    	SdPrivateDriveDocumentManager mgr = m_driveDocumentManagerMap.get(privateId);
    	if (mgr != null) {
    		return mgr;
    	}

    	SdManagedObjectContext managedObjectContext = m_managedObjectContextManager.createChildContext();
        try {
        	SdMOPrivateDrive priv = m_managedObjectManager.getPrivateDriveById(privateId, managedObjectContext);
        	if (priv != null) {
                SdPrivateDriveContentsMOCManager documentMoContext = null;
            	SdCloudServiceContext cloudServiceContext = null;
            	String path = SdPrivateDriveContentsMOCManager.getDatabaseFilePathWithPrivateDriveDataDir(getPrivateDriveDataDirWithPrivateId(privateId));
            	documentMoContext = new SdPrivateDriveContentsMOCManager(path, privateId);
            	cloudServiceContext = new SdCloudServiceContext(priv.getDriveId());
            	if (documentMoContext.isDbFileExists() == true) {
            		documentMoContext.setupMainContext();
            		cloudServiceContext.setHomeDir(priv.getHomeDir());
            		cloudServiceContext.setMaintenanceText(priv.getMaintenanceText());
            		cloudServiceContext.setUserId(priv.getUserId());
            	}

            	mgr = new SdPrivateDriveDocumentManager(documentMoContext, cloudServiceContext);
            	m_driveDocumentManagerMap.put(privateId, mgr);
        	}
        } catch (Exception e) {
			CmLog.error("[SdPrivateDriveManager] :: ERROR getDocumentManagerByPrivateId: %s", e.getMessage());
        	mgr = null;
        } finally {
        	if (managedObjectContext != null) { managedObjectContext.close(); }
        }

		return mgr;
	}

	/**
	 * For each merging row, the source drive is merged into its destination. Only on success is
	 * the source recorded as discarded, in one transaction, with its drive row and merging row
	 * deleted. On failure the rows remain, so a later call tries again.
	 */
	public void mergeMergingPrivateDrive() {

		final SdManagedObjectContext ctx = m_managedObjectContextManager.createChildContext();
		if (ctx == null) {
			if (ctx != null) { ctx.close(); }
			return;
		}

		try {
			final SdManagedObjectContext childContext = ctx;

            SdBlock<Void> block = new SdBlock<Void>() {
           		@Override
            	public Void call() throws Exception {

           			List<SdMOMergingPrivateDrive> list = m_managedObjectManager.getMergingPrivateDriveAll(childContext);
           			Iterator<SdMOMergingPrivateDrive> iterator = list.iterator();
           			while (iterator.hasNext()) {
           				SdMOMergingPrivateDrive moMerging = iterator.next();

           				// The source drive row is read before the merge because it is needed to
           				// delete that row once the merge succeeds.
           				final SdMOPrivateDrive moPrivateDrive = m_managedObjectManager.getPrivateDriveById(moMerging.getId(), childContext);
           				final SdMOMergingPrivateDrive moMergingCapture = moMerging;

           				if (doMergePrivateDrive(moMerging.getId(), moMerging.getDestId()) == true) {

           					childContext.callInTransaction(new Callable<Void>() {
           						@Override
           						public Void call() throws Exception {

           							// 放棄プライベートドライブに登録
           							SdMODiscardedPrivateDrive discarded = new SdMODiscardedPrivateDrive();
           							discarded.setId(moPrivateDrive.getId());

           							m_managedObjectManager.createDiscardedPrivateDrive(discarded, childContext);
           							m_managedObjectManager.deletePrivateDrive(moPrivateDrive, childContext);
           							m_managedObjectManager.deleteMergingPrivateDrive(moMergingCapture, childContext);

           							return null;
           						}
           					});
           				}
           			}

           			return null;
           		}
            };

        	ctx.performBlock(block);

		} catch (Exception e) {
			CmLog.error("[SdPrivateDriveManager] :: ERROR mergeMergingPrivateDrive: %s", e.getMessage());
		} finally {
			if (ctx != null) { ctx.close(); }
		}
	}

	//--------------------------------------------------------------------------------
    // Private - Merge process

	private boolean doMergePrivateDrive(String privateId1, String privateId2) {

		// The first id is the merge source and the second is the destination; both managers come
		// from the shared cache.
		SdPrivateDriveDocumentManager mgr1 = getDocumentManagerByPrivateId(privateId1);
		SdPrivateDriveDocumentManager mgr2 = getDocumentManagerByPrivateId(privateId2);

		if ((mgr1 == null) || (mgr2 == null)) {
			return false;
		}

		// Tags and folders are merged under the destination's merging lock, and documents after
		// it. Tags go first because the folder and document steps keep only names that are live
		// destination tags.
		synchronized(mgr2.getMergingLockObject()) {

			if (doMergeDriveTags(mgr1, mgr2) == false) {
				return false;
			}

			if (doMergeDriveFolders(mgr1, mgr2) == false) {
				return false;
			}
		}

		if (doMergeDriveDocuments(mgr1, mgr2) == false) {
			return false;
		}

		return true;
	}

	/**
	 * Merges the source tag list into the destination's tags and tag order, in one destination
	 * transaction.
	 */
	private boolean doMergeDriveTags(final SdPrivateDriveDocumentManager srcCtxMgr, SdPrivateDriveDocumentManager destCtxMgr) {

		SdPrivateDriveContentsMOCManager sdcmgr = (SdPrivateDriveContentsMOCManager)destCtxMgr.getManagedObjectContextManager();
		final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager(sdcmgr);
		SdManagedObjectContext ctx = sdcmgr.createChildContext();
		if (ctx == null) {
			if (ctx != null) { ctx.close(); }
			return false;
		}

		try {
			final List<DvmTagBean> tagList = srcCtxMgr.getTagList();
			final SdManagedObjectContext childContext = ctx;
			final Date nowDate = new Date();

			SdBlock<Void> block = new SdBlock<Void>() {
				@Override
				public Void call() throws Exception {

					childContext.callInTransaction(new Callable<Void>() {
						@Override
						public Void call() throws Exception {

							// New tags are capped at 10000 live tags. With 9999 live tags and
							// three new ones, the first reaches 10000 and is created, while the
							// next two reach 10001 and 10002 and are skipped. Existing tags are
							// still updated after the cap is hit.
							long tagCount = moMgr.getTagCountWithoutDeleted(childContext);
							long limitCount = 10000;
							List<SdMOTag> tagEntityList = moMgr.getTagAll(childContext);
							// Keyed by name over every destination tag, deleted ones included, so
							// a deleted tag is not created again.
							HashMap<String, SdMOTag> tagEntityMap = new HashMap<String, SdMOTag>();
							for (SdMOTag tagEntity : tagEntityList) {
								tagEntityMap.put(tagEntity.getName(), tagEntity);
							}

							SdMOTagOrder tagOrder = moMgr.getTagOrderByDefaultId(childContext);
							List<String> tagOrderList = SdUtils.tagsFromPath(tagOrder.getTagOrder());
							List<String> newTagOrderList = moMgr.getTagNameListWithoutDeleted(childContext);
							// New tag names go to the front of the order, in source order:
							// existing [a,b] with new x then y gives [x,y,a,b].
							int insertIndex = 0;

							for (DvmTagBean tagBean : tagList) {
								SdMOTag tagEntity = tagEntityMap.get(tagBean.getName());
								if (tagEntity == null) {
									tagCount++;
									if (tagCount > limitCount) {
										continue;
									}
									tagEntity = new SdMOTag();
									SdMOUtils.initializeMOTag(nowDate, tagEntity, tagBean.getName(), tagBean.getColor());
									moMgr.createTag(tagEntity, childContext);

									tagOrderList.add(insertIndex, tagBean.getName());
									newTagOrderList.add(tagBean.getName());
									insertIndex++;

								} else {
									// A tag deleted in the destination stays deleted; a live tag
									// takes the source's color and is marked updated.
									if (tagEntity.getDeleteFlag() == true) {
										continue;
									}
									else {
										tagEntity.setColor(tagBean.getColor());
										tagEntity.setUpdate(nowDate);
										tagEntity.setUpdateFlag(true);
										moMgr.updateTag(tagEntity, childContext);
									}
								}
							}

							tagOrderList = SdUtils.matchOrderWithTagList(newTagOrderList, tagOrderList);
							tagOrder.setTagOrder(SdUtils.pathFromTags(tagOrderList));
							tagOrder.setUpdate(nowDate);
							tagOrder.setUpdateFlag(true);
							moMgr.updateTagOrder(tagOrder, childContext);

							return null;
						}
					});

					return null;
				}
			};

			ctx.performBlock(block);

        } catch (Exception e) {
			CmLog.error("[SdPrivateDriveManager] :: ERROR doMergeDriveTags: %s", e.getMessage());
			return false;
        } finally {
        	if (ctx != null) { ctx.close(); }
        }

        return true;
    }

	/**
	 * Merges the source folder tree into the destination in one transaction, walking down from the
	 * root.
	 */
	private boolean doMergeDriveFolders(final SdPrivateDriveDocumentManager srcCtxMgr, SdPrivateDriveDocumentManager destCtxMgr) {

		SdPrivateDriveContentsMOCManager moCtxMgr = (SdPrivateDriveContentsMOCManager)destCtxMgr.getManagedObjectContextManager();
		final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager(moCtxMgr);
		SdManagedObjectContext ctx = moCtxMgr.createChildContext();
		if (ctx == null) {
			if (ctx != null) { ctx.close(); }
			return false;
		}

		try {
			final SdManagedObjectContext childContext = ctx;
			final Date nowDate = new Date();

			SdBlock<Void> block = new SdBlock<Void>() {
				@Override
				public Void call() throws Exception {

					childContext.callInTransaction(new Callable<Void>() {
						@Override
						public Void call() throws Exception {

							// Built after the tag merge, so folders named after tags that were
							// just added qualify.
							List<String> tagList = moMgr.getTagNameListWithoutDeleted(childContext);
							HashMap<String,Object> tagCheckMap = new HashMap<String,Object>();
							Iterator<String> iterator = tagList.iterator();
							while (iterator.hasNext()) {
								String tag = iterator.next();
								tagCheckMap.put(tag, SdUtils.NULL_OBJECT);
							}
							long allcnt = moMgr.getFolderCountWithoutDeleted(childContext);

							HashMap<String,Object> subData = new HashMap<String,Object>();
							subData.put("tagCheckMap", tagCheckMap);
							subData.put("allcnt", allcnt);

							// The walk starts at a null path, the root. A false result is turned
							// into an exception so the whole folder transaction rolls back.
							if (doMergeDriveFolderRecursive(null, childContext, moMgr, srcCtxMgr, subData, nowDate) == false) {
								throw new Exception("mearge folder recursive fail.");
							}

							return null;
						}
					});

					return null;
				}
			};

			ctx.performBlock(block);

        } catch (Exception e) {
			CmLog.error("[SdPrivateDriveManager] :: ERROR doMergeDriveFolders: %s", e.getMessage());
			return false;
        } finally {
        	if (ctx != null) { ctx.close(); }
        }

        return true;
    }

	private boolean doMergeDriveFolderRecursive(String parendAbsPath, SdManagedObjectContext childContext, SdDriveContentsMOManager moMgr, SdPrivateDriveDocumentManager srcCtxMgr, HashMap<String,Object> subData, Date nowDate) {

		try {

			// A missing or deleted destination parent leaves its subtree unmerged, but still
			// counts as success.
			SdMOFolder parentFolder = moMgr.getFolder2ById(parendAbsPath, childContext);
			if (parentFolder == null || parentFolder.getDeleteFlag() == true) {
				return true;
			}

			HashMap<String,Object> tagCheckMap = (HashMap<String,Object>)subData.get("tagCheckMap");
			long allcnt = (Long)subData.get("allcnt");

			// Two caps apply: 1000 new folders in total, shared through subData, and 200 children
			// per parent, existing ones included. A parent with 199 children takes one new folder
			// (200) and stops at the next (201).
			long limitCount = 1000;
			long limitCountByFolder = 200;

			List<String> tagList = SdUtils.tagsFromPath(parendAbsPath);
			List<String> destFolderNameList = moMgr.getSubFolderNamesWithoutDeletedOnFolder(tagList, childContext);
			List<String> folderOrder = SdUtils.tagsFromPath(parentFolder.getChildrenOrder());

			int folderCount = destFolderNameList.size();

			List<SdMOFolder> postFolderList = moMgr.getSubFoldersByParentPath(parendAbsPath, childContext);
			HashMap<String, SdMOFolder> postFolderMap = new HashMap<String, SdMOFolder>();
			for (SdMOFolder folder : postFolderList) {
				postFolderMap.put(folder.getName(), folder);
			}

			List<DvmFolderBean> folderList = srcCtxMgr.getSubFolderList(parendAbsPath);
			Iterator<DvmFolderBean> folderIterator = folderList.iterator();
			int folderInsertIndex = 0;

			while (folderIterator.hasNext()) {
				DvmFolderBean folderBean = folderIterator.next();

				// Source folders whose name is not a live destination tag are skipped.
				if (tagCheckMap.containsKey(folderBean.getFolderName()) == false) {
					continue;
				}

				SdMOFolder folderEntity = postFolderMap.get(folderBean.getFolderName());

				// Existing destination folders are not changed. Missing ones are created and
				// placed at the front of the parent's children order, in source order.
				if (folderEntity == null) {
					folderCount++;
					if (folderCount > limitCountByFolder) {
						// The per-parent cap is checked before the total is raised, so stopping
						// here does not use up the shared count.
						break;
					}
					allcnt++;
					if (allcnt > limitCount) {
						break;
					}
					folderEntity = new SdMOFolder();
					SdMOUtils.initializeMOFolder(nowDate, folderEntity,folderBean.getAbsPath());
					moMgr.createFolder(folderEntity, childContext);

					folderOrder.add(folderInsertIndex, folderBean.getFolderName());
					destFolderNameList.add(folderBean.getFolderName());
					folderInsertIndex++;
				}
			}

			destFolderNameList = SdUtils.matchOrderWithTagList(destFolderNameList, folderOrder);
			parentFolder.setChildrenOrder(SdUtils.pathFromTags(destFolderNameList));
			parentFolder.setChildrenOrderUpdate(nowDate);
			parentFolder.setChildrenOrderUpdateFlag(true);
			moMgr.updateFolder(parentFolder, childContext);

			// The running total is written back so sibling and deeper levels share one count.
			subData.put("allcnt", allcnt);

			// Recursion visits every source subfolder, skipped ones included. Those without a live
			// destination folder return at the parent lookup.
			Iterator<DvmFolderBean> subFolderIterator = folderList.iterator();
			while (subFolderIterator.hasNext()) {
				DvmFolderBean subFolderBean = subFolderIterator.next();
				if (doMergeDriveFolderRecursive(subFolderBean.getAbsPath(), childContext, moMgr, srcCtxMgr, subData, nowDate) == false) {
					return false;
				}
			}

        } catch (Exception e) {
			CmLog.error("[SdPrivateDriveManager] :: ERROR doMergeDriveFolderRecursive: %s", e.getMessage());
			return false;
        }

        return true;
    }

	/**
	 * Copies each live source document, with its contents file, tags and search data, into the
	 * destination under a new id, deleting it from the source as it goes.
	 */
	private boolean doMergeDriveDocuments(final SdPrivateDriveDocumentManager srcCtxMgr, final SdPrivateDriveDocumentManager destCtxMgr) {

		final boolean hasErrChild = false;
		SdPrivateDriveContentsMOCManager srcMoCtxMgr = (SdPrivateDriveContentsMOCManager)srcCtxMgr.getManagedObjectContextManager();
		final SdDriveContentsMOManager srcMoMgr = new SdDriveContentsMOManager(srcMoCtxMgr);
		SdPrivateDriveContentsMOCManager destMoCtxMgr = (SdPrivateDriveContentsMOCManager)destCtxMgr.getManagedObjectContextManager();
		final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager(destMoCtxMgr);
		SdManagedObjectContext srcCtx = srcMoCtxMgr.createChildContext();
		SdManagedObjectContext ctx = destMoCtxMgr.createChildContext();
		if ((ctx == null) || (srcCtx == null)) {
			if (ctx != null) { ctx.close(); }
			if (srcCtx != null) { srcCtx.close(); }
			return false;
		}

		try {
			final SdManagedObjectContext childContext = ctx;
			final SdManagedObjectContext srcChildContext = srcCtx;
			// Source ids are read once, before the block runs, and the source context is used only
			// for reads.
			final List<String> docIds = srcMoMgr.getDocumentIdsWithoutDeleted(srcCtx);
			final Date nowDate = new Date();
			final SdValue<Boolean> hasErr = new SdValue<Boolean>(hasErrChild);

			SdBlock<Void> block = new SdBlock<Void>() {
				@Override
				public Void call() throws Exception {

					// The destination tag set is taken after the tag merge; document tags not in
					// it are dropped.
					HashMap<String,Object> tagCheckMap = new HashMap<String,Object>();
					for (String tag : moMgr.getTagNameListWithoutDeleted(childContext)) {
						tagCheckMap.put(tag, SdUtils.NULL_OBJECT);
					}

					Iterator<String> iterator = docIds.iterator();
					while (iterator.hasNext()) {
						final String docId = iterator.next();

						// Each document is copied in its own destination transaction, and the
						// source copy is deleted after it commits. Documents skipped as deleted or
						// lacking a contents file are deleted from the source too.
						childContext.callInTransaction(new Callable<Void>() {
							@Override
							public Void call() throws Exception {

								SdMODocument moDoc = srcMoMgr.getDocumentById(docId, srcChildContext);
								if ((moDoc == null) || (moDoc.getDeleteFlag() == true)) {
									return null;
								}

								String path = srcCtxMgr.contentsPathWithDocId(docId);
								File srcFile = new File(path);
								if (srcFile.exists() == false) {
									return null;
								}

								// Without a new id the error flag stops the loop, and this source
								// document is kept.
								String newDocId = moMgr.generateDocumentId(childContext);
								if (newDocId == null) {
									hasErr.setValue(true);
									return null;
								}

								path = destCtxMgr.contentsPathWithDocId(newDocId);
								File destFile = new File(path);

								// Contents are copied in 8192-byte chunks to a temp file and then
								// renamed onto the destination path, so that path only ever
								// receives the complete file.
								File destTempFile = File.createTempFile("mmj.sd.merge.contents.", ".tmp", SdUtils.getTempDir());
								FileInputStream is = new FileInputStream(srcFile);
								FileOutputStream os = new FileOutputStream(destTempFile);

								byte[] b = new byte[8192];
								while (true) {
									int size = is.read(b);
									if (-1 == size) {
										break;
									}
									os.write(b, 0, size);
								}
								is.close();
								os.close();

								// A failed rename sets the error flag before any document row is
								// created.
								if (destTempFile.renameTo(destFile) == false) {
									hasErr.setValue(true);
									return null;
								}

								SdMODocument newFolderEntity = new SdMODocument();
								SdMOUtils.initializeMODocument(nowDate, newFolderEntity,
													newDocId, moDoc.getTitle(), moDoc.getContentsMimeType(), moDoc.getContentsAttribute());
								SdMOUtils.setOptions(nowDate, newFolderEntity, moDoc.getOptions());
								SdMOUtils.setOptionsRelatedInfo(newFolderEntity);

								moMgr.createDocument(newFolderEntity, childContext);

								// Repeated tag names on the source document are linked once.
								HashMap<String,Object> tagSkipMap = new HashMap<String,Object>();
								for (SdMODocumentTag docTag : moDoc.getTags()) {
									String tagName = docTag.getName();
									if (tagSkipMap.containsKey(tagName) == true) {
										continue;
									}
									tagSkipMap.put(tagName, SdUtils.NULL_OBJECT);

									if (tagCheckMap.containsKey(tagName) == false) {
										continue;
									}
									SdMODocumentTag newDocTag = new SdMODocumentTag(newFolderEntity, tagName);
									moMgr.createDocumentTag(newDocTag, childContext);
								}

								// Search data is copied when the source has some and the
								// destination has none. If the destination already holds a row,
								// that row is updated, with null data when the source has none.
								SdMODocumentSearchData moSrcSearchData = srcMoMgr.getDocumentSearchDataById(docId, srcChildContext);
								SdMODocumentSearchData moSearchData = moMgr.getDocumentSearchDataById(newDocId, childContext);
								if (moSearchData == null) {
									if (moSrcSearchData != null) {
										moSearchData = new SdMODocumentSearchData();
										moSearchData.setId(newDocId);
										SdMOUtils.setSearchData(nowDate, moSearchData, 1, moSrcSearchData.getData());
										moMgr.createDocumentSearchData(moSearchData, childContext);
									}
								} else {
									SdMOUtils.setSearchData(nowDate, moSearchData, 1, moSrcSearchData != null ? moSrcSearchData.getData() : null);
									moMgr.updateDocumentSearchData(moSearchData, childContext);
								}

								return null;
							}
						});

						// On error the loop stops: documents already moved are gone from the
						// source, so a retry does not copy them again, while the rest stay for the
						// retry.
						if (hasErr.getValue() == true) {
							break;
						}

						srcCtxMgr.deleteDocument(docId, null, null);
					}

					return null;
				}
			};

			ctx.performBlock(block);

			// Checked after the block, so an error turns into a false result and the merging row
			// is kept.
			if (hasErr.getValue() == true) {
				return false;
			}

        } catch (Exception e) {
			CmLog.error("[SdPrivateDriveManager] :: ERROR doMergeDriveDocuments: %s", e.getMessage());
			return false;
        } finally {
        	if (ctx != null) { ctx.close(); }
        	if (srcCtx != null) { srcCtx.close(); }
        }

        return true;
    }
}
