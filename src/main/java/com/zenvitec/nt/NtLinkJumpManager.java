/*
 * Keeps the note's ordered list of jump links and reports each edit in two ways: listeners hear
 * about size changes, and the first edit marks the editor document to be saved on end.
 * loadFromModel and saveToModel convert the list to and from the "linkjumps" model property, a
 * list of maps keyed by url and thumbnail. The page-data helpers build maps of type, partsArray
 * and linkjump_type from the same list. savePageDataArray reads such maps back into the list.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.lb.LbConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NtLinkJumpManager {

	//////////////////////////////////////////////////////////////////////////////////////////////////

	public interface NtLinkJumpManagerChangeListener {
		void sizeChanged();
	};

	public static final String MMJNT_MODELPROP_LINKJUMPS_LINKJUMPS = "linkjumps";
	public static final String MMJNT_MODELPROP_LINKJUMPS_KEY_URL = "url";
	public static final String MMJNT_MODELPROP_LINKJUMPS_KEY_THUMBNAIL = "thumb";
	public static final String MMJNT_MODELPROP_LINKJUMPS_KEY_THUMBMODEL = "thumbM";
	public static final String MMJNT_MODELPROP_LINKJUMPS_THUMBMODEL_VALUE = "v";

	/**
	 * Order is the display order, and entries can be null: loadFromModel adds a null for any entry
	 * whose url is missing or does not yield a link.
	 */
	private List<NtJumpLocation> m_links;
	/**
	 * Cleared by loadFromModel; the public setter changes it without touching the document's
	 * save-on-end flag.
	 */
	private boolean m_modified;
    private ArrayList<NtLinkJumpManagerChangeListener> m_listeners;
    
	public boolean hasLink ()
	{
		return (m_links.size() > 0);
	}

	public List<NtJumpLocation> getLinks ()
	{
		return m_links;
	}

	public boolean isModified ()
	{
		return m_modified;
	}
	public void setModified (boolean modified)
	{
		m_modified = modified;
	}

    public void addListener(final NtLinkJumpManagerChangeListener l) {
        m_listeners.add(l);
    }
    
    public void removeListener(final NtLinkJumpManagerChangeListener l) {
    	m_listeners.remove(l);
    }

    private void notifySizeChanged() {

    	if (m_listeners == null) {
    		return;
    	}
    	
        for (final NtLinkJumpManagerChangeListener l : m_listeners) {
            l.sizeChanged();
        }
    }

	///////////////////////////////////////////////////////////////////////////////////
    
    public NtLinkJumpManager (NtNoteController noteController) {
    	m_links = new ArrayList<NtJumpLocation>();
    	m_listeners = new ArrayList<NtLinkJumpManagerChangeListener>();
    	m_modified = false;
    }
    
	/**
	 * Only the false-to-true transition calls setSaveOnEnd(true), so a run of edits flags the
	 * document once until the flag is cleared again.
	 */
	private void setModified ()
	{
		if (!m_modified) {
			NtEditorWindowController.getInstance().getDocument().setSaveOnEnd(true);
		}
		m_modified = true;
	}

	public void addLink (NtJumpLocation link)
	{
		m_links.add(link);
        notifySizeChanged();
        
        setModified();
	}
	
	/**
	 * jump_linkの変更
	 * 
	 * @param link
	 * @param idx
	 */
	public void replaceLink(final NtJumpLocation link, int idx) {
		
		// An index at or past the end leaves the list unchanged; a negative index makes
		// ArrayList.remove throw.
		if (idx>= m_links.size() ) { //入れ替えだけの実装
			return;
		}
		
		m_links.remove(idx);
		m_links.add(idx, link);
		
		notifySizeChanged();
		setModified();
	}
	
	/**
	 * jump_linkの復活
	 * 
	 * @param link
	 * @param idx
	 */
	public void insertBackLink(final NtJumpLocation link, int idx) {
		// Like addLink, this notifies listeners because the list grows. idx may equal
		// the size to append.
		m_links.add(idx, link);
		notifySizeChanged();
		setModified();
	}

	public void removeLink (NtLinkJump link)
	{
		// Removes the first element equal to link; if none matches, the list is unchanged but
		// listeners are still notified and the manager is still marked modified.
		m_links.remove(link);
		notifySizeChanged();

		setModified();
	}
	
	/***
	 * @brief ヒモトレイルの消去
	 * @param indexSet 消去されるヒモトレイルのリスト
	 */
	public void removeLinks(final List<Integer> indexSet) {


		// Elements are collected first and removed afterwards, because removing by index one at a
		// time would shift later indices; e.g. [A,B,C] with indices [0,2] collects A and C and
		// leaves [B].
		final List<NtLinkJump> removeobjSet = new ArrayList<NtLinkJump>(indexSet.size());		
		int o_size = m_links.size();
		
		// Indices at or past the original size are skipped; a negative index makes get throw.
		for (int idx : indexSet) {
			
			if (o_size <= idx) {
				continue;
			}
			
			final NtLinkJump linkJump = m_links.get(idx);
			
			removeobjSet.add(linkJump);
		}
		
		// removeAll drops every element equal to a collected one, so a duplicate at an index that
		// was not requested goes as well.
		m_links.removeAll(removeobjSet);
		notifySizeChanged();
		setModified();
	}
	
	/**
	 * Elements are compared by identity. Moving up puts srcLink before destLink, and moving down
	 * puts it after: in [A,B,C,D], moveTo(B,D) gives [A,D,B,C] and moveTo(C,A) gives [B,C,A,D].
	 */
	public void moveTo(NtJumpLocation destLink, NtJumpLocation srcLink)
	{
        if ( destLink == srcLink ) {
            return;
        }
        
		int destPosition = -1;
		int srcPosition = -1;
		int index = 0;
		
		Iterator<NtJumpLocation> iterator = m_links.iterator();
		while( iterator.hasNext() ) {
		    NtJumpLocation jump_obj = iterator.next();
			if ( jump_obj == destLink ) {
				destPosition = index;
			}
	        if ( jump_obj == srcLink )  {
	            srcPosition = index;
	        }
			if ( destPosition != -1 && srcPosition != -1 ) {
				break;
			}
			index++;
		}
		// If either link is not in the list, nothing changes and nothing is marked modified.
		if ( srcPosition == -1 || destPosition == -1 ) {
			return;
		}

		if ( destPosition < srcPosition ) {
			 //上へ移動
			m_links.remove(srcPosition);
			m_links.add(destPosition, srcLink);
		} else {
	        //下へ移動
			m_links.add(destPosition + 1, srcLink);
	        m_links.remove(srcPosition);
		}
        setModified();
	}
	/*この関数は呼ばれていない*/
    private boolean moveLastTo(final NtJumpLocation jumpLinkDest)
    {
        if ( jumpLinkDest == null )
            return false;
        if ( m_links.size() == 0 )
            return false;

        // Returns true whenever the list is non-empty, even if moveTo leaves it unchanged.
        NtJumpLocation jumpLinkSrc = m_links.get((m_links.size() - 1));

        moveTo(jumpLinkDest, jumpLinkSrc);

        return true;
    }
    
	/**
	 * Replaces the whole list; a thumbnail model under "thumbM" wins over a Blob under "thumb".
	 * The flag is reset directly instead of through setModified, so loading never marks the
	 * document for saving.
	 */
	public void loadFromModel (IModel linkjumpsModel)
	{
		m_links.clear();
		
		@SuppressWarnings("unchecked")
		final List<Map<Object, Object>> urlList = (List<Map<Object, Object>>) linkjumpsModel.getPropertyAsList(MMJNT_MODELPROP_LINKJUMPS_LINKJUMPS);

		if ( urlList != null ) {

			for ( Map<Object, Object> obj : urlList ) {

				// URL
				final Object urlObj = (Object) obj.get(MMJNT_MODELPROP_LINKJUMPS_KEY_URL);				

				NtJumpLocation linkjump = null;
				if ( urlObj != null ) {
					linkjump =  (NtJumpLocation) NtLinkJump.linkJumpWithURLString(urlObj.toString());
				}

				// サムネイル
				if ( null != linkjump ) {
					
					final Object thumbModelObj = (Object) obj.get(MMJNT_MODELPROP_LINKJUMPS_KEY_THUMBMODEL);
					IModel thumbModel = null;
					
					if ( null != thumbModelObj && thumbModelObj instanceof IModel ) {
						thumbModel = (IModel) thumbModelObj;
					}
					if ( null != thumbModel ) {
						linkjump.setThumbModel(thumbModel);
					} else {
						final Object thumbObj = (Object) obj.get(MMJNT_MODELPROP_LINKJUMPS_KEY_THUMBNAIL);
						if ( null != thumbObj && thumbObj instanceof Blob ) {
							linkjump.setThumbnail((Blob) thumbObj);
						}
					}
				}
				// A null is added as well, so each stored entry keeps its position in the list.
				m_links.add(linkjump);

			} // eo for
			
		} // eo if

		notifySizeChanged();
		m_modified = false;
	}
	
	public void saveToModel (IModel linkjumpsModel)
	{
		// Entries that are not NtLinkJump, nulls included, are skipped. Only url and "thumbM" are
		// written, never a "thumb" Blob. A link whose URL string is null is written as a map with
		// no url key.
		linkjumpsModel.setVersion(0x02);

		final List<Map<String, Object>> urlList = new ArrayList<Map<String, Object>>(m_links.size());

		final Iterator<NtJumpLocation> iterator = m_links.iterator();
		while( iterator.hasNext() ) {
			final Object objLink = iterator.next();
			if ( !(objLink instanceof NtLinkJump) ) {
				continue;
			}
			final NtLinkJump linkjump = (NtLinkJump) objLink;
			final Map<String, Object> params = new HashMap<String, Object>();

			// URL
			final String urlStr = linkjump.toURLString();
			if ( null != urlStr ) {
				params.put(MMJNT_MODELPROP_LINKJUMPS_KEY_URL, urlStr);
			}

			// サムネイル
			final IModel thumbModel = linkjump.readyThumbModelWithModelManager(linkjumpsModel.getModelManager());
			if ( null != thumbModel ) {
				params.put(MMJNT_MODELPROP_LINKJUMPS_KEY_THUMBMODEL, thumbModel);
			}

			urlList.add(params);
			
		} // eo for

		// The property is replaced as a whole with the freshly built list.
		linkjumpsModel.setProperty(MMJNT_MODELPROP_LINKJUMPS_LINKJUMPS, urlList);
	}
	
	public void purgeModel (IModel linkJumpsModel)
	{
		linkJumpsModel.purgeMemory(false);
		
		Iterator<NtJumpLocation> iterator = m_links.iterator();
		while(iterator.hasNext()) {
			// The cast assumes every non-null entry is an NtLinkJump; null entries are skipped.
			final NtLinkJump linkjump = (NtLinkJump)iterator.next();
			if ( null == linkjump ) {
				continue;
			}
			final IModel thumbModel = linkjump.getThumbModel();
			if ( null != thumbModel ) {
				thumbModel.purgeMemory(false);
			}
		}
	}

	/**
	 * The int-based valueOf returns ERROR for any unknown value instead of throwing; e.g. 2 gives
	 * LOCATION and 5 gives ERROR.
	 */
	private static enum LinkJumpType {
		URL(0x01),
		LOCATION(0x02),
		NONE(0x03),
		ERROR(-1);
	    final int _intValue;
		private LinkJumpType(final int intValue) {
	    	_intValue = intValue;
	    }
	    public int intValue() {
	    	return _intValue;
	    }
	    public static LinkJumpType valueOf(int intValue) {
	    	for (final LinkJumpType lbptype: LinkJumpType.values()) {
	            if (lbptype.intValue() == intValue) {
	                return lbptype;
	            }
	    	}
	    	return ERROR;
	    }
	}

	/**
	 * loadPageDataArrayByType never returns null, so the result always holds exactly one LOCATION
	 * page built from the current links.
	 */
	private List<Object> loadPageDataArray()
	{
		List<Object> pageDataList = new ArrayList<Object>() ;
		
		Map<String, Object> pagedata = loadPageDataArrayByType(LinkJumpType.LOCATION, null);
		if (pagedata != null) {
			pageDataList.add(pagedata);
		}
		
		return pageDataList;
	}

	@SuppressWarnings("unchecked")
	private void savePageDataArray(List<Object> pageDataArray, boolean forceReset)
	{
		boolean hasNt = false;
		if (1 <= pageDataArray.size()) {
			List<Object> pageDataList = (List<Object>)pageDataArray;
			Iterator<Object> iterator = pageDataList.iterator();
			while (iterator.hasNext()) {
				Map<String, Object> pageData = (Map<String, Object>)iterator.next();
				if ( pageData == null ) {
					continue;
				}
				Object t = pageData.get("linkjump_type");
				if (t != null) {
					if (LinkJumpType.valueOf(CmUtils.toInt(t)) == LinkJumpType.LOCATION) {
						t = pageData.get("partsArray");
						if (t == null) {
							continue;
						}
						
						List<Map<String, Object>> partsArray = (List<Map<String, Object>>)t;
						
						for (Map<String, Object> partData : partsArray) {
							if (partData == null || partData.size() == 0) {
								continue;
							}

							Object jump_linkobj = partData.get("jump_linkobj");
							if  ( jump_linkobj == null ) {
								continue;
							}
								
							NtJumpLocation linkJump = (NtJumpLocation)jump_linkobj;
							
							if (!hasNt) {
								m_links.clear();
							}
							m_links.add(linkJump);
							hasNt = true;
						}
					}
				}
			}
		}
		
		if (!hasNt &&  forceReset) {
			m_links.clear();
		}
		
		// Always marks the manager modified, even when the list did not change.
		setModified();
	}

	public void saveLinks(List<NtJumpLocation> links)
	{
		// The manager keeps the caller's list object itself, so later changes through either
		// reference are shared; listeners are not notified.
		m_links = (List<NtJumpLocation>)links;
		setModified();
	}

	@SuppressWarnings("unchecked")
	private List<Object> loadPageDataArrayWithUrlData(NtLinkJump paramLinkJump)
	{
		List<Object> pageDataList = loadPageDataArray();
		
		if ((paramLinkJump != null) && (paramLinkJump.getLinkJumpType() != com.zenvitec.nt.NtLinkJump.Type.Generic)) {
			if (0 < pageDataList.size()) {
				Map<String, Object> pageData = (Map<String, Object>)pageDataList.get(0);
				if (pageData != null) {
					List<Map<String, Object>> partsArray = (List<Map<String, Object>>)pageData.get("partsArray");
					if (partsArray != null) {
						Map<String, Object> foundData = null;
						for ( Map<String, Object> partData : partsArray ) {
							 Object jump_linkobj = partData.get("jump_linkobj");
							 if ((jump_linkobj != null) && (jump_linkobj instanceof NtLinkJump)){
								 foundData = partData;
								 break;
							 }
						}
						if (foundData == null) {
							paramLinkJump.setThumbnail(null);
							partsArray.add(0, translateToPartData(paramLinkJump, 0));
						}
					}
				}
			}
		}
		NtLinkJump linkJump = ((paramLinkJump != null) && (paramLinkJump.getLinkJumpType() == NtLinkJump.Type.Generic)) ? paramLinkJump : null;
		pageDataList.add((Object)loadPageDataArrayByType(LinkJumpType.URL, linkJump));
		pageDataList.add((Object)loadPageDataArrayByType(LinkJumpType.NONE, null));
		
		return pageDataList;
	}
	
	List<Object> loadPageDataArrayWithUrlString(String paramString)
	{
		NtLinkJump linkJump = null;
		
		// A null string gives a null link, so the URL page's part has no jump_linkobj.
		if (paramString != null) {
			linkJump = NtLinkJump.linkJumpWithURLString(paramString);
		}
		
		return loadPageDataArrayWithUrlData(linkJump);
	}
	
	@SuppressWarnings("unchecked")
	List<Object> loadPageDataArrayByType(LinkJumpType linkJumpType)
	{
		Map<String, Object> pageData = loadPageDataArrayByType(linkJumpType, null);
		Object partsArray = pageData.get("partsArray"); 
		if (partsArray == null) return null;
		return (List<Object>)partsArray;
	}
	
	/**
	 * URL yields one part with entityId "0", LOCATION yields one part per link with entityIds "1"
	 * to "n", and NONE or ERROR yield no parts. Every page map gets type, partsArray and
	 * linkjump_type.
	 */
	Map<String, Object> loadPageDataArrayByType(LinkJumpType linkJumpType, NtLinkJump genericLinkJump)
	{
		List<Map<String, Object>> partsArray = new ArrayList<Map<String, Object>>();
		
		switch(linkJumpType){
		case URL:
			Map<String, Object> urlData = translateToURLData(genericLinkJump);
			partsArray.add(urlData);
			break;
		case LOCATION:
			// Numbering starts at 1 because entityId 0 is used by the URL part and by the link
			// inserted in loadPageDataArrayWithUrlData.
			int idx = 1;
			Iterator<NtJumpLocation> iterator = m_links.iterator();
			while (iterator.hasNext()) {
				NtJumpLocation linkJump = (NtJumpLocation) iterator.next();
				Map<String, Object> partData = translateToPartData(linkJump, idx);
				partsArray.add(partData);
				idx++;
			}
			break;
		case NONE:
		default:
			break;
		}
		
		Map<String, Object> pageData = new HashMap<String, Object>();
		pageData.put("type", LbConstants.LbPageType.LbPageType_USER.intValue());
		pageData.put("partsArray", partsArray);
		pageData.put("linkjump_type", linkJumpType.intValue());
		
		return pageData;
	}

	
	static Map<String, Object> translateToPartData(NtLinkJump linkJump, int entityId)
	{
		Map<String, Object> partData = new HashMap<String, Object>();
		// The id is stored as a string, e.g. 3 becomes "3", matching the "0" written by
		// translateToURLData and translateToNone.
		partData.put("entityId", Integer.toString(entityId));
		partData.put("type", LbConstants.LbPageType.LbPageType_USER.intValue());
		partData.put("jump_linkobj", linkJump);
		
		return partData;
	}
	
	static Map<String, Object> translateToURLData(NtLinkJump paramNtLinkJump) {
		
		Map<String, Object> partData = new HashMap<String, Object>();
		partData.put("entityId", "0");
		partData.put("type", LbConstants.LbPageType.LbPageType_USER.intValue());
		// A null link gives a part with no jump_linkobj key, the same shape as translateToNone.
		if(paramNtLinkJump!=null)
			partData.put("jump_linkobj", paramNtLinkJump);
		
		return partData;
	}

	static Map<String, Object> translateToNone() {
		
		Map<String, Object> partData = new HashMap<String, Object>();
		partData.put("entityId", "0");
		partData.put("type", LbConstants.LbPageType.LbPageType_USER.intValue());
		
		return partData;
	}
}
