/*
 * Describes a command together with its display name, a map of extra information and a
 * single-selection flag. Equality, the hash code and the ordering all use only the command, so two
 * infos with the same command but different names are equal and share a sort position.
 */
package com.zenvitec.nt;

import java.util.Map;

public class NtUnitCommandInfo implements Comparable<NtUnitCommandInfo>{
    private NtCommand command;
    private String displayName;
    private Map<String,Object> extInfos;
    private boolean validOnSingleSelection;

    public NtUnitCommandInfo(NtCommand command, String displayName, Map<String,Object>extInfos, boolean validOnSingleSelection) {
        this.command = command;
        this.displayName = displayName;
        this.extInfos = extInfos;
        this.validOnSingleSelection = validOnSingleSelection;
    }
    @Override
    public boolean equals(Object dst) {
        // A null argument fails the instanceof test, so it returns false.
        if(!(dst instanceof NtUnitCommandInfo))return false;
        return command.equals(((NtUnitCommandInfo)dst).command);
    }
    @Override
    public int hashCode() {
        return command.hashCode();
    }
    @Override
    public int compareTo(NtUnitCommandInfo another) {
        // Ordering is delegated to NtCommand's own compareTo, which keeps it consistent with
        // equals as long as NtCommand's compareTo is.
        return this.command.compareTo(another.command);
    }
    
    public com.zenvitec.nt.NtCommand getCommand() {
        return command;
    }
    public String getDisplayName() {
        return displayName;
    }
    public Map<String, Object> getExtInfos() {
        return extInfos;
    }
    public boolean isValidOnSingleSelection() {
        return validOnSingleSelection;
    }
}
