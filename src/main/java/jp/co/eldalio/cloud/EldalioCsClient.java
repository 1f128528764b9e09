/*
 * Downloads one file from a fixed web directory to a local path by streaming the HTTP body
 * straight to disk, with a 10 second connect and 60 second read timeout. The base URL is fixed at
 * construction, and dlArpiJar only appends a file name to it.
 */
package jp.co.eldalio.cloud;

import java.io.File;
import java.io.FileOutputStream;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.RestTemplate;

/**
 * CS webサイトアクセスクライアント
 *
 */
public class EldalioCsClient {
    private final static String DEFAULT_SERVICE_URL = "https://www.vendor.example/wp-content/uploads/pi-jar";

    private final RestTemplate restTemplate;

    private final String serviceUrl;

    public EldalioCsClient() {
        this(DEFAULT_SERVICE_URL);
    }

    public EldalioCsClient(String serviceUrl) {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(10_000);
        requestFactory.setReadTimeout(60_000);

        restTemplate = new RestTemplate(requestFactory);
        this.serviceUrl = serviceUrl;
    }

    /**
     * CS サイトよりioT通信端末Jarファイルをダウンロードする
     *
     * @param dest     ダウンロード先
     * @param fileName ファイル名(拡張子含む)
     */
    public void dlArpiJar(File dest, String fileName) {
        String url = serviceUrl + "/" + fileName;
        // A plain GET needs no request callback; the extractor runs only after the default error
        // handler has accepted the status, so a 4xx or 5xx leaves dest untouched.
        restTemplate.execute(url, HttpMethod.GET, null, clientHttpResponse -> {
            // FileOutputStream creates or truncates dest, and try-with-resources closes it even if
            // the copy fails midway, which can leave a partial file.
            try (FileOutputStream out = new FileOutputStream(dest)) {
                StreamUtils.copy(clientHttpResponse.getBody(), out);
            }
            return dest;
        });
    }

    public static void main(String[] args) throws Exception {
        EldalioCsClient tool = new EldalioCsClient();
        File dir = new File("/opt/eldalio-pi");
        File dest = new File(dir, "eldalio-pi-tmp.jar");
        // The directory is created first, because FileOutputStream does not create missing parent
        // directories.
        dir.mkdirs();
        tool.dlArpiJar(dest, "eldalio-pi-1.20.0.jar");
    }

}
