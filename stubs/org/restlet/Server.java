/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.restlet.data.CookieSetting;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Parameter;
import org.restlet.data.Preference;
import org.restlet.data.Protocol;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.InputRepresentation;
import org.restlet.resource.Representation;

/**
 * Serves a restlet on a port of one address, with an embedded Tomcat: an AJP 1.3 connector (no
 * secret required) for {@link Protocol#AJP}, an HTTP/1.1 one for {@link Protocol#HTTP}. Each
 * request becomes a {@link Request} handed to the target, and the {@link Response} is written back.
 * The headers of a request are put, as a Form with names in canonical case (e.g. "X-Auth-Token",
 * "Authorization", whatever case the front end sent), into the request attribute
 * {@value #HEADERS}; a Form in the response attribute of that name adds headers to the response.
 */
public class Server extends Restlet {

    private static final Logger log = Logger.getLogger(Server.class);

    public static final String HEADERS = "org.restlet.http.headers";

    private final Protocol protocol;
    private final String address;
    private final int port;
    private final Restlet target;
    private Tomcat tomcat;
    private Connector connector;
    private File baseDir;

    /**
     * @param port the port, or 0 for any free one (see {@link #getPort()} once started)
     */
    public Server(Protocol protocol, String address, int port, Restlet target) {
        this.protocol = protocol;
        this.address = address;
        this.port = port;
        this.target = target;
    }

    /**
     * The port listened on once started, else the one given.
     */
    public int getPort() {
        return connector != null && connector.getLocalPort() > 0 ? connector.getLocalPort() : port;
    }

    @Override
    public void handle(Request request, Response response) {
        target.handle(request, response);
    }

    /**
     * Starts Tomcat, with its base directory in a new temporary folder; returns once it listens.
     */
    @Override
    public synchronized void start() throws Exception {
        if (tomcat != null) {
            return;
        }
        baseDir = Files.createTempDirectory("restlet-server").toFile();
        tomcat = new Tomcat();
        tomcat.setBaseDir(baseDir.getAbsolutePath());
        // Restlet picks its server connector from the helpers found on the classpath (such as
        // Jetty or Simple). This stub always embeds Tomcat and chooses only between the AJP 1.3
        // and HTTP/1.1 connectors, by protocol alone, so any protocol other than AJP, HTTPS
        // included, gets a plain HTTP/1.1 connector.
        connector = new Connector(protocol == Protocol.AJP ? "AJP/1.3" : "HTTP/1.1");
        connector.setPort(port);
        if (address != null) {
            connector.setProperty("address", address);
        }
        if (protocol == Protocol.AJP) {
            connector.setProperty("secretRequired", "false");
        }
        tomcat.getService().addConnector(connector);
        tomcat.setConnector(connector);
        org.apache.catalina.Context context = tomcat.addContext("", baseDir.getAbsolutePath());
        Tomcat.addServlet(context, "restlet", new RestletServlet());
        context.addServletMappingDecoded("/*", "restlet");
        tomcat.start();
        log.info("Serving " + protocol + " on " + address + ":" + getPort());
    }

    @Override
    public synchronized void stop() throws Exception {
        if (tomcat == null) {
            return;
        }
        try {
            tomcat.stop();
            tomcat.destroy();
        } finally {
            tomcat = null;
            FileUtils.deleteQuietly(baseDir);
        }
    }

    /**
     * Turns servlet calls into restlet calls.
     */
    private class RestletServlet extends HttpServlet {

        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
                throws IOException {
            Request request = toRequest(servletRequest);
            Response response = new Response(request);
            try {
                target.handle(request, response);
            } catch (RuntimeException | Error e) {
                log.error("Could not handle " + request.getMethod() + " " + request.getResourceRef(), e);
                response = new Response(request);
                response.setStatus(Status.SERVER_ERROR_INTERNAL);
            }
            write(response, servletResponse, Method.HEAD.equals(request.getMethod()));
        }
    }

    private static Request toRequest(HttpServletRequest servletRequest) throws IOException {
        Request request = new Request();
        request.setMethod(Method.valueOf(servletRequest.getMethod()));
        StringBuilder uri = new StringBuilder(servletRequest.getScheme()).append("://")
                .append(servletRequest.getServerName());
        int serverPort = servletRequest.getServerPort();
        boolean defaultPort = (serverPort == 80 && "http".equals(servletRequest.getScheme()))
                || (serverPort == 443 && "https".equals(servletRequest.getScheme()));
        if (serverPort > 0 && !defaultPort) {
            uri.append(':').append(serverPort);
        }
        uri.append(servletRequest.getRequestURI());
        if (servletRequest.getQueryString() != null) {
            uri.append('?').append(servletRequest.getQueryString());
        }
        request.setResourceRef(uri.toString());
        request.setReferrerRef(servletRequest.getHeader("Referer"));
        request.getClientInfo().setAddress(servletRequest.getRemoteAddr());
        request.getClientInfo().setAgent(servletRequest.getHeader("User-Agent"));

        Form headers = new Form();
        for (String name : Collections.list(servletRequest.getHeaderNames())) {
            for (String value : Collections.list(servletRequest.getHeaders(name))) {
                headers.add(canonical(name), value);
            }
        }
        request.getAttributes().put(HEADERS, headers);
        for (Parameter header : headers) {
            if (header.getName().equals("Accept")) {
                addAcceptedMediaTypes(request, header.getValue());
            }
            if (header.getName().equals("Cookie")) {
                addCookies(request, header.getValue());
            }
        }

        String transferEncoding = servletRequest.getHeader("Transfer-Encoding");
        if (servletRequest.getContentLengthLong() > 0
                || (transferEncoding != null && transferEncoding.toLowerCase().contains("chunked"))) {
            String contentType = servletRequest.getContentType();
            Representation entity = new InputRepresentation(servletRequest.getInputStream(),
                    contentType == null ? null : new MediaType(contentType));
            entity.setSize(servletRequest.getContentLengthLong());
            request.setEntity(entity);
        }
        return request;
    }

