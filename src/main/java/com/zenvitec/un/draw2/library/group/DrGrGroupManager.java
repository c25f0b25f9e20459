package com.zenvitec.un.draw2.library.group;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Class managing groups
 */
// MARK:-

@SuppressWarnings({"unused", "SuspiciousMethodCalls", "MismatchedQueryAndUpdateOfCollection"})
public class DrGrGroupManager
{
	// ----------------------------------------------------------------------
	// MARK:-
	// MARK: - Public class constants
	// ----------------------------------------------------------------------

	/** Model type */
	public static final String    MODEL_TYPE                 = "GM";
	/** Model type of group model */
	public static final String    MODEL_TYPE_GROUP           = "G";
	/** Model property ID */
	public static final String    MODEL_PROPERTY_ID_COUNT    = "C!";
	// Older property name for the id count, read only to migrate it to MODEL_PROPERTY_ID_COUNT.
	public static final String    MODEL_PROPERTY_ID_COUNT_OLD    = "!C";

	// ----------------------------------------------------------------------
	// MARK:-
	// MARK: - Private instances variables
	// ----------------------------------------------------------------------

	/** 
	 Map of groups
	  Key : Group
	  Value : Members 
	 */
	private HashMap<DrUtId, HashSet<DrUtId>>   m_membersMap;

	/** 
	 Map of groups
	  Key : Member
	  Value : Groups
	 */
	private HashMap<DrUtId, HashSet<DrUtId>>   m_groupsMap;

	/**
	 Map of groups
	 Key : Group
	 Value : Included groups or equivalent groups
	 */
	private HashMap<DrUtId, HashSet<DrUtId>>   m_inclusionMap;

	/** Model holding all the information of this class instance */
	private IModel                 m_model;
	/** Map holding group models */
	private HashMap<DrUtId, IModel>  m_modelMap;
	/** Class generating ids */
	private DrUtIdGenerator        m_idGenerator;
	/** Flag to remove group automatically or not*/
	private boolean                m_autoRemoveGroup;
	/** Flag to specify whether the class instance has been destroyed or not */
	private boolean                m_closed;


	// ==================================================
	// MARK:-  Public methods
	// ==================================================

	// MARK: Init

	/** Initialize with model */
	@SuppressWarnings("unused")
    public DrGrGroupManager(IModel model)
	{
		this(model, 0);
	}

	/**
	 Initializes the manager with a group manager model and ID prefix */
	@SuppressWarnings({"unused"})
	public DrGrGroupManager(IModel model, long idPrefix)
	{
		super();
		m_model = model;

		// Initialize
		//   Create a generator ID and set the prefix
		m_idGenerator = new DrUtIdGenerator();
		m_idGenerator.setPrefix(idPrefix);

		m_membersMap = new HashMap<DrUtId, HashSet<DrUtId>>();
		m_groupsMap = new HashMap<DrUtId, HashSet<DrUtId>>();
		m_inclusionMap = new HashMap<DrUtId, HashSet<DrUtId>>();

		m_closed = false;

		// Remove empty groups automatically by default
		setAutoRemoveGroup(true);

		// Create model and map if necessary
		if (m_model != null)
		{
			// Create a group map
			m_modelMap = new HashMap<DrUtId, IModel>();

			// Get the count and set it to generator ID
			String countString = DrAcModel.stringPropertyForName(DrGrGroupManager.MODEL_PROPERTY_ID_COUNT, m_model);

			// The count under the current property name is preferred. The old name is read only
			// when the current one is absent, and is then rewritten under the new name so the
			// migration happens once.
			if (countString != null)
			{
				m_idGenerator.setCount(DrUtIdGenerator.numberFromString(countString));
			}
			else
			{
				// Migrate the count stored under the old property name
				countString = DrAcModel.stringPropertyForName(DrGrGroupManager.MODEL_PROPERTY_ID_COUNT_OLD, m_model);
				if (countString != null)
				{
					m_idGenerator.setCount(DrUtIdGenerator.numberFromString(countString));
					DrAcModel.removePropertyForName(DrGrGroupManager.MODEL_PROPERTY_ID_COUNT_OLD, m_model);
					DrAcModel.setStringPropertyForName(DrGrGroupManager.MODEL_PROPERTY_ID_COUNT, countString, m_model);
				}
			}

			// Get the group models
			long count = 0;

			for (String groupModelName : DrAcModel.allPropertyNames(m_model)) {

				// Get the group model
				IModel groupModel = DrAcModel.modelPropertyForName(groupModelName, m_model);
				if (DrAcModel.checkModel(groupModel) == false)
				{
					continue;
				}

				// Create an ID from key
				DrUtId groupId = DrUtIdGenerator.idFromString(groupModelName);
				if (groupId == null)
				{
					DrUtLogger.error(0, groupModelName);
					continue;
				}

				/**
				 If there is the group in the map,
				 We cannot overwrite it.
				 Because we don't know which group is correct
				 */
				if (m_modelMap.get(groupId) != null)
				{
					DrUtLogger.error(1, groupModelName);
					continue;
				}

				// Add group to map
				m_modelMap.put(groupId, groupModel);
				HashSet<DrUtId> members = new HashSet<DrUtId>();

				// Fill the maps
                for (String memberModelName : DrAcModel.allPropertyNames(groupModel)) {
                    // Only members stored with the value 0 are loaded
                    Number status = DrAcModel.numberPropertyForName(memberModelName, groupModel);
                    // Only members stored with the value 0 are loaded, which is the value
                    // addMember_ and the save methods write. Entries with a missing or non-zero
                    // number are ignored.
                    if ((status == null) || (status.intValue() != 0))
                    {
                        continue;
                    }

                    // Create an ID from key
                    DrUtId memberId = DrUtIdGenerator.idFromString(memberModelName);
                    if (memberId == null)
                    {
                        DrUtLogger.error(2, memberModelName);
                        continue;
                    }

                    // Get the groups including this member
                    HashSet<DrUtId> groups = m_groupsMap.get(memberId);

                    // No object in groups
                    if (groups == null)
                    {
                        // Create a set
                        groups = new HashSet<DrUtId>();

                        // Add object for key
                        m_groupsMap.put(memberId, groups);
                    }

                    // Add group ID to set
                    groups.add(groupId);

                    // Add member ID to set
                    members.add(memberId);
                }

				m_membersMap.put(groupId, members);

				// Check the count
				if ((groupId.prefix() == m_idGenerator.prefix()) && (count < groupId.count()))
				{
					count = groupId.count();
				}

			}

			// Reset the count
			if (m_idGenerator.count() < count)
			{
				m_idGenerator.setCount(count);
				DrAcModel.setStringPropertyForName(DrGrGroupManager.MODEL_PROPERTY_ID_COUNT, DrUtIdGenerator.stringFromNumber(m_idGenerator.count()), m_model);
			}
		}

		Set<DrUtId> groupIds = m_membersMap.keySet();

        // Inclusion sets are built only after every group is loaded, because each one depends on
        // the members of all the other groups.
        for (DrUtId groupId : groupIds) {
            // Update inclusion
            updateInclusionOfGroup_(groupId);
        }

	}

	/** Override of finalize */
	protected void finalize() throws Throwable
	{
		try
		{

			// If destroy() hasn't been called
			if (m_closed == false)
			{
				// Do destroy()
				destroy();
			}

		}
		finally
		{
			super.finalize();
		}
	}

	// MARK: Getter / setter

