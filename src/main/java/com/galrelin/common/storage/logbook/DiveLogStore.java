package com.galrelin.common.storage.logbook;

/**
 * A place where dive logs are kept.
 */
public interface DiveLogStore {
}
