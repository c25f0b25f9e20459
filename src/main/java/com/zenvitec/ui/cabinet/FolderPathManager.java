/*
 * Builds and refreshes a one-line breadcrumb row inside a HorizontalScrollView. The row holds an
 * icon, fixed TextView segments separated by separator texts, and a container of per-tag labels.
 * The constructor creates every view once and attaches the row to the scroll view. Each updateView
 * call then picks which segments are shown, along with their text and the CabinetTreeItem kept in
 * each clickable segment's view tag, based on the item's type. A click on a segment or tag label
 * reads that stored item and passes it to onFolderItemClick and then onFolderOpened, in that
 * order.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.bean.DvmTagBean;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.sd.SdDriveDocumentManager;

import java.util.ArrayList;

/**
 * Each instance owns one row of views, created in the constructor and reused by every updateView
 * call rather than rebuilt.
 */
public class FolderPathManager {

	/**
	 * One entry in the tag part of the breadcrumb. It shows a name, then a separator unless it is
	 * the last entry, then an extra empty TextView. Clicking the name sends the entry's own item
	 * to both listeners.
	 */
	class TagLabel extends LinearLayout {

		public TagLabel(final Context context, final CabinetTreeItem folderInfo, int tagColor, boolean isLastTag) {
			super(context);
			setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

			TextView text = new TextView(context);
			{
				text.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, CabinetDef.TAG_LIST_ICON_SIZE));
				// The label shows the tag id of the item built for this tag prefix, so the text is
				// the last tag of that prefix.
				text.setText(folderInfo.getTagId());
				text.setTextColor(Color.DKGRAY);
				text.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0, 0);
				text.setGravity(Gravity.CENTER_VERTICAL);
				text.setClickable(false);
			}

			// This listener captures folderInfo directly, unlike the fixed segments, which read
			// their item from the view tag at click time.
			text.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					_folderClickListener.onFolderItemClick(folderInfo);
					_folderChangeEventListener.onFolderOpened(folderInfo);
				}
			});

			addView(text);

			// updateView passes isLastTag true only for the final tag, so the row never ends with
			// a dangling separator.
			if ( ! isLastTag) {
				TextView inequalityText = new TextView(context);
				{
					inequalityText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, CabinetDef.TAG_LIST_ICON_SIZE));
					inequalityText.setText(">");
					inequalityText.setTextColor(Color.LTGRAY);
					inequalityText.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0, 0);
					inequalityText.setGravity(Gravity.CENTER_VERTICAL);
					inequalityText.setClickable(false);
				}

				addView(inequalityText);
			}


			// This third child gets no text or color here; it only takes part in the horizontal
			// layout after the name and separator.
			TextView grayColorText = new TextView(context);
			{
				grayColorText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, CabinetDef.TAG_LIST_ICON_SIZE));
				grayColorText.setGravity(Gravity.CENTER_VERTICAL);
			}


			addView(grayColorText);
			// Centres the children vertically within the MATCH_PARENT height taken from the row.
			setGravity(Gravity.CENTER_VERTICAL);
		}
	}

	private Context _context;
	/**
	 * The item passed to the most recent updateView call, stored before the type switch runs.
	 */
	private CabinetTreeItem _currentFolder;

	/**
	 * Every navigation click calls this listener first and then _folderChangeEventListener with
	 * the same item.
	 */
	private FolderTreeViewFragment.OnFolderClickListener _folderClickListener;
	private FolderTreeChangeEventListener _folderChangeEventListener;

	/**
	 * Leading icon. Its image and alpha are set by updateView per item type.
	 */
	private ImageView _folderPathIcon;

	/**
	 * The segments below appear left to right in field order. Each clickable segment has its
	 * CabinetTreeItem stored in its view tag by updateView, and each separator follows the segment
	 * before it.
	 */
	private TextView _CRBoxOldText;
	private TextView _CRBoxOldInequalityText;

	private TextView _driveParentText;
	private TextView _driveParentInequalityText;
	private TextView _folderPathText;
	private TextView _folderPathInequalityText;
	private TextView _folderEndText;

	/**
	 * Holds the TagLabel entries. It is emptied at the start of every updateView call and refilled
	 * only for LOCAL_FOLDER and SHARED_DRIVE_FOLDER.
	 */
	private LinearLayout _tagList;

	/**
	 * Root of the row, kept so setVisibilty can show or hide everything at once.
	 */
	private View _view;

	/**
	 * The order of the addView calls fixes the left-to-right order of the segments. The scroll
	 * view must not already have a child, because a HorizontalScrollView accepts only one direct
	 * child and throws otherwise.
	 */
	public FolderPathManager(HorizontalScrollView scrollView, final Context context,
							 FolderTreeViewFragment.OnFolderClickListener folderClickListener,
							 FolderTreeChangeEventListener folderChangeEventListener) {
		super();

		_context = context;
		_folderClickListener = folderClickListener;
		_folderChangeEventListener = folderChangeEventListener;

		LinearLayout layout = new LinearLayout(_context);
		layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		_folderPathIcon = new ImageView(_context);
		{
			_folderPathIcon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			_folderPathIcon.setPadding(0, 0, CabinetDef.FOLDER_PATH_PADDING_SIZE, 0);

			// Android applies setMaxWidth and setMaxHeight only when adjustViewBounds is true,
			// which is why the next lines set it.
			_folderPathIcon.setMaxWidth(CabinetDef.FOLDER_PATH_ICON_SIZE);
			_folderPathIcon.setMaxHeight(CabinetDef.FOLDER_PATH_ICON_SIZE);
			_folderPathIcon.setAdjustViewBounds(true);
		}

		layout.addView(_folderPathIcon);


		_CRBoxOldText = new TextView(_context);
		{
			_CRBoxOldText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			_CRBoxOldText.setPadding(0, 0, 0, 0);
			_CRBoxOldText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			_CRBoxOldText.setTextColor(Color.DKGRAY);
		}

		// The item is read from the view tag at click time, so the listener always uses whatever
		// the latest updateView stored there.
		_CRBoxOldText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CabinetTreeItem folderInfo = (CabinetTreeItem)v.getTag();
				
				// Navigates only when the stored item is of type CRBOX_OLD. updateView stores
				// CRBOXOLD_FOLDER_INFO here whenever this segment is shown.
				if (folderInfo.getType() != CabinetTreeItem.Type.CRBOX_OLD) {
					return;
				}

				_folderClickListener.onFolderItemClick(folderInfo);
				_folderChangeEventListener.onFolderOpened(folderInfo);
			}
		});

		layout.addView(_CRBoxOldText);


		_CRBoxOldInequalityText = new TextView(_context);
		{
			_CRBoxOldInequalityText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			_CRBoxOldInequalityText.setPadding(0, 0, 0, 0);
			_CRBoxOldInequalityText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			_CRBoxOldInequalityText.setTextColor(Color.LTGRAY);
		}

		layout.addView(_CRBoxOldInequalityText);


		_driveParentText = new TextView(_context);
		{
			_driveParentText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			_driveParentText.setPadding(0, 0, 0, 0);
			_driveParentText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			_driveParentText.setTextColor(Color.DKGRAY);
		}

		// This segment holds either CRBOX_FOLDER_INFO or the parent of a drive item. Navigation
		// happens only for SHARED_DRIVE_PARENT, CRBOX or CRBOX_YEAR items, and any other type is
		// ignored.
		_driveParentText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CabinetTreeItem folderInfo = (CabinetTreeItem)v.getTag();
				
				if ( ! (folderInfo.getType() == CabinetTreeItem.Type.SHARED_DRIVE_PARENT ||
						folderInfo.getType() == CabinetTreeItem.Type.CRBOX ||
						folderInfo.getType() == CabinetTreeItem.Type.CRBOX_YEAR)) {
					return;
				}
				
				_folderClickListener.onFolderItemClick(folderInfo);
				_folderChangeEventListener.onFolderOpened(folderInfo);
			}
		});

		layout.addView(_driveParentText);


		_driveParentInequalityText = new TextView(_context);
		{
			_driveParentInequalityText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			_driveParentInequalityText.setPadding(0, 0, 0, 0);
			_driveParentInequalityText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			_driveParentInequalityText.setTextColor(Color.LTGRAY);
		}

		layout.addView(_driveParentInequalityText);


		_folderPathText = new TextView(_context);
		{
			_folderPathText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			_folderPathText.setPadding(0, 0, 0, 0);
			_folderPathText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			_folderPathText.setTextColor(Color.DKGRAY);
		}

		// A LOCAL_ROOT item is replaced by the CABINET_ROOT_FOLDER_INFO constant before being
		// passed on. Drive-type items are passed as stored, and any other stored type causes no
		// navigation.
		_folderPathText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CabinetTreeItem folderInfo = (CabinetTreeItem)v.getTag();

				if (folderInfo.getType() == CabinetTreeItem.Type.LOCAL_ROOT) {
					_folderClickListener.onFolderItemClick(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
					_folderChangeEventListener.onFolderOpened(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
				} else if (folderInfo.getType() == CabinetTreeItem.Type.SHARED_DRIVE ||
						folderInfo.getType() == CabinetTreeItem.Type.CRBOX_CLASS ||
						folderInfo.getType() == CabinetTreeItem.Type.SHARED_DRIVE_OWN ||
						folderInfo.getType() == CabinetTreeItem.Type.SHARED_DRIVE_INVITED ||
						folderInfo.getType() == CabinetTreeItem.Type.CRBOX_CLASS) {
					_folderClickListener.onFolderItemClick(folderInfo);
					_folderChangeEventListener.onFolderOpened(folderInfo);
				}
			}
		});

		layout.addView(_folderPathText);


		_folderPathInequalityText = new TextView(_context);
		{
			_folderPathInequalityText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			_folderPathInequalityText.setPadding(0, 0, 0, 0);
			_folderPathInequalityText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			_folderPathInequalityText.setTextColor(Color.LTGRAY);
		}

		layout.addView(_folderPathInequalityText);


		_folderEndText = new TextView(_context);
		{
			_folderEndText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			_folderEndText.setPadding(0, 0, 0, 0);
			_folderEndText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			_folderEndText.setTextColor(Color.DKGRAY);
		}

		layout.addView(_folderEndText);


		_tagList = new LinearLayout(_context);
		{
			_tagList.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}

		layout.addView(_tagList);


		// Attaches the finished row as the single child of the scroll view.
		scrollView.addView(layout);

		_view = (View)layout;

	}



	/**
	 * Clears the tag labels and resets the icon alpha, then sets visibility, text and view tags
	 * for each segment according to the item's type. Segments whose visibility a case does not set
	 * keep whatever the previous call left. For the group-aware types, the drive-parent segment
	 * shows CRBOX_FOLDER_INFO when the drive's group id equals the active group id. It shows
	 * CRBOXOLD_FOLDER_INFO followed by the parent item when the ids differ, and only the parent
	 * item when the drive has no group. Call this on the UI thread, because it touches views
	 * directly.
	 */
	public void updateView(CabinetTreeItem folderInfo) {

		try {
			_currentFolder = folderInfo;
			_tagList.removeAllViews();
			// Only the CRBOX_OLD case dims the icon, so the alpha is restored here on every call
			// before the switch runs.
			_folderPathIcon.setAlpha(1f);

			CabinetTreeItem.Type Type = folderInfo.getType();
			switch (Type) {

				case LOCAL_ROOT:
					_CRBoxOldText.setVisibility(View.GONE);
					_CRBoxOldInequalityText.setVisibility(View.GONE);
					_driveParentText.setVisibility(View.GONE);
					_driveParentInequalityText.setVisibility(View.GONE);
					_folderPathText.setVisibility(View.GONE);
					_folderPathInequalityText.setVisibility(View.GONE);
					_folderEndText.setVisibility(View.VISIBLE);

					_folderPathIcon.setImageResource(R.drawable.design1_tree_thumb_mydrive);

					_folderEndText.setText(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO.getTagId());
					break;

				// Renders the root segment, a separator, then one TagLabel per tag of the folder.
				case LOCAL_FOLDER:
					_CRBoxOldText.setVisibility(View.GONE);
					_CRBoxOldInequalityText.setVisibility(View.GONE);
					_driveParentText.setVisibility(View.GONE);
					_driveParentInequalityText.setVisibility(View.GONE);
					_folderPathText.setVisibility(View.VISIBLE);
					_folderPathInequalityText.setVisibility(View.VISIBLE);
					_folderEndText.setVisibility(View.GONE);

					_folderPathIcon.setImageResource(R.drawable.cabinet_tree_thumb_folder);

					_folderPathText.setText(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO.getTagId());
					_folderPathText.setTag((FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO));
					_folderPathInequalityText.setText(" > ");


					// Tag metadata for local folders comes from this manager, fetched once before
					// the loop.
					DvmDocumentManager docManager = DvmDriveManager.getInstance().getDvmDocumentManager( null );
					ArrayList<String> tags = new ArrayList<String>();

					// The loop builds cumulative prefixes. For tags [a, b, c] it adds labels for
					// [a], [a, b] and [a, b, c], so clicking the second label opens the folder for
					// a then b.
					for (String tagId : folderInfo.getTags()) {
						DvmTagBean tagBean = docManager.getTag( tagId );

						tags.add(tagId);
						// With three tags the list sizes run 1, 2 and 3, so only the third label
						// is marked last and drawn without a separator.
						boolean isLastTag = (tags.size() == folderInfo.getTags().size());

						TagLabel tag = new TagLabel(_context, CabinetTreeItem.createFromTags(tags), tagBean.getColor(), isLastTag);
						_tagList.addView(tag);
					}
					break;

				// Shows the drive-parent segment, the drive-parent separator and the end text. The
				// CRBOX_OLD pair is shown or hidden inside the group branches below.
				case SHARED_DRIVE_OWN:
					_driveParentText.setVisibility(View.VISIBLE);
					_driveParentInequalityText.setVisibility(View.VISIBLE);
					_folderPathText.setVisibility(View.GONE);
					_folderPathInequalityText.setVisibility(View.GONE);
					_folderEndText.setVisibility(View.VISIBLE);

					_folderPathIcon.setImageResource(R.drawable.design1_tree_thumb_mydrive);

					String ownDriveId = folderInfo.getDriveId();
					String ownDriveGroupId = DvmDriveManager.getInstance().getGroupIdFromDriveId(ownDriveId);

					// The null check comes first because equals is called on the group id. A null
					// active group id makes equals return false, which takes the else branch.
					if (ownDriveGroupId != null) {
						if (ownDriveGroupId.equals(CabinetUtils.getActiveGroupId())) {
							_CRBoxOldText.setVisibility(View.GONE);
							_CRBoxOldInequalityText.setVisibility(View.GONE);

							CabinetTreeItem CRBoxFolder = FolderTreeViewFragment.CRBOX_FOLDER_INFO;
							_driveParentText.setText(CRBoxFolder.getTagId());
							_driveParentText.setTag(CRBoxFolder);
							_driveParentInequalityText.setText(" > ");
						} else {
							_CRBoxOldText.setVisibility(View.VISIBLE);
							_CRBoxOldInequalityText.setVisibility(View.VISIBLE);

							CabinetTreeItem CRBoxOldFolder = FolderTreeViewFragment.CRBOXOLD_FOLDER_INFO;
							_CRBoxOldText.setText(CRBoxOldFolder.getTagId());
							_CRBoxOldText.setTag(CRBoxOldFolder);
							_CRBoxOldInequalityText.setText(" > ");

							// When the group differs from the active one, the path becomes
							// CRBOXOLD_FOLDER_INFO, then this item's parent, then the item itself.
							CabinetTreeItem driveFolder = folderInfo.getParent();
							_driveParentText.setText(driveFolder.getTagId());
							_driveParentText.setTag(driveFolder);
							_driveParentInequalityText.setText(" > ");
						}
					} else {
						_CRBoxOldText.setVisibility(View.GONE);
						_CRBoxOldInequalityText.setVisibility(View.GONE);

						CabinetTreeItem driveFolder = folderInfo.getParent();
						_driveParentText.setText(driveFolder.getTagId());
						_driveParentText.setTag(driveFolder);
						_driveParentInequalityText.setText(" > ");
					}

					_folderEndText.setText(folderInfo.getTagId());
					break;

				// Shows only the end text, using the label name rather than the tag id used by the
				// other cases.
				case SHARED_DRIVE_INVITED:
					_CRBoxOldText.setVisibility(View.GONE);
					_CRBoxOldInequalityText.setVisibility(View.GONE);
					_driveParentText.setVisibility(View.GONE);
					_driveParentInequalityText.setVisibility(View.GONE);
					_folderPathText.setVisibility(View.GONE);
					_folderPathInequalityText.setVisibility(View.GONE);
					_folderEndText.setVisibility(View.VISIBLE);

					_folderPathIcon.setImageResource(R.drawable.design1_tree_thumb_drive_invited);

					_folderEndText.setText(folderInfo.getLabelName());
					break;

				// Both types share the group-aware path. The icon is chosen here too, but with a
				// group it is set asynchronously, so the previous image stays until the thread
				// finishes.
				case SHARED_DRIVE:
				case CRBOX_CLASS:
					_driveParentText.setVisibility(View.VISIBLE);
					_driveParentInequalityText.setVisibility(View.VISIBLE);
					_folderPathText.setVisibility(View.GONE);
					_folderPathInequalityText.setVisibility(View.GONE);
					_folderEndText.setVisibility(View.VISIBLE);


					String driveid = folderInfo.getDriveId();
					
					String groupId = DvmDriveManager.getInstance().getGroupIdFromDriveId(driveid);
					if (groupId != null) {
						// The icon depends on the drive's admin state, which is looked up off the UI thread
						new Thread(new Runnable() {
							public void run() {
								final int icon;
								
								// The && short-circuits, so getDriveById is not called when the
								// feature is unavailable. Only an available feature together with
								// admin status gives the mydrive icon.
								if (NtFeatureManager.getInstance().isAvailable(NtFeature.EditClassBoxMember) &&
										DvmDriveManager.getInstance().getDriveById(driveid).isAdmin()) {
									icon = R.drawable.design1_tree_thumb_mydrive;
								} else {
									icon = R.drawable.design1_tree_thumb_drive;
								}

								// The result is posted back because Android views may only be
								// changed from the UI thread.
								CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
									public void run() {
										_folderPathIcon.setImageResource(icon);
									}
								});
							}
						}).start();

						if (groupId.equals(CabinetUtils.getActiveGroupId())) {
							_CRBoxOldText.setVisibility(View.GONE);
							_CRBoxOldInequalityText.setVisibility(View.GONE);

							CabinetTreeItem CRBoxFolder = FolderTreeViewFragment.CRBOX_FOLDER_INFO;
							_driveParentText.setText(CRBoxFolder.getTagId());
							_driveParentText.setTag(CRBoxFolder);
							_driveParentInequalityText.setText(" > ");
						} else {
							_CRBoxOldText.setVisibility(View.VISIBLE);
							_CRBoxOldInequalityText.setVisibility(View.VISIBLE);

							CabinetTreeItem CRBoxOldFolder = FolderTreeViewFragment.CRBOXOLD_FOLDER_INFO;
							_CRBoxOldText.setText(CRBoxOldFolder.getTagId());
							_CRBoxOldText.setTag(CRBoxOldFolder);
							_CRBoxOldInequalityText.setText(" > ");

							CabinetTreeItem driveFolder = folderInfo.getParent();
							_driveParentText.setText(driveFolder.getTagId());
							_driveParentText.setTag(driveFolder);
							_driveParentInequalityText.setText(" > ");
						}
					} else {
                        // Without a group no admin lookup is made, and the plain drive icon is set
                        // immediately.
                        _folderPathIcon.setImageResource(R.drawable.design1_tree_thumb_drive);
						_CRBoxOldText.setVisibility(View.GONE);
						_CRBoxOldInequalityText.setVisibility(View.GONE);

						CabinetTreeItem driveFolder = folderInfo.getParent();
						_driveParentText.setText(driveFolder.getTagId());
						_driveParentText.setTag(driveFolder);
						_driveParentInequalityText.setText(" > ");
					}

					_folderEndText.setText(folderInfo.getTagId());
					break;

				// The path ends with the drive root, its separator and the tag labels. The end
				// text is hidden, because the last tag label names the current folder.
				case SHARED_DRIVE_FOLDER:
					_driveParentText.setVisibility(View.VISIBLE);
					_driveParentInequalityText.setVisibility(View.VISIBLE);
					_folderPathText.setVisibility(View.VISIBLE);
					_folderPathInequalityText.setVisibility(View.VISIBLE);
					_folderEndText.setVisibility(View.GONE);

					_folderPathIcon.setImageResource(R.drawable.cabinet_tree_thumb_folder);

					String folderdriveId = folderInfo.getDriveId();
					// Both the drive-parent text and the folder-path segment are derived from this
					// drive root, not from the folder itself.
					CabinetTreeItem driveRoot = folderInfo.getDriveRoot();
					String folderGroupId = DvmDriveManager.getInstance().getGroupIdFromDriveId(folderdriveId);

					if (folderGroupId != null) {
						if (folderGroupId.equals(CabinetUtils.getActiveGroupId())) {
							_CRBoxOldText.setVisibility(View.GONE);
							_CRBoxOldInequalityText.setVisibility(View.GONE);

							CabinetTreeItem CRBoxFolder = FolderTreeViewFragment.CRBOX_FOLDER_INFO;
							_driveParentText.setText(CRBoxFolder.getTagId());
							_driveParentText.setTag(CRBoxFolder);
							_driveParentInequalityText.setText(" > ");
						} else {
							_CRBoxOldText.setVisibility(View.VISIBLE);
							_CRBoxOldInequalityText.setVisibility(View.VISIBLE);

							CabinetTreeItem CRBoxOldFolder = FolderTreeViewFragment.CRBOXOLD_FOLDER_INFO;
							_CRBoxOldText.setText(CRBoxOldFolder.getTagId());
							_CRBoxOldText.setTag(CRBoxOldFolder);
							_CRBoxOldInequalityText.setText(" > ");

							CabinetTreeItem driveFolder = driveRoot.getParent();
							_driveParentText.setText(driveFolder.getTagId());
							_driveParentText.setTag(driveFolder);
							_driveParentInequalityText.setText(" > ");
						}
					} else {
						_CRBoxOldText.setVisibility(View.GONE);
						_CRBoxOldInequalityText.setVisibility(View.GONE);

						CabinetTreeItem driveFolder = driveRoot.getParent();
						_driveParentText.setText(driveFolder.getTagId());
						_driveParentText.setTag(driveFolder);
						_driveParentInequalityText.setText(" > ");
					}

					_folderPathText.setText(driveRoot.getTagId());
					_folderPathText.setTag(driveRoot);
					_folderPathInequalityText.setText(" > ");


					// Tag metadata for drive folders is looked up through the manager for this
					// drive id, not through the local document manager.
					SdDriveDocumentManager sddocManager = DvmUtil.sdDocumentManager(folderdriveId);
					ArrayList<String> sdtags = new ArrayList<String>();

					for (String tagId : folderInfo.getTags()) {
						DvmTagBean tagBean = sddocManager.getTag( tagId );

						sdtags.add(tagId);
						boolean isLastTag = (sdtags.size() == folderInfo.getTags().size());

						// Passing the drive id makes each prefix item belong to this drive, so a
						// tag click opens the folder inside the same drive.
						TagLabel tag = new TagLabel(_context, CabinetTreeItem.createFromTags(sdtags, folderdriveId), tagBean.getColor(), isLastTag);
						_tagList.addView(tag);
					}

					break;

				// Rendered as the cabinet root, a separator, then the item's tag id.
				case COPIED_SHARE:
					_CRBoxOldText.setVisibility(View.GONE);
					_CRBoxOldInequalityText.setVisibility(View.GONE);
					_driveParentText.setVisibility(View.GONE);
					_driveParentInequalityText.setVisibility(View.GONE);
					_folderPathText.setVisibility(View.VISIBLE);
					_folderPathInequalityText.setVisibility(View.VISIBLE);
					_folderEndText.setVisibility(View.VISIBLE);

					_folderPathIcon.setImageResource(R.drawable.cabinet_tree_thumb_copiedshare);

					_folderPathText.setText(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO.getTagId());
					_folderPathText.setTag((FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO));
					_folderPathInequalityText.setText(" > ");
					_folderEndText.setText(folderInfo.getTagId());
					break;

				// With no drive id, the path is the cabinet root then the template name. With a
				// drive id, a shared-drive item is built for it and used as the folder-path
				// segment after the group-aware drive-parent segment.
				case TEMPLATE:
					_folderPathText.setVisibility(View.VISIBLE);
					_folderPathInequalityText.setVisibility(View.VISIBLE);
					_folderEndText.setVisibility(View.VISIBLE);

					_folderPathIcon.setImageResource(R.drawable.cabinet_tree_thumb_template);

					String driveId = folderInfo.getDriveId();

					if (driveId == null) {
						_driveParentText.setVisibility(View.GONE);
						_driveParentInequalityText.setVisibility(View.GONE);

						_folderPathText.setText(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO.getTagId());
						_folderPathText.setTag((FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO));
						
					} else {
						_driveParentText.setVisibility(View.VISIBLE);
						_driveParentInequalityText.setVisibility(View.VISIBLE);

						// The item created for the drive provides both the folder-path segment
						// and, through getParent, the drive-parent segment.
						CabinetTreeItem driveParentTagId = CabinetTreeItem.createAsSharedDrive( driveId );
						String templateGroupId = DvmDriveManager.getInstance().getGroupIdFromDriveId(driveId);

						if (templateGroupId != null) {
							if (templateGroupId.equals(CabinetUtils.getActiveGroupId())) {
								_CRBoxOldText.setVisibility(View.GONE);
								_CRBoxOldInequalityText.setVisibility(View.GONE);
	
								CabinetTreeItem CRbox = FolderTreeViewFragment.CRBOX_FOLDER_INFO;
								_driveParentText.setText(CRbox.getTagId());
								_driveParentText.setTag(CRbox);
								_driveParentInequalityText.setText(" > ");
							} else {
								_CRBoxOldText.setVisibility(View.VISIBLE);
								_CRBoxOldInequalityText.setVisibility(View.VISIBLE);
	
								CabinetTreeItem CRBoxOld = FolderTreeViewFragment.CRBOXOLD_FOLDER_INFO;
								_CRBoxOldText.setText(CRBoxOld.getTagId());
								_CRBoxOldText.setTag(CRBoxOld);
								_CRBoxOldInequalityText.setText(" > ");
	
								CabinetTreeItem driveParent = driveParentTagId.getParent();
								_driveParentText.setText(driveParent.getTagId());
								_driveParentText.setTag(driveParent);
								_driveParentInequalityText.setText(" > ");
							}
						} else {
							_CRBoxOldText.setVisibility(View.GONE);
							_CRBoxOldInequalityText.setVisibility(View.GONE);

							CabinetTreeItem driveParent = driveParentTagId.getParent();
							_driveParentText.setText(driveParent.getTagId());
							_driveParentText.setTag(driveParent);
							_driveParentInequalityText.setText(" > ");
						}
						
						_folderPathText.setText(driveParentTagId.getTagId());
						_folderPathText.setTag((driveParentTagId));
					}
					
					// Shared by both branches, because the folder-path segment is visible in
					// either case.
					_folderPathInequalityText.setText(" > ");
					_folderEndText.setText(folderInfo.getTagId());
					break;

				// Follows the same layout as TEMPLATE. With no drive id, every drive-related
				// segment is hidden and the path starts at the cabinet root.
				case RECYCLE_BIN:
					_folderPathText.setVisibility(View.VISIBLE);
					_folderPathInequalityText.setVisibility(View.VISIBLE);
					_folderEndText.setVisibility(View.VISIBLE);

					_folderPathIcon.setImageResource(R.drawable.cabinet_tree_trash);

					String trashdriveId = folderInfo.getDriveId();
					if (trashdriveId == null) {
						_CRBoxOldText.setVisibility(View.GONE);
						_CRBoxOldInequalityText.setVisibility(View.GONE);
						_driveParentText.setVisibility(View.GONE);
						_driveParentInequalityText.setVisibility(View.GONE);

						_folderPathText.setText(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO.getTagId());
						_folderPathText.setTag((FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO));
					} else {
						_driveParentText.setVisibility(View.VISIBLE);
						_driveParentInequalityText.setVisibility(View.VISIBLE);

						// The drive item is built from the id alone, and its parent fills the
						// drive-parent segment in the non-active-group and no-group branches.
						CabinetTreeItem driveRootTagId = CabinetTreeItem.createAsSharedDrive( trashdriveId );
						String trashGroupId = DvmDriveManager.getInstance().getGroupIdFromDriveId(trashdriveId);
						if (trashGroupId != null) {
							if (trashGroupId.equals(CabinetUtils.getActiveGroupId())) {
								_CRBoxOldText.setVisibility(View.GONE);
								_CRBoxOldInequalityText.setVisibility(View.GONE);
	
								CabinetTreeItem CRbox = FolderTreeViewFragment.CRBOX_FOLDER_INFO;
								_driveParentText.setText(CRbox.getTagId());
								_driveParentText.setTag(CRbox);
								_driveParentInequalityText.setText(" < ");
							} else {
								_CRBoxOldText.setVisibility(View.VISIBLE);
								_CRBoxOldInequalityText.setVisibility(View.VISIBLE);
	
								CabinetTreeItem CRBoxOld = FolderTreeViewFragment.CRBOXOLD_FOLDER_INFO;
								_CRBoxOldText.setText(CRBoxOld.getTagId());
								_CRBoxOldText.setTag(CRBoxOld);
								_CRBoxOldInequalityText.setText(" > ");
	
								CabinetTreeItem driveParent = driveRootTagId.getParent();
								_driveParentText.setText(driveParent.getTagId());
								_driveParentText.setTag(driveParent);
								_driveParentInequalityText.setText(" > ");
							}
						} else {
							_CRBoxOldText.setVisibility(View.GONE);
							_CRBoxOldInequalityText.setVisibility(View.GONE);

							CabinetTreeItem driveParent = driveRootTagId.getParent();
							_driveParentText.setText(driveParent.getTagId());
							_driveParentText.setTag(driveParent);
							_driveParentInequalityText.setText(" > ");
						}

						_folderPathText.setText(driveRootTagId.getTagId());
						_folderPathText.setTag((driveRootTagId));
					}

					_folderPathInequalityText.setText(" < ");
					_folderEndText.setText(folderInfo.getTagId());
					break;

				// No group lookup is made here and both drive-parent segments are hidden. The
				// folder-path segment is either the cabinet root or the item built for the drive.
				case ALL_NOTE:
					_CRBoxOldText.setVisibility(View.GONE);
					_CRBoxOldInequalityText.setVisibility(View.GONE);
					_driveParentText.setVisibility(View.GONE);
					_driveParentInequalityText.setVisibility(View.GONE);
					_folderPathText.setVisibility(View.VISIBLE);
					_folderPathInequalityText.setVisibility(View.VISIBLE);
					_folderEndText.setVisibility(View.VISIBLE);

					_folderPathIcon.setImageResource(R.drawable.cabinet_tree_thumb_all);

					String alldriveId = folderInfo.getDriveId();
					
					if (alldriveId == null) {
						_folderPathText.setText(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO.getTagId());
						_folderPathText.setTag((FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO));
					} else {

						CabinetTreeItem driveRootTagId = CabinetTreeItem.createAsSharedDrive( alldriveId );
						_folderPathText.setText(driveRootTagId.getTagId());
						_folderPathText.setTag((driveRootTagId));
					}
					
					_folderPathInequalityText.setText(" > ");
					_folderEndText.setText(folderInfo.getTagId());
					break;

				// Top-level entries show only the icon and their own name.
				case CRBOX:
				case SHARED_DRIVE_PARENT:
					_CRBoxOldText.setVisibility(View.GONE);
					_CRBoxOldInequalityText.setVisibility(View.GONE);
					_driveParentText.setVisibility(View.GONE);
					_driveParentInequalityText.setVisibility(View.GONE);
					_folderPathText.setVisibility(View.GONE);
					_folderPathInequalityText.setVisibility(View.GONE);
					_folderEndText.setVisibility(View.VISIBLE);

					_folderPathIcon.setImageResource(R.drawable.design1_tree_thumb_driveall);

					_folderEndText.setText(folderInfo.getTagId());
					break;

				// Rendered as CRBOXOLD_FOLDER_INFO, a separator, then this item's name. Its
				// CRBOX_OLD segment click is accepted by that segment's type check.
				case CRBOX_YEAR:
					_CRBoxOldText.setVisibility(View.VISIBLE);
					_CRBoxOldInequalityText.setVisibility(View.VISIBLE);
					_driveParentText.setVisibility(View.GONE);
					_driveParentInequalityText.setVisibility(View.GONE);
					_folderPathText.setVisibility(View.GONE);
					_folderPathInequalityText.setVisibility(View.GONE);
					_folderEndText.setVisibility(View.VISIBLE);

					_folderPathIcon.setImageResource(R.drawable.design1_tree_thumb_driveall);

					CabinetTreeItem CRBoxOldFolder = FolderTreeViewFragment.CRBOXOLD_FOLDER_INFO;
					_CRBoxOldText.setText(CRBoxOldFolder.getTagId());
					_CRBoxOldText.setTag(CRBoxOldFolder);
					_CRBoxOldInequalityText.setText(" > ");

					_folderEndText.setText(folderInfo.getTagId());
					break;

				case CRBOX_OLD:
					_CRBoxOldText.setVisibility(View.GONE);
					_CRBoxOldInequalityText.setVisibility(View.GONE);
					_driveParentText.setVisibility(View.GONE);
					_driveParentInequalityText.setVisibility(View.GONE);
					_folderPathText.setVisibility(View.GONE);
					_folderPathInequalityText.setVisibility(View.GONE);
					_folderEndText.setVisibility(View.VISIBLE);

					_folderPathIcon.setImageResource(R.drawable.design1_tree_thumb_driveall);
					// The half-transparent icon persists only until the next updateView call
					// resets alpha to 1.
					_folderPathIcon.setAlpha(0.5f);
					
					_folderEndText.setText(folderInfo.getTagId());
					break;

				// Types not listed keep every segment from the previous call. Only the cleared tag
				// list and the reset alpha change.
				default:
					break;
			}

		} catch (CmException e) {
			// Changes made before the exception are not rolled back, so the row may show a mix of
			// the new and previous paths.
			CmLog.error(e, "[FolderPathManager] :: ERROR updateView:");
		}
	}

	/**
	 * Applies to the whole row, including the icon and tag labels, without changing the state of
	 * individual segments.
	 */
	public void setVisibilty(int visibility) {
		_view.setVisibility(visibility);
	}
}
