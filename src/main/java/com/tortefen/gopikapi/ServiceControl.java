package com.tortefen.gopikapi;

/**
 * A running service that MyApplication keeps track of while it lives. MyApplication calls
 * nothing on it yet, so it declares nothing.
 */
public interface ServiceControl {
}
