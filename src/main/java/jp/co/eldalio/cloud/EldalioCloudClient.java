/*
 * Wraps a REST service behind one shared RestTemplate. The constructor fixes the timeouts, a JSON,
 * XML and plain-text converter list, and a Basic-auth header, and setJwt trades that header for a
 * bearer token. Every other method builds a URL from serviceUrl, a path constant and an id or
 * query string, and sends it with the bearer headers. Each then returns the decoded body or writes
 * a returned id back into the object passed in. setJwt must succeed before any other call, because
 * bearerHeaders and bearerHeaders4MFD stay null until then.
 */
package jp.co.eldalio.cloud;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import jp.co.eldalio.pi.server.bean.CrawlerLogConfBean;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class EldalioCloudClient {
    private final static String PATH_JWT = "/v1/token/bearer";

    private final static String PATH_NODE = "/node/"; // {id} or node list
    private final static String PATH_SCHEDULED_CONF = "/scheduledConf";
    private final static String PATH_COMPONENT = "/component/"; // {id} or compo list
    private final static String PATH_DATA = "/component/data";

    private final static String PATH_VPN_KEY = "/vpnKey";
    private final static String PATH_VPN_CRT = "/vpnCrt";
    private final static String PATH_REBOOT_FLAG = "/rebootFlag";

    private final static String PATH_CAMERA_IMG = "/camera/"; // {id}/latest

    private final static String PATH_WEATHER = "/weather/forecast";
    private final static String PATH_WAGRI_WEATHER = "/weather/wagri";

    private final static String PATH_CRAWLER_LOG = "/crawl/log";

    /**
     * Shared by every call except the camera upload; its converter list is replaced in the
     * constructor, so only JSON, XML and plain-text bodies can be read or written through it.
     */
    RestTemplate restTemplate;

    private String serviceUrl;

    /**
     * Used only by setJwt; carries Accept text/plain and the Basic credentials fixed at
     * construction.
     */
    private HttpHeaders basicHeaders;
    /**
     * Null until setJwt succeeds, and replaced as a whole object on each later setJwt call.
     */
    private HttpHeaders bearerHeaders;
    /**
     * Holds the same token as bearerHeaders but with a multipart/form-data content type and no
     * Accept list, for the camera image upload.
     */
    private HttpHeaders bearerHeaders4MFD;

    public EldalioCloudClient(String serviceUrl, String username, String password) {
        this.serviceUrl = serviceUrl;
        // timeout is 10 sec in connecting / 30 sec in getting data.
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(10_000);
        requestFactory.setReadTimeout(30_000);
        this.restTemplate = new RestTemplate(requestFactory);
        this.basicHeaders = new HttpHeaders();
        List<MediaType> acceptTypes = new ArrayList<>();
        acceptTypes.add(MediaType.TEXT_PLAIN);
        this.basicHeaders.setAccept(acceptTypes);
        StringBuilder auth = new StringBuilder();
        auth.append(username).append(":").append(password);
        // Credentials are joined as username:password and Base64-encoded; for example, user u and
        // password p give u:p, which is sent as Basic dTpw.
        this.basicHeaders.add("Authorization", "Basic " + new String(Base64.getEncoder().encode(auth.toString().getBytes())));
        List<HttpMessageConverter<?>> converters = new ArrayList<>();
        Jackson2ObjectMapperBuilder builder = new Jackson2ObjectMapperBuilder();
        builder.indentOutput(true);
        // The XX pattern writes the zone offset without a colon, such as +0900, or Z for UTC; the
        // same builder settings feed both the JSON and the XML mapper.
        builder.dateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXX"));
        builder.propertyNamingStrategy(PropertyNamingStrategy.LOWER_CAMEL_CASE);
        converters.add(new MappingJackson2HttpMessageConverter(builder.build()));
        converters.add(new MappingJackson2XmlHttpMessageConverter(builder.createXmlMapper(true).build()));
        converters.add(new StringHttpMessageConverter());
        // Replaces the default converters entirely, so this order is the order RestTemplate tries
        // when reading and writing bodies.
        restTemplate.setMessageConverters(converters);
    }

    public void setJwt() throws Exception {
        // The POST has no body; the response body is read as plain text and used unchanged as the
        // token.
        RequestEntity<Void> req = RequestEntity.post(new URI(serviceUrl + PATH_JWT)).headers(basicHeaders).build();
        ResponseEntity<String> res = restTemplate.exchange(req, String.class);
        // RestTemplate's default error handler already throws on 4xx and 5xx, so the else branch
        // only sees other non-2xx codes such as 3xx.
        if (res.getStatusCode().is2xxSuccessful()) {
            String jwt = res.getBody();
            // An empty body decodes to null, which would otherwise build a header reading Bearer
            // null.
            if (jwt == null) {
                throw new IllegalStateException("access-token empty.");
            }
            List<MediaType> acceptTypes = new ArrayList<>();
            acceptTypes.add(MediaType.APPLICATION_JSON);
            acceptTypes.add(MediaType.TEXT_PLAIN);
            this.bearerHeaders = new HttpHeaders();
            this.bearerHeaders.setAccept(acceptTypes);
            this.bearerHeaders.add("Authorization", "Bearer " + jwt);

            this.bearerHeaders4MFD = new HttpHeaders();
            this.bearerHeaders4MFD.setContentType(MediaType.MULTIPART_FORM_DATA);
            this.bearerHeaders4MFD.set("Authorization", "Bearer " + jwt);
        } else {
            throw new RuntimeException("access_token status=" + res.getStatusCode());
        }
    }

    public boolean getRebootFlag(Long nodeId) {
        HttpEntity<String> req = new HttpEntity<String>(bearerHeaders);
        // The URL becomes serviceUrl/node/{nodeId}/rebootFlag, so node 5 gives
        // .../node/5/rebootFlag; a null nodeId is concatenated as the text null.
        ResponseEntity<String> res = restTemplate.exchange(serviceUrl + PATH_NODE + nodeId + PATH_REBOOT_FLAG, HttpMethod.GET, req, String.class);
        // parseBoolean ignores case and yields false for null or any text other than true, so an
        // empty body reads as false.
        return Boolean.parseBoolean(res.getBody());
    }

    public void setRebootFlag(Long nodeId, boolean flag) throws Exception {
        // The flag travels as the text true or false in the PUT body.
        RequestEntity<String> req = new RequestEntity<>(Boolean.toString(flag), bearerHeaders, HttpMethod.PUT, new URI(serviceUrl + PATH_NODE + nodeId + PATH_REBOOT_FLAG));
        restTemplate.exchange(req, Void.class);
    }

    public String getVpnPrivateKey(Long nodeId) {
        HttpEntity<String> req = new HttpEntity<String>(bearerHeaders);
        ResponseEntity<String> res = restTemplate.exchange(serviceUrl + PATH_NODE + nodeId + PATH_VPN_KEY, HttpMethod.GET, req, String.class);
        return res.getBody();
    }

    public String getVpnCertification(Long nodeId) {
        HttpEntity<String> req = new HttpEntity<String>(bearerHeaders);
        ResponseEntity<String> res = restTemplate.exchange(serviceUrl + PATH_NODE + nodeId + PATH_VPN_CRT, HttpMethod.GET, req, String.class);
        return res.getBody();
    }

    public Node getNode(Long nodeId) throws Exception {
        HttpEntity<String> req = new HttpEntity<String>(bearerHeaders);
        // The JSON body is mapped onto Node with lower-camel-case property names; an empty body
        // returns null.
        ResponseEntity<Node> res = restTemplate.exchange(serviceUrl + PATH_NODE + nodeId, HttpMethod.GET, req, Node.class);
        return res.getBody();
    }

    public String getScheduledConf(Long nodeId) throws Exception {
        HttpEntity<String> req = new HttpEntity<String>(bearerHeaders);
        // Returned as the raw body text without any parsing.
        ResponseEntity<String> res = restTemplate.exchange(serviceUrl + PATH_NODE + nodeId + PATH_SCHEDULED_CONF, HttpMethod.GET, req, String.class);
        return res.getBody();
    }

    public List<Weather> getWeatherForecasts(int roomNo) throws Exception {
        HttpEntity<String> req = new HttpEntity<String>(bearerHeaders);
        // The room number is the only query parameter; Arrays.asList wraps the returned array in a
        // fixed-size list backed by it.
        ResponseEntity<Weather[]> res = restTemplate.exchange(serviceUrl + PATH_WEATHER + "?room=" + roomNo, HttpMethod.GET, req, Weather[].class);
        return Arrays.asList(res.getBody());
    }

    public WagriForecasts getWagriForecasts(String element, Double latitude, Double longitude, Date startDate, Date endDate) throws Exception {
        HttpEntity<String> req = new HttpEntity<String>(bearerHeaders);
        // A new formatter per call keeps only the day, taken in the JVM default time zone, so the
        // server sees start and end as whole dates.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Doubles are appended in their toString form, such as 35.0, and a null latitude or
        // longitude appears as null in the query.
        ResponseEntity<WagriForecasts> res = restTemplate.exchange(serviceUrl + PATH_WAGRI_WEATHER
                        + "?element=" + element
                        + "&latitude=" + latitude
                        + "&longitude=" + longitude
                        + "&startDate=" + dateFormat.format(startDate)
                        + "&endDate=" + dateFormat.format(endDate)
                , HttpMethod.GET, req, WagriForecasts.class);
        return res.getBody();
    }

    public void registerNode(Node node) throws Exception {
        RequestEntity<Node> req = new RequestEntity<>(node, bearerHeaders, HttpMethod.POST, new URI(serviceUrl + PATH_NODE));
        // The reply body is read as the id the server assigned.
        ResponseEntity<Long> res = restTemplate.exchange(req, Long.class);
        Long id = res.getBody();
        // Overwrites any id already on the node, and sets it to null if the reply has no body.
        node.setNodeId(id);
    }

    public void updateNode(Node node) throws Exception {
        // Unlike deleteNode, the path carries no id; the target is identified only by the
        // serialised node.
        RequestEntity<Node> req = new RequestEntity<>(node, bearerHeaders, HttpMethod.PUT, new URI(serviceUrl + PATH_NODE));
        restTemplate.exchange(req, Void.class);
    }

    public void deleteNode(Long nodeId) throws Exception {
        HttpEntity<String> req = new HttpEntity<String>(bearerHeaders);
        restTemplate.exchange(serviceUrl + PATH_NODE + nodeId, HttpMethod.DELETE, req, Void.class);
    }

    public Component getComponent(Long compoId) throws Exception {
        HttpEntity<String> req = new HttpEntity<String>(bearerHeaders);
        ResponseEntity<Component> res = restTemplate.exchange(serviceUrl + PATH_COMPONENT + compoId, HttpMethod.GET, req, Component.class);
        return res.getBody();
    }

    public void registerComponent(Component compo) throws Exception {
        RequestEntity<Component> req = new RequestEntity<>(compo, bearerHeaders, HttpMethod.POST, new URI(serviceUrl + PATH_COMPONENT));
        ResponseEntity<Long> res = restTemplate.exchange(req, Long.class);
        Long id = res.getBody();
        // Same write-back as registerNode: the returned id replaces compo's id, or sets it to null
        // on an empty reply.
        compo.setComponentId(id);
    }

    public void updateComponent(Component compo) throws Exception {
        RequestEntity<Component> req = new RequestEntity<>(compo, bearerHeaders, HttpMethod.PUT, new URI(serviceUrl + PATH_COMPONENT));
        restTemplate.exchange(req, Void.class);
    }

    public void deleteComponent(Long compoId) throws Exception {
        HttpEntity<String> req = new HttpEntity<String>(bearerHeaders);
        restTemplate.exchange(serviceUrl + PATH_COMPONENT + compoId, HttpMethod.DELETE, req, Void.class);
    }

    public void uploadData(List<ComponentDatum> data) throws Exception {
        // The list is converted to an array so it is posted as one JSON array; an empty list posts
        // [] and a null list throws before any request.
        ComponentDatum[] arr = data.toArray(new ComponentDatum[0]);
        RequestEntity<ComponentDatum[]> req = new RequestEntity<>(arr, bearerHeaders, HttpMethod.POST, new URI(serviceUrl + PATH_DATA));
        restTemplate.exchange(req, Void.class);
    }

    public void uploadCameraImage(Long cameraId, File imageFile) throws Exception {
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        // The file goes into the multipart body under the part name file and is read only when the
        // request is written.
        body.add("file", new FileSystemResource(imageFile));
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, bearerHeaders4MFD);
        // The shared template's converter list has no multipart writer, so a default-configured
        // RestTemplate is built here; it carries none of the constructor's timeouts.
        RestTemplate restTemplate = new RestTemplate();
        // The URL becomes serviceUrl/camera/{cameraId}/latest; a 4xx or 5xx answer throws.
        restTemplate.postForEntity(new URI(serviceUrl + PATH_CAMERA_IMG + cameraId + "/latest"), requestEntity, Void.class);
    }

    public void uploadCrawlerConfig(CrawlerLogConfBean crawlerLog) throws Exception {
        // The bean is posted as JSON to the crawl-log path with the bearer headers.
        RequestEntity<CrawlerLogConfBean> req = new RequestEntity<>(crawlerLog, bearerHeaders, HttpMethod.POST, new URI(serviceUrl + PATH_CRAWLER_LOG));
        restTemplate.exchange(req, Void.class);
    }

    public static void main(String... args) throws Exception {
    }
}
