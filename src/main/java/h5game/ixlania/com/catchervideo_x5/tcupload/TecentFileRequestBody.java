/*
 * An OkHttp request body that reports the file's size as its length and the given string as its
 * media type. Each call to writeTo copies the file from disk into the sink, so the whole file is
 * never held in memory.
 */
package h5game.ixlania.com.catchervideo_x5.tcupload;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

//以流的方式上传文件内容
public class TecentFileRequestBody extends RequestBody {
    private final File file;
    private final String contentType;

    public TecentFileRequestBody(File file, String contentType) {
        this.file = file;
        this.contentType = contentType;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        try (Source source = Okio.source(file)) {
            sink.writeAll(source);
        }
    }
}
