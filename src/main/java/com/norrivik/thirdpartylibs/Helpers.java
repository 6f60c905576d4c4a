package com.norrivik.thirdpartylibs;

class Helpers {
    static int goGetIntValue(Object object, int default_value) {
        int res = default_value;

        if (object != null) {
            try {
                Integer value = (Integer) object;
                res = value;
            } catch (Exception e) {
            }
        }

        return res;
    }
}
