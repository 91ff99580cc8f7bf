/*
 * Serves files over HTTP. Because the root passed to the base server is "/", a request path is the
 * file's absolute path. serve rewrites one kind of Range header before the base server answers,
 * and empties the body of HEAD answers after it.
 */
package com.privalor.jike_download_aar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import fi.iki.elonen.SimpleWebServer;

// 本地HTTP服务，供播放器播放已下载的m3u8和ts文件；路径即文件的绝对路径
public class M3U8HttpServer extends SimpleWebServer {

    public M3U8HttpServer(int port) {
        super(null, port, new File("/"), true);
    }

    /**
     * SimpleWebServer answers a range that ends past the file with a Content-Length it never
     * sends, and a HEAD with the whole body; both stall the client's next read.
     */
    @Override
    public Response serve(IHTTPSession session) {
        String range = session.getHeaders().get("range");
        // Only a single closed range whose end reaches the file length is rewritten. For example,
        // with a 5000-byte file, "bytes=0-9999" has 9999 >= 5000, so the header becomes
        // "bytes=0-", which is open to the end. "bytes=0-" and "bytes=0-4999" pass through
        // unchanged.
        if (range != null && range.matches("bytes=\\d+-\\d+")
                && Long.parseLong(range.substring(range.indexOf('-') + 1)) >= new File(session.getUri()).length()) {
            // 改为到文件末尾
            session.getHeaders().put("range", range.substring(0, range.indexOf('-') + 1));
        }
        Response response = super.serve(session);
        // The base server has already opened the file's stream for the answer. It is closed and
        // swapped for an empty one so that a HEAD answer sends no body bytes.
        if (session.getMethod() == Method.HEAD) {
            try {
                response.getData().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            response.setData(new ByteArrayInputStream(new byte[0]));
        }
        return response;
    }
}
