// Stand-in for the IM SDK's message-type annotation: the wire name of a MessageContent class and how it is kept.
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface MessageTag {
    /** Neither stored nor counted. */
    int NONE = 0;
    /** Stored in the local history. */
    int ISPERSISTED = 1;
    /** Stored and counted as unread (ISPERSISTED | 2). */
    int ISCOUNTED = 3;
    /** A status message: handed to the listeners only. */
    int STATUS = 16;

    String value();

    int flag() default NONE;
}
