// Stand-in for Parse's SaveCallback: the outcome of a save.
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}
