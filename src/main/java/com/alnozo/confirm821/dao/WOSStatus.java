package com.alnozo.confirm821.dao;

/**
 * Values of WOS.mStatus, stored as text in the wos table and compared with equalsIgnoreCase.
 */
public final class WOSStatus {

    public static final String SCHEDULED = "1";
    public static final String EXECUTING = "2";
    public static final String COMPLETE = "3";
    public static final String CANCELLED = "4";

    /**
     * Returns the text shown for a status, stored as status_description. An unknown or null
     * status gives "".
     */
    public static String getFullDescription(String status) {
        if (status == null) {
            return "";
        }
        if (status.equalsIgnoreCase(SCHEDULED)) {
            return "Agendada";
        } else if (status.equalsIgnoreCase(EXECUTING)) {
            return "Em execução";
        } else if (status.equalsIgnoreCase(COMPLETE)) {
            return "Concluída";
        } else if (status.equalsIgnoreCase(CANCELLED)) {
            return "Cancelada";
        }
        return "";
    }
}
