// Stand-in for the old Facebook SDK's OpenGraphObject: an object created along with a story.
package com.facebook.model;

public class OpenGraphObject extends GraphObject {
    public static final class Factory {
        private Factory() {
        }

        public static OpenGraphObject createForPost(String type) {
            OpenGraphObject object = new OpenGraphObject();
            object.setProperty("type", type);
            object.setProperty("create_object", true);
            return object;
        }
    }
}
