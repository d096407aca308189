/*
 * A mutable bean that the game fills before passing it to SodaUser.submitExtraData; setters store
 * values unchanged and getters return them. Ints read 0 until set, so an unset dataType reads as
 * 0, the enter-server case.
 */
package com.ixmevia.sdk;

// Role data the game submits. dataType: 0 enter server, 1 level up, 2 create role.
public class UserExtraData {
    private int dataType;
    /**
     * Spelled roleID with a capital ID, unlike PayParams.roleId, and its getter and setter follow
     * that spelling.
     */
    private String roleID;
    private String roleName;
    /**
     * An int here, while PayParams keeps serverId as a String, so ids passed between the two need
     * converting.
     */
    private int serverID;
    private String serverName;
    /**
     * roleLevel, power and vip are Strings and moneyNum is an int; PayParams keeps roleLevel as an
     * int.
     */
    private String roleLevel;
    private String power;
    private int moneyNum;
    private String vip;
    private String partyName;

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getRoleID() {
        return roleID;
    }

    public void setRoleID(String roleID) {
        this.roleID = roleID;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public int getServerID() {
        return serverID;
    }

    public void setServerID(int serverID) {
        this.serverID = serverID;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public int getMoneyNum() {
        return moneyNum;
    }

    public void setMoneyNum(int moneyNum) {
        this.moneyNum = moneyNum;
    }

    public String getVip() {
        return vip;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public String getPartyName() {
        return partyName;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }
}
