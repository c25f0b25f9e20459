/*
 * Declares the drive-member data a manager exposes: a member list of maps and a member map, two
 * name-map caches, methods that update each cache and return a map, and clearMembers.
 */
package com.zenvitec.dvm.fw;

import java.util.List;
import java.util.Map;

// ドライブと所属するメンバーの情報処理に共通するメソッド

public interface IDvmMemberManagerProtocol {

    public List<Map<String,Object>> memberList();
    public Map<String,Object> memberMap();
    public Map<String,Object> normalizedMemberNameMapCache();
    public Map<String,Object> nonMemberNameMapCache();


    public Map<String,Object> updateNormalizedMemberNameMapCache();
    public Map<String,Object> updateNonMemberNameMapCache(List<String> nonMemberNameArrayArg);

    public void clearMembers();
}
