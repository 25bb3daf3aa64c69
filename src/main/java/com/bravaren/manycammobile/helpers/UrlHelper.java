/*
 * Holds the HTTP endpoints for link checking, getting and deleting links, channel deletion and
 * help. The fields are public static but not final, so any code can reassign them.
 */
package com.bravaren.manycammobile.helpers;

public class UrlHelper {
    public static String CHECK_LINK_URL = "http://service.example/Push/CheckLink";

    public static String GET_LINK_URL = "http://service.example/Push/GetLink";

    public static String DELETE_LINK_URL = "http://service.example/Push/DeleteLink";

    public static String DELETE_CHANNEL_URL = "http://service.example/Push/DeleteChannel";

    public static String HELP_URL = "http://www.service.example/help/mobile?os=android";
}