    /**
     * E.g. "x-auth-token" becomes "X-Auth-Token".
     */
    private static String canonical(String headerName) {
        StringBuilder name = new StringBuilder(headerName.toLowerCase());
        for (int i = 0; i < name.length(); i++) {
            if (i == 0 || name.charAt(i - 1) == '-') {
                name.setCharAt(i, Character.toUpperCase(name.charAt(i)));
            }
        }
        return name.toString();
    }

    /**
     * Parses "text/html,application/xml;q=0.9,*&#47;*;q=0.8"; a missing or bad q is 1.
     */
    private static void addAcceptedMediaTypes(Request request, String accept) {
        for (String range : accept.split(",")) {
            String[] parts = range.split(";");
            if (parts[0].trim().isEmpty()) {
                continue;
            }
            float quality = 1F;
            for (int i = 1; i < parts.length; i++) {
                String parameter = parts[i].trim();
                if (parameter.startsWith("q=")) {
                    try {
                        quality = Float.parseFloat(parameter.substring(2));
                    } catch (NumberFormatException e) {
                        quality = 1F;
                    }
                }
            }
            request.getClientInfo().getAcceptedMediaTypes()
                    .add(new Preference<MediaType>(MediaType.valueOf(parts[0].trim()), quality));
        }
    }

    /**
     * Parses "a=1; b=2"; surrounding quotes are removed and "$Version"-like attributes skipped.
     */
    private static void addCookies(Request request, String cookieHeader) {
        for (String pair : cookieHeader.split(";")) {
            int equals = pair.indexOf('=');
            String name = (equals < 0 ? pair : pair.substring(0, equals)).trim();
            if (name.isEmpty() || name.startsWith("$")) {
                continue;
            }
            String value = equals < 0 ? "" : pair.substring(equals + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            request.getCookies().add(name, value);
        }
    }

    private static void write(Response response, HttpServletResponse servletResponse, boolean head)
            throws IOException {
        Status status = response.getStatus() == null ? Status.SUCCESS_OK : response.getStatus();
        servletResponse.setStatus(status.getCode());
        if (response.getLocationRef() != null) {
            servletResponse.setHeader("Location", response.getLocationRef().toString());
        }
        for (CookieSetting cookie : response.getCookieSettings()) {
            servletResponse.addHeader("Set-Cookie", format(cookie));
        }
        Object headers = response.getAttributes().get(HEADERS);
        if (headers instanceof Form) {
            for (Parameter header : (Form) headers) {
                servletResponse.addHeader(header.getName(), header.getValue());
            }
        }
        Representation entity = response.getEntity();
        if (entity != null && status.getCode() != 204 && status.getCode() != 304) {
            MediaType mediaType = entity.getMediaType();
            if (mediaType != null) {
                // Restlet adds a charset parameter only when the representation carries a
                // character set. This stub ignores any character set of the entity and declares
                // UTF-8 for every text, JSON or XML type, so a "text/html" entity is sent as
                // "text/html; charset=UTF-8".
                servletResponse.setContentType(mediaType.getName() + (isText(mediaType) ? "; charset=UTF-8" : ""));
            }
            if (!head) {
                OutputStream out = servletResponse.getOutputStream();
                entity.write(out);
            }
        } else {
            servletResponse.setContentLength(0);
        }
        // commits the response, so Tomcat adds no error page of its own
        servletResponse.flushBuffer();
    }

    private static boolean isText(MediaType mediaType) {
        String name = mediaType.getName().toLowerCase();
        return name.startsWith("text/") || name.equals("application/json") || name.endsWith("/xml")
                || name.endsWith("+xml");
    }

    /**
     * A version 0 Set-Cookie value: "name=value; Path=..; Domain=..; Max-Age=..".
     */
    private static String format(CookieSetting cookie) {
        StringBuilder header = new StringBuilder(cookie.getName()).append('=')
                .append(cookie.getValue() == null ? "" : cookie.getValue());
        if (cookie.getPath() != null) {
            header.append("; Path=").append(cookie.getPath());
        }
        if (cookie.getDomain() != null) {
            header.append("; Domain=").append(cookie.getDomain());
        }
        if (cookie.getMaxAge() >= 0) {
            header.append("; Max-Age=").append(cookie.getMaxAge());
        }
        return header.toString();
    }
}
