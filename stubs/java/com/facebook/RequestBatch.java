// Stand-in for the old Facebook SDK's RequestBatch: runs its requests together.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class RequestBatch {
    private final List<Request> requests = new ArrayList<>();

    public boolean add(Request request) {
        return requests.add(request);
    }

    public void executeAsync() {
        for (Request request : requests) {
            request.executeAsync();
        }
    }
}
