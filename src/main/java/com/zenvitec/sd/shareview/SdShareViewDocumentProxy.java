/*
 * Fetches a document from a shared drive or the private drive and copies it into the current
 * user's private drive storage, and downloads document thumbnails into a local cache directory.
 * Both public operations first make sure updateContext has loaded a drive context. They then copy
 * the user id, drive map and URI map under the instance lock and build a cloud service context
 * from that copy. Each operation refuses to run unless the cached user id matches the user of the
 * current private id. Results and errors reach callers only through callSuccess and callFailure,
 * which hand a map or an SdError to the supplied blocks.
 */
package com.zenvitec.sd.shareview;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetDriveEntryInfoParam;
import com.zenvitec.cs.dc.response.CsGetDriveEntryInfoResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdPrivateDriveDocumentManager;
import com.zenvitec.sd.SdPrivateDriveManager;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.SdCloudServiceContext;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.sd.cs.params.SdGetDocumentDataParams;
import com.zenvitec.sd.cs.params.SdGetDocumentThumbnailParams;
import com.zenvitec.sd.cs.params.SdGetMaintenanceInfoParams;
import com.zenvitec.sd.cs.response.SdFileResult;
import com.zenvitec.sd.cs.response.SdGetMaintenanceInfoResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class SdShareViewDocumentProxy {

	/**
	 * Directory name under the temporary data directory where thumbnails are stored;
	 * removeCachesDir deletes it as a whole.
	 */
	private static final String MMJ_SD_DOCPROXY_THUMBNAIL_CACHES_DIR = ".sd_shareview_thumbs";
	/**
	 * Key under which updateContext stores the private drive's entry a second time in the drive
	 * map, so that a null drive id can find it.
	 */
	private static final String MMJ_SD_DOCPROXY_PRIVATE_URIKEY = "0";

	/**
	 * Lazily created single instance returned by getInstance.
	 */
	private static SdShareViewDocumentProxy _instance = null;

	/**
	 * Drive entries from the last successful updateContext, keyed by their "id" and also by the
	 * private key; it stays null until then, and that null is what makes the public methods
	 * trigger a refresh.
	 */
	private Map<String, Map<String, Object>> m_drivemap = null;
	/**
	 * Maps the URI keys named in drive entries ("homeUriKey", "mainteUriKey") to the values put
	 * into the cloud service context.
	 */
	private Map<String, Object> m_urimap = null;
	/**
	 * User id returned with the drive list; while it is null, thumbnail lookups return null and
	 * both operations fail.
	 */
	private String m_userId = null;

	private SdShareViewDocumentProxy() {
	}
	public static SdShareViewDocumentProxy getInstance() {
		if (_instance == null) {
			_instance = new SdShareViewDocumentProxy();
		}
		return _instance;
	}

	/**
	 * Returns the absolute path of the cache directory, creating it on first use; mkdir creates
	 * only the last level, so the temporary data directory must already exist.
	 */
	private static String thumbnailCacheDir() {
		File thumbdir = new File(CmUtils.getTemporaryDataDirectory(),
				MMJ_SD_DOCPROXY_THUMBNAIL_CACHES_DIR);
		if (thumbdir.exists() == false) {
			thumbdir.mkdir();
		}
		return thumbdir.getAbsolutePath();
	}

	/**
	 * Builds the cache file for a document: drive id "d1" and doc id "42" give "d1_42", and a null
	 * drive id uses the user id instead, so private-drive thumbnails of different users get
	 * different names.
	 */
	private static File thumbnailFileFrom(final String driveId,
			final String docId, final String userId) {
		String thumbDir = thumbnailCacheDir();
		String thumbName = ((driveId == null) ? userId : driveId) + "_" + docId;

		return new File(thumbDir, thumbName);
	}

	public static void removeCachesDir() {
		String thumbdir = thumbnailCacheDir();
		File f = new File(thumbdir);
		if (f.exists() == true) {
			CmUtils.deleteDirOrFile(f);
		}

	}

	/**
	 * Returns a path only if an earlier downloadDocumentThumbnail stored a file for the same
	 * drive, document and user; no download is started here.
	 */
	public String getDocumentIconImagePath(final String driveId,
			final String docId) {
		if (m_userId != null) {
			File f = thumbnailFileFrom(driveId, docId, m_userId);
			if (f != null && f.exists() == true) {
				return f.getAbsolutePath();
			}
		}
		return null;
	}

	/**
	 * Copies a document into the current private drive and reports the resulting id under
	 * "documentId". A null drive id means the document already lives in the private drive; its
	 * contents are fetched there and it keeps docId. Otherwise, if a live document manager exists
	 * for the drive, the document is fetched through it and copied. If no such manager exists, the
	 * archive is downloaded from the server after a maintenance check and then imported.
	 */
	public void getDocumentContents(final String driveId,
			final String docId, final String roomId,
			final SdRequestCanceller canceller, final SdSuccessBlock success,
			final SdFailureBlock failure) {

		// Loads the maps once; if that load fails they stay null and the context is built without
		// a home directory or maintenance text.
		if (m_drivemap == null) {
			updateContext();
		}

		String userId = null;
		Map<String, Map<String, Object>> map = null;
		Map<String, Object> urimap = null;
		// Reads the three fields together so a concurrent updateContext cannot yield a user id
		// from one refresh and maps from another.
		synchronized (this) {
			userId = m_userId;
			map = m_drivemap;
			urimap = m_urimap;
		}

		SdPrivateDriveManager sdPdmgr = SdPrivateDriveManager.getInstance();
		String pid = sdPdmgr.getCurrentPrivateId();
		final SdPrivateDriveDocumentManager pddmgr = sdPdmgr
				.getDocumentManagerByPrivateId(pid);

		// Stops when the proxy's cached user differs from the user of the private drive the
		// document would be written to.
		if (userId == null
				|| userId.equals(sdPdmgr.getUserIdFromPrivateId(pid)) == false) {
			callFailure(failure, new SdError(DvmErrCode.UnkownError));
			return;
		}

		// The blocks below record their outcome in these holders, which are read once the calls
		// have returned, so this method relies on the managers invoking the blocks before they
		// return.
		final Mutable<String> newDocId = new Mutable<String>(null);
		final Mutable<SdError> err = new Mutable<SdError>(null);

		Map<String, Object> maintenanceResponse;

		SdCloudServiceContext cloudctx = newCloudServiceContextFromDriveId(
				driveId, map, urimap, userId);
		SdCloudService cloudSrv = new SdCloudService(cloudctx);

		// Private-drive document: nothing is copied, and the fetched document keeps its own id.
		if (driveId == null) {
			pddmgr.getDocumentContents(docId, canceller, cloudSrv,
					new SdSuccessBlock() {

						@Override
						public Void call() throws Exception {

							newDocId.setValue(docId);

							return null;
						}
					}, new SdFailureBlock() {

						@Override
						public Void call() throws Exception {

							err.setValue(getArgument());

							return null;
						}
					});

		} else {

			final SdDriveDocumentManager ddmgr = DvmDriveManager
					.getInstance().getDocumentManagerByDriveId(driveId);

			// A missing or discarded document manager means no local copy of the drive can be
			// used, so the document is taken from the server instead.
			if (ddmgr == null
					|| ddmgr.getManagedObjectContextManager().isDiscarded()) {

				// download data
				{
					SdGetMaintenanceInfoParams params = new SdGetMaintenanceInfoParams();
					params.setRequestCanceller(canceller);

					SdGetMaintenanceInfoResult result = cloudSrv
							.executeGetMaintenanceInfoWithParams(params);

					// A cancellation during the maintenance check is reported as a generic error
					// before any download starts.
					if (canceller != null && canceller.isCancel()) {
						callFailure(failure, new SdError(
								DvmErrCode.UnkownError));
						return;
					}

					// A missing answer to the maintenance check is treated the same as
					// maintenance.
					if (result == null || result.isUnderMaintenance) {
						maintenanceResponse = new HashMap<String, Object>();
						if (result != null) {
							maintenanceResponse.put("maintMessage",
									result.maintMessage);
						}
						err.setValue(new SdError(
								DvmErrCode.ServerMaintenanceError));
					} else {

						SdGetDocumentDataParams dataParams = new SdGetDocumentDataParams();
						dataParams.documentId = docId;
						dataParams.setRequestCanceller(canceller);

						SdFileResult result2 = (SdFileResult) cloudSrv
								.executeWithAutoLoginFor(
										"executeGetDocumentDataWithParams",
										dataParams);
						// A null result2 means no response, so an error is reported.
						if (result2 != null) {
							// Zero is success; a success that carries no file, or a file that no
							// longer exists, leaves both holders empty, so the caller gets success
							// with a null document id.
							if (result2.errorCode == 0) {

								if (result2.file != null
										&& result2.file.exists() == true) {

									// The import runs before the downloaded archive is deleted
									// below, and works from its own extracted temp file.
									importDocumentInArchive(result2.file,
											pddmgr, new SdSuccessBlock() {
												@Override
												public Void call()
														throws Exception {
													Map<String, Object> map = getArgument();
													String _docId = (String) map
															.get("documentId");
													newDocId.setValue(_docId);
													return null;
												}
											}, new SdFailureBlock() {
												@Override
												public Void call()
														throws Exception {
													err.setValue(getArgument());
													return null;
												}
											});
									result2.file.delete(); // finally remove
															// downloaded file
								}

							} else if (result2.errorCode == -100) {
								// Server error codes map one-to-one to DvmErrCode values, the same
								// way as in downloadDocumentThumbnail; any other nonzero code
								// becomes ServerError.
								err.setValue(new SdError(
										DvmErrCode.NetworkError));
							} else if (result2.errorCode == 11001) {
								err.setValue(new SdError(DvmErrCode.NotLoginError));
							} else if (result2.errorCode == 11004) {
								err.setValue(new SdError(
										DvmErrCode.DocumentNotFoundError));
							} else if (result2.errorCode == 11007) {
								err.setValue(new SdError(
										DvmErrCode.DriveAccessDeniedError));
							} else if (result2.errorCode == 11008) {
								err.setValue(new SdError(
										DvmErrCode.OperationDeniedError));
							} else if (result2.errorCode == 11009) {
								err.setValue(new SdError(
										DvmErrCode.TrafficQuotaExceedError));
							} else if (result2.errorCode == 11010) {
								err.setValue(new SdError(
										DvmErrCode.LicenseExpiryDateError));
							} else if (result2.errorCode == 11011) {
								err.setValue(new SdError(
										DvmErrCode.DriveAlreadyDeletedError));
							} else {
								err.setValue(new SdError(
										DvmErrCode.ServerError));
							}
						} else {
							err.setValue(new SdError(DvmErrCode.UnkownError));
						}

					}
				}

			} else {

				// The copy into the private drive starts only inside the success block, after the
				// contents have been fetched through the drive's manager.
				ddmgr.getDocumentContents(docId, canceller, cloudSrv,
						new SdSuccessBlock() {

							@Override
							public Void call() throws Exception {

								ddmgr.copyDocument(docId, pddmgr,
										new ArrayList<String>(), true, false,
										new SdSuccessBlock() {
											@Override
											public Void call() throws Exception {

												// A missing map or id leaves newDocId null, so the
												// caller still gets success with a null
												// "documentId".
												Map<String, Object> map = getArgument();
												if (map != null) {
													String _docId = (String) map
															.get("documentId");
													if (_docId != null) {
														newDocId.setValue(_docId);
													}
												}

												return null;
											}
										}, new SdFailureBlock() {

											@Override
											public Void call() throws Exception {

												err.setValue(getArgument());

												return null;
											}
										});

								return null;
							}
						}, new SdFailureBlock() {

							@Override
							public Void call() throws Exception {

								err.setValue(getArgument());

								return null;
							}
						});
			}
		}

		// An error recorded by any branch takes precedence over a document id.
		if (err.getValue() != null) {
			callFailure(failure, err.getValue());
		} else {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("documentId", newDocId.getValue());

			callSuccess(success, result);
		}

	}

	/**
	 * Downloads a thumbnail, copies it into the cache file from thumbnailFileFrom, deletes the
	 * downloaded temp file and reports the cached path under "thumbnailPath". Unlike
	 * getDocumentContents, it makes no maintenance check and takes no canceller.
	 */
	public void downloadDocumentThumbnail(final String driveId,
			final String docId, final SdSuccessBlock success,
			final SdFailureBlock failure) {

		String userId = null;
		if (m_drivemap == null) {
			updateContext();
		}

		Map<String, Map<String, Object>> map = null;
		Map<String, Object> urimap = null;
		synchronized (this) {
			userId = m_userId;
			map = m_drivemap;
			urimap = m_urimap;
		}

		SdCloudServiceContext cloudctx = newCloudServiceContextFromDriveId(
				driveId, map, urimap, userId);
		SdCloudService cloudSrv = new SdCloudService(cloudctx);

		SdPrivateDriveManager sdPdmgr = SdPrivateDriveManager.getInstance();
		String pid = sdPdmgr.getCurrentPrivateId();

		if (userId == null
				|| userId.equals(sdPdmgr.getUserIdFromPrivateId(pid)) == false) {
			callFailure(failure, new SdError(DvmErrCode.UnkownError));
			return;
		}

		Map<String, Object> result = new HashMap<String, Object>();
		final Mutable<SdError> err = new Mutable<SdError>(null);

		SdFileResult tmpResult;

		SdGetDocumentThumbnailParams params = new SdGetDocumentThumbnailParams();
		params.documentId = docId;
		params.revision = null;

		tmpResult = (SdFileResult) cloudSrv.executeWithAutoLoginFor(
				"executeGetDocumentThumbnailWithParams", params);

		if (tmpResult != null) {
			if (tmpResult.errorCode == 0) {

				// A success result without a file counts as a server error here, unlike in
				// getDocumentContents.
				if (tmpResult.file != null) {
					// A given drive and document always map to the same cache file name, which
					// getDocumentIconImagePath later looks up.
					File thumbf = thumbnailFileFrom(driveId, docId, userId);
					CmUtils.copyFile(tmpResult.file, thumbf);
					result.put("thumbnailPath", thumbf.getAbsolutePath());
					tmpResult.file.delete();
				} else {
					err.setValue(new SdError(DvmErrCode.ServerError));
				}

			} else if (tmpResult.errorCode == -100) {
				err.setValue(new SdError(DvmErrCode.NetworkError));
			} else if (tmpResult.errorCode == 11001) {
				err.setValue(new SdError(DvmErrCode.NotLoginError));
			} else if (tmpResult.errorCode == 11004) {
				err.setValue(new SdError(DvmErrCode.DocumentNotFoundError));
			} else if (tmpResult.errorCode == 11007) {
				err.setValue(new SdError(DvmErrCode.DriveAccessDeniedError));
			} else if (tmpResult.errorCode == 11008) {
				err.setValue(new SdError(DvmErrCode.OperationDeniedError));
			} else if (tmpResult.errorCode == 11009) {
				err.setValue(new SdError(DvmErrCode.TrafficQuotaExceedError));
			} else if (tmpResult.errorCode == 11010) {
				err.setValue(new SdError(DvmErrCode.LicenseExpiryDateError));
			} else if (tmpResult.errorCode == 11011) {
				err.setValue(new SdError(DvmErrCode.DriveAlreadyDeletedError));
			} else {
				err.setValue(new SdError(DvmErrCode.ServerError));
			}
		} else {
			err.setValue(new SdError(DvmErrCode.UnkownError));
		}

		if (err.getValue() != null) {
			callFailure(failure, err.getValue());
		} else {
			callSuccess(success, result);
		}
	}

	/**
	 * Reads the downloaded archive entry by entry. "meta.json" supplies the JSON metadata whose
	 * "title" names the imported document, "contents" is streamed to a temp file, and "search.xml"
	 * is only logged; other entries are ignored. Each entry is checked against the CRC stored for
	 * it, where -1 means none is recorded. The import needs both the metadata and the contents.
	 */
	private void importDocumentInArchive(final File archiveFile,
			final SdPrivateDriveDocumentManager pddmgr,
			final SdSuccessBlock success, final SdFailureBlock failure) {

		// The single error reported for every failure in this method, whatever its cause.
		SdError _err = new SdError(DvmErrCode.DocumentNotRetrievedError);
		JSONObject jmeta = null;
		File contentsFile = null;

		ZipFile zipfile = null;
		try {
			zipfile = new ZipFile(archiveFile);

			Enumeration<? extends ZipEntry> enumEntries = zipfile.entries();
			while (enumEntries.hasMoreElements()) {
				ZipEntry zipEntry = enumEntries.nextElement();

				String name = zipEntry.getName();

				if (name.equals("meta.json")) {
					// meta.json
					CheckedInputStream in = new CheckedInputStream(
							zipfile.getInputStream(zipEntry), new CRC32());

					String meta = SdUtils.readStreamAsString(in);
					in.close();

					// The CheckedInputStream value covers only the bytes read through it, so it is
					// compared after the entry has been read.
					if (zipEntry.getCrc() != -1
							&& zipEntry.getCrc() != in.getChecksum().getValue()) {
						CmLog.error("CRC Error %s", name);
						callFailure(failure, _err);
					}
					String shortMeta = meta;
					// Caps the logged text: a 300-character meta logs only its first 254
					// characters.
					if (meta.length() > 255) {
						shortMeta = meta.substring(0, 255 - 1);
					}
					CmLog.debug("archive data:%s %s", name, shortMeta);

					jmeta = new JSONObject(meta);

				} else if (name.equals("contents")) {

					// contents
					if (contentsFile == null) {
						contentsFile = File.createTempFile(
								"mmj.sd.drivedocumentmanager.contents.", ".tmp",
								SdUtils.getTempDir());
						FileOutputStream out = new FileOutputStream(
								contentsFile, false);
						CheckedInputStream in = new CheckedInputStream(
								zipfile.getInputStream(zipEntry), new CRC32());

						// Copies in 8 KB chunks, so the contents are never held in memory as a
						// whole.
						byte[] buffer = new byte[8192];
						int length;
						while ((length = in.read(buffer)) != -1) {
							out.write(buffer, 0, length);
						}
						in.close();
						out.flush();
						out.close();

						if (zipEntry.getCrc() != -1
								&& zipEntry.getCrc() != in.getChecksum()
										.getValue()) {
							CmLog.error("CRC Error %s", name);
							callFailure(failure, _err);

						}
					}

				} else if (name.equals("search.xml")) {

					// search
					CheckedInputStream in = new CheckedInputStream(
							zipfile.getInputStream(zipEntry), new CRC32());

					String search = SdUtils.readStreamAsString(in);
					in.close();

					if (zipEntry.getCrc() != -1
							&& zipEntry.getCrc() != in.getChecksum().getValue()) {
						CmLog.error("CRC Error %s", name);
						callFailure(failure, _err);
					}
					CmLog.debug("archive data:%s %s", name, search);

				}

			}

			// Both parts are required: the title comes from the metadata and the bytes from the
			// contents.
			if (jmeta == null || contentsFile == null) {
				callFailure(failure, _err);
				return;
			}

			// "title" is read with JSONObject.get, which throws when the key is absent; that case
			// ends in the catch and is reported as the same error.
			pddmgr.importDocumentBinaryToStorage(contentsFile.getAbsolutePath(),
					(String) jmeta.get("title"), Collections.emptyList(),
					true, success, failure);

		} catch (Exception e) {
			e.printStackTrace();
			callFailure(failure, _err);
		} finally {
			// Errors while closing the archive are ignored.
			if (zipfile != null) {
				try {
					zipfile.close();
				} catch (IOException e) {
				}
			}
			// The temp file is deleted only after the import call has returned, so the import must
			// have finished reading it by then.
			if (contentsFile != null) {
				contentsFile.delete();
			}
		}

	}

	/**
	 * Asks the cloud service for the user's drive entries. All three fields are replaced at once
	 * under the lock, but only when the answer has no error code, carries a list, a URI map and a
	 * user id, and that user id matches the stored settings. Any failed or mismatched answer keeps
	 * the previous state, and exceptions are only logged.
	 */
	public void updateContext() {

		try {

			CsDCUserInfoSettings settings = CsDCUserInfoSettings
					.getInstanceFromSystemSettings();
			final CsDCUserInfo userInfo = settings.getUserInfo();
			CsGetDriveEntryInfoParam params = new CsGetDriveEntryInfoParam();
			CsGetDriveEntryInfoResponse response = CsCloudService
					.executeGetDriveEntryInfoWithParam(params);

			if (response != null
					&& response.errorCode == 0
					&& response.list != null && response.urimap != null
					&& response.uid != null
					&& response.uid.equals(userInfo.userId) == true) {

				synchronized (this) {

					Map<String, Map<String, Object>> drivemap = new HashMap<String, Map<String, Object>>();

					// Each entry is stored under its "id"; a private entry is also stored under
					// the private key, and if several entries are marked private, the last one
					// wins.
					for (Map<String, Object> driveEntry : response.list) {
						String key = (String) driveEntry.get("id");
						boolean isPrivate = CmUtils.toBool(driveEntry
								.get("isPrivate"));
						drivemap.put(key, driveEntry);
						if (isPrivate) {
							drivemap.put(MMJ_SD_DOCPROXY_PRIVATE_URIKEY,
									driveEntry);
						}
					}

					m_drivemap = drivemap;
					m_urimap = response.urimap;
					m_userId = response.uid;
				}
			}

		} catch (Exception e) {
			CmLog.error(e, "[SdShareViewDocumentProxy] :: ERROR updateContext:");
		}

		return;

	}

	/**
	 * Builds a service context for the drive. For a known drive id, the home directory and
	 * maintenance text are resolved through the URI map. A null drive id uses the private entry
	 * and also sets the user id and that drive's id. An unknown drive or a null map leaves only
	 * the drive id given to the constructor.
	 */
	private SdCloudServiceContext newCloudServiceContextFromDriveId(
			final String driveId,
			final Map<String, Map<String, Object>> drivemap,
			final Map<String, Object> urimap, final String userId) {

		SdCloudServiceContext ret = new SdCloudServiceContext(driveId);

		if (drivemap != null) {
			if (driveId != null) {
				Map<String, Object> driveEntryMap = drivemap.get(driveId);
				if (driveEntryMap != null) {
					// urimap comes from the same refresh as drivemap, so it is non-null whenever
					// drivemap is.
					ret.setHomeDir((String) urimap.get(driveEntryMap
							.get("homeUriKey")));
					ret.setMaintenanceText((String) urimap.get(driveEntryMap
							.get("mainteUriKey")));
				}
			} else {

				Map<String, Object> driveEntryMap = drivemap
						.get(MMJ_SD_DOCPROXY_PRIVATE_URIKEY);
				if (driveEntryMap != null) {
					ret.setUserId(userId);
					ret.setDriveId((String) driveEntryMap.get("id"));
					ret.setHomeDir((String) urimap.get(driveEntryMap
							.get("homeUriKey")));
					ret.setMaintenanceText((String) urimap.get(driveEntryMap
							.get("mainteUriKey")));
				}

			}
		}
		return ret;
	}

	/**
	 * Hands the result map to the block and runs it; a null block is skipped, and exceptions
	 * thrown by the block are logged and not passed on.
	 */
	private void callSuccess(final SdSuccessBlock success,
			final Map<String, Object> result) {
		if (success == null) {
			return;
		}

		success.setArgument(result);
		try {
			success.call();
		} catch (Exception e) {
			CmLog.error(
					"[SdDriveDocumentManager] :: ERROR callSuccess: %s",
					e.getMessage());
		}
		return;
	}

	/**
	 * Passes the error to the block the same way callSuccess passes results: a null block is
	 * skipped and its exceptions are logged.
	 */
	private static void callFailure(SdFailureBlock failure, SdError error) {
		if (failure == null) {
			return;
		}

		failure.setArgument(error);
		try {
			failure.call();
		} catch (Exception e) {
			CmLog.error(
					"[SdShareViewDocumentProxy] :: ERROR failureCall: %s",
					e.getMessage());
		}
		return;
	}

}
