/*
 * Stand-in for FlutterBoost's FlutterBoostRouteOptions: page name, arguments, request code and
 * unique id of a route. arguments() is never null.
 */
package com.idlefish.flutterboost;

import java.util.HashMap;
import java.util.Map;

public class FlutterBoostRouteOptions {
    private final String pageName;
    private final Map<String, Object> arguments;
    private final int requestCode;
    private final String uniqueId;

    private FlutterBoostRouteOptions(Builder b) {
        pageName = b.pageName;
        arguments = b.arguments != null ? b.arguments : new HashMap<>();
        requestCode = b.requestCode;
        uniqueId = b.uniqueId;
    }

    public String pageName() {
        return pageName;
    }

    public Map<String, Object> arguments() {
        return arguments;
    }

    public int requestCode() {
        return requestCode;
    }

    public String uniqueId() {
        return uniqueId;
    }

    @Override
    public String toString() {
        return "FlutterBoostRouteOptions{pageName=" + pageName + ", arguments=" + arguments
                + ", requestCode=" + requestCode + ", uniqueId=" + uniqueId + "}";
    }

    /**
     * Unlike FlutterBoost's own Builder, this stub's Builder has no opaque setting, so a route
     * built here carries only a page name, arguments, request code and unique id.
     */
    public static class Builder {
        private String pageName;
        private Map<String, Object> arguments;
        private int requestCode;
        private String uniqueId;

        public Builder pageName(String pageName) {
            this.pageName = pageName;
            return this;
        }

        public Builder arguments(Map<String, Object> arguments) {
            this.arguments = arguments;
            return this;
        }

        public Builder requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Builder uniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        public FlutterBoostRouteOptions build() {
            return new FlutterBoostRouteOptions(this);
        }
    }
}
