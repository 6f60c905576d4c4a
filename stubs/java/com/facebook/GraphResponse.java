// Stand-in for the Facebook SDK's GraphResponse: the raw body or the error of a Graph request.
package com.facebook;

public class GraphResponse {
    private final GraphRequest request;
    private final String rawResponse;
    private final FacebookRequestError error;

    public GraphResponse(GraphRequest request, String rawResponse, FacebookRequestError error) {
        this.request = request;
        this.rawResponse = rawResponse;
        this.error = error;
    }

    public GraphRequest getRequest() {
        return request;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
