/*
 * Names the asset files and folders used to find SSL settings; FOLDER_TAB, FILE_PATH_SEPARATOR and
 * FILE_APPLICATION_PROPERTIES join into the tablet properties path.
 */
package com.neovisionaries.ws.client;

public class SSLNetworkConstants {
  public static final String FILE_PUBLIC_KEYS_JSON = "public_keys.json";
  public static final String FILE_EXTENSION_JSON = ".json";
  public static final String FILE_APPLICATION_PROPERTIES = "application.properties";
  public static final String FOLDER_CERTS = "certs";
  public static final String FOLDER_TAB = "tab";
  public static final String FILE_PATH_SEPARATOR = "/";
}
