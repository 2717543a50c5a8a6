/*
 * Read by every ApiClient panel request as it is sent, so a change affects later calls.
 */
package com.s9h.family97;

/**
 * The panel API address. It defaults to the panel on this machine; a test or the start points it
 * at the port its panel listens on.
 */
public class ApiConfig {

    public static String apiUrl = "http://localhost:8080/api";
}
