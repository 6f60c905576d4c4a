// Stand-in for the old Facebook SDK's OpenGraphAction: a story action posted to me/{type}.
package com.facebook.model;

public class OpenGraphAction extends GraphObject {
    private final String type;

    private OpenGraphAction(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static final class Factory {
        private Factory() {
        }

        public static OpenGraphAction createForPost(String type) {
            return new OpenGraphAction(type);
        }
    }
}
