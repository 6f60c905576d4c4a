// Stand-in for Parse's GetCallback: the outcome of fetching one object.
package com.parse;

public interface GetCallback<T extends ParseObject> {
    void done(T object, ParseException e);
}
