package com.valrolor.blacklist.util;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of the Blacklist table. id is the undashed UUID, date the epoch milliseconds as text.
 */
@Getter
@Setter
public class BlacklistEntry {
    private String id;
    private String name;
    private String ip;
    private String staff_id;
    private String staff_name;
    private String reason;
    private String date;

    public void add() {
        Utility.putBlacklist(this);
    }

    public void remove() {
        Utility.removeBlacklist(this);
    }
}
