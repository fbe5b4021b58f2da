/*
 * Enumerates collaboration business stages, each pairing a readable label with a fixed numeric id
 * from 1 to 6, which callers read through getId and getName.
 */
package com.huawei.pcassistant.collaboration.util.bdreport;

public enum CollaborationBussinessType {
    BT_PAIR("bt pair(pake)", 1),
    RECONNECT("reconnect(sts)", 2),
    MIRROR_START("mirror start", 3),
    P2P_CONNECT("p2p connect", 4),
    MSDP_START("msdp connect", 5),
    MDFS("distribute file system", 6);
    private String mName;
    private int mId;
    CollaborationBussinessType(String name,int id){
        mName = name;
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
