/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet.data;

import java.util.ArrayList;
import java.util.List;

/**
 * What is known of the client: its address, its agent (User-Agent) and the media types it accepts.
 */
public class ClientInfo {

    private String address;
    private String agent;
    private final List<Preference<MediaType>> acceptedMediaTypes = new ArrayList<Preference<MediaType>>();

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    /**
     * The accepted media types in the order of the Accept header; empty when none was sent.
     */
    public List<Preference<MediaType>> getAcceptedMediaTypes() {
        return acceptedMediaTypes;
    }
}