	/** Read-only model holding the groups */
	public IModel model()
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return null;
		}

		return m_model;
	}

	/** Number of groups */
	public int groupCount()
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return 0;
		}

		return m_membersMap.size();
	}

	/**
	 Flag to specify whether group should be automatically removed when its members become empty
	 Default: true */
	@SuppressWarnings({"SameReturnValue", "SameReturnValue"})
    public boolean autoRemoveGroup()
	{
		return m_autoRemoveGroup;
	}

	public void setAutoRemoveGroup(boolean value)
	{
		m_autoRemoveGroup = value;
	}

	// MARK: 1 Group

	/**
	 Creates a group and returns its ID
	 @return group ID, or null if failed to create the group */
	@SuppressWarnings({"SameReturnValue", "SameReturnValue"})
    public DrUtId createGroup()
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			// Every public entry point logs code 0 and returns a neutral value once destroy has
			// run.
			DrUtLogger.error(0, null);
			return null;
		}

        synchronized (this) {

			// The new group is not added to m_membersMap here. checkGroup_ reports it as missing
			// until a member is added, and groupCount does not include it yet.
			DrUtId groupId = m_idGenerator.generateId();

			if (m_membersMap.get(groupId) != null)
			{
				DrUtLogger.error(1, null);
				return null;
			}

			// Store in model
			if (m_model != null)
			{
				// The count is persisted right away so that a manager reloaded from this model
				// does not reuse the id just handed out.
				DrAcModel.setStringPropertyForName(DrGrGroupManager.MODEL_PROPERTY_ID_COUNT, DrUtIdGenerator.stringFromNumber(m_idGenerator.count()), m_model);
			}

			return groupId;
		}
	}

	/** Creates a group with list of member IDs and return its ID
	    @return group ID, or null if failed to create group */
	public DrUtId createGroupWithMembers(List<DrUtId> memberIds)
	{
		DrUtId groupId;

		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return null;
		}

		// Check argument
		if ((memberIds == null) || (memberIds.size() == 0))
		{
			DrUtLogger.error(1, null);
			return null;
		}
		synchronized (this) {

			// Create group
			groupId = createGroup();

			// Fail to create the group
			if (groupId == null)
			{
				DrUtLogger.error(2, null);
				return null;
			}

			for (DrUtId memberId : memberIds) {
				// Members are added without checking for duplicates. Adding the same member again
				// to a HashSet changes nothing.
				addMember_(memberId, groupId);
			}
		}
		return groupId;
	}

	/**
	 Removes the group */
	public void removeGroup(DrUtId groupId)
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		// Invalid group id
		if (groupId == null)
		{
			DrUtLogger.error(1, null);
			return;
		}

		synchronized (this) {

			if (checkGroup_(groupId) != false)
			{
				removeGroup_(groupId);
			}
		}
	}

	/** Clears all the groups and their models */
	public void removeAllGroups()
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		// Check object count
		synchronized (this) {

			// Model map is empty
			if (m_membersMap.size() == 0)
			{
				return;
			}

			// Remove group models which are located directly under model
			if (m_model != null)
			{
				// Each group model is removed from the top model and destroyed before the maps are
				// cleared. Otherwise the stored groups would come back on the next load.
				Set<DrUtId> groupIds = m_modelMap.keySet();

                for (DrUtId groupId : groupIds) {
                    DrAcModel.removePropertyForName(DrUtIdGenerator.stringFromId(groupId), m_model);
                    IModel groupModel = m_modelMap.get(groupId);
                    DrAcModel.destroy(groupModel);
                }

				// Remove models
				m_modelMap.clear();
			}

			// Remove maps for groups and members
			m_membersMap.clear();
			m_groupsMap.clear();
			m_inclusionMap.clear();
		}
	}

	/**
	 Removes all single groups
	 Unlike removeAllGroups, this function looks for groups which have no member or only one member and removes those groups */
	public void removeAllSingletons()
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		// Check object count
		synchronized (this) {

			// Model map is empty
			if (m_membersMap.size() == 0)
			{
				return;
			}

			// Get singletons
			HashSet<DrUtId> singletons = new HashSet<DrUtId>();
			Set<DrUtId> groupIds = m_membersMap.keySet();

            for (DrUtId groupId : groupIds) {
                // Check
                HashSet<DrUtId> members = m_membersMap.get(groupId);

                // Groups with zero or one member are collected first and removed afterwards.
                // Removing them while iterating the keySet would change the map under the loop.
                if ((members == null) || (members.size() <= 1))
                {
                    singletons.add(groupId);
                }
            }

			// Do remove
			if (singletons.size() > 0)
			{
				for (DrUtId groupId : singletons) {
					removeGroup_(groupId);
				}
			}
		}
	}

	/** Checks whether the group is still in map, or not */
	@SuppressWarnings({"SameReturnValue", "SameReturnValue"})
    public boolean checkGroup(DrUtId groupId)
	{
		boolean result;

		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return false;
		}

		// Invalid group id
		if (groupId == null)
		{
			DrUtLogger.error(1, null);
			return false;
		}

		synchronized (this) {

			result = checkGroup_(groupId);
		}
		return result;
	}

	/**
	 Returns groups including the member

	 @param onlyMax YES :  returns the set only including the group which has the maximum number of members among the groups. NO : all groups including the member

	 @param doesExcludeSingleton :  YES does not include the singleton group into returns
	 @return If there is no group, returns null, else the set of group ID */
	@SuppressWarnings({"SameReturnValue", "SameReturnValue", "SameParameterValue", "SameParameterValue", "SameParameterValue", "SameParameterValue"})
    public HashSet<DrUtId> getGroupsContainingMember(DrUtId memberId, boolean onlyMax, boolean doesExcludeSingleton)
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return null;
		}

		// Invalid member id
		if (memberId == null)
		{
			DrUtLogger.error(1, null);
			return null;
		}

		synchronized (this) {

			HashSet<DrUtId> containingGroupIds = new HashSet<DrUtId>();

			// Get groups including the member
			HashSet<DrUtId> groupIds = m_groupsMap.get(memberId);
			if (groupIds == null || groupIds.size() == 0)
			{
				return null;
			}

			// Filter and add the group
			if (onlyMax == false)
			{
				if (doesExcludeSingleton)
				{
					containingGroupIds = new HashSet<DrUtId>(groupIds);

					for (DrUtId groupId : groupIds) {
						int memberCount = getMemberCountOfGroup_(groupId);

						if (memberCount <= 1)
						{
							containingGroupIds.remove(groupId);
						}
					}
				}
				else
				{
					// This is the set held in m_groupsMap, not a copy.
					containingGroupIds = groupIds;
				}
			}
			else
			{
				for (DrUtId groupId : groupIds) {

					// Ignore singleton
					int memberCount = getMemberCountOfGroup_(groupId);
					if (doesExcludeSingleton && (memberCount <= 1))
					{
						continue;
					}

					boolean fIsGroupMaximum = true;
					HashSet<DrUtId> inclusions = m_inclusionMap.get(groupId);

					if (inclusions != null && inclusions.size() != 0)
					{
						for (DrUtId inclusionId : inclusions) {
							int inclusionMemberCount = getMemberCountOfGroup_(inclusionId);
							// The group is kept only if none of its supersets has more members. An
							// equivalent group of the same size does not exclude it.
							if (inclusionMemberCount > memberCount)
							{
								fIsGroupMaximum = false;
								break;
							}
						}
					}

					// The group is the group which has the maximum number of members
					if (fIsGroupMaximum)
					{
						// Add the ID
						containingGroupIds.add(groupId);
					}
				}
			}

			return containingGroupIds;
		}
	}

	/**
	 Returns groups including the member but not including any node of the notContainingMembers set

	 @param onlyMax YES :  returns the set only including the group which has the maximum number of members among the groups. NO : all groups including the member
	 @param doesExcludeSingleton YES does not include the singleton group into returns
	 @return If there is no group, returns null, else the set of group ID */
	@SuppressWarnings({"ForLoopReplaceableByForEach", "ForLoopReplaceableByForEach", "ForLoopReplaceableByForEach"})
    public HashSet<DrUtId> getGroupsContainingMember(DrUtId memberId, HashSet<DrUtId> notContainingMemberIds, boolean onlyMax, boolean doesExcludeSingleton)
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return null;
		}

		// memberId was nil
		if (memberId == null)
		{
			DrUtLogger.error(1, null);
			return null;
		}

		// notContainingMembers was nil or empty
		if ((notContainingMemberIds == null) || (notContainingMemberIds.size() == 0))
		{
			return getGroupsContainingMember(memberId, onlyMax, doesExcludeSingleton);
		}

		synchronized (this) {

			// Cache all groups to reject
			HashSet<DrUtId> rejectedGroupIds;

			// Get groups including the member
			HashSet<DrUtId> groupIds = m_groupsMap.get(memberId);

			// No group is found
			if (groupIds == null || groupIds.size() == 0)
			{
				return null;
			}

			// Get all groups to reject
			rejectedGroupIds = new HashSet<DrUtId>();

			for (DrUtId negativeMemberId : notContainingMemberIds) {
				// Any group holding one of the excluded members is rejected, even if it also
				// contains memberId.
				HashSet<DrUtId> negativeMemberGroupIds = m_groupsMap.get(negativeMemberId);

				if (negativeMemberGroupIds != null && negativeMemberGroupIds.size() > 0)
				{
					for (DrUtId negativeMemberGroupId : negativeMemberGroupIds) {
						rejectedGroupIds.add(negativeMemberGroupId);
					}
				}
			}

			// Get groups from groups including the member
			HashSet<DrUtId> containingGroupIds = new HashSet<DrUtId>();

			// Get all groups to return
			if (onlyMax == false)
			{
				for (DrUtId groupId : groupIds) {
					if (rejectedGroupIds.contains(groupId) == false)
					{
						if (doesExcludeSingleton == false || getMemberCountOfGroup_(groupId) > 1)
						{
							containingGroupIds.add(groupId);
						}
					}
				}

				// Unlike the two-argument overload, this returns null rather than an empty set
				// when nothing passes the filters.
				return (containingGroupIds.size() > 0) ? containingGroupIds : null;
			}

			// Get maximum groups to return
			else
			{
				for (DrUtId groupId : groupIds) {

					// Filter rejected groups
					if (rejectedGroupIds.contains(groupId))
					{
						continue;
					}

					// Ignore singleton
					int memberCount = getMemberCountOfGroup_(groupId);
					if (doesExcludeSingleton && (memberCount <= 1))
					{
						continue;
					}

					boolean fIsGroupMaximum = true;
					HashSet<DrUtId> inclusions = m_inclusionMap.get(groupId);

					if (inclusions != null && inclusions.size() != 0)
					{
						for (DrUtId inclusionId : inclusions) {
							// Filter rejected groups
							if (rejectedGroupIds.contains(inclusionId))
							{
								continue;
							}

							if (getMemberCountOfGroup_(inclusionId) > memberCount)
							{
								fIsGroupMaximum = false;
								break;
							}
						}
					}

					// Add the group which is the group which has the maximum number of members
					if (fIsGroupMaximum == true)
					{
						containingGroupIds.add(groupId);
					}
				}

				return (containingGroupIds.size() > 0) ? containingGroupIds : null;
			}
		}
	}

	/**
	 Returns groups including the member but not including any node of the notContainingMembers set and are included by domains.

	 @return If there is no group, returns null, else the set of group ID.
	 If memberId isn't in domain, return null. */
	@SuppressWarnings({"ForLoopReplaceableByForEach", "ForLoopReplaceableByForEach", "ForLoopReplaceableByForEach", "ForLoopReplaceableByForEach", "ForLoopReplaceableByForEach"})
    public HashSet<DrUtId> getGroupsContainingMember(DrUtId memberId, HashSet<DrUtId> notContainingMemberIds,
            HashSet<DrUtId> domain, boolean onlyMax, boolean doesExcludeSingleton)
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return null;
		}

		// memberId was nil
		if (memberId == null)
		{
			DrUtLogger.error(1, null);
			return null;
		}

		// domain was nil or empty
		if (domain == null || domain.size() == 0)
		{
			return getGroupsContainingMember(memberId, notContainingMemberIds, onlyMax, doesExcludeSingleton);
		}

		synchronized (this) {

			// Get groups including specified member
			HashSet<DrUtId> groupIds = m_groupsMap.get(memberId);

			// No group is found
			if (groupIds == null || groupIds.size() == 0)
			{
				return null;
			}

			// Collect groups and members in domain
			HashSet<DrUtId> domainGroups = new HashSet<>();
			HashSet<DrUtId> domainMembers = new HashSet<>();
            // domainGroups collects the ids that must not be returned: the domain nodes
            // themselves, their larger supersets, and, further down, groups found to be outside
            // the domain or to be singletons.
            for (DrUtId domainNode : domain) {
                // Add the domain node as a group
                domainGroups.add(domainNode);

                // Find groups in domain with inclusions
                HashSet<DrUtId> inclusions = m_inclusionMap.get(domainNode);

                if (inclusions != null && inclusions.size() > 0)
                {
                    int memberCount = getMemberCountOfGroup_(domainNode);

                    // Collect all inclusion groups which have larger number of members than domain node
                    for (DrUtId inclusion : inclusions) {
                        if (getMemberCountOfGroup_(inclusion) > memberCount)
                        {
                            domainGroups.add(inclusion);
                        }
                    }
                }

                // Get all members in domain
                HashSet<DrUtId> members = m_membersMap.get(domainNode);
                if (members != null && members.size() > 0)
                {
                    for (DrUtId member : members) {
                        domainMembers.add(member);
                    }
                }
            }

			// Check the specified member is in domain
			if (domainMembers.contains(memberId) == false)
			{
				return null;
			}

			// Collect groups whose members are all in domain
			HashSet<DrUtId> tNegativeGroupIds = new HashSet<>();

			// Check all of groups to extract groups out of domain
			for (DrUtId groupId : groupIds) {
				// Continue if group is in domain
				if (domainGroups.contains(groupId))
				{
					continue;
				}

				// Get all members
				HashSet<DrUtId> members = m_membersMap.get(groupId);
				boolean isOutOfDomain = false;

				// Check whether there are members out of domain
				for (DrUtId member : members) {
					// Remove group having member out of domain
					if (domainMembers.contains(member) == false
						|| (notContainingMemberIds != null && notContainingMemberIds.contains(member)))
					{
						isOutOfDomain = true;
						break;
					}
				}

				// Group having member out of domain is out of domain
				if (isOutOfDomain)
				{
					domainGroups.add(groupId);
					continue;
				}
				// Remove singleton groups if doesExcludeSingleton is YES
				else if (doesExcludeSingleton && (members.size() <= 1))
				{
					domainGroups.add(groupId);
					continue;
				}
				// Keep the group in domain
				else
				{
					tNegativeGroupIds.add(groupId);
				}
			}

			// Return all groups in domain
			if ( ! onlyMax)
			{
				// When onlyMax is false this returns the collected set directly, which may be
				// empty rather than null.
				return tNegativeGroupIds;
			}

			// Check groups for maximum groups
			HashSet<DrUtId> containingGroupIds = new HashSet<>();

			for (DrUtId groupId : tNegativeGroupIds) {
				boolean fIsGroupMaximum = true;
				HashSet<DrUtId> inclusions = m_inclusionMap.get(groupId);

				if (inclusions != null && inclusions.size() > 0)
				{
					for (DrUtId inclusionId : inclusions) {
						// Group having an inclusion with same members is never inclusion
						if (checkEquivalencyOfGroup(inclusionId, groupId))
						{
							continue;
						}

						// Ignore groups already handled above
						if (domainGroups.contains(inclusionId))
						{
							continue;
						}

						fIsGroupMaximum = false;
						break;
					}
				}

				// Add the group which should be returned
				if (fIsGroupMaximum)
				{
					containingGroupIds.add(groupId);
				}
			}

			return containingGroupIds;
		}
	}

	/**
	 Returns groups containing all of the given member IDs, or null if no group is found

	 @param getsMaxCountGroup YES :  returns the set only including the group which has the maximum number of members among the groups. NO : all groups including the members

	 @param doesExcludeSingleton YES does not include the singleton group into returns */
	@SuppressWarnings({"SameReturnValue", "SameReturnValue"})
    public HashSet<DrUtId> getGroupsContainingMembers(List<DrUtId> memberIds, boolean getsMaxCountGroup, boolean doesExcludeSingleton)
	{
		HashSet<DrUtId> resultGroupIds;

		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return null;
		}

		// Invalid member id
		if ((memberIds == null) || (memberIds.size() == 0))
		{
			DrUtLogger.error(1, null);
			return null;
		}

		synchronized (this) {

			// Get groups
			HashSet<DrUtId> memberIdSet = new HashSet<DrUtId>(memberIds);
			resultGroupIds = getGroupsContainingMembers_(memberIdSet, getsMaxCountGroup, doesExcludeSingleton);
			if (resultGroupIds == null || resultGroupIds.size() <= 0)
			{
				resultGroupIds = null;
			}
		}

		return resultGroupIds;
	}

	/**
	 Returns groups whose members are all in member ID set
	 @return Group set, or null if no group is found */
	@SuppressWarnings({"ForLoopReplaceableByForEach", "SameReturnValue", "ForLoopReplaceableByForEach"})
    public HashSet<DrUtId> getGroupsComposedOfMembers(HashSet<DrUtId> memberIdSet)
	{
		return getGroupsComposedOfMembers(memberIdSet, null);
	}

	/**
	 * <p>
	 * Returns groups whose members are exactly the members of
	 * <code>memberIdSet</code>
	 * </p>
	 * <p>
	 * Groups in <code>exclusions</code> are not returned
	 * </p>
	 * 
	 * @param memberIdSet
	 *            ID set for member of group
	 * @param exclusions
	 *            ID set for groups to be excluded
	 * @return Group set, or null if no group is found
	 */
	public HashSet<DrUtId> getGroupsComposedOfMembers(HashSet<DrUtId> memberIdSet, HashSet<DrUtId> exclusions)
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return null;
		}

		// Invalid member id
		if ((memberIdSet == null) || (memberIdSet.size() == 0))
		{
			DrUtLogger.error(1, null);
			return null;
		}

		synchronized (this) {

			// Get group IDs containing member IDs
			int memberCount = memberIdSet.size();

			// Group count map for member ID
			// Key  : Group ID containing member
			// Value: Count it's member is in memberIdSet
			HashMap<DrUtId, Integer> groupCountMap = new HashMap<DrUtId, Integer>();

			// Fill map for (member_idx, group_idx)
			for (DrUtId memberId : memberIdSet) {
				HashSet<DrUtId> groupIds = m_groupsMap.get(memberId);
				// A member that is in no group makes an exact match impossible, so the method
				// returns early.
				if (groupIds == null || groupIds.size() == 0)
				{
					return null;
				}

				boolean hasGroup = false;
				for (DrUtId groupId : groupIds) {
					// Excludes invalid group
					if (exclusions != null && exclusions.size() > 0 && exclusions.contains(groupId))
					{
						continue;
					}

					// Only groups with exactly memberCount members are counted, once for each
					// given member they contain. A count equal to memberCount means the group
					// holds all the given members and nothing else. Example: for {a,b}, a group
					// {a,b} reaches 2, while a group {a,c} reaches at most 1.
					if (getMemberCountOfGroup_(groupId) == memberCount)
					{
						Integer oGroupCount = groupCountMap.get(groupId);
						groupCountMap.put(groupId, ((oGroupCount != null) ? oGroupCount + 1 : 1));
						hasGroup = true;
					}
				}
				// Return null if any member has no group
				if (hasGroup == false)
				{
					return null;
				}
			}

			// Return groups whose members are all in memberIdSet
			HashSet<DrUtId> groupIds = new HashSet<DrUtId>();
			Set<Map.Entry<DrUtId, Integer> > entries = groupCountMap.entrySet();
            for (Map.Entry<DrUtId, Integer> entry : entries) {
                DrUtId groupId = entry.getKey();
                int count = entry.getValue();
                if (count == memberCount)
                {
                	groupIds.add(groupId);
                }
            }
			if (groupIds.size() <= 0)
			{
				groupIds = null;
			}

			return groupIds;
		}
	}

	/** Returns all groups */
	public HashSet<DrUtId> getAllGroups()
	{
		HashSet<DrUtId> ret;

		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return null;
		}

		synchronized (this) {

			// Returns null if there is no group
			if (m_membersMap.size() <= 0)
			{
				ret = null;
			}
			else
            {
                Set<DrUtId> groupIdSet = m_membersMap.keySet();
                ret = new HashSet<>(groupIdSet);
            }
		}

		return ret;
	}

	/**
	 Checks whether a group is involved with some other groups by inclusions.

	 @param representativeGroup A group to be examined the existence of inclusions with it.

	 @return Returns YES if the group is involved with some other groups. Returns NO if the group has no inclusions.
	 Otherwise, if it is passed null, it returns NO.
	 */
	public boolean checkInclusionOfGroup(DrUtId representativeGroup)
	{
		// Shouldn't run if this instance is already destroy-ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return false;
		}

		// Invalid group
		if (representativeGroup == null)
		{
			DrUtLogger.error(1, null);
			return false;
		}

		synchronized (this) {

			// Find inclusions
			boolean foundInclusionGroups = false;

			// Get inclusions of group
			HashSet<DrUtId> inclusionIds = m_inclusionMap.get(representativeGroup);

			if (inclusionIds != null && inclusionIds.size() > 0)
			{
				// Inclusion groups found
				foundInclusionGroups = true;
			}

			return foundInclusionGroups;
		}
	}

	/**
	 Returns inclusion IDs.

	 @param representativeGroup A group to be returned the inclusion set
	 @return If there is no inclusion returns null, else the set of group ID. */
	public HashSet<DrUtId> getGroupsIncludingGroup(DrUtId representativeGroup)
	{
		// Shouldn't run if this instance is already destroy-ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return null;
		}

		// Invalid group
		if (representativeGroup == null)
		{
			DrUtLogger.error(1, null);
			return null;
		}

		synchronized (this) {

			// Get inclusions
			HashSet<DrUtId> inclusionIds = m_inclusionMap.get(representativeGroup);
			if ( (inclusionIds == null) || (inclusionIds.size() <= 0) )
			{
				inclusionIds = null;
			}

			return inclusionIds;
		}
	}

	/**
	 Checks whether the specified group is in the inclusion set of some other group, or not.

	 @param representativeGroup A group to be examined whether it exists at least one of it in other groups.

	 @return YES if it exists at least one of it in other groups. NO if it doesn't exist in other groups, and if passed invalid value, too.
	 */
	public boolean checkInclusionGroup(DrUtId representativeGroup)
	{
		// Shouldn't run if this instance is already destroy-ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return false;
		}

		// Invalid group
		if (representativeGroup == null)
		{
			DrUtLogger.error(1, null);
			return false;
		}

		synchronized (this) {

			// Check the group exists
			if (checkGroup_(representativeGroup) == false)
			{
				return false;
			}

			// Check the specified group exists in inclusion list of other groups or not

			// Check all groups except the specified group
			boolean isExistInOtherGroup = false;
			Set<DrUtId> representativeGroupIds = m_inclusionMap.keySet();

            for (DrUtId groupId : representativeGroupIds) {

                // A group is never included into itself
                if (groupId.equals(representativeGroup))
                {
                    continue;
                }

                // Get inclusions of the group
                HashSet<DrUtId> groupIds = m_inclusionMap.get(groupId);

                // Found if there is the specified group
                if (groupIds != null && groupIds.contains(representativeGroup))
                {
                    isExistInOtherGroup = true;
                    break;
                }
            }

			// return NO if there is no group
			return isExistInOtherGroup;
		}
	}

	/**
	 Returns set of group IDs whose inclusion set contains the specified group.

	 @param representativeGroup A group whose group inverse inclusions to be searched

	 @return If there is no group returns null, else the set of group ID */
	public Set<DrUtId> getGroupsIncludedInGroup(DrUtId representativeGroup)
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return null;
		}

		// Invalid group
		if (representativeGroup == null)
		{
			DrUtLogger.error(1, null);
			return null;
		}

		synchronized (this) {

			// Check the group exists
			if (checkGroup_(representativeGroup) == false)
			{
				return null;
			}

			// Check all groups except the specified group
			HashSet<DrUtId> groupsIncludedInGroup = new HashSet<DrUtId>();
			Set<DrUtId> representativeGroupIds = m_inclusionMap.keySet();

			for (DrUtId groupId : representativeGroupIds) {
				// A group is never included into itself
				if (groupId.equals(representativeGroup))
				{
					continue;
				}

				// Get inclusions of the group
				HashSet<DrUtId> groupIds = m_inclusionMap.get(groupId);

				// Add the group if there is the specified group
				if (groupIds != null && groupIds.contains(representativeGroup))
				{
					groupsIncludedInGroup.add(groupId);
				}
			}

			// return null if there is no group
			if (groupsIncludedInGroup.size() <= 0)
			{
				groupsIncludedInGroup = null;
			}

			return groupsIncludedInGroup;
		}
	}

	/**
	 Adds a member to the group
	 If the group is not in the table, it creates the group. */
	public void addMember(DrUtId memberId, DrUtId groupId)
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		// Invalid member id
		if (memberId == null)
		{
			DrUtLogger.error(1, null);
			return;
		}

		// Invalid group id
		if (groupId == null)
		{
			DrUtLogger.error(2, null);
			return;
		}

		synchronized (this) {

			// Check the member
			if (checkMember_(memberId, groupId) == false)
			{
				addMember_(memberId, groupId);
			}
		}
	}

	/**
	 Adds some members to a group
	 If the group is not in the table, it creates the group. */
	@SuppressWarnings({"ForLoopReplaceableByForEach", "ForLoopReplaceableByForEach"})
    public void addMembers(List<DrUtId> memberIds, DrUtId groupId)
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		// Invalid member id
		if ((memberIds == null) || (memberIds.size() == 0))
		{
			DrUtLogger.error(1, null);
			return;
		}

		// Invalid group id
		if (groupId == null)
		{
			DrUtLogger.error(2, null);
			return;
		}

		synchronized (this) {

			// Add members which are not in group
			for (DrUtId memberId : memberIds) {
				if (memberId == null)
				{
					DrUtLogger.error(3, null);
					continue;
				}

				if (checkMember_(memberId, groupId) == false)
				{
					addMember_(memberId, groupId);
				}
			}
		}
	}

	/**
	 Removes a member from group
	 If there is no group/member, it does nothing.
	 If the group becomes empty, it removes the group. */
	public void removeMember(DrUtId memberId, DrUtId groupId)
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		// Invalid member id
		if (memberId == null)
		{
			DrUtLogger.error(1, null);
			return;
		}

		// Invalid group id
		if (groupId == null)
		{
			DrUtLogger.error(2, null);
			return;
		}

		synchronized (this) {

			// Check the group
			if (checkGroup_(groupId) == false)
			{
				return;
			}

			// Get groups including this member
			HashSet<DrUtId> groupIds = m_groupsMap.get(memberId);
			if (groupIds == null || groupIds.size() == 0)
			{
				return;
			}

			// Cache groups
			HashSet<DrUtId> cachedGroupIds = new HashSet<DrUtId>(groupIds);

			// Remove the member from group
			if (checkMember_(memberId, groupId))
			{
				// The member's groups were copied first, because removeMember_ changes the live
				// set and may remove the entry for the member entirely.
				removeMember_(memberId, groupId);
			}

			// Update inclusion of groups including this member
			for (DrUtId cachedGroupId : cachedGroupIds) {
				updateInclusionOfGroup_(cachedGroupId);
			}
		}
	}

	/**
	 Removes some members from a group
	 If there is no group/member, it does nothing.
	 If the group becomes empty, it removes the group. */
	@SuppressWarnings({"ForLoopReplaceableByForEach", "ForLoopReplaceableByForEach"})
    public void removeMembers(List<DrUtId> memberIds, DrUtId groupId)
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		// Invalid member id
		if ((memberIds == null) || (memberIds.size() == 0))
		{
			DrUtLogger.error(1, null);
			return;
		}

		// Invalid group id
		if (groupId == null)
		{
			DrUtLogger.error(2, null);
			return;
		}

		synchronized (this) {

			// Remove members from group
			for (DrUtId memberId : memberIds) {
				// Remove the member
				removeMember(memberId, groupId);
			}
		}
	}

	/**
	 Removes the member from all groups including it
	 If there is not member in any group, it does nothing. */
	public void removeMember(DrUtId memberId)
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		// Invalid member id
		if (memberId == null)
		{
			DrUtLogger.error(1, null);
			return;
		}

		synchronized (this) {

			// Get groups including this member
			HashSet<DrUtId> groupIds = m_groupsMap.get(memberId);
			if (groupIds == null || groupIds.size() == 0)
			{
				return;
			}

			// Cache groups
			HashSet<DrUtId> cachedGroupIds = new HashSet<DrUtId>(groupIds);

			// Remove member from group
			for (DrUtId groupId : cachedGroupIds) {
				removeMember_(memberId, groupId);
			}

			// Update inclusion of groups including the member
			for (DrUtId cachedGroupId : cachedGroupIds) {
				updateInclusionOfGroup_(cachedGroupId);
			}
		}
	}

	/**
	 Checks if the member exists in any group, or not
	 @return YES if the member exists in any group */
	@SuppressWarnings({"SameReturnValue", "SameReturnValue"})
    public boolean checkMember(DrUtId memberId)
	{
		boolean result;

		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return false;
		}

		// Invalid member id
		if (memberId == null)
		{
			DrUtLogger.error(1, null);
			return false;
		}

		synchronized (this) {

			// Check whether or not the member is in group
			result = checkMember_(memberId);
		}

		return result;
	}

	/**
	 Checks if the member exists in the group
	 @return YES if the member is in the group */
	@SuppressWarnings({"SameReturnValue", "SameReturnValue"})
    public boolean checkMember(DrUtId memberId, DrUtId groupId)
	{
		boolean result;

		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return false;
		}

		// Invalid member id
		if (memberId == null)
		{
			DrUtLogger.error(1, null);
			return false;
		}

		// Invalid group id
		if (groupId == null)
		{
			DrUtLogger.error(2, null);
			return false;
		}

		synchronized (this) {

			// Check whether or not the member is in group
			result = checkMember_(memberId, groupId);
		}

		return result;
	}

	/** Number of members of a group */
	public int getMemberCountOfGroup(DrUtId groupId)
	{
		int result;

		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return 0;
		}

		// Invalid group id
		if (groupId == null)
		{
			DrUtLogger.error(1, null);
			return 0;
		}

		synchronized (this) {

			// Get member count
			result = getMemberCountOfGroup_(groupId);
		}

		return result;
	}

	/** Members of a group
	    If the group doesn't exist, this function returns null. */
	public HashSet<DrUtId> getMembersOfGroup(DrUtId groupId)
	{
		HashSet<DrUtId> result;

		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return null;
		}

		// Invalid group id
		if (groupId == null)
		{
			DrUtLogger.error(1, null);
			return null;
		}

		synchronized (this) {

			// Get members
			result = getMembersOfGroup_(groupId);
		}

		return result;
	}

	// MARK: 2 Groups

	/**
	 Create disjoint set of groups
	 If given groups doesn't have any node, this method returns an empty set. */
	@SuppressWarnings({"ForLoopReplaceableByForEach", "Java8MapApi", "Java8MapApi"})
    public Set<Set<DrUtId>> createConnectedComponentsOfGroups(Set<DrUtId> groups)
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return new HashSet<Set<DrUtId>>();
		}

		// groups was nil
		if (groups == null)
		{
			DrUtLogger.error(1, null);
			return new HashSet<Set<DrUtId>>();
		}

		// groups is empty
		if (groups.size() == 0)
		{
			DrUtLogger.error(2, null);
			return new HashSet<Set<DrUtId>>();
		}

		// groups contains only 1 member
		if (groups.size() == 1)
		{
			// A single group is its own component. A copy is returned without taking the lock.
			Set<Set<DrUtId>> cache = new HashSet<Set<DrUtId>>();
			cache.add(setWithSet(groups));
			return cache;
		}

		synchronized (this) {

			HashSet<Set<DrUtId>> connectedGroups = new HashSet<Set<DrUtId>>();

			// Record checked groups
			HashSet<DrUtId> checkedGroupIds = new HashSet<DrUtId>();

			// Record checked members
			HashSet<DrUtId> checkedMemberIds = new HashSet<DrUtId>();

			// Check all groups
			for (DrUtId groupId : groups) {
				// Skip group if it has been checked
				if (checkedGroupIds.contains(groupId))
				{
					continue;
				}

				// Store a disjoint group
				HashSet<DrUtId> disjointGroups = new HashSet<DrUtId>();

				// Add the group to array
				disjointGroups.add(groupId);

				// Add the array to set
				connectedGroups.add(disjointGroups);

				// Add other connected groups and members
				checkConnectionOfGroup(groupId, disjointGroups, groups, checkedGroupIds, checkedMemberIds);
			}

			return connectedGroups;
		}
	}

	/**
	 Create disjoint set of groups and the internal neighbours information which is pre-computed.
	 This method can be used for better performance compared with another above method
	 if you have already computed neighbour information.
	 If given groups doesn't have any node, this method returns an empty set.

	 neighboursInfo should be such a map like this:
	 <member1, group, group, group> \n
	 <member2, group, group> \n
	 ... */
	@SuppressWarnings({"ForLoopReplaceableByForEach", "Java8MapApi", "ForLoopReplaceableByForEach", "ForLoopReplaceableByForEach", "Java8MapApi", "Java8MapApi"})
    public Set<Set<DrUtId>> createConnectedComponentsOfGroups(Set<DrUtId> groups, Map<DrUtId, ? extends Set<DrUtId> > neighboursInfo)
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return new HashSet<>();
		}

		// groups was nil
		if (groups == null)
		{
			DrUtLogger.error(1, null);
			return new HashSet<>();
		}

		// groups is empty
		if (groups.size() == 0)
		{
			DrUtLogger.error(2, null);
			return new HashSet<>();
		}

		// groups contains only 1 member
		if (groups.size() == 1)
		{
			Set<Set<DrUtId>> cache = new HashSet<>();
			cache.add(setWithSet(groups));
			return cache;
		}

		// If neighbour information is not given,
		// create the information inside the instance
		if (neighboursInfo == null)
		{
			return createConnectedComponentsOfGroups(groups);
		}

		synchronized (this) {

			// Get disjoint set of groups
			HashSet<Set<DrUtId>> connectedGroups = new HashSet<>();

			// If given neighbours information hase no element,
			// that means there are no connection between any node.
			// so we treat each group as one disjoint group
			if (neighboursInfo.size() == 0)
			{
				for (DrUtId groupId : groups) {
					Set<DrUtId> disjointGroups = new HashSet<>();
					disjointGroups.add(groupId);
					connectedGroups.add(disjointGroups);
				}

				return connectedGroups;
			}

			// When groups has nodes

			// Record checked groups
			HashSet<DrUtId> checkedGroupIds = new HashSet<>();

			// Record checked members
			HashSet<DrUtId> checkedMemberIds = new HashSet<>();

			// Record un-checked groups
			HashSet<DrUtId> nonCheckedGroupIds = setWithSet(groups);

			// Check all neighbour
			Set<DrUtId> positionIds = neighboursInfo.keySet();
			for (DrUtId positionId : positionIds) {
				// Skip this neighbour if it has been checked
				if (checkedMemberIds.contains(positionId))
				{
					continue;
				}

				HashSet<DrUtId> disjointGroups = new HashSet<>();

				// Add other connected groups and members
				checkConnectionOfMember(positionId,
						  disjointGroups,
						  neighboursInfo,
						  checkedGroupIds,
						  checkedMemberIds,
						  nonCheckedGroupIds);

				// Add the group to array
				if (disjointGroups.size() > 0)
				{
					connectedGroups.add(disjointGroups);
				}
			}

			// Treat each leftover group as one disjoint group
			for (DrUtId groupId : nonCheckedGroupIds) {
				Set<DrUtId> disjointGroups = new HashSet<DrUtId>();

				// Add the group to array
				disjointGroups.add(groupId);

				connectedGroups.add(disjointGroups);
			}

			return connectedGroups;
		}
	}

	/**
	 Checks if two groups are the equivalent, or not.
	 Equivalent meaning same members but different IDs as group1 and group2.
	 The following examples returns YES.
	 A = {m1, m2, m3}, B = {m1, m2, m3} */
	@SuppressWarnings({"SameReturnValue", "SameReturnValue", "SameReturnValue"})
    public boolean checkEquivalencyOfGroup(DrUtId group1, DrUtId group2)
	{
		boolean result;

		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return false;
		}

		// Invalid group id
		if ((group1 == null) || (group2 == null))
		{
			DrUtLogger.error(1, null);
			return false;
		}

		synchronized (this) {

			// If the groups exist
			if (checkGroup_(group1) != false && checkGroup_(group2) != false)
			{
				// The same group is equivalent to itself
				if (group1.equals(group2))
				{
					result = true;
				}
				else
				{
					// Check the groups are equivalent to each other
					result = checkEquivalencyOfGroup_(group1, group2);
				}
			}
			else
			{
				result = false;
			}
		}

		return result;
	}

	/**
	 Returns ID of groups that are equivalent to specified group in inclusions.
	 For example,

	 <A> and <B> are equivalent to each other
	 because both contains a common set of members <m1, m2, m3>.
	   A   === B
	 {m1, m2, m3} == {m1, m2, m3}

	 */
	@SuppressWarnings({"SameReturnValue", "SameReturnValue"})
    public HashSet<DrUtId> getEquivalentGroupsToGroup(DrUtId group)
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return null;
		}

		// Invalid group id
		if (group == null)
		{
			// The same error code 0 is logged here as for a closed instance.
			DrUtLogger.error(0, null);
			return null;
		}

		synchronized (this) {

			// Result group set
			HashSet<DrUtId> equivalentGroupIds = null;

			if (checkGroup_(group) != false)
			{
				// Get all inclusions to specified group
				HashSet<DrUtId> inclusionIds = m_inclusionMap.get(group);

				if (inclusionIds != null && inclusionIds.size() != 0)
				{
                    // Check all groups for inclusions
					equivalentGroupIds = new HashSet<DrUtId>();

                    Set<DrUtId> mapGroups = m_inclusionMap.keySet();
                    for (DrUtId mapGroup : mapGroups) {
                        // Ignore the specified group
                        if (mapGroup.equals(group))
                        {
                            continue;
                        }

                        // The map group includes the specified group
                        if (inclusionIds.contains(mapGroup))
                        {
                            // Get the inclusions of the map group
                            HashSet<DrUtId> mapGroupsOfIntermediateGroup = m_inclusionMap.get(mapGroup);

                            // The specified group also includes the map group
                            if (mapGroupsOfIntermediateGroup != null && mapGroupsOfIntermediateGroup.size() > 0 && mapGroupsOfIntermediateGroup.contains(group))
                            {
                                // Store the equivalent group
                                equivalentGroupIds.add(mapGroup);
                            }
                        }
                    }

					if (equivalentGroupIds.size() <= 0)
					{
						equivalentGroupIds = null;
					}
				}
			}

			return equivalentGroupIds;
		}
	}

	// MARK: 3 models

	/**
	 Saves all groups to the model */
	@SuppressWarnings("SameReturnValue")
    public void saveToModel(IModel model)
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		// Invalid model
		if (DrAcModel.checkModel(model) == false)
		{
			DrUtLogger.error(1, null);
			return;
		}

		synchronized (this) {
			// Model map is empty
			if (m_membersMap.size() == 0)
			{
				return;
			}

			// Save all groups
            Set<DrUtId> groupIds = m_membersMap.keySet();
            for (DrUtId groupId : groupIds) {
                saveToModel_(model, groupId);
            }
		}
	}

	/** Save only specified group to the model */
	@SuppressWarnings("SameReturnValue")
    public void saveToModel(IModel model, DrUtId groupId)
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		// Invalid group id
		if (groupId == null)
		{
			DrUtLogger.error(1, null);
			return;
		}

		// Invalid model
		if (DrAcModel.checkModel(model) == false)
		{
			DrUtLogger.error(2, null);
			return;
		}

		synchronized (this) {

			// Save the group
			if (checkGroup_(groupId))
			{
				saveToModel_(model, groupId);
			}
		}
	}

	/** Save the specified groups to the model */
	@SuppressWarnings("SameReturnValue")
    public void saveToModel(IModel model, List<DrUtId> groupIds)
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		// Invalid group id
		if (groupIds == null)
		{
			DrUtLogger.error(1, null);
			return;
		}

		// Invalid model
		if (DrAcModel.checkModel(model) == false)
		{
			DrUtLogger.error(2, null);
			return;
		}

		synchronized (this) {

			for (DrUtId groupId : groupIds) {

				// Save the group
				if (checkGroup_(groupId))
				{
					saveToModel_(model, groupId);
				}
			}
		}
	}

	/** Save the specified member to the model */
	@SuppressWarnings("SameReturnValue")
    public void saveMemberToModel(IModel model, DrUtId memberId)
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		// Member ID was nil
		if (memberId == null)
		{
			DrUtLogger.error(1, null);
			return;
		}

		// Invalid model
		if (DrAcModel.checkModel(model) == false)
		{
			DrUtLogger.error(2, null);
			return;
		}

		synchronized (this) {

			// Save the member
			if (checkMember_(memberId))
			{
				saveMemberToModel_(model, memberId);
			}
		}
	}

	/** Save the specified members to the model */
	@SuppressWarnings("SameReturnValue")
    public void saveMembersToModel(IModel model, List<DrUtId> memberIds)
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		// Invalid member id
		if (memberIds == null)
		{
			DrUtLogger.error(1, null);
			return;
		}

		// Invalid model
		if (DrAcModel.checkModel(model) == false)
		{
			DrUtLogger.error(2, null);
			return;
		}

		synchronized (this) {

			for (DrUtId memberId : memberIds) {

				// Save the member
				if (checkMember_(memberId))
				{
					saveMemberToModel_(model, memberId);
				}
			}
		}
	}

	/**
	 Returns model of group
	 If this manager has no model, this method returns null. */
	public IModel getModelOfGroup(DrUtId groupId)
	{
		IModel model = null;

		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return null;
		}
		
		// Invalid group id
		if (groupId == null)
		{
			DrUtLogger.error(1, null);
			return null;
		}

		// Group does not exist
		if (checkGroup_(groupId) == false)
		{
			DrUtLogger.error(2, null);
			return null;
		}

		if (m_model != null)
		{
			// Get group model from key
			String groupIdString = DrUtIdGenerator.stringFromId(groupId);
			// The group model is looked up by its id string in the manager's own model. m_modelMap
			// is not consulted.
			model = DrAcModel.modelPropertyForName(groupIdString, m_model);
		}

		return model;
	}

	// MARK: Misc

	/** Reset prefix for object ID */
	@SuppressWarnings("SameReturnValue")
    public void resetIdPrefix(long newPrefix)
	{
		// Log an error if this instance is already destroy()ed
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		synchronized (this) {

			// Only ids generated from now on use the new prefix. Existing ids and the current
			// count are kept.
			m_idGenerator.setPrefix(newPrefix);
		}
	}

	/**
	 Release all the properties of the object */
	@SuppressWarnings("SameReturnValue")
    public void destroy()
	{
		if (m_closed)
		{
			return;
		}

		synchronized (this) {
			// Set closing flag
			m_closed = true;

			// Release maps
			if (m_membersMap != null)
			{
				// After destroy the maps are null. Every public method except toString and the
				// flag accessors returns early on m_closed before touching them.
				m_membersMap.clear();
				m_membersMap = null;
			}

			if (m_groupsMap != null)
			{
				m_groupsMap.clear();
				m_groupsMap = null;
			}

			if (m_modelMap != null)
			{
				m_modelMap.clear();
				m_modelMap = null;
			}

			if (m_inclusionMap != null)
			{
				m_inclusionMap.clear();
				m_inclusionMap = null;
			}

			// Clear all properties
			m_model = null;
			m_idGenerator = null;
		}
	}

	/** Log all elements in the maps */
    @SuppressWarnings({"NestedForStatement"})
    public String toString()
	{
		StringBuilder result = new StringBuilder();

		// Log groups map
		result.append("### ----- Log Members Map (Key:Group, Value:Members) ----- ###\n");
		Set<DrUtId> groupIds = m_membersMap.keySet();
		for (DrUtId groupId : groupIds) {
			result.append(String.format("  G(%s) : ", DrUtIdGenerator.stringFromId(groupId)));
			HashSet<DrUtId> memberIds = m_membersMap.get(groupId);
            for (DrUtId memberId : memberIds) {
                result.append(String.format("M(%s), ", DrUtIdGenerator.stringFromId(memberId)));
            }
			result.append("nil\n");
		}

		// Log member map, the inverse map
		result.append("### ----- Log Groups Map (Key:Member, Value:Groups) ----- ###\n");
		Set<DrUtId> memberIds = m_groupsMap.keySet();
		for (DrUtId memberId : memberIds) {
			result.append(String.format("  M(%s) : ", DrUtIdGenerator.stringFromId(memberId)));

			HashSet<DrUtId> groupsOfMember = m_groupsMap.get(memberId);
            for (DrUtId groupOfMemberId : groupsOfMember) {
                result.append(String.format("G(%s), ", DrUtIdGenerator.stringFromId(groupOfMemberId)));
            }
			result.append("nil\n");
		}

		// Log inclusion
		result.append("### ----- Log Inclusion Map (Key:Group, Value:Groups) ----- ##\n");
		Set<DrUtId> intermediateGroupIds = m_inclusionMap.keySet();
		for (DrUtId intermediateGroupId : intermediateGroupIds) {
			result.append(String.format("  G(%s) : ", DrUtIdGenerator.stringFromId(intermediateGroupId)));

			HashSet<DrUtId> inverseGroupIds = m_inclusionMap.get(intermediateGroupId);
            for (DrUtId inverseId : inverseGroupIds) {
                result.append(String.format("G(%s), ", DrUtIdGenerator.stringFromId(inverseId)));
            }

			result.append("nil\n");
		}

		result.append("### ----- Log End ----- ###");

		return result.toString();
	}

	// ----------------------------------------------------------------------
	// MARK:-
	// MARK: - Public class methods
	// ----------------------------------------------------------------------

	/**
	 Returns a new empty group manager model */
	public static IModel newEmptyGroupManagerModelWithFamily(IModel family)
	{
		// The returned model has type MODEL_TYPE and can be passed to the constructor to start an
		// empty, persisted manager.
		IModel model = DrAcModel.newModelWithType(DrGrGroupManager.MODEL_TYPE, family);

		if (model == null)
		{
			DrUtLogger.error(0, null);
		}
		return model;
	}

	// ----------------------------------------------------------------------
	// MARK:-
	// MARK: Private methods
	// ----------------------------------------------------------------------

	/** Check whether specified group exists
	    @note Always you should call this method in synchronized block */
	private boolean checkGroup_(DrUtId groupId)
	{
		boolean result;

		// Get record from key
		HashSet<DrUtId> memberIds = m_membersMap.get(groupId);

		if ((memberIds != null) && (memberIds.size() > 0))
		{
			result = true;
		}
		else
		{
			result = false;
		}

		return result;
	}

	/** Check whether the member exists in some group
	    @note Always you should call this method in synchronized block */
	@SuppressWarnings("SameReturnValue")
    private boolean checkMember_(DrUtId memberId)
	{
		boolean result;

		// Get record from key
		HashSet<DrUtId> groupIds = m_groupsMap.get(memberId);

		if ((groupIds != null) && (groupIds.size() > 0))
		{
			result = true;
		}
		else
		{
			result = false;
		}

		return result;
	}

	/** Check whether the member exists in the specified group
	    @note Always you should call this method in synchronized block */
	private boolean checkMember_(DrUtId memberId, DrUtId groupId)
	{
		boolean result;

		// Get node record
		HashSet<DrUtId> memberGroupIds = m_groupsMap.get(memberId);

		if ((memberGroupIds != null) && (memberGroupIds.size() > 0))
		{
			// Check whether or not the member is in the specified group
			result = memberGroupIds.contains(groupId);
		}
		else
		{
			result = false;
		}

		return result;
	}

	/**
	 Adds member to the group
	 If the group is not in the graph, it automatically add the group itself to the graph
	 @note Always you should call this method in synchronized block */
	private void addMember_(DrUtId memberId, DrUtId groupId)
	{
		// If the id has generated by the generator of the instance
		// and the count is greater than count of the instance,
		// reset the count using the group id
		if ((groupId.prefix() == m_idGenerator.prefix())
		    && (groupId.count() > m_idGenerator.count()))
		{
			// Reset count of instance ID generator using group ID
			m_idGenerator.setCount(groupId.count());

			// And set it to the model
			if (m_model != null)
			{
				DrAcModel.setStringPropertyForName(DrGrGroupManager.MODEL_PROPERTY_ID_COUNT, DrUtIdGenerator.stringFromNumber(m_idGenerator.count()), m_model);
			}
		}

		// Get members in the group

		HashSet<DrUtId> memberIds = m_membersMap.get(groupId);

		// No object for key
		if (memberIds == null)
		{
			memberIds = new HashSet<DrUtId>();
			m_membersMap.put(groupId, memberIds);
		}
		memberIds.add(memberId);

		// Get groups containing this member
		HashSet<DrUtId> groupIds = m_groupsMap.get(memberId);

		// No object for key
		if (groupIds == null)
		{
			groupIds = new HashSet<DrUtId>();
			m_groupsMap.put(memberId, groupIds);
		}

		// Add group ID to set
		groupIds.add(groupId);

		// Add member to model
		if (m_model != null)
		{
			// Get the group model
			IModel groupModel = m_modelMap.get(groupId);

			if (groupModel == null)
			{
				// Create a model and add to top model
				groupModel = DrAcModel.newModelWithType(DrGrGroupManager.MODEL_TYPE_GROUP, m_model);
				// The group model is created the first time a group receives a member and is
				// registered under the group's id string. This is the same key the constructor
				// parses with idFromString.
				m_modelMap.put(groupId, groupModel);
				DrAcModel.setModelPropertyForName(DrUtIdGenerator.stringFromId(groupId), groupModel, m_model);
			}

			// Add member to the group model
			DrAcModel.setIntPropertyForName(DrUtIdGenerator.stringFromId(memberId), 0, groupModel);
		}

		// First memberIds creates new group
		if (memberIds.size() == 1)
		{
			// Create inverse inclusion map with a group which has only 1 member
			HashSet<DrUtId> inverseInclusionSet = new HashSet<DrUtId>(groupIds);
			// A group whose first member has just been added contains only that member. So every
			// other group already holding the member is a superset, and all of them go into its
			// inclusion set.
			inverseInclusionSet.remove(groupId);
			m_inclusionMap.put(groupId, inverseInclusionSet);

			// Update inverse inclusion of other groups containing the member
			for (DrUtId inverseGroupId : inverseInclusionSet) {
				// Adds the new group only to groups which contain a single member
				if (getMemberCountOfGroup_(inverseGroupId) == 1)
				{
					// Combine the groups
					HashSet<DrUtId> composedGroupIds = m_inclusionMap.get(inverseGroupId);

					if (composedGroupIds == null)
					{
						composedGroupIds = new HashSet<DrUtId> ();
						m_inclusionMap.put(inverseGroupId, composedGroupIds);
					}

					// Add the group
					composedGroupIds.add(groupId);
				}
			}
		}
		// Add to existing group
		else
		{
			// Group member count
			int groupMemberCount = memberIds.size();

			// Find inverse inclusion of group
			HashSet<DrUtId> inverseInclusionSet = m_inclusionMap.get(groupId);

			// Exist inverse inclusion group
			if ((inverseInclusionSet != null) && (inverseInclusionSet.size() > 0))
			{
				// Iterate over a copy because elements are removed from the set in the loop
				HashSet<DrUtId> currentInverseInclusionIds = new HashSet<DrUtId>(inverseInclusionSet);

				// Adding a member can only shrink the set of supersets. A recorded superset that
				// lacks the new member is dropped. One of equal size that has it now has the same
				// members, so it is recorded back the other way too.
				for (DrUtId inverseInclusionId : currentInverseInclusionIds) {
					// Because we added memberId,
					// we have to check the current groups to see whether all of it is including the member
					if (checkMember_(memberId, inverseInclusionId))
					{
						// If the group's member count is same to me,
						// it is now inverse inclusion of me
						// and I have to be counted as an inverse inclusion group of it
						if (getMemberCountOfGroup_(inverseInclusionId) == groupMemberCount)
						{
							// Get inverse inclusion for inverseInclusionId
							HashSet<DrUtId> invInclusionSet = m_inclusionMap.get(inverseInclusionId);

							if (invInclusionSet == null)
							{
								invInclusionSet = new HashSet<DrUtId>();
								m_inclusionMap.put(inverseInclusionId, invInclusionSet);
							}

							invInclusionSet.add(groupId);
						}
					}
					else
					{
						inverseInclusionSet.remove(inverseInclusionId);
					}
				}
			}

			// Check other groups which may be included
			for (DrUtId otherGroupId : groupIds)
			{
				if (otherGroupId.equals(groupId))
				{
					continue;
				}

				// If the result already exist, we needn't to re-check
				if (inverseInclusionSet != null && inverseInclusionSet.contains(otherGroupId))
				{
					continue;
				}

				// Check the map for calculated element
				HashSet<DrUtId> invInclusionSet = m_inclusionMap.get(otherGroupId);

				// Already recorded
				if (invInclusionSet != null && invInclusionSet.contains(groupId))
				{
					continue;
				}

				// Do not compare with group which has too many members
				HashSet<DrUtId> groupIds2 = getMembersOfGroup_(otherGroupId);

				// getMembersOfGroup_ returns null for a group with no members. Every group in
				// groupIds holds memberId, so at this point it is never empty.
				if (groupIds2.size() > groupMemberCount)
				{
					continue;
				}

				// Check elements of the group
				boolean hasElements = true;
				for (DrUtId membId : groupIds2) {
					if (checkMember_(membId, groupId) == false)
					{
						hasElements = false;
						break;
					}
				}

				if (hasElements)
				{
					// Record the information in inverse inclusion
					if (invInclusionSet == null)
					{
						invInclusionSet = new HashSet<DrUtId>();
						m_inclusionMap.put(otherGroupId, invInclusionSet);
					}

					// Add the groupId
					invInclusionSet.add(groupId);
				}
			}
		}
	}

	/**
	 Removes the member from group
	 If autoRemoveGroup is true and the group becomes empty, the group is removed. */
	private void removeMember_(DrUtId memberId, DrUtId groupId)
	{
		// Remove member from members of the group
		HashSet<DrUtId> memberIds = m_membersMap.get(groupId);
		if (memberIds != null)
		{
			memberIds.remove(memberId);
		}

		// Remove group ID from groups of a member
		HashSet<DrUtId> groupIds = m_groupsMap.get(memberId);

		if (groupIds != null)
		{
			groupIds.remove(groupId);

			// Remove entry when there is no group containing this member
			if (groupIds.size() == 0)
			{
				// The member's entry is removed once it belongs to no group, so checkMember_ and
				// the lookups see it as absent.
				m_groupsMap.remove(memberId);
			}
		}

		// Remove member from model
		if (m_model != null)
		{
			IModel groupModel = m_modelMap.get(groupId);
			if (groupModel != null)
			{
				String tStr = DrUtIdGenerator.stringFromId(memberId);
				DrAcModel.removePropertyForName(tStr, groupModel);
			}
		}

		// Remove group when it contains no member
		if (autoRemoveGroup())
		{
			// If group is empty, remove it from graph

			// Remove group from members
			if (memberIds.size() == 0)
			{
				m_membersMap.remove(groupId);

				// Remove from model
				if (m_model != null)
				{
					String tGroupIdString = DrUtIdGenerator.stringFromId(groupId);
					DrAcModel.removePropertyForName(tGroupIdString, m_model);
					IModel tGroupModel = m_modelMap.get(groupId);
					if (tGroupModel != null)
					{
						m_modelMap.remove(groupId);
						DrAcModel.destroy(tGroupModel);
					}
				}

				// Remove inclusions of group
				m_inclusionMap.remove(groupId);
			}
		}
	}

	/**
	 Returns number of members belonging to specified group
	 @note Always you should call this method in synchronized block */
	private int getMemberCountOfGroup_(DrUtId groupId)
	{
		int result;
		HashSet<DrUtId> memberIds = m_membersMap.get(groupId);

		// No group is found
		if (memberIds == null)
		{
			result = 0;
		}
		else
		{
			result = memberIds.size();
		}

		return result;
	}

	/**
	 Returns all members of a group in set
	 * @note Always you should call this method in synchronized block */
	private HashSet<DrUtId> getMembersOfGroup_(DrUtId groupId)
	{
		HashSet<DrUtId> memberIds = m_membersMap.get(groupId);

		// No member is found
		if ((memberIds == null) || (memberIds.size() <= 0))
		{
			return null;
		}
		else
        {
            return memberIds;
        }
	}

	/** Full clear a group - model, member list, group list and inclusion list.
	    @note Always you should call this method in synchronized block */
	private void removeGroup_(DrUtId groupId)
	{
		// Get members of the group
		HashSet<DrUtId> oldMemberIds = m_membersMap.get(groupId);

		int oldMemberCount = oldMemberIds.size();

		// Remove group from members
		m_membersMap.remove(groupId);

		// Remove group from member
		for (DrUtId memberId : oldMemberIds) {

			// Get group of member
			HashSet<DrUtId> memberGroupIds = m_groupsMap.get(memberId);

			// Remove the group from member group
			memberGroupIds.remove(groupId);
		}

		// Remove from model

		if (m_model != null)
		{
			DrAcModel.removePropertyForName(DrUtIdGenerator.stringFromId(groupId), m_model);

			// Remove group model related to groupId
			IModel groupModel = m_modelMap.get(groupId);

			if (groupModel != null)
			{
				// Remove from both map and its model
				m_modelMap.remove(groupId);
				DrAcModel.destroy(groupModel);
			}
		}

		// Remove inclusions of group
		m_inclusionMap.remove(groupId);
		// Each value in m_inclusionMap holds the other groups that contain every member of the key
		// group. A group with members {a,b} can appear in the set of a group {a}, but never in the
		// set of a group {a,b,c}.
		Set<DrUtId> groupIds = m_inclusionMap.keySet();

		for (DrUtId checkedGroupId : groupIds) {

			// If the group contains more members than specified group,
			// it cannot be included by specified group
			int checkedGroupMemberCount = getMemberCountOfGroup_(checkedGroupId);

			if (checkedGroupMemberCount > oldMemberCount)
			{
				continue;
			}

			// Get inclusion of group
			HashSet<DrUtId> includedGroups = m_inclusionMap.get(checkedGroupId);

			// Remove the group
			if (includedGroups != null && includedGroups.size() > 0)
			{
				includedGroups.remove(groupId);
			}
		}
	}

	/**
	 Returns groups that contain all members in the member set
	 If there are any non-existing members, returns null.

	 @param onlyMax YES :  returns the set only including the group which has the maximum number of members among the groups. NO : all groups including the member

	 @param doesExcludeSingleton YES does not include the singleton group into returns
	 @note Always you should call this method in synchronized block */
	@SuppressWarnings("unused")
    private HashSet<DrUtId> getGroupsContainingMembers_(HashSet<DrUtId> memberIds, boolean onlyMax, boolean doesExcludeSingleton)
	{
		// Get groups containing member
		HashSet<DrUtId> smallestGroupSet = null;
		for (DrUtId memberId : memberIds) {
			// If the member id is nil. it is suspicious data.
			if (memberId == null)
			{
				DrUtLogger.error(0, null);
				continue;
			}

			// Get groups of member
			HashSet<DrUtId> groups = m_groupsMap.get(memberId);

			// If there is no group, fail
			if ((groups == null) || (groups.size() == 0))
			{
				return null;
			}

			// Find smallest group set
			if ((smallestGroupSet == null) || (groups.size() < smallestGroupSet.size()))
			{
				smallestGroupSet = groups;
			}

		}

		// Check intersection

		// Cache return group IDs
		HashSet<DrUtId> resultSet = null;

		if (smallestGroupSet == null)
		{
			return null;
		}

		resultSet = new HashSet<DrUtId>(smallestGroupSet);

		for (DrUtId checkedGroupId : smallestGroupSet) {

			// Skip group for single node
			if (doesExcludeSingleton && (getMemberCountOfGroup_(checkedGroupId) <= 1))
			{
				resultSet.remove(checkedGroupId);
				continue;
			}

			// Check group contains all members
			for (DrUtId memberId : memberIds) {

				// If the member id is nil. it is suspicious data.
				if (memberId == null)
				{
					DrUtLogger.error(1, null);
					continue;
				}

				// If group doesn't contain member, lose check
				if (checkMember_(memberId, checkedGroupId) == false)
				{
					resultSet.remove(checkedGroupId);
					break;
				}
			}
		}

		// Remove lower groups
		if (onlyMax != false)
		{
			Set<DrUtId> maxCountGroupSet = new HashSet<DrUtId>(resultSet);

            for (DrUtId groupId : maxCountGroupSet) {
                HashSet<DrUtId> invSet = m_inclusionMap.get(groupId);
                if (invSet == null || invSet.size() == 0)
                {
                    continue;
                }

                int count = getMemberCountOfGroup_(groupId);

                boolean needRemove = false;
                for (DrUtId invGroupId : invSet) {
                    if (getMemberCountOfGroup_(invGroupId) > count)
                    {
                        needRemove = true;
                        break;
                    }
                }

                // Remove the group which is not the largest
                if (needRemove == true)
                {
                    resultSet.remove(groupId);
                }
            }
		}

		return resultSet;
	}

	/** Update inclusion instance variable for the specified group
	    @note Always you should call this method in synchronized block */
	private void updateInclusionOfGroup_(DrUtId groupId)
	{
		// Get all members of the group
		HashSet<DrUtId> groupMemberIds = m_membersMap.get(groupId);

		// Remove inverse inclusion when there are no elements
		if ((groupMemberIds == null) || (groupMemberIds.size() == 0))
		{
			m_inclusionMap.remove(groupId);
			return;
		}

		// Get containing groups for group member ID set
		HashSet<DrUtId> inverseInclusionSet = getGroupsContainingMembers_(groupMemberIds, false, false);

		// Fail to get inverse inclusion group set
		if (inverseInclusionSet == null)
		{
			// With a non-empty member set this is not expected. It is logged, and the group is
			// left with no inclusion set.
			DrUtLogger.error(0, null);
			inverseInclusionSet = new HashSet<DrUtId>();
		}
		else
		{
			// Remove the group itself
			inverseInclusionSet.remove(groupId);
		}

		// Set inverse inclusion set to the group
		if (inverseInclusionSet.size() > 0)
		{
			m_inclusionMap.put(groupId, inverseInclusionSet);
		}

		// Remove inverse inclusion if no inclusion group is found
		else
		{
			m_inclusionMap.remove(groupId);
		}
	}

	/**
	 Collects the groups of the pool connected to the group through shared members */
	@SuppressWarnings({"ForLoopReplaceableByForEach", "ForLoopReplaceableByForEach"})
    private void checkConnectionOfGroup(DrUtId groupId,
								   HashSet<DrUtId> disjointGroups,
								   Set<DrUtId> groupPool,
								   HashSet<DrUtId> checkedGroupIds,
								   HashSet<DrUtId> checkedMemberIds)
	{
		// Ignore already checked group
		if (checkedGroupIds.contains(groupId))
		{
			return;
		}

		// Mark this group as checked
		checkedGroupIds.add(groupId);

		// Get all members
		HashSet<DrUtId> memberIds = getMembersOfGroup_(groupId);

		if ((memberIds == null) || (memberIds.size() == 0))
		{
			return;
		}

		// For each member of a group
		for (DrUtId memberId : memberIds) {
			// Skip member which has been checked
			if (checkedMemberIds.contains(memberId))
			{
				continue;
			}

			// Check all groups except the specified group
			for (DrUtId groupId2 : groupPool) {
				// Skip checked group
				if (checkedGroupIds.contains(groupId2))
				{
					continue;
				}

				// Check the member is contained in group
				if (checkMember_(memberId, groupId2) == false)
				{
					continue;
				}

				// Add group to disjoint groups
				disjointGroups.add(groupId2);

				// Mark member as checked
				checkedMemberIds.add(memberId);

				// Check connections of the group
				checkConnectionOfGroup(groupId2, disjointGroups, groupPool, checkedGroupIds, checkedMemberIds);
			}
		}
	}

	/**
	 Find connections between members using neighbour information calculated before */
	@SuppressWarnings({"Java8MapApi", "ForLoopReplaceableByForEach", "ForLoopReplaceableByForEach", "ForLoopReplaceableByForEach"})
    private void checkConnectionOfMember(DrUtId memberId,
									HashSet<DrUtId> disjointGroups,
									Map<DrUtId, ? extends Set<DrUtId> > neighbours,
									HashSet<DrUtId> checkedGroupIds,
									HashSet<DrUtId> checkedMemberIds,
									HashSet<DrUtId> nonCheckedGroupIds)
	{
		// Check if the member is already checked
		if (checkedMemberIds.contains(memberId))
		{
			return;
		}

		// Mark this member is checked
		checkedMemberIds.add(memberId);

		// Get neighbour groups for the member
		Set<DrUtId> groupIds = neighbours.get(memberId);

		// Do nothing for member with no neighbour
		if (groupIds == null || groupIds.size() == 0)
		{
			return;
		}

		// Process each group
		for (DrUtId groupId : groupIds) {
			// Check if the group is already checked
			if (checkedGroupIds.contains(groupId))
			{
				continue;
			}

			// Add the group to disjoint groups array
			disjointGroups.add(groupId);

			// Mark this group is checked
			checkedGroupIds.add(groupId);

			// Remove from un-grouped groups
			nonCheckedGroupIds.remove(groupId);

			// Check other members neighbouring the group
			Set<DrUtId> memberIds = neighbours.keySet();
			for (DrUtId checkMemberId : memberIds) {
				// Skip if the member is already checked
				if (checkedMemberIds.contains(checkMemberId))
				{
					continue;
				}

				// Look up the list and add neighbours of the member
				Set<DrUtId> connectedGroupIds = neighbours.get(checkMemberId);

				// Members that list this group as a neighbour are connected to it, so the walk
				// continues from them. Each pass over neighbours makes the cost grow with the
				// square of the member count.
				if (connectedGroupIds != null && connectedGroupIds.contains(groupId))
				{
					checkConnectionOfMember(checkMemberId, disjointGroups, neighbours, checkedGroupIds, checkedMemberIds, nonCheckedGroupIds);
				}
			}
		}
	}

	/** Checks if the two groups are equivalent.
	    Equivalent meaning same members but different IDs.
	    <A> and <B> are equivalent to each other
	    because both contains a common set of members <m1, m2, m3>.
	      A   === B
	    {m1, m2, m3} == {m1, m2, m3}
	    @note Always you should call this method after it check whether both of given groups exist in the map. */
	private boolean checkEquivalencyOfGroup_(DrUtId group1, DrUtId group2)
	{
		// Check both inclusions of the groups

		// Get the groups which including group1
		HashSet<DrUtId> inclusions1 = m_inclusionMap.get(group1);

		// If there is no group including group1, they are not equivalent to each other.
		if ((inclusions1 == null) || (inclusions1.size() <= 0))
		{
			return false;
		}

		// Get the groups which including group2
		HashSet<DrUtId> inclusions2 = m_inclusionMap.get(group2);

		// As similar to the above,
		// if there is no group including group2, they are not equivalent to each other.
		if ((inclusions2 == null) || (inclusions2.size() <= 0))
		{
			return false;
		}

		// If the group1 is included by group2, and the group2 also is included by group1, they are equivalent to each other.
		return ((inclusions1.contains(group2)) && (inclusions2.contains(group1)));
	}

	/** Save the specified group to the given model
	    @note Always you should call the method after checks its validity. */
	private void saveToModel_(IModel model, DrUtId groupId)
	{
		// Get member IDs
		HashSet<DrUtId> memberIds = m_membersMap.get(groupId);

		// Group exists
		if ((memberIds != null) && (memberIds.size() != 0))
		{
			// Find group model
			String groupIdString = DrUtIdGenerator.stringFromId(groupId);
			// Existing group models in the target model are reused. Members already stored there
			// are not removed, so saving adds to what is present.
			IModel groupModel = DrAcModel.modelPropertyForName(groupIdString, model);

			// Create group model if not exist
			if (groupModel == null)
			{
				groupModel = DrAcModel.newModelWithType(DrGrGroupManager.MODEL_TYPE_GROUP, model);
				DrAcModel.setModelPropertyForName(groupIdString, groupModel, model);
			}

			// Save all members
			for (DrUtId memberId : memberIds) {
				String memberIdString = DrUtIdGenerator.stringFromId(memberId);
				// Members are written with the value 0, the only value the constructor loads back.
				DrAcModel.setIntPropertyForName(memberIdString, 0, groupModel);
			}
		}
	}

	/** Save the specified member to the given model
	    @note Always you should call the method after checks its validity. */
	private void saveMemberToModel_(IModel model, DrUtId memberId)
	{
		// Get group IDs
		HashSet<DrUtId> groupIds = m_groupsMap.get(memberId);

		// Member exists
		if ((groupIds != null) && (groupIds.size() != 0))
		{
			// Member key
			String memberIdString = DrUtIdGenerator.stringFromId(memberId);

			// Save to all groups
			for (DrUtId groupId : groupIds) {
				String groupIdString = DrUtIdGenerator.stringFromId(groupId);
				IModel groupModel = DrAcModel.modelPropertyForName(groupIdString, model);

				// Create group model if not exist
				if (groupModel == null)
				{
					groupModel = DrAcModel.newModelWithType(DrGrGroupManager.MODEL_TYPE_GROUP, model);
					DrAcModel.setModelPropertyForName(groupIdString, groupModel, model);
				}

				// Save member
				DrAcModel.setIntPropertyForName(memberIdString, 0, groupModel);
			}
		}
	}

	// ----------------------------------------------------------------------
	// MARK:-
	// MARK: Internal methods
	// ----------------------------------------------------------------------
    private static <T> HashSet<T> setWithSet(Set<T> source) {
        HashSet<T> set = new HashSet<>();
        for (T object : source) {
            set.add(object);
        }
        return set;
    }
    private static <T> HashSet<T> setWithObject(T object) {
        HashSet<T> set = new HashSet<>();
        set.add(object);
        return set;
    }
}
