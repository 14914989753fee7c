/*
 * Holds the custom permission name used by the JPush push messaging component.
 */
package com.uu163.utourist;

public final class Manifest {
    public static final class permission {
        /** JPush消息推送组件的自定义权限 */
        public static final String JPUSH_MESSAGE="com.uu163.utourist.permission.JPUSH_MESSAGE";
    }
}
