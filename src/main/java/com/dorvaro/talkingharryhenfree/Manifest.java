/*
 * Exposes the package's custom permission name as a string constant.
 */
package com.dorvaro.talkingharryhenfree;

public final class Manifest { 
    public static final class permission {
        public static final String C2D_MESSAGE="com.dorvaro.talkingharryhenfree.permission.C2D_MESSAGE";
    } 
}
