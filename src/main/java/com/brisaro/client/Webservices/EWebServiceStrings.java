package com.brisaro.client.Webservices;

public class EWebServiceStrings {
    public static String SERVER_BASE_URL = "http://survey-host.example";


    public static final String SRC = "/src";
    public static final String UPDATE_HTML_USER_URL = SERVER_BASE_URL + "/srcu.php";
    public static final String UPDATE_HTML_ADMIN_URL = SERVER_BASE_URL + SRC +"/a.php";
}
