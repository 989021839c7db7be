/*
 * Callbacks for a download: start with content length, progress as position of total, completion,
 * or an error code and message.
 */
package com.velberel.mgf.net;

public interface IDownloadListener {
    void start(long contentLength);

    void complete();

    void loading(long position, long total);

    void error(int code, String error);
}
