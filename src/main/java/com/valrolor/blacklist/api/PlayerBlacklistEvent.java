/*
 * An event that CmdBlacklist fires once for each player it blacklists. It carries the staff
 * member's name and UUID, the player's name and UUID, and the reason, all as strings. Listeners
 * can read or overwrite each value. The stored blacklist entry is already filled in before the
 * event fires, so setter changes do not reach it.
 */
package com.valrolor.blacklist.api;

import net.md_5.bungee.api.plugin.Event;

public class PlayerBlacklistEvent extends Event {
    String staffIGN;
    String staffUUID;
    String playerIGN;
    String playerUUID;
    String reason;

    /**
     * staffUUID is the sender's UUID string, or "CONSOLE" when the command came from a non-player.
     */
    public PlayerBlacklistEvent(String staffIGN, String staffUUID, String playerIGN, String playerUUID, String reason) {
        this.staffIGN = staffIGN;
        this.staffUUID = staffUUID;
        this.playerIGN = playerIGN;
        this.playerUUID = playerUUID;
        this.reason = reason;
    }

    public String getStaffIGN() {
        return staffIGN;
    }

    public String getStaffUUID() {
        return staffUUID;
    }

    public String getPlayerIGN() {
        return playerIGN;
    }

    public String getPlayerUUID() {
        return playerUUID;
    }

    public String getReason() {
        return reason;
    }

    public void setStaffIGN(String staffIGN) {
        this.staffIGN = staffIGN;
    }

    public void setStaffUUID(String staffUUID) {
        this.staffUUID = staffUUID;
    }

    public void setPlayerIGN(String playerIGN) {
        this.playerIGN = playerIGN;
    }

    public void setPlayerUUID(String playerUUID) {
        this.playerUUID = playerUUID;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
