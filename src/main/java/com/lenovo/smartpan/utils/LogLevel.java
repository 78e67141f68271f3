/*
 * Log severities listed from most to least severe, ERROR through VERBOSE.
 */
package com.lenovo.smartpan.utils;

public enum LogLevel {
    ERROR,
    WARN,
    INFO,
    DEBUG,
    VERBOSE
}
