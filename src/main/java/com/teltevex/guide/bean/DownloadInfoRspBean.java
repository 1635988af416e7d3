/*
 * Gson fills these from the downloadInfo answer, so the field names must match the JSON keys
 * exactly.
 */
package com.teltevex.guide.bean;

public class DownloadInfoRspBean {
    public String downloadURL;
    public String hash;
}
