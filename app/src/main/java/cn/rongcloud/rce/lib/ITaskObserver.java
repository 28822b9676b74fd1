package cn.rongcloud.rce.lib;

/**
 * Common base of the observer interfaces that the tasks notify.
 */
public interface ITaskObserver {
}
