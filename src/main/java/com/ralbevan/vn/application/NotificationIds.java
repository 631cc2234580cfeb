/*
 * Holds one mutable static integer, defaultVersion, which starts at one.
 */
package com.ralbevan.vn.application;

public class NotificationIds {
    public static int defaultVersion = 1;
}
