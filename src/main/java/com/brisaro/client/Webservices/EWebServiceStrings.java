package com.brisaro.client.Webservices;

public class EWebServiceStrings {
    /**
     * A setting: the system property brisaro.server, today's host by default. The URLs follow it.
     */
    public static String SERVER_BASE_URL = System.getProperty("brisaro.server", "http://survey-host.example");


    public static final String SRC = "/src";

    public static String updateHtmlUserUrl() {
        return SERVER_BASE_URL + "/srcu.php";
    }

    public static String updateHtmlAdminUrl() {
        return SERVER_BASE_URL + SRC + "/a.php";
    }
}
