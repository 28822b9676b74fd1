package com.evtania.app.support.appcompat;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a deprecated member that a later version drops.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface ScheduleToRemove {
}
