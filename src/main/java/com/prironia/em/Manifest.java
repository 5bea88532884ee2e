/*
 * Permission name strings, kept as compile-time constants inside a nested permission class.
 */
package com.prironia.em;

public final class Manifest { 
    public static final class permission {
        public static final String INTERACT_ACROSS_USERS_FULL="android.permission.INTERACT_ACROSS_USERS_FULL";
        /**
         * A custom permission named under this package's own prefix.
         */
        public static final String JPUSH_MESSAGE="com.prironia.em.permission.JPUSH_MESSAGE";
    }
}
