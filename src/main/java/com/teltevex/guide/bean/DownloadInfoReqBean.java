/*
 * JSON body of downloadInfo; the tests show platform set to the manufacturer name.
 */
package com.teltevex.guide.bean;

public class DownloadInfoReqBean {
    public String platform;
}
