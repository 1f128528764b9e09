/*
 * Reads the latest version information from an update service without authentication, through its
 * own RestTemplate with a 10 second connect and 60 second read timeout. getServiceUrl derives an
 * endpoint base from any URL by keeping only its protocol, host and port. The constructor stores a
 * base, and getLatestArpiVersion appends the update and version paths to it. All configuration is
 * fixed at construction and only read by later calls.
 */
package jp.co.eldalio.cloud;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * <b>アップデート用</b>のサーバアクセス用クライアント
 *
 */
public class EldalioCloudForUpdateClient {
    private final static String DEFAULT_SERVICE_URL = "https://cloud.vendor.example/web/api/arpi";
    private final static String PATH_UPDATE = "/update";
    private final static String PATH_VERSION = "/version";

    private final RestTemplate restTemplate;

    private final String serviceUrl;

    private final HttpHeaders headers;

    /**
     * エンドポイントのURLを取得する
     *
     * @param urlString 基準となるURL
     * @return 操作対象サーバのURL
     */
    public static String getServiceUrl(String urlString) {
        // Null, empty and whitespace-only input all fall through to the default.
        if (urlString != null && !urlString.isBlank()) {
            URL url;
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                // An unparsable URL also falls back to the default instead of throwing.
                return DEFAULT_SERVICE_URL;
            }
            // Path, query and user info from the input are dropped, and only the fixed API path is
            // appended after host and port.
            StringBuilder sb = new StringBuilder();
            sb.append(url.getProtocol());
            sb.append("://");
            sb.append(url.getHost());
            // getPort is -1 when the input names no port, so a colon and number are added only for
            // an explicit port, which is kept even if it equals the protocol default.
            int port = url.getPort();
            if (port > -1) {
                sb.append(":");
                sb.append(port);
            }
            sb.append("/web/api/arpi");
            return sb.toString();
        }
        // URL指定が無ければデフォルトのURL
        return DEFAULT_SERVICE_URL;
    }

    /**
     * Uses the built-in default endpoint, not one passed through getServiceUrl.
     */
    public EldalioCloudForUpdateClient() {
        this(DEFAULT_SERVICE_URL);
    }

    /**
     * serviceUrl is stored as given, without getServiceUrl's normalisation; a trailing slash would
     * produce a double slash, since the path constants start with one.
     */
    public EldalioCloudForUpdateClient(String serviceUrl) {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(10_000);
        requestFactory.setReadTimeout(60_000);

        restTemplate = new RestTemplate(requestFactory);
        this.serviceUrl = serviceUrl;
        headers = new HttpHeaders();
        List<MediaType> acceptTypes = new ArrayList<>();
        acceptTypes.add(MediaType.APPLICATION_JSON);
        acceptTypes.add(MediaType.TEXT_PLAIN);
        // Only an Accept list is set, so this client never sends an Authorization header.
        headers.setAccept(acceptTypes);

        List<HttpMessageConverter<?>> converters = new ArrayList<>();
        Jackson2ObjectMapperBuilder builder = new Jackson2ObjectMapperBuilder();
        builder.indentOutput(true);
        builder.dateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXX"));
        builder.propertyNamingStrategy(PropertyNamingStrategy.LOWER_CAMEL_CASE);
        converters.add(new MappingJackson2HttpMessageConverter(builder.build()));
        converters.add(new MappingJackson2XmlHttpMessageConverter(builder.createXmlMapper(true).build()));
        converters.add(new StringHttpMessageConverter());

        // Same converter setup as the main cloud client: JSON first, then XML, then plain text.
        restTemplate.setMessageConverters(converters);
    }

    /**
     * サービス側からARPiバージョン情報取得
     *
     * @return バージョン情報(取得できなければ空のMap)
     */
    public Map<String, String> getLatestArpiVersion() {
        HttpEntity<String> req = new HttpEntity<String>(headers);
        // The JSON object in the body is decoded into a Map; an error status throws before this
        // point.
        ResponseEntity<?> res = restTemplate.exchange(serviceUrl + PATH_UPDATE + PATH_VERSION, HttpMethod.GET, req, Map.class);
        Map<String, String> result = (Map<String, String>) res.getBody();
        if (result == null) {
            // Map.of() is immutable, so callers cannot add entries to the empty fallback.
            result = Map.of();
        }
        return result;
    }

    public static void main(String[] args) throws Exception {
        // Runs one query against the default endpoint and prints the resulting map.
        EldalioCloudForUpdateClient tool = new EldalioCloudForUpdateClient();
        Map<String, String> result = tool.getLatestArpiVersion();
        System.out.println(result);
    }

}
