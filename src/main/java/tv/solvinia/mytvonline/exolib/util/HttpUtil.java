/*
 * Reads single response headers from an ExoPlayer DataSource and formats request and response
 * headers for debug logs. Both lookups require a non-null source and header map and use only the
 * first value of a header. An absent or unparsable value comes back as a sentinel instead of an
 * exception.
 */
package tv.solvinia.mytvonline.exolib.util;

import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class HttpUtil {

    /**
     * 현재 dataSource의 응답 헤더에서 body의 길이값(Content-Length)을 알려준다.
     */
    public static int findContentLength(DataSource dataSource) {
        Objects.requireNonNull(dataSource);

        Map<String, List<String>> headerMap = dataSource.getResponseHeaders();
        Objects.requireNonNull(headerMap);

        List<String> headerList = headerMap.get("Content-Length");
        if (headerList == null || headerList.isEmpty()) {
            return C.LENGTH_UNSET;
        }

        try {
            // The first value is parsed as an int, so a length above Integer.MAX_VALUE, such as
            // "3000000000", fails to parse and yields C.LENGTH_UNSET.
            return Integer.valueOf(headerList.get(0));
        } catch (NumberFormatException e) {
            return C.LENGTH_UNSET;
        }
    }

    public static Pair<String, String> findContentType(DataSource dataSource) {
        Objects.requireNonNull(dataSource);

        Map<String, List<String>> headerMap = dataSource.getResponseHeaders();
        Objects.requireNonNull(headerMap);

        List<String> headerList = headerMap.get("Content-type");
        if (headerList == null || headerList.isEmpty()) {
            return null;
        }

        // Splits the first value on "/", so "text/html; charset=utf-8" gives ("text", "html;
        // charset=utf-8"), while "text" or "a/b/c" fails the two-part check and gives null.
        String[] splited = headerList.get(0).split("/");
        if (splited.length != 2) {
            return null;
        }

        return Pair.create(splited[0], splited[1]);
    }

    public static String makeDebugHttpHeaders(
            DataSpec dataSpec,
            Map<String, List<String>> mappedHeaders,
            int responseCode,
            Map<String, List<String>> connectionHeaders) {
        StringBuilder sb = new StringBuilder();
        // Lines starting with "> " hold the request spec and its headers. Lines starting with "< "
        // after the blank line hold the response headers, each value list printed in its
        // List.toString form, such as "[1024]".
        sb.append("\n> ").append(dataSpec.toString()).append('\n');
        mappedHeaders.forEach((k, v) -> sb.append("> ")
                .append(k).append(": ")
                .append(v).append('\n'));
        sb.append('\n');
        connectionHeaders.forEach((k, v) -> sb.append("< ")
                .append(k).append(": ")
                .append(v).append('\n'));
        return sb.toString();
    }

}
